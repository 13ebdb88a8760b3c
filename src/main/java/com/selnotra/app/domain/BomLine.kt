/*
 * A parts-list line holding a part name and quantity, with optional descriptive fields that
 * default to empty text or zero.
 */
package com.selnotra.app.domain

data class BomLine(
    val part: String,
    val quantity: Int,
    val material: String = "",
    val thicknessMm: String = "",
    val position: String = "",
    val orderNumber: String = "",
    val category: String = "",
    val flatLengthMm: Double = 0.0,
    val flatWidthMm: Double = 0.0,
    val note: String = "",
) {
    /**
     * True when the category contains "rohr" in any letter case, such as "Rundrohr".
     */
    val isTube: Boolean get() = category.contains("rohr", ignoreCase = true)
}
