/*
 * Adapts a per-user content-type lambda to an index lookup: invoke(index) applies contentType to
 * items[index].
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.AppUser

class EmployeeUserContentType(
    private val contentType: (AppUser) -> Any?,
    private val items: List<AppUser>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
