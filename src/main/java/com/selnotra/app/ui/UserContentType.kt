package com.selnotra.app.ui

import com.selnotra.app.domain.AppUser

class `SelnoTraAppKt$UsersScreen$lambda$57$0$$inlined$items$default$7`(
    private val contentType: (AppUser) -> Any?,
    private val items: List<AppUser>,
) : Function1<Int, Any?> {
    /**
     * Maps a position to its user's type. An index outside items throws.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
