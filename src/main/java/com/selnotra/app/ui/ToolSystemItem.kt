/*
 * Draws one tooling-system entry in a lazy list as a WizardChoice. Clicking hands the system,
 * together with the selection, message, pick-mode, stack and page states, to ToolSystemSelect.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.standardToolPark

internal class ToolSystemItem(
    private val items: List<String>,
    private val toolPickStandard: MutableState<Boolean>,
    private val selectedCatalogTooling: MutableState<String?>,
    private val toolMessage: MutableState<String?>,
    private val toolPickPunches: MutableState<Boolean>,
    private val stack: MutableState<List<SettingsPage>>,
    private val page: MutableState<SettingsPage>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val system = items[index]
        // The subtitle counts the standardToolPark(system) pairs only while toolPickStandard is
        // true, so a system with 12 pairs reads "12 fertige Paare". Otherwise no count is shown.
        WizardChoice(
            system,
            if (toolPickStandard.value) "${standardToolPark(system).size} fertige Paare" else "",
            onClick = ToolSystemSelect(system, selectedCatalogTooling, toolMessage, toolPickStandard, toolPickPunches, stack, page),
        )
    }
}
