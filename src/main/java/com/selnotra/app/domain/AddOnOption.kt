/*
 * Holds one add-on choice with its price fields kept as strings, and builds a display label from
 * the label and color.
 */
package com.selnotra.app.domain

data class AddOnOption(
    val id: String,
    val label: String,
    val enabled: Boolean = false,
    val unitPriceCents: String = "",
    val surchargePercent: String = "",
    val flatSurchargeCents: String = "",
    val priceGroup: String = "",
    val addPerUnitCents: String = "",
    val perPieceCents: String = "",
    val excludes: List<String> = emptyList(),
    val colorName: String = "",
    val minimumCents: String = "",
    val customerVisible: Boolean = true,
    val archived: Boolean = false
) {
    val displayLabel: String
        get() {
            val cleanColor = colorName.trim()
            // A color of only spaces leaves the label unchanged, while label "Trim" with color "
            // Red " gives "Trim Red".
            return if (cleanColor.isBlank()) label else "$label $cleanColor"
        }
}
