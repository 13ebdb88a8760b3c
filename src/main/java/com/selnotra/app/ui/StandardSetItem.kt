/*
 * Draws one catalog tool set as a stock row. The catalog entry at the index is matched by name
 * against the saved tools, and the matched quantity is shown and edited through ToolCountChange.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.ToolSetup

class StandardSetItem(
    private val items: List<ToolSetup>,
    private val tools: List<ToolSetup>,
    private val onTools: (List<ToolSetup>) -> Unit,
    private val toolMessage: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val catalog = items[index]
        // If several saved tools share a name, the first one found wins.
        val setup = tools.firstOrNull { it.name == catalog.name }
        // A catalog set with no saved match shows a count of 0.
        val saved = setup?.quantity ?: 0
        StockSaveRow(
            catalog.name.substringAfterLast('·').trim(),
            "${catalog.toolingSystem} · ${catalog.availableLengthMm} mm · ${catalog.maxForceTonsPerMeter} t/m",
            saved,
            // A typed 0 removes the set.
            ToolCountChange(onTools, tools, catalog, toolMessage),
        )
    }
}
