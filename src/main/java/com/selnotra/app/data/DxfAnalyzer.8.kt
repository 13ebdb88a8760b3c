package com.selnotra.app.data

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

class DxfAnalyzer {

    private data class Inherit(val layer: String, val lineType: String, val color: Int)

    // One raw DXF record: its entity type plus the (group code → value) fields.
    internal data class Rec(val type: String, val fields: List<Pair<Int, String>>) {
        /** Layer name (group code 8), upper-cased for safe matching. */
        val layer: String get() = s(8).uppercase()

        /** Value of the first field with the given group code, or "" when absent. */
        fun s(code: Int): String = fields.firstOrNull { it.first == code }?.second ?: ""

        fun d(code: Int): Double? = s(code).toDoubleOrNull()

        /**
         * Gives 0 when the code is missing or its value is not an integer.
         */
        fun i(code: Int): Int = s(code).toIntOrNull() ?: 0
    }

    // ── Affine transform (2D, column-vector convention: p' = A·p + t) ─────────
    internal data class Xform(
        val a: Double = 1.0, val b: Double = 0.0,   // x' = a·x + c·y + x0
        val c: Double = 0.0, val d: Double = 1.0,   // y' = b·x + d·y + y0
        val x: Double = 0.0, val y: Double = 0.0
    ) {
        fun apply(px: Double, py: Double) = (x + a * px + c * py) to (y + b * px + d * py)
        val det get() = a * d - b * c
        /** -1 for a mirror: arc sweeps flip direction under reflection. */
        val mirrorSign get() = if (det < 0) -1.0 else 1.0
        /**
         * Non-zero uniform scale of the frame, or null when its axes differ in
         * length or are not perpendicular.
         */
        val uniformScale: Double?
            get() {
                val s1 = hypot(a, b)
                val s2 = hypot(c, d)
                // The tolerance is relative to the longer axis, and a zero-length x axis fails the
                // s1 > 0 test.
                val eps = 1e-9 * maxOf(s1, s2)
                return if (s1 > 0 && abs(s1 - s2) <= eps && abs(a * c + b * d) <= eps * maxOf(s1, s2)) s1 else null
            }

        /** Largest singular value of the linear part. */
        val maxScale: Double
            get() {
                val s = a * a + b * b + c * c + d * d
                // Closed form for the larger singular value, with maxOf guarding against rounding
                // making the root negative. Example: a=2, d=3 gives s=13, det=6, √(169−144)=5,
                // √((13+5)/2)=3.
                return sqrt((s + sqrt(maxOf(0.0, s * s - 4.0 * det * det))) / 2.0)
            }

        /** this∘inner: p ↦ this(inner(p)). */
        fun then(inner: Xform): Xform = if (inner == IDENTITY) this else Xform(
            a * inner.a + c * inner.b, b * inner.a + d * inner.b,
            a * inner.c + c * inner.d, b * inner.c + d * inner.d,
            x + a * inner.x + c * inner.y, y + b * inner.x + d * inner.y
        )

        /**
         * Maps an arc expressed as a CCW sweep [startDeg, endDeg] to the sweep of
         * the transformed arc, in degrees CCW from +X.
         */
        fun arcAngles(startDeg: Double, endDeg: Double): Pair<Double, Double> {
            // Pure translations keep the angles as given, without normalising them.
            if (this == IDENTITY || (a == 1.0 && b == 0.0 && c == 0.0 && d == 1.0)) {
                return startDeg to endDeg
            }
            val turnDeg = Math.toDegrees(atan2(b, a))   // rotation of the x axis
            // An end at or before the start wraps once, so 350→10 spans 20°, and equal angles give
            // a full 360° circle.
            val span = (endDeg - startDeg).let { if (it <= 0.0) it + 360.0 else it }
            return if (mirrorSign < 0) {
                // A reflection reverses the sweep direction, so the old end's image becomes the
                // new CCW start.
                val s = turnDeg - endDeg        // start lands at the old end's angle
                s to s + span                   // sweeping CCW in the mirrored frame
            } else {
                val s = turnDeg + startDeg
                s to s + span
            }
        }

        companion object {
            val IDENTITY = Xform()

            /** T(p) · R(rot°) · S(sx,sy) · T(-base): an inserted block's local→parent map. */
            fun insert(px: Double, py: Double, sx: Double, sy: Double,
                       rotDeg: Double, baseX: Double, baseY: Double): Xform {
                val r = Math.toRadians(rotDeg)
                val cosr = cos(r)
                val sinr = sin(r)
                val a = sx * cosr
                val b = sx * sinr
                val c = -sy * sinr
                val d = sy * cosr
                // The translation is chosen so that the base point (baseX, baseY) lands exactly on
                // the insertion point (px, py).
                return Xform(a, b, c, d, px - (a * baseX + c * baseY), py - (b * baseX + d * baseY))
            }

            /**
             * The 2D placement of an OCS (Arbitrary Axis Algorithm) whose z axis is
             * (nx,ny,nz), optionally lifted by an elevation.
             */
            fun ocs(nx: Double, ny: Double, nz: Double, elevation: Double = 0.0): Xform {
                val len = sqrt(nx * nx + ny * ny + nz * nz)
                if (len < 1e-12 || (nx == 0.0 && ny == 0.0 && nz > 0.0)) {
                    // Degenerate normal or the default +Z extrusion: no change.
                    return IDENTITY
                }
                val n = doubleArrayOf(nx / len, ny / len, nz / len)
                val wx = when {
                    // Arbitrary Axis Algorithm: a normal within 1/64 of ±Z is crossed with world
                    // Y, and any other normal with world Z. Neither choice yields a zero vector,
                    // so unit() never divides by zero.
                    abs(n[0]) < 1.0 / 64.0 && abs(n[1]) < 1.0 / 64.0 -> cross(doubleArrayOf(0.0, 1.0, 0.0), n)
                    else -> cross(doubleArrayOf(0.0, 0.0, 1.0), n)
                }
                val ax = unit(wx)
                val ay = unit(cross(n, ax))
                // Only the x and y of the elevation offset along the normal are kept, and its z is
                // dropped.
                return Xform(ax[0], ax[1], ay[0], ay[1], n[0] * elevation, n[1] * elevation)
            }

            private fun cross(u: DoubleArray, v: DoubleArray) = doubleArrayOf(
                u[1] * v[2] - u[2] * v[1],
                u[2] * v[0] - u[0] * v[2],
                u[0] * v[1] - u[1] * v[0]
            )

            private fun unit(u: DoubleArray): DoubleArray {
                val l = sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2])
                return doubleArrayOf(u[0] / l, u[1] / l, u[2] / l)
            }
        }
    }

}
