/*
 * Renders one row of a lazy list of catalog machine profiles, picked by index from items, as a
 * StockSaveRow with the model as title, a capacity summary chosen by machine kind, and the
 * quantity already saved. Saving goes to a MachineCountChange built from the same callbacks and
 * states. It is remembered per onMachines, machines and catalog, so a fresh handler is built
 * whenever the saved list changes.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.selnotra.app.domain.MachineKind
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.ProcessMachineCatalog
import com.selnotra.app.domain.withTypicalEnvelope

internal class CatalogItem(
    private val items:				List<MachineProfile>,
    private val machines:				List<MachineProfile>,
    private val onMachines:		(List<MachineProfile>) -> Unit,
    private val selectedCatalogToolingState:	MutableState<String?>,
    private val machineMessageState:	MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
            val catalog = items[index]
            // Quantity already saved for this maker, model and kind
            val saved = machines.firstOrNull { it.maker == catalog.maker && it.model == catalog.model && it.kind == catalog.kind }?.quantity ?: 0
            StockSaveRow(
                title = catalog.model,
                description = if (catalog.kind == MachineKind.LASER) {
                    "${catalog.laserPowerKw} kW · bis ${catalog.maxThicknessMm} mm · ${catalog.workingLengthMm} mm"
                } else if (catalog.kind == MachineKind.TUBE_LASER || catalog.kind == MachineKind.PUNCH) {
                    // Tube lasers and punches show the published capacities of their catalog entry.
                    ProcessMachineCatalog.models(catalog.kind, catalog.maker).first { it.model == catalog.model }.summary
                } else {
                    // Other kinds are filled in with withTypicalEnvelope before formatting.
                    // Daylight and throat depth are truncated by toInt, so for example 450.7 is
                    // shown as 450.
                    val ready = catalog.withTypicalEnvelope()
                    "${ready.forceTons} t · ${ready.workingLengthMm} mm · ${ready.toolingSystem} · " +
                        "Öffnung ${ready.daylightMm.toInt()} · Ausladung ${ready.throatDepthMm.toInt()}"
                },
                quantity = saved,
                onSave = remember(onMachines, machines, catalog) {
                    // Receives selectedCatalogToolingState and machineMessageState so the save
                    // handler can update the shared selection and message states.
                    MachineCountChange(onMachines, machines, catalog, selectedCatalogToolingState, machineMessageState)
                },
            )
    }
}
