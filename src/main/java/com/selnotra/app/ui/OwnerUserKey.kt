/*
 * Maps an index to its user's key, reading the list on every call.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.AppUser

class OwnerUserKey(
    private val key: (AppUser) -> Any,
    private val items: List<AppUser>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
