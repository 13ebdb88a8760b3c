/*
 * Describes one bend line as segment a to b, tagged with bend number, operation and feature.
 */
package com.selnotra.app.domain

data class BendLine3D(
    val a: Vec3,
    val b: Vec3,
    val bendNumber: Int,
    val operation: Int = 0,
    val featureId: String = "",
    val gaps: List<Pair<Double, Double>> = emptyList(),
)
