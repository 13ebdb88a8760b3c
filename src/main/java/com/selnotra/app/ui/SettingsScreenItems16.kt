package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.standardToolPark

class SettingsScreenItems16(
    private val items: List<String>,
    private val toolPickStandard: MutableState<Boolean>,
    private val selectedCatalogTooling: MutableState<String?>,
    private val toolMessage: MutableState<String?>,
    private val toolPickPunches: MutableState<Any?>,
    private val stack: MutableState<List<String>>,
    private val page: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val system = items[index]
        WizardChoice(
            system,
            if (toolPickStandard.value) "${(system).standardToolPark().size} fertige Paare" else "",
        ) {
                selectedCatalogTooling.value = system
                toolMessage.value = null
                toolPickStandard.value = false
                toolPickPunches.value = null
                // The current page is pushed before it is overwritten, so going back returns here.
                stack.value = stack.value + page.value
                page.value = "tools_pick"
            }
    }
}
