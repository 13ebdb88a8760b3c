/*
 * Stores an arc as center, radius, start and end values, and a layer.
 */
package com.selnotra.app.domain

data class GeometryArc(
    val centerX: Double,
    val centerY: Double,
    val radius: Double,
    val startDeg: Double,
    val endDeg: Double,
    val layer: String = "",
)
