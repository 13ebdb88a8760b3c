package com.selnotra.app.ui

// Default content type: every item maps to null.
object `SelnoTraAppKt$UsersScreen$lambda$57$0$$inlined$items$default$5` : Function1<Any?, Nothing?> {
    /**
     * The argument is ignored, so every item, null included, shares one type.
     */
    override operator fun invoke(it: Any?): Nothing? = null
}
