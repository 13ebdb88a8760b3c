/*
 * Draws one catalog tool row in a lazy list. It takes the tool at the index and matches it by name
 * against the saved tools. Its trimmed name, spec text, saved count and a change action then go to
 * StockSaveRow.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selnotra.app.domain.ToolSetup

@JvmSuppressWildcards
class StockToolItem(
    private val items: List<ToolSetup>,
    private val tools: List<ToolSetup>,
    private val onTools: (List<ToolSetup>) -> Unit,
    private val toolMessage: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val catalogTool = items[index]
        val savedQty = tools.firstOrNull { it.name == catalogTool.name }?.quantity ?: 0
        val displayName = catalogTool.name.substringAfterLast('·').trim()
        val spec = catalogToolSubtitle(catalogTool) ?: "${catalogTool.toolingSystem} · ${catalogTool.availableLengthMm} mm"
        // The action is rebuilt only when onTools, tools or this catalog tool changes; toolMessage
        // is not a key.
        val action = remember(onTools, tools, catalogTool) {
            ToolCountChange(onTools, tools, catalogTool, toolMessage)
        }
        StockSaveRow(displayName, spec, savedQty, action)
    }
}
