/*
 * Adapts an item-based key function to take a list index by looking up that item.
 */
package com.selnotra.app.ui

/** インデックス→key */
internal class EquipmentWizardKeyFunction(
    private val key: (Any?) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
