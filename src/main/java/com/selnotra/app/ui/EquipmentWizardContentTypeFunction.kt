/*
 * Adapts an item-based contentType function to take a list index, looking the item up first.
 */
package com.selnotra.app.ui

/** インデックス→contentType */
internal class EquipmentWizardContentTypeFunction(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
