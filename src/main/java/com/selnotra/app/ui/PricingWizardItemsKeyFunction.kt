/*
 * Index adapter for item keys. A Number index selects the item, and key computes its key.
 */
package com.selnotra.app.ui

class PricingWizardItemsKeyFunction(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Any?) -> Any {
    fun invoke(index: Int): Any = key(items[index])

    override fun invoke(index: Any?): Any {
        return this.invoke((index as Number).toInt())
    }
}
