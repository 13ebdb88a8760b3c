/*
 * Turns a per-user key lambda into an index lookup by applying key to items[index].
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.AppUser

class EmployeeUserKey(
    private val key: (AppUser) -> Any,
    private val items: List<AppUser>,
) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any = key(items[index])
}
