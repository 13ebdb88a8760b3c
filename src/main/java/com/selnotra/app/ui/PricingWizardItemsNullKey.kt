/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.selnotra.app.ui

object PricingWizardItemsNullKey : (Any?) -> Void? {
    override fun invoke(any: Any?): Void? = null
}
