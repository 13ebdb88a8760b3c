/*
 * Click callback for an own material. It first records the material's name as the one being
 * edited, then opens the MATERIAL_OWN settings page through openSettingsPage, which receives the
 * shared stack and page states.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

import com.selnotra.app.domain.OwnMaterials

internal class OpenOwnMaterial(
    private val material: OwnMaterials.OwnMaterial,
    private val editingOwnMaterialState: MutableState<String?>,
    private val stackState: MutableState<List<SettingsPage>>,
    private val pageState: MutableState<SettingsPage>,
) : () -> Unit {
                override fun invoke() {
                    editingOwnMaterialState.value = material.name
                    openSettingsPage(stackState, pageState, SettingsPage.MATERIAL_OWN)
                }
            }
