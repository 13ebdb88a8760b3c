/*
 * Operator-confirmed cycle time for one feature, bound to its geometry key, side and time basis.
 */
package com.selnotra.app.domain

data class CountersinkProductionConfirmation(
    val featureId: String,
    val parentHoleId: String,
    val geometryKey: String,
    val side: String,
    val cycleSecondsPerPart: Double,
    val timeBasis: String,
    val timeReference: String,
    val operatorName: String,
    val confirmedAtEpochMillis: Long,
)
