/*
 * Adapts a per-user content-type function into an index lookup over a list of users.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.AppUser

class CustomerUserContentType(
    private val contentType: (AppUser) -> Any?,
    private val items: List<AppUser>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
