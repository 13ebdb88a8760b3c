/*
 * Immutable circle with center and radius, plus layer, ARGB color, engrave flag and a dash
 * pattern.
 */
package com.selnotra.app.domain

data class GeometryCircle(
    val centerX: Double,
    val centerY: Double,
    val radius: Double,
    val layer: String = "",
    val colorArgb: Int = 0,
    val engrave: Boolean = false,
    /** Strichmuster in mm. */
    val dashMm: List<Double> = emptyList(),
    val dashPhaseMm: Double = 0.0
)
