/*
 * Gives a null content type for each index but still fails on an out-of-range index.
 */
package com.selnotra.app.ui

class NullIndexedContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
