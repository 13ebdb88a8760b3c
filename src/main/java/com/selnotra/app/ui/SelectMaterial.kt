/*
 * Stores the chosen material spec's name in selectedMaterialState, then navigates to the
 * MATERIAL_THICKNESS settings page through openSettingsPage with the shared stack and current-page
 * states.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

import com.selnotra.app.domain.MaterialSpec

internal class SelectMaterial(
    private val spec: MaterialSpec,
    private val selectedMaterialState: MutableState<String>,
    private val stackState: MutableState<List<SettingsPage>>,
    private val pageState: MutableState<SettingsPage>,
) : () -> Unit {
        override fun invoke() {
            selectedMaterialState.value = spec.name
            openSettingsPage(stackState, pageState, SettingsPage.MATERIAL_THICKNESS)
        }
    }
