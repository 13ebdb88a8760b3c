/*
 * Lists the four outcomes an add-on line's pricing can reach.
 */
package com.selnotra.app.domain

enum class AddOnLineState { PRICED, MISSING_INPUT, REVIEW_REQUIRED, NOT_AVAILABLE }
