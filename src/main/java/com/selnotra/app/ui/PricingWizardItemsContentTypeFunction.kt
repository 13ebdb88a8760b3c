/*
 * Adapts a per-item content-type function to an index lookup. The untyped index must be a Number,
 * or the cast throws.
 */
package com.selnotra.app.ui

class PricingWizardItemsContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Any?) -> Any? {
    fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

    override fun invoke(index: Any?): Any? {
        return invoke((index as Number).toInt())
    }
}
