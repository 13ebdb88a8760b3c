/*
 * Returns contentType applied to the item at the index; bad indexes throw.
 */
package com.selnotra.app.ui

@JvmSuppressWildcards
class ContentTypeAt31(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
