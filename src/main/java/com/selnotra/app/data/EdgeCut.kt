package com.selnotra.app.data

/**
 * The angle is in degrees, so convert it before trigonometric calls.
 */
data class EdgeCut(
    val kind: String,
    /** Cut angle in degrees. */
    val angleDeg: Double,
    /** Size in mm. */
    val sizeMm: Double,
    val x: Double,
    val y: Double,
)
