package com.selnotra.app.ui

/**
 * Maps an index to its item's content type. The index must lie within items.
 */
class ContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    /** Returns the lazy content type for the item at [index]. */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
