/*
 * Draws one punch shape entry in a lazy list. The shape string at the index becomes a
 * WizardChoice, and its click handler gets the shared selection, message, stack and page states.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PunchShapeItem(
    private val items: List<String>,
    private val selectedPunchShape: MutableState<String?>,
    private val toolMessage: MutableState<String?>,
    private val stack: MutableState<List<SettingsPage>>,
    private val page: MutableState<SettingsPage>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the lookup throws.
        val shape = items[index]
        WizardChoice(shape, "", onClick = PunchShapeSelect(shape, selectedPunchShape, toolMessage, stack, page))
    }
}
