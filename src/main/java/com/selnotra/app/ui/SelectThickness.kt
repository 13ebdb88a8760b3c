/*
 * Records the chosen thickness string in selectedThicknessState, then opens the MATERIAL_PRICE
 * settings page by passing the shared stack and page states to openSettingsPage.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

internal class SelectThickness(
    private val thick: String,
    private val selectedThicknessState: MutableState<String>,
    private val stackState: MutableState<List<SettingsPage>>,
    private val pageState: MutableState<SettingsPage>,
) : () -> Unit {
        override fun invoke() {
            selectedThicknessState.value = thick
            openSettingsPage(stackState, pageState, SettingsPage.MATERIAL_PRICE)
        }
    }
