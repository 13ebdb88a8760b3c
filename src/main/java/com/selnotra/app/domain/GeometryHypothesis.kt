/*
 * One candidate reading of thickness, inner radius, angle and bend count, with confidence and
 * basis.
 */
package com.selnotra.app.domain

data class GeometryHypothesis(
    val id: String,
    val title: String,
    val thicknessMm: Double,
    val innerRadiusMm: Double,
    val angleDeg: Double,
    val bendCount: Int,
    val confidencePercent: Int,
    val basis: String
)
