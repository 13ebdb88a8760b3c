/*
 * Renders the maker choice row at a list index, marked selected when its name equals the current
 * wizard maker.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** One repeatable maker row. */
class MakerChoiceItem(
    private val items: List<String>,
    private val makerState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val name = items[index]
        // The click handler is remembered per name, so recomposition reuses it until the row's
        // name changes.
        WizardChoice(
            title = name,
            subtitle = "",
            selected = currentWizardMaker(makerState) == name,
            onClick = remember(name) { MakerSelect(name, makerState) },
        )
    }
}
