/*
 * Click handler for one tooling system: it stores the system through
 * settingsScreenSetCatalogTooling and gives settingsScreenSetToolMessage an empty string. It then
 * uses the two pick flags to choose which page settingsScreenOpen opens.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

internal class ToolSystemSelect(
    private val system: String,
    private val selectedCatalogTooling: MutableState<String?>,
    private val toolMessage: MutableState<String?>,
    private val toolPickStandard: MutableState<Boolean>,
    private val toolPickPunches: MutableState<Boolean>,
    private val stack: MutableState<List<SettingsPage>>,
    private val page: MutableState<SettingsPage>,
) : () -> Unit {
    override fun invoke() {
        settingsScreenSetCatalogTooling(selectedCatalogTooling, system)
        settingsScreenSetToolMessage(toolMessage, "")
        // The standard flag is checked first, so it wins when both flags hold; when neither holds,
        // the page is MACHINE_DIE_GROUPS.
        val toolPage =
            when {
                settingsScreenToolPickStandard(toolPickStandard) -> SettingsPage.MACHINE_STANDARD_SETS
                settingsScreenToolPickPunches(toolPickPunches) -> SettingsPage.MACHINE_PUNCH_SHAPES
                else -> SettingsPage.MACHINE_DIE_GROUPS
            }
        settingsScreenOpen(stack, page, toolPage)
    }
}
