/*
 * Lowers by one the quantity of every entry equal to the given tool, through
 * ManufacturerCatalog.withQuantity, and passes the new list to onTools.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.ManufacturerCatalog
import com.selnotra.app.domain.ToolSetup

internal class ToolRemoveOne(
    private val onTools: (List<ToolSetup>) -> Unit,
    private val tools: List<ToolSetup>,
    private val tool: ToolSetup,
) : () -> Unit {
    override fun invoke() {
        // coerceAtLeast keeps a quantity of 0 at 0, and the entry stays in the list.
        onTools(tools.map { t -> if (t == tool) ManufacturerCatalog.withQuantity(t, (t.quantity - 1).coerceAtLeast(0)) else t })
    }
}
