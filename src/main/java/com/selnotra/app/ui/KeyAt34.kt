/*
 * Looks up items[index] and returns what the key function gives.
 */
package com.selnotra.app.ui

@JvmSuppressWildcards
class KeyAt34(
    private val key: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
