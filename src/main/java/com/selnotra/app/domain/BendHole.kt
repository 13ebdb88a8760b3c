/*
 * Holds a hole's centre, normal vector, radius and diameter in millimetres.
 */
package com.selnotra.app.domain

data class BendHole(val center: Vec3, val normal: Vec3, val radius: Double, val diameterMm: Double)
