/*
 * Adds one to the quantity of every machine whose stableId matches the captured machine, and hands
 * the rebuilt list to onMachines. Other entries pass through unchanged.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.MachineProfile

internal class IncrementMachineQuantity(
    private val onMachines: (List<MachineProfile>) -> Unit,
    private val machines: List<MachineProfile>,
    private val machine: MachineProfile,
) : () -> Unit {
        override fun invoke() {
            onMachines(machines.map { if (it.stableId() == machine.stableId()) it.copy(quantity = it.quantity + 1) else it })
        }
    }
