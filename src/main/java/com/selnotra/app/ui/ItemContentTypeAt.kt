/*
 * Maps a list index to the content type computed from the item at that index.
 */
package com.selnotra.app.ui

class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
