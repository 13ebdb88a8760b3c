/*
 * Four offline licence outcomes; ordinals follow declaration order, so reordering changes them.
 */
package com.selnotra.app.license

enum class OfflineState { OK, EXPIRED, ROLLBACK, WRONG_LEASE }
