package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class SettingsScreenItems24(
    private val items: List<String>,
    private val selectedPunchShape: MutableState<String?>,
    private val toolMessage: MutableState<String?>,
    private val stack: MutableState<List<String>>,
    private val page: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val shape = items[index]
        WizardChoice(shape, "") {
            selectedPunchShape.value = shape
            toolMessage.value = null
            // The shape is stored first, and the current page is pushed before "tools_pair"
            // replaces it, so back returns here.
            stack.value = stack.value + page.value
            page.value = "tools_pair"
        }
    }
}
