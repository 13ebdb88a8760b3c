package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.L
import com.selnotra.app.domain.MaterialRate

class SettingsThicknessItem(
    private val items: List<Any?>,
    private val currentRate: MaterialRate?,
    private val ownThicknesses: List<String>,
    private val selectedThickness: MutableState<Double>,
    private val stack: MutableState<List<Int>>,
    private val page: MutableState<Page>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every entry in items must be a String thickness, or this cast throws.
        val th = items[index] as String
        // A missing rate or a thickness without a price both give "", which shows the enter-price
        // prompt.
        val price = currentRate?.byThickness?.get(th) ?: ""
        WizardChoice(
            title = "$th mm" + (if (th in ownThicknesses) " · " + L("eigene Dicke") else ""),
            subtitle = if (price.isNotBlank()) "$price €/kg" else L("Preis eintragen"),
            onClick = { selectThickness(th, selectedThickness, stack, page) },
        )
    }
}
