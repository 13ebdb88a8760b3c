/*
 * Looks up items[index] and returns what contentType gives for it.
 */
package com.selnotra.app.ui

@JvmSuppressWildcards
class ContentTypeAt3(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
