/*
 * Turns a per-user key function into an index-based lookup; an out-of-range index throws.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.AppUser

class CustomerUserKey(
    private val key: (AppUser) -> Any,
    private val items: List<AppUser>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
