/*
 * Models a press-brake tool set as simple 2-D regions: a die whose V sits at the origin below y =
 * 0, a punch that descends from above, the ram above the punch and the machine frame beyond the
 * throat depth. The constructor resolves tool and machine sizes, with fallbacks, and derives every
 * region size once. bestPlacement aligns a folded profile at its bend, tries each leg as the
 * moving leg in both fold directions, and the private simulate sweeps the stroke, merging hits
 * from collide. collideDieFrame runs a similar check on 3-D points at two punch heights, mirrored
 * into four quadrants. Each search returns on the first clean pose, otherwise the lowest-scoring
 * hit.
 */
package com.selnotra.app.domain

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.abs

/** Geometric press-brake tooling checks in the machine's fixed forming frame. */
class PressBrakeTooling(
    machine: MachineProfile?,
    tool: ToolSetup?,
    private val thickness: Double,
) {
    /**
     * Missing or non-positive values fall back to defaults, so a die opening of 0 becomes 16 mm
     * and vHalf and vDepth become 8.
     */
    private val dieOpening = tool?.dieOpeningMm?.takeIf { it > 0.0 } ?: 16.0
    private val punchRadius = tool?.punchRadiusMm?.takeIf { it > 0.0 } ?: 2.0
    private val daylight = machine?.daylightMm?.takeIf { it > 0.0 } ?: TYPICAL_DAYLIGHT_MM
    private val throat = machine?.throatDepthMm?.takeIf { it > 0.0 } ?: TYPICAL_THROAT_MM
    private val gooseneck = tool?.name?.contains("schwanen", ignoreCase = true) == true ||
        tool?.name?.contains("goose", ignoreCase = true) == true
    private val narrowDie = isNarrowDie(tool)
    private val vHalf = dieOpening / 2.0
    /**
     * V depth equals half the opening, so the V walls checked in inDie have a slope of 1.
     */
    private val vDepth = dieOpening / 2.0
    private val dieHeight = max(50.0, dieOpening * 2.0)
    /**
     * With a 16 mm opening, a narrow die gets max(14, 19.2) = 19.2 and a normal die gets max(50,
     * 48) = 50.
     */
    private val dieBodyHalf = if (narrowDie) max(vHalf + 6.0, dieOpening * 1.2) else max(50.0, dieOpening * 3.0)
    private val punchHeight = 80.0 + punchRadius * 8.0
    private val tipHalf = max(4.0, punchRadius)
    private val holderHalf = if (gooseneck) max(8.0, punchRadius * 3.0) else max(12.0, punchRadius * 6.0)
    private val ramHalf = if (gooseneck) 28.0 else 50.0
    /**
     * Starting punch height, clamped to 40..180; a daylight of 400 with punchRadius 2 gives
     * punchHeight 96, and 304 clamps to 180.
     */
    private val approach = min(180.0, max(40.0, daylight - punchHeight))
    /**
     * Clearance added around every region, never below 1 mm.
     */
    private val margin = max(thickness, 1.0)

    /**
     * Finds the least-colliding 2-D placement for the bend at `pivotIndex`; returns the hit and
     * whether the moving leg is folded upward.
     */
    fun bestPlacement(
        points: List<FoldedProfileChecker.P>,
        pivotIndex: Int,
        turnAbs: Double,
        lengths: List<Double>,
        preferUp: Boolean,
    ): Pair<ToolingHit, Boolean> {
        // A bend needs a point on each side; an end point reports no hit and keeps preferUp.
        if (pivotIndex <= 0 || pivotIndex >= points.lastIndex) return ToolingHit(false, false, false) to preferUp
        val local = align(points, pivotIndex)
        val left = 0 until pivotIndex
        val right = pivotIndex + 1..local.lastIndex
        // Segment i is taken to run from point i to i + 1, so the left leg sums the first
        // pivotIndex lengths.
        val leftLen = lengths.take(pivotIndex).sum()
        val rightLen = lengths.drop(pivotIndex).sum()
        val leftLift = left.maxOfOrNull { abs(local[it].y) } ?: 0.0
        val rightLift = right.maxOfOrNull { abs(local[it].y) } ?: 0.0
        // A leg that already rises more than 8 mm off the aligned baseline counts as formed and is
        // tried as the moving leg last; otherwise the shorter leg moves first.
        val order = when {
            leftLift > 8.0 && rightLift <= 8.0 -> listOf(right, left)
            rightLift > 8.0 && leftLift <= 8.0 -> listOf(left, right)
            leftLen <= rightLen -> listOf(left, right)
            else -> listOf(right, left)
        }
        var best: Pair<ToolingHit, Boolean>? = null
        for (movingCandidate in order) {
            val formed = movingCandidate.any { abs(local[it].y) > 8.0 }
            // A formed moving leg tries folding downward first; the opposite direction is still
            // tried next.
            val up = if (formed) false else preferUp
            val signs = listOf(up, !up)
            for (wantUp in signs) {
            val hit = simulate(local, pivotIndex, turnAbs, movingCandidate, wantUp)
            // The first collision-free placement wins at once; otherwise the lowest score is kept.
            if (!hit.any) return hit to wantUp
            if (best == null || hit.score() < best.first.score()) best = hit to wantUp
            }
        }
        // A housing-only hit is ignored when the shorter leg fits within the throat depth.
        val resolved = best
        if (resolved != null && resolved.first.housing && !resolved.first.punch && !resolved.first.die) {
            val minLeg = min(leftLen, rightLen)
            if (minLeg > 0.0 && minLeg <= throat) return ToolingHit(false, false, false) to resolved.second
        }
        return best ?: (ToolingHit(false, false, false) to preferUp)
    }

    /**
     * Public entry that keeps only the hit, preferring an upward fold.
     */
    fun simulate(points: List<FoldedProfileChecker.P>, pivotIndex: Int, turnAbs: Double, lengths: List<Double>): ToolingHit =
        bestPlacement(points, pivotIndex, turnAbs, lengths, preferUp = true).first

    private fun simulate(
        rawLocal: List<FoldedProfileChecker.P>,
        pivotIndex: Int,
        turnAbs: Double,
        moving: IntRange,
        wantUp: Boolean,
    ): ToolingHit {
        var best: ToolingHit? = null
        // Also tries the profile turned 180 degrees about the pivot, which swaps the leg's side
        // relative to punch and die.
        for (turn in listOf(0.0, PI)) {
            val local = rawLocal.map { p ->
                FoldedProfileChecker.P(p.x * cos(turn) - p.y * sin(turn), p.x * sin(turn) + p.y * cos(turn))
            }
            val natural = upwardSign(local, moving)
            // natural is the sign that lifts the moving leg; wantUp keeps it, false inverts it.
            val sign = if (wantUp) natural else -natural
            var combined = ToolingHit(false, false, false)
            // At t = 0 the punch is at approach and the leg is flat; at t = 1 the punch reaches y
            // = 0 and the leg has turned the full turnAbs. Merging means contact at any of the
            // four poses counts.
            for (t in listOf(0.0, 0.4, 0.75, 1.0)) {
                val punchY = approach * (1.0 - t)
                val posed = local.mapIndexed { idx, p ->
                    if (idx in moving) FoldedProfileChecker.rotate(p, FoldedProfileChecker.P(0.0, 0.0), sign * turnAbs * t) else p
                }
                combined = combined.merge(collide(posed, pivotIndex, punchY))
            }
            if (!combined.any) return ToolingHit(false, false, false)
            if (best == null || combined.score() < best.score()) best = combined
        }
        return best ?: ToolingHit(false, false, false)
    }

    fun collideDieFrame(points: List<Vec3>, toolLength: Double, bedLength: Double): ToolingHit {
        if (points.size < 3) return ToolingHit(false, false, false)
        val z0 = points.minOf { it.z }
        val z1 = points.maxOf { it.z }
        val span = z1 - z0
        // A part whose z span exceeds the bed or tool length by more than 1 mm is flagged as a
        // housing hit; lengths of 50 or less are ignored.
        val overhang = (bedLength > 50.0 && span > bedLength + 1.0) ||
            (toolLength > 50.0 && span > toolLength + 1.0)
        var best: ToolingHit? = null
        // Mirrors the points across x and y to try all four orientations; any clean one returns no
        // hit.
        for (sx in listOf(1.0, -1.0)) {
            for (sy in listOf(1.0, -1.0)) {
                val sampled = points.map { Vec3(it.x * sx, it.y * sy, it.z) }
                val hit = sweepDieFrame(overhang, sampled)
                if (!hit.any) return ToolingHit(false, false, false)
                if (best == null || hit.score() < best.score()) best = hit
            }
        }
        return best ?: ToolingHit(false, false, false)
    }

    private fun sweepDieFrame(overhang: Boolean, sampled: List<Vec3>): ToolingHit {
        var combined = ToolingHit(false, false, overhang)
        // Checks the punch at the bottom of the stroke and at 45% of its approach height.
        for (punchY in listOf(0.0, approach * 0.45)) {
            for (p in sampled) {
                // Points close to the bend line, within max(dieOpening, 3 × thickness), are
                // skipped.
                if (hypot(p.x, p.y) < max(dieOpening, thickness * 3.0)) continue
                // Die contact counts only deeper than thickness + 1.2 below the die top.
                if (inDie(p.x, p.y) && p.y < -(thickness + 1.2)) combined = combined.merge(ToolingHit(false, true, false))
                if (inPunch(p.x, p.y, punchY) && abs(p.x) > tipHalf + margin) combined = combined.merge(ToolingHit(true, false, false))
                if (inRamOrFrame(p.x, p.y, punchY, adjacent = false)) {
                    // Ram-or-frame hits near the ram bottom and within the ram width, or beyond
                    // the throat, count as housing; the rest are blamed on the punch.
                    val hitsRamBody = p.y >= punchY + punchHeight - 2.0 && abs(p.x) <= ramHalf + margin
                    val hitsFrame = p.x > throat - margin
                    combined = combined.merge(
                        if (hitsRamBody || hitsFrame) ToolingHit(false, false, true)
                        else ToolingHit(true, false, false),
                    )
                }
            }
        }
        return combined
    }

    private fun align(points: List<FoldedProfileChecker.P>, pivotIndex: Int): List<FoldedProfileChecker.P> {
        val pivot = points[pivotIndex]
        val left = points[pivotIndex - 1]
        // Rotates so the segment from the left neighbour into the pivot lies along +x: left (0,0)
        // and pivot (10,10) give −45°, mapping the pivot to the origin and the left point to about
        // (−14.1, 0).
        val angle = -atan2(pivot.y - left.y, pivot.x - left.x)
        return points.map { p ->
            val x = p.x - pivot.x
            val y = p.y - pivot.y
            FoldedProfileChecker.P(x * cos(angle) - y * sin(angle), x * sin(angle) + y * cos(angle))
        }
    }

    private fun upwardSign(points: List<FoldedProfileChecker.P>, moving: IntRange): Double {
        // Uses the middle point of the moving range; an index outside the list defaults to +1.
        val sample = points.getOrNull(moving.first + (moving.last - moving.first) / 2) ?: return 1.0
        // A small 0.2 rad test turn shows which rotation sign raises that point.
        val test = FoldedProfileChecker.rotate(sample, FoldedProfileChecker.P(0.0, 0.0), 0.2)
        return if (test.y >= sample.y) 1.0 else -1.0
    }

    private fun collide(points: List<FoldedProfileChecker.P>, pivotIndex: Int, punchY: Double): ToolingHit {
        var punch = false
        var die = false
        var housing = false
        // The two segments meeting at the pivot rest on the tooling, so they are exempt from die
        // and punch checks.
        for (i in 0 until points.lastIndex) {
            val touchingLegOrBend = i == pivotIndex - 1 || i == pivotIndex
            val a = points[i]
            val b = points[i + 1]
            // About one sample per 8 mm with at least 2 intervals: a 30 mm segment gives 30 / 8 +
            // 1 = 4 intervals, 5 points.
            val steps = max(2, hypot(b.x - a.x, b.y - a.y).toInt() / 8 + 1)
            for (s in 0..steps) {
                val t = s.toDouble() / steps
                val x = a.x + (b.x - a.x) * t
                val y = a.y + (b.y - a.y) * t
                if (!touchingLegOrBend && inDie(x, y)) die = true
                if (!touchingLegOrBend && inPunch(x, y, punchY)) punch = true
                if (inRamOrFrame(x, y, punchY, touchingLegOrBend)) {
                    if (y >= punchY + punchHeight - 2.0 && abs(x) <= ramHalf + margin) housing = true
                    else if (x > throat - margin) housing = true
                    else if (!touchingLegOrBend) punch = true
                }
                // Stops early once all three kinds of contact are found.
                if (punch && die && housing) return ToolingHit(true, true, true)
            }
        }
        return ToolingHit(punch, die, housing)
    }

    private fun inDie(x: Double, y: Double): Boolean {
        // Points above the die top, outside the body width or below its base are not in the die.
        if (y > -0.8 || abs(x) > dieBodyHalf + margin || y < -dieHeight - margin) return false
        // The V cavity is open space: with vHalf 8 and margin 2, x = 0 is clear above y = −10 and
        // x = 4 above y = −6.
        val inV = abs(x) <= vHalf + margin && y > -vDepth - margin + abs(x) * (vDepth / max(vHalf, 1.0))
        return !inV
    }

    private fun inPunch(x: Double, y: Double, punchY: Double): Boolean {
        if (y < punchY - margin || y > punchY + punchHeight + margin) return false
        // h runs from 0 at the punch tip to 1 at the holder.
        val h = ((y - punchY) / max(punchHeight, 1.0)).coerceIn(0.0, 1.0)
        // A gooseneck narrows to tipHalf + 2 across its neck band; otherwise the width grows
        // linearly from tip to holder.
        val tip = if (gooseneck && h in 0.12..0.62) tipHalf + 2.0 else tipHalf + (holderHalf - tipHalf) * h
        return abs(x) <= tip + margin
    }

    private fun inRamOrFrame(x: Double, y: Double, punchY: Double, adjacent: Boolean): Boolean {
        val ramBottom = punchY + punchHeight
        if (y >= ramBottom - 1.0 && y <= daylight + margin && abs(x) <= ramHalf + margin) {
            // For segments next to the bend, points within holderHalf + 8 of the centre line are
            // not counted against the ram.
            return !(adjacent && abs(x) <= holderHalf + 8)
        }
        // The frame occupies everything beyond the throat depth between the die base and the
        // daylight.
        return x > throat - margin && y > -dieHeight && y < daylight
    }
}
