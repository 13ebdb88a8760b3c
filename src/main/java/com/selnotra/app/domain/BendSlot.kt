/*
 * Describes a slot by center, axes and size, and yields its 3D outline: a supplied contour, or a
 * generated stadium shape in the plane normal to the slot.
 */
package com.selnotra.app.domain

import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min

data class BendSlot(
    val center: Vec3,
    val normal: Vec3,
    val along: Vec3,
    val widthMm: Double,
    val heightMm: Double,
    val contour3d: List<Vec3> = emptyList()
) {
    // Uses the given contour if present, otherwise builds a rounded slot (two half circles joined by straight sides).
    fun outline(): List<Vec3> {
        if (contour3d.size >= 3) return contour3d
        val n = normal.normalized()
        var u = along.normalized()
        // If along yields no usable direction, build an in-plane axis from the normal crossed with
        // Z, else X.
        if (u.length() < 0.2) u = n.cross(Vec3(0.0, 0.0, 1.0))
        if (u.length() < 0.2) u = n.cross(Vec3(1.0, 0.0, 0.0))
        u = u.normalized()
        val v = n.cross(u).normalized()
        val hw = max(widthMm / 2.0, 1.2)
        val hh = max(heightMm / 2.0, 1.2)
        val lengthAxis = if (hw >= hh) u else v
        val widthAxis = if (hw >= hh) v else u
        val length = max(hw, hh)
        val width = min(hw, hh)
        // Arc centers sit this far from center; width 20, height 8 gives hw 10, hh 4, straight 6,
        // radius 4.
        val straight = max(length - width, 0.0)
        val c1 = center + lengthAxis * straight
        val c2 = center - lengthAxis * straight
        val pts = mutableListOf<Vec3>()
        val steps = 8
        // Two 9-point half turns, each facing away from center, give 18 points in outline order.
        for (i in 0..steps) {
            val a = -(PI / 2.0) + PI * i.toDouble() / steps.toDouble()
            pts += c1 + lengthAxis * (width * kotlin.math.cos(a)) + widthAxis * (width * kotlin.math.sin(a))
        }
        for (i in 0..steps) {
            val a = (PI / 2.0) + PI * i.toDouble() / steps.toDouble()
            pts += c2 + lengthAxis * (width * kotlin.math.cos(a)) + widthAxis * (width * kotlin.math.sin(a))
        }
        return pts
    }
}
