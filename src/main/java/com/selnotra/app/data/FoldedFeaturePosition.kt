/*
 * Holds one feature's 3D position on a folded part, with its flange, validity flag and message;
 * radius and nx/ny default to 0.0.
 */
package com.selnotra.app.data

data class FoldedFeaturePosition(
    val kind: String,
    val number: Int,
    val flangeNumber: Int,
    val x: Double,
    val y: Double,
    val z: Double,
    val valid: Boolean,
    val message: String,
    val radiusMm: Double = 0.0,
    val nx: Double = 0.0,
    val ny: Double = 0.0
)
