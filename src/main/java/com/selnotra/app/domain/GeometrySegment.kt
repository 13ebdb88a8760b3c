/*
 * Holds one 2D segment from (x1, y1) to (x2, y2) with drawing attributes.
 */
package com.selnotra.app.domain

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Defaults: no bend line or engraving, empty layer and dash pattern, colour 0.
 */
@StabilityInferred(parameters = 0)
data class GeometrySegment(
    val x1: Double,
    val y1: Double,
    val x2: Double,
    val y2: Double,
    val bendLine: Boolean = false,
    val bendDirection: String = "",
    val layer: String = "",
    val colorArgb: Int = 0,
    val engrave: Boolean = false,
    // Dash pattern in mm.
    val dashMm: List<Double> = emptyList(),
    val dashPhaseMm: Double = 0.0,
)
