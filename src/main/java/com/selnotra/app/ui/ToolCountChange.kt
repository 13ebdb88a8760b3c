/*
 * Count handler for one catalog tool: upsertTool builds the new list for onTools, then the message
 * is set, for example "Gespeichert × 3" for 3, or "Entfernt" for zero or less.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.ToolSetup

internal class ToolCountChange(
    private val onTools: (List<ToolSetup>) -> Unit,
    private val tools: List<ToolSetup>,
    private val catalog: ToolSetup,
    private val toolMessage: MutableState<String?>,
) : (Int) -> Unit {
    override fun invoke(qty: Int) {
        onTools(upsertTool(tools, catalog, qty))
        settingsScreenSetToolMessage(
            toolMessage,
            if (qty <= 0) "Entfernt" else "Gespeichert × $qty",
        )
    }
}
