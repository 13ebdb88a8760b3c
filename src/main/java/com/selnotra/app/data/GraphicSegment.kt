package com.selnotra.app.data

import kotlin.math.hypot

/**
 * One straight graphic segment from (x1, y1) to (x2, y2).
 */
data class GraphicSegment(
    val x1: Double,
    val y1: Double,
    val x2: Double,
    val y2: Double,
) {
    /**
     * Euclidean distance; (0,0) to (3,4) gives 5.0.
     */
    val length: Double get() = hypot(x2 - x1, y2 - y1)

    val midX: Double get() = (x1 + x2) / 2.0
    val midY: Double get() = (y1 + y2) / 2.0
}
