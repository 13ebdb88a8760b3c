/*
 * Holds bend sequence steps together with machine and tool labels, program text, a machine-ready
 * flag and a next-layer slot.
 */
package com.selnotra.app.domain

data class CamProgram(
    val steps: List<BendSequenceStep>,
    val machineLabel: String,
    val toolLabel: String,
    val programText: String,
    val machineReady: Boolean,
    val slot: NextLayerSlot,
)
