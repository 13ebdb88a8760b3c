package com.selnotra.app.ui

/** Default content type for a list item: none. */
object NullKeyFunction : (Any?) -> Nothing? {
    /**
     * Null means no content type, so all items share one.
     */
    override fun invoke(item: Any?): Nothing? = null
}
