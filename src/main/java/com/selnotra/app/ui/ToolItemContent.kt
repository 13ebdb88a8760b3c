/*
 * Renders one tool setup of a lazy list as an inventory card. The card shows tooling, radius and
 * die-opening details, and its quantity and edit controls pass updated lists to onTools.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.selnotra.app.domain.GeometryFormat
import com.selnotra.app.domain.ToolSetup

internal class ToolItemContent(
    private val items: List<ToolSetup>,
    private val onTools: (List<ToolSetup>) -> Unit,
    private val tools: List<ToolSetup>,
    private val editingTool: MutableState<ToolSetup?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Radius and die opening appear only when positive, prefixed with R and V. The increase
        // and decrease callbacks are re-remembered whenever the list, callback or item changes, so
        // each one acts on the current tool list.
        InventoryCard(
            title = item.name,
            details = item.toolingSystem + " · " +
                listOfNotNull(item.punchRadiusMm.takeIf { it > 0 }?.let { "R${GeometryFormat.mm(it)}" }, item.dieOpeningMm.takeIf { it > 0 }?.let { "V${GeometryFormat.mm(it)}" }).joinToString(" · "),
            quantity = item.quantity,
            onIncrease = remember(onTools, tools, item) { ToolAddOne(onTools, tools, item) },
            onDecrease = remember(onTools, tools, item) { ToolRemoveOne(onTools, tools, item) },
            onEdit = remember(item) { ToolEdit(item, editingTool) }
        )
    }
}
