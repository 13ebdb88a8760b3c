/*
 * Bundles run and setup minutes, an optional machine, plan lines and a review note.
 */
package com.selnotra.app.domain

data class ProcessPlan(
    val runMin: Double,
    val setupMin: Double,
    val machine: MachineProfile?,
    val lines: List<String>,
    val reviewNote: String,
)
