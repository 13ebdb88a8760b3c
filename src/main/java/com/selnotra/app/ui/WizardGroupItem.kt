/*
 * Draws one die-group choice in a lazy list. The group name at the index goes to WizardChoice. A
 * click runs a DieGroupSelect built from that group and the shared selection, message, page-stack
 * and page states.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@JvmSuppressWildcards
internal class WizardGroupItem(
    private val items: List<String>,
    private val selectedDieGroup: MutableState<String?>,
    private val toolMessage: MutableState<String?>,
    private val stack: MutableState<List<SettingsPage>>,
    private val page: MutableState<SettingsPage>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        // The click action is remembered until the group changes
        val onClick = remember(group) {
            DieGroupSelect(group, selectedDieGroup, toolMessage, stack, page)
        }
        // The group name is passed with an empty second argument.
        WizardChoice(group, "", onClick = onClick)
    }
}
