/*
 * Index-based wrapper that fetches items[index] and returns the content type computed for it.
 */
package com.selnotra.app.ui

private class ItemContentTypeLookupSecond(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
            override fun invoke(index: Int): Any? = contentType(items[index])
        }
