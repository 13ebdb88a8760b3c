/*
 * Resets the wizard's machine inputs from a chosen MachineProfile when invoked as a no-argument
 * callback. It stores the profile, rewrites the five dimension text fields from it, then empties
 * the tool quantity map.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selnotra.app.domain.MachineProfile

internal class ApplyMachineDefaults(
    private val candidate: MachineProfile,
    private val toolQuantities: SnapshotStateMap<String, String>,
    private val machineState: MutableState<MachineProfile?>,
    private val daylightState: MutableState<String>,
    private val throatDepthState: MutableState<String>,
    private val backgaugeTravelState: MutableState<String>,
    private val backgaugeFingerState: MutableState<String>,
    private val sideFrameGapState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        setWizardMachine(machineState, candidate)
        // Only positive dimensions prefill a field; the others are left blank.
        setWizardField(
            daylightState,
            candidate.daylightMm?.takeIf { it > 0.0 }?.toInt()?.toString() ?: "",
        )
        // toInt truncates toward zero, so a throat depth of 350.7 becomes "350". A null, 0.0 or
        // negative value gives an empty string.
        setWizardField(
            throatDepthState,
            candidate.throatDepthMm?.takeIf { it > 0.0 }?.toInt()?.toString() ?: "",
        )
        setWizardField(
            backgaugeTravelState,
            candidate.backgaugeTravelMm?.takeIf { it > 0.0 }?.toInt()?.toString() ?: "",
        )
        setWizardField(
            backgaugeFingerState,
            candidate.backgaugeFingerMm?.takeIf { it > 0.0 }?.toInt()?.toString() ?: "",
        )
        setWizardField(
            sideFrameGapState,
            candidate.sideFrameGapMm?.takeIf { it > 0.0 }?.toInt()?.toString() ?: "",
        )
        // Every stored tool quantity is dropped, so each tool row falls back to its default
        // display until edited again.
        toolQuantities.clear()
    }
}
