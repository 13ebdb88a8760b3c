/*
 * Maps a list index to its item's key; out-of-range indices throw.
 */
package com.selnotra.app.ui

class ItemKeyLookup<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
