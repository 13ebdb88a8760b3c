/*
 * Immutable value holding a loop's depth, circle flag, bounding box and area.
 */
package com.selnotra.app.domain

data class ContourLoop(
    val depth: Int,
    val circle: Boolean,
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double,
    val areaMm2: Double,
)
