/*
 * Click handler for one punch shape: it passes the shape to settingsScreenSetPunchShape, gives
 * settingsScreenSetToolMessage an empty string, then calls settingsScreenOpen for MACHINE_PUNCHES
 * on the shared stack and page.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

internal class PunchShapeSelect(
    private val shape: String,
    private val selectedPunchShape: MutableState<String?>,
    private val toolMessage: MutableState<String?>,
    private val stack: MutableState<List<SettingsPage>>,
    private val page: MutableState<SettingsPage>,
) : () -> Unit {
    override fun invoke() {
        settingsScreenSetPunchShape(selectedPunchShape, shape)
        settingsScreenSetToolMessage(toolMessage, "")
        settingsScreenOpen(stack, page, SettingsPage.MACHINE_PUNCHES)
    }
}
