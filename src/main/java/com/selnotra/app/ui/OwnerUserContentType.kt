/*
 * Maps a list index to the content type its user yields, via the function.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.AppUser

class OwnerUserContentType(
    private val contentType: (AppUser) -> Any?,
    private val items: List<AppUser>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
