/*
 * Holds one text label at (x, y) with height in mm, rotation in degrees and layer.
 */
package com.selnotra.app.domain

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class GeometryText(
    val text: String,
    val x: Double,
    val y: Double,
    val heightMm: Double,
    val rotationDeg: Double,
    val layer: String,
    val engrave: Boolean,
    val align: Int = 0,
)
