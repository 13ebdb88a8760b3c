/*
 * Raises by one the quantity of every list entry equal to the given tool, through
 * ManufacturerCatalog.withQuantity, and passes the new list to onTools.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.ManufacturerCatalog
import com.selnotra.app.domain.ToolSetup

internal class ToolAddOne(
    private val onTools: (List<ToolSetup>) -> Unit,
    private val tools: List<ToolSetup>,
    private val tool: ToolSetup,
) : () -> Unit {
    override fun invoke() {
        // Matching uses equals, so if no entry equals tool the list is passed on unchanged.
        onTools(tools.map { t -> if (t == tool) ManufacturerCatalog.withQuantity(t, t.quantity + 1) else t })
    }
}
