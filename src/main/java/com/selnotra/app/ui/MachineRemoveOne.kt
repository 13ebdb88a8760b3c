/*
 * Lowers by one the quantity of every entry whose stableId matches the given machine, and passes
 * the new list to onMachines.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.MachineProfile

internal class MachineRemoveOne(
    private val onMachines: (List<MachineProfile>) -> Unit,
    private val machines: List<MachineProfile>,
    private val machine: MachineProfile,
) : () -> Unit {
    override fun invoke() {
        // The entry stays in the list even at zero, since coerceAtLeast keeps 0 at 0 instead of
        // turning it into -1.
        onMachines(
            machines.map { mm ->
                if (mm.stableId() == machine.stableId()) mm.copy(quantity = (mm.quantity - 1).coerceAtLeast(0)) else mm
            },
        )
    }
}
