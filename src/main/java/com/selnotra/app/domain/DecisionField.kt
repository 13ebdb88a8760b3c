/*
 * Pairs a field's automatic and current values; a blank current value displays as a dash, and
 * three ids mark required commercial fields.
 */
package com.selnotra.app.domain

data class DecisionField(
    val id: String,
    val label: String,
    val autoValue: String = "",
    val currentValue: String = "",
    val status: FieldOriginStatus = FieldOriginStatus.UNKNOWN,
    val note: String = "",
) {
    val displayValue: String get() = currentValue.trim().ifBlank { "—" }
    val isRequiredCommercial: Boolean get() = id in setOf("material", "thicknessMm", "quantity")
}
