/*
 * Renders one lazy list row per machine profile, each as an InventoryCard. For each machine it
 * builds a summary text whose parts depend on the machine's kind, passes that summary to
 * machineInventoryDetails, and passes the same summary to the card. The card title joins the
 * non-blank maker and model. If both are blank, the title falls back to the internal name and then
 * to "Maschine". Each card receives callback objects for quantity, removal, editing and the active
 * toggle, built from the full list and the current machine.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.MachineKind
import com.selnotra.app.domain.MachineProfile

/**
 * Callbacks return the whole list and match entries by stableId.
 */
fun LazyListScope.machineInventoryItems(
    machines: List<MachineProfile>,
    onMachines: (List<MachineProfile>) -> Unit,
    editingMachine: MutableState<MachineProfile?>
) {
    items(machines) { machine ->
        val summary = if (machine.kind == MachineKind.LASER || machine.kind == MachineKind.TUBE_LASER) {
            buildList {
                add(if (machine.laserPowerKw > 0.0) "${machine.laserPowerKw} kW" else "Leistung nicht hinterlegt")
                add(if (machine.maxThicknessMm > 0.0) "bis ${machine.maxThicknessMm} mm" else "Dicke nicht hinterlegt")
                add(if (machine.workingLengthMm > 0) "Arbeitslänge ${machine.workingLengthMm} mm" else "Arbeitslänge nicht hinterlegt")
            }.joinToString(" · ")
        } else {
            buildList {
                add(if (machine.forceTons > 0) "${machine.forceTons} t" else "Presskraft nicht hinterlegt")
                add(if (machine.workingLengthMm > 0) "Arbeitslänge ${machine.workingLengthMm} mm" else "Arbeitslänge nicht hinterlegt")
            }.joinToString(" · ")
        }
        // The summary feeds both the details and the card, so the two always show the same text.
        val itemDetails = machineInventoryDetails(machine, summary)
        InventoryCard(
            listOf(machine.maker, machine.model).filter(String::isNotBlank).joinToString(" ")
                .ifBlank { machine.internalName.ifBlank { "Maschine" } },
            summary,
            machine.quantity,
            IncrementMachineQuantity(onMachines, machines, machine),
            MachineRemoveOne(onMachines, machines, machine),
            EditMachine(machine, editingMachine),
            machine.active,
            SetMachineActive(onMachines, machines, machine),
            itemDetails
        )
    }
}
