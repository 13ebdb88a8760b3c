/*
 * Renders one row of a lazy material list as a wizard choice, labelled with the material name and
 * a pricing summary taken from the rate with the same name.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.MaterialRate
import com.selnotra.app.domain.MaterialSpec

internal class SettingsMaterialItem(private val items: List<MaterialSpec>, private val materialRates: List<MaterialRate>, private val selectedMaterial: MutableState<String>, private val stack: MutableState<List<SettingsPage>>, private val page: MutableState<SettingsPage>) {
    @Composable
operator fun invoke(itemScope: LazyItemScope, index: Int) {
    // index must lie within items, or this lookup throws.
    val spec = items[index]
    // Rates are matched by name; the first match wins, and no match leaves rate null.
    val rate = materialRates.firstOrNull { it.name == spec.name }
    // Counts thicknesses with a non-blank price, so three entries with one blank give 2; with no
    // rate the count is 0.
    val priced = rate?.byThickness?.count { it.value.isNotBlank() } ?: 0
    WizardChoice(
        spec.name,
        when (val e = rate?.euroPerKg) {
            null -> "Dicke und Preis eintragen"
            else -> if (e.isNotBlank()) LF("Grundpreis {0} \u20ac/kg \u00b7 {1} St\u00e4rken mit Preis", e, priced.toString()) else "Dicke und Preis eintragen"
        },
        false,
        remember(spec) { SelectMaterial(spec, selectedMaterial, stack, page) },
    )
}
}
