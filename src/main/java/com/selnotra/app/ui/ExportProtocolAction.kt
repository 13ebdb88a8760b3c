/*
 * Binds one order to the export callback so it can be passed as a no-argument action.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.LocalOrder

internal class ExportProtocolAction(
    private val onExportProtocol: (LocalOrder) -> Unit,
    private val order: LocalOrder,
) : () -> Unit {
    override fun invoke() = onExportProtocol(order)
}
