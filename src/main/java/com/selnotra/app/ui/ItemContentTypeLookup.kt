/*
 * Adapts a per-item content-type function to an index lookup by reading items[index].
 */
package com.selnotra.app.ui

private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
            override fun invoke(index: Int): Any? = contentType(items[index])
        }
