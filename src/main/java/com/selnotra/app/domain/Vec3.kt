/*
 * Immutable 3D vector: every operation returns a new Vec3, and dot, cross and length use the usual
 * Cartesian formulas.
 */
package com.selnotra.app.domain

import kotlin.math.sqrt

/** Kleiner 3D-Vektor für Feature-Geometrie (Ebenen, Achsen, Punkte). */
data class Vec3(val x: Double, val y: Double, val z: Double) {
    fun dot(o: Vec3): Double = x * o.x + y * o.y + z * o.z
    operator fun plus(o: Vec3): Vec3 = Vec3(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: Vec3): Vec3 = Vec3(x - o.x, y - o.y, z - o.z)
    operator fun times(s: Double): Vec3 = Vec3(x * s, y * s, z * s)
    fun cross(o: Vec3): Vec3 = Vec3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
    fun length(): Double = sqrt(dot(this))
    /**
     * A vector shorter than 1e-9 comes back unchanged, so a zero vector never turns into NaN.
     */
    fun normalized(): Vec3 { val len = length(); return if (len > 1e-9) Vec3(x / len, y / len, z / len) else this }
}
