package com.selnotra.app.ui

/**
 * Maps an index to its item's key. The index must lie within items.
 */
class KeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {

    /** Returns the lazy slot key for the item at [index]. */
    override fun invoke(index: Int): Any = key(items[index])
}
