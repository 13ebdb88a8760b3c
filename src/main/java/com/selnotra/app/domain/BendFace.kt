package com.selnotra.app.domain

data class BendFace(
    val a: Vec3,
    val b: Vec3,
    val c: Vec3,
    val d: Vec3,
    val flangeIndex: Int,
    val highlight: Boolean,
    val cutout: Boolean = false,
    /** Face outline. With fewer than three points the quad a, b, c, d is used. */
    val poly: List<Vec3> = emptyList(),
    val colorArgb: Int = 0,
    val tooling: Boolean = false,
    val bend: Boolean = false,
    val error: Boolean = false,
) {
    /** Outline points (the polygon when it has at least three points, else the quad). */
    val verts: List<Vec3> get() = if (poly.size >= 3) poly
        else listOf(a, b, c, d)

    /**
     * Vertex average, not area centroid: densely sampled edges pull it toward them.
     */
    fun centroid(): Vec3 {
        val pts = verts
        val cx = pts.map { it.x }.average(); val cy = pts.map { it.y }.average()
        val cz = pts.map { it.z }.average()
        return Vec3(cx, cy, cz)
    }

    fun normal(): Vec3 {
        val pts = verts
        if (pts.size < 3) return Vec3(0.0, 0.0, 1.0)
        // Follows the winding of the first three outline points; reversing the order flips the
        // normal.
        return (pts[1] - pts[0]).cross(pts[2.coerceAtMost(pts.lastIndex)] - pts[0]).normalized()
    }

}
