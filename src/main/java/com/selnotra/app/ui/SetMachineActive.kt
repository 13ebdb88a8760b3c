/*
 * Toggle callback that sets the active flag on every machine whose stableId matches the captured
 * machine, and sends the rebuilt list to onMachines.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.MachineProfile

internal class SetMachineActive(
    private val onMachines: (List<MachineProfile>) -> Unit,
    private val machines: List<MachineProfile>,
    private val machine: MachineProfile,
) : (Boolean) -> Unit {
        override fun invoke(active: Boolean) {
            onMachines(machines.map { if (it.stableId() == machine.stableId()) it.copy(active = active) else it })
        }
    }
