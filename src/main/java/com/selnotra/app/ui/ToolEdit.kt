/*
 * Click handler that passes its fixed tool to settingsScreenSetEditingTool with the shared
 * editingTool state.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.ToolSetup

internal class ToolEdit(
    private val tool: ToolSetup,
    private val editingTool: MutableState<ToolSetup?>,
) : () -> Unit {
    override fun invoke() {
        settingsScreenSetEditingTool(editingTool, tool)
    }
}
