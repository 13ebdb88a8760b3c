/*
 * Click callback that marks the captured machine as the one being edited by storing it in
 * editingMachineState.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

import com.selnotra.app.domain.MachineProfile

internal class EditMachine(
    private val machine: MachineProfile,
    private val editingMachineState: MutableState<MachineProfile?>,
) : () -> Unit {
        override fun invoke() {
            editingMachineState.value = machine
        }
    }
