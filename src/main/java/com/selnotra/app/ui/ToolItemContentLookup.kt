/*
 * Maps a tool list index to its item's content type; the index must be in range.
 */
package com.selnotra.app.ui

class ToolItemContentLookup<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
