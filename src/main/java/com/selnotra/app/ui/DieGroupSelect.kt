/*
 * Click handler for one die group: it passes the group to settingsScreenSetDieGroup, gives
 * settingsScreenSetToolMessage an empty string, then calls settingsScreenOpen for MACHINE_DIES on
 * the shared stack and page.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

internal class DieGroupSelect(
    private val group: String,
    private val selectedDieGroup: MutableState<String?>,
    private val toolMessage: MutableState<String?>,
    private val stack: MutableState<List<SettingsPage>>,
    private val page: MutableState<SettingsPage>,
) : () -> Unit {
    override fun invoke() {
        settingsScreenSetDieGroup(selectedDieGroup, group)
        settingsScreenSetToolMessage(toolMessage, "")
        settingsScreenOpen(stack, page, SettingsPage.MACHINE_DIES)
    }
}
