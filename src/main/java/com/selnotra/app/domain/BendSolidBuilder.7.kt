package com.selnotra.app.domain

import androidx.compose.runtime.internal.StabilityInferred
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.tan

// This file shows part of the BendSolidBuilder class. It places flange labels
// on the patches and on the bend profile, and builds the densified, filleted
// path points along a centerline.
// Used here, declared in other parts of the class:
//   private class PathPt
//   private class SheetFlange
@StabilityInferred(parameters = 1)
class BendSolidBuilder {

    private fun labelsForPatches(patches: List<SheetFlange>, draft: QuoteDraft): List<BendLabel> {
        val hubX = patches.map { it.centroid.x }.average()
        val hubY = patches.map { it.centroid.y }.average()
        return patches.mapIndexed { i, patch ->
            var nx = patch.normal.x
            var ny = patch.normal.y
            val nm = hypot(nx, ny)
            // A normal almost along z has no usable xy direction, so the hub-to-centroid direction
            // is used instead.
            if (nm < 0.08) {
                nx = patch.centroid.x - hubX
                ny = patch.centroid.y - hubY
            }
            // Clamp avoids dividing by zero when a centroid sits on the hub.
            val nl = hypot(nx, ny).coerceAtLeast(1e-4)
            nx /= nl
            ny /= nl
            val nudge = 3.5
            // Flips the normal so the label points away from the hub.
            if (nx * (patch.centroid.x - hubX) + ny * (patch.centroid.y - hubY) < 0) {
                nx = -nx
                ny = -ny
            }
            BendLabel(
                text = "F${i + 1}",
                pos = Vec3(
                    patch.centroid.x + nx * nudge,
                    patch.centroid.y + ny * nudge,
                    patch.centroid.z,
                ),
            )
        }
    }

    /**
     * Returns flange labels for every leg of [centerline].
     * Labels sit outside the profile, offset along each leg's outward normal.
     * [width] is not used.
     */
    fun flangeLabelsOnProfile(
        centerline: List<Pair<Double, Double>>,
        draft: QuoteDraft,
        @Suppress("UNUSED_PARAMETER") width: Double,
        thickness: Double,
    ): List<BendLabel> {
        if (centerline.size < 2) return emptyList()
        val hubX = centerline.map { it.first }.average()
        val hubY = centerline.map { it.second }.average()
        val sheetZ = -5.0
        // Half the thickness plus a fixed standoff along the outward normal.
        val standoff = thickness * 0.5 + 16.0
        return centerline.zipWithNext().mapIndexed { i, (p1, p2) ->
            val midX = (p1.first + p2.first) / 2.0
            val midY = (p1.second + p2.second) / 2.0
            val dx = p2.first - p1.first
            val dy = p2.second - p1.second
            val len = hypot(dx, dy).coerceAtLeast(1e-4)
            var nX = -dy / len
            var nY = dx / len
            if (nX * (midX - hubX) + nY * (midY - hubY) < 0) {
                nX = -nX
                nY = -nY
            }
            BendLabel(
                text = "F${i + 1}",
                pos = Vec3(
                    midX + nX * standoff,
                    midY + nY * standoff,
                    sheetZ,
                ),
            )
        }
    }

    private fun densify(
        pts: List<Pair<Double, Double>>,
        roundedKeys: Set<Int>,
        radius: Double,
    ): List<PathPt> {
        if (pts.size < 2) return emptyList()
        val out = mutableListOf(PathPt(pts[0].first, pts[0].second, false, 0))
        if (pts.size == 2) {
            out.add(PathPt(pts[1].first, pts[1].second, false, 0))
            return out
        }
        for (i in 1 until pts.size - 1) {
            val pPrev = pts[i - 1]
            val pCurr = pts[i]
            val pNext = pts[i + 1]
            val v0x = pCurr.first - pPrev.first
            val v0y = pCurr.second - pPrev.second
            val l0 = hypot(v0x, v0y)
            val v1x = pNext.first - pCurr.first
            val v1y = pNext.second - pCurr.second
            val l1 = hypot(v1x, v1y)

            if (i !in roundedKeys || radius < 0.25 || l0 < 0.2 || l1 < 0.2) {
                out.add(PathPt(pCurr.first, pCurr.second, false, i))
                continue
            }

            val uX = v0x / l0
            val uY = v0y / l0
            val vX = v1x / l1
            val vY = v1y / l1
            val cross = uX * vY - uY * vX
            val dot = (uX * vX + uY * vY).coerceIn(-1.0, 1.0)
            // Signed turn angle in (-π, π]: positive turns left (counterclockwise), negative turns
            // right.
            val theta = atan2(cross, dot)
            val absTheta = abs(theta)
            // Turns under 0.08 rad keep a sharp vertex.
            if (absTheta < 0.08) {
                out.add(PathPt(pCurr.first, pCurr.second, false, i))
                continue
            }

            val halfTan = tan(absTheta / 2.0)
            val maxSetback = min(l0 * 0.48, l1 * 0.48)
            // Setback from the corner is r·tan(θ/2), capped at 48% of either leg so two fillets
            // sharing a leg cannot overlap. Example: r = 2 at a 90° turn gives d = 2; with 3-long
            // legs the cap cuts it to 1.44.
            val d = (radius * halfTan).coerceAtMost(maxSetback)
            val tx1 = pCurr.first - uX * d
            val ty1 = pCurr.second - uY * d
            val tx2 = pCurr.first + vX * d
            val ty2 = pCurr.second + vY * d

            // Inward normal is left of the incoming direction for a left turn and right of it
            // otherwise; the arc center sits one radius from the first tangent point.
            val nrmInX = if (theta > 0) -uY else uY
            val nrmInY = if (theta > 0) uX else -uX
            val cx = tx1 + nrmInX * radius
            val cy = ty1 + nrmInY * radius
            val startAngle = atan2(ty1 - cy, tx1 - cx)
            val endAngle = atan2(ty2 - cy, tx2 - cx)
            val sweepAbs = absTheta
            // At least 8 steps, about one per 10 degrees of sweep.
            val steps = maxOf(8, (sweepAbs / 0.17453292519943295).toInt())

            out.add(PathPt(tx1, ty1, true, i))
            for (s in 1..steps) {
                // Starts at s = 1 because the first tangent point was already added.
                val a = lerpAngle(startAngle, endAngle, theta > 0, s.toDouble() / steps)
                out.add(PathPt(cx + cos(a) * radius, cy + sin(a) * radius, true, i))
            }
            // Ensure last point is exactly tangent (avoid FP creep)
            out[out.lastIndex] = PathPt(tx2, ty2, true, i)
        }
        val last = pts.last()
        // Final point carries the index of the last segment's start.
        out.add(PathPt(last.first, last.second, false, pts.size - 2))
        return out
    }

    private fun lerpAngle(a0: Double, a1: Double, ccw: Boolean, t: Double): Double =
        if (ccw) {
            var da = a1 - a0
            // Wraps the difference into (0, 2π] for counterclockwise and [-2π, 0) otherwise, so
            // the sweep follows the turn direction even across the ±π seam of atan2.
            while (da <= 0) da += 2 * PI
            while (da > 2 * PI) da -= 2 * PI
            a0 + da * t
        } else {
            var da = a1 - a0
            while (da >= 0) da -= 2 * PI
            while (da < -2 * PI) da += 2 * PI
            a0 + da * t
        }
}
