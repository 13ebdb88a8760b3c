/*
 * Immutable record of a countersink's angle, diameters, depth and note.
 */
package com.selnotra.app.data

data class CountersinkInfo(
    val angleDeg: Double,
    val outerDiaMm: Double,
    val throughDiaMm: Double,
    val depthMm: Double,
    val note: String,
)
