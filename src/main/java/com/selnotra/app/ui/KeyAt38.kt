/*
 * Returns the key function's result for the item at the index.
 */
package com.selnotra.app.ui

@JvmSuppressWildcards
class KeyAt38(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
