/*
 * Renders one thickness row for a material: the thickness in mm, marked when it is in the user's
 * own list, with its price per kg or a prompt to enter one. A tap runs SelectThickness with the
 * shared selection and navigation states.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.L
import com.selnotra.app.domain.MaterialRate

internal class SettingsThicknessItem(
    private val items: List<String>,
    private val currentRate: MaterialRate?,
    private val ownThicknesses: List<String>,
    private val selectedThickness: MutableState<String>,
    private val stack: MutableState<List<SettingsPage>>,
    private val page: MutableState<SettingsPage>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val th = items[index]
        // A missing rate or an unpriced thickness gives an empty string, so the subtitle asks for
        // a price instead.
        val price = currentRate?.byThickness?.get(th) ?: ""
        WizardChoice(
            title = "$th mm" + (if (th in ownThicknesses) " · " + L("eigene Dicke") else ""),
            subtitle = if (price.isNotBlank()) "$price €/kg" else L("Preis eintragen"),
            onClick = SelectThickness(th, selectedThickness, stack, page),
        )
    }
}
