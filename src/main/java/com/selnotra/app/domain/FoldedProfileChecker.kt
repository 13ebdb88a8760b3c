/*
 * Checks sheet-metal flange chains for self-collision by parsing the draft's ';'-separated flange
 * lengths, bend directions and comma-decimal thickness, then building a 2D polyline of flange end
 * points. check folds that polyline in one go. checkSequence and profileAfterOperations start from
 * the flat sheet and rotate the shorter side about each bend in sequence order. Both mutate one
 * point list, so the order of the steps decides the shape. The conflict test is shared:
 * non-adjacent segment pairs are reported 1-based as crossings, or as clearance gaps when they
 * come closer than the thickness. applyBodyHits instead moves 3D solids into a die frame and
 * merges the press-brake tooling hits into the steps.
 */
package com.selnotra.app.domain

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Lowercases the tool name and looks for any of four substrings; a null tool or name becomes an
 * empty string and yields false.
 */
internal fun isNarrowDie(tool: ToolSetup?): Boolean {
    val n = tool?.name?.lowercase().orEmpty()
    return "schmal" in n || "horn" in n || "fenster" in n || "narrow" in n
}

/** Halb-Breite des Matrizen-Koerpers beidseits der Biegeachse [mm]. */
internal fun dieBodyHalfMm(tool: ToolSetup?): Double {
    // A missing or non-positive die opening falls back to 16 mm.
    val opening = tool?.dieOpeningMm?.takeIf { it > 0.0 } ?: 16.0
    // Example: a 16 mm opening gives max(8 + 6, 19.2) = 19.2 mm for a narrow die and max(50, 48) =
    // 50 mm otherwise; a 20 mm standard opening gives 60 mm.
    return if (isNarrowDie(tool)) maxOf(opening / 2.0 + 6.0, opening * 1.2) else maxOf(50.0, opening * 3.0)
}

object FoldedProfileChecker {
    /**
     * A 2D profile point; the flat sheet lies along +x and bends rotate points within the x-y
     * plane.
     */
    data class P(val x: Double, val y: Double)

    /**
     * Walks the 2D flange centerline (sign-aware direction; heading turns by
     * `180 - angle` degrees per bend), then checks every non-adjacent segment
     * pair: a proper crossing is a real collision, a sub-thickness gap is a
     * clearance violation (adjacent segments meet at the bend itself and are
     * skipped). Without bends, the flat sheet's width and height are returned.
     */
    fun check(draft: QuoteDraft): FoldedProfileResult {
        /**
         * Commas are read as decimal points, and non-numeric or non-positive entries are dropped
         * silently, so "40;;0;25,5" yields [40.0, 25.5].
         */
        val flanges = draft.flangeChainMm
            .split(';')
            .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull()?.takeIf { value -> value > 0.0 } }
        /**
         * Only exact "+" or "-" tokens survive, so padded tokens such as " +" are dropped and the
         * remaining directions are assigned to bends in order of appearance.
         */
        val directions = draft.bendDirections
            .split(';')
            .filter { it == "+" || it == "-" }
            .toMutableList()
        /**
         * Each pair of consecutive flanges shares one bend, so n flanges give n - 1 bends; zero or
         * one flange takes the flat branch below.
         */
        val bendCount = flanges.size - 1
        /**
         * An unparsable thickness makes the result incomplete even for a flat sheet.
         */
        val thicknessMm = draft.thicknessMm.replace(',', '.').toDoubleOrNull()
            ?: return FoldedProfileResult(false, emptyList())
        if (bendCount < 1) {
            // No bends: the result is the flat sheet's size
            val w = draft.geometryWidthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
            // The height falls back to the bend length when no geometry height parses.
            val h = draft.geometryHeightMm.replace(',', '.').toDoubleOrNull()
                ?: draft.bendLengthMm.replace(',', '.').toDoubleOrNull()
                ?: 0.0
            // The flat result is complete only when thickness, width and height are all positive.
            return if (thicknessMm > 0 && w > 0 && h > 0) {
                FoldedProfileResult(true, emptyList(), emptyList(), w, h)
            } else {
                FoldedProfileResult(false, emptyList())
            }
        }
        /**
         * Missing directions default to "-" and extra ones are cut off, so exactly bendCount
         * directions remain.
         */
        while (directions.size < bendCount) directions += "-"
        val normalizedDirections = directions.take(bendCount)
        val angles = BendAngles.list(draft, bendCount)
        /**
         * Every angle must lie in [1, 179.9] degrees; at 180 the turn below would be zero, and an
         * angle count that differs from the bend count also ends the check as incomplete.
         */
        if (angles.size != bendCount || angles.any { it !in 1.0..179.9 }) return FoldedProfileResult(false, emptyList())
        val points = mutableListOf(P(0.0, 0.0))
        var heading = 0.0
        flanges.forEachIndexed { index, length ->
            val last = points.last()
            points += P(
                x = last.x + cos(Math.toRadians(heading)) * length,
                y = last.y + sin(Math.toRadians(heading)) * length,
            )
            // The last flange has no bend after it, so the heading changes only after the first
            // bendCount flanges.
            if (index < normalizedDirections.size) {
                // Example: an angle of 90 gives inner = 90, turning the heading from 0 to +90
                // (toward +y) for "+" or to -90 for "-"; an angle of 135 turns it by only 45.
                val inner = 180.0 - angles[index]
                heading += if (normalizedDirections[index] == "+") inner else -inner
            }
        }
        val collisions = mutableListOf<Pair<Int, Int>>()
        val clearance = mutableListOf<Pair<Int, Int>>()
        /**
         * Segment i runs from points[i] to points[i + 1]. The inner loop starts at first + 2
         * because neighbouring segments share a bend point and would always touch.
         */
        for (first in 0 until points.lastIndex) {
            for (second in (first + 2) until points.lastIndex) {
                // Example: segments 0 and 2 are reported as the pair (1, 3).
                val pair = (first + 1) to (second + 1)
                // Each pair lands in at most one list, because the first matching branch wins. A
                // touching or collinear contact is not a strict crossing, so it falls through to
                // the distance test and counts as clearance at distance 0.
                when {
                    segmentsIntersect(points[first], points[first + 1], points[second], points[second + 1]) ->
                        collisions += pair
                    segmentDistance(points[first], points[first + 1], points[second], points[second + 1]) < thicknessMm ->
                        clearance += pair
                }
            }
        }
        /**
         * Width and height form the bounding box of the centerline points only, without the sheet
         * thickness.
         */
        return FoldedProfileResult(
            complete = true,
            collisionPairs = collisions,
            clearancePairs = clearance,
            profileWidthMm = points.maxOf { it.x } - points.minOf { it.x },
            profileHeightMm = points.maxOf { it.y } - points.minOf { it.y },
        )
    }

    /**
     * Simulates the bend sequence on the flat profile: per step the shorter side
     * is rotated about the bend point, then segment collisions and clearance
     * conflicts are collected together with the tooling hits of the chosen placement.
     */
    fun checkSequence(
        draft: QuoteDraft,
        sequence: List<BendSequenceStep>,
        machine: MachineProfile? = null,
        tool: ToolSetup? = null,
    ): List<BendSequenceSimulationStep> {
        val lengths = draft.flangeChainMm
            .split(';')
            .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull()?.takeIf { value -> value > 0.0 } }
        val bendCount = lengths.size - 1
        if (bendCount < 1) return emptyList()
        val dirsRaw = draft.bendDirections
            .split(';')
            .filter { it == "+" || it == "-" }
            .toMutableList()
        while (dirsRaw.size < bendCount) dirsRaw += "-"
        val directions = dirsRaw.take(bendCount)
        val angles = BendAngles.list(draft, bendCount)
        // An unparsable thickness returns no steps at all rather than a partial simulation.
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: return emptyList()
        // The sequence must be non-empty, must have no more steps than bends, and every bend
        // number must lie in 1..bendCount; otherwise nothing is simulated.
        if (bendCount < 1 ||
            lengths.size != bendCount + 1 ||
            directions.size != bendCount ||
            sequence.isEmpty() ||
            sequence.size > bendCount ||
            sequence.any { it.bendNumber !in 1..bendCount }
        ) {
            return emptyList()
        }
        // Without a machine, every step reports a default ToolingHit() and the CAD direction as
        // machineUp.
        val tooling = machine?.let { PressBrakeTooling(it, tool, thickness) }
        val points = mutableListOf(P(0.0, 0.0))
        // Starts from the flat sheet: lengths [40, 60] give the points (0,0), (40,0) and (100,0).
        lengths.forEach { length -> points += P(points.last().x + length, 0.0) }
        return sequence.map { step ->
            val pivotIndex = step.bendNumber
            // This return leaves checkSequence itself, so steps already mapped are discarded as
            // well.
            val angle = angles.getOrNull(pivotIndex - 1) ?: return emptyList()
            val turn = Math.toRadians(180.0 - angle)
            val signedTurn = if (directions[pivotIndex - 1] == "+") turn else -turn
            // The bend counts as upward if the drawing says "+" or the step says "oben" or "+"; a
            // step can therefore turn a "-" bend upward, but never the reverse.
            val cadUp = directions[pivotIndex - 1] == "+" || step.direction == "oben" || step.direction == "+"
            // The tooling gets the unsigned turn, and its second returned value, not cadUp, is
            // reported as machineUp.
            val (hit, machineUp) = tooling?.bestPlacement(points, pivotIndex, abs(turn), lengths, cadUp)
                ?: (ToolingHit() to cadUp)
            val pivot = points[pivotIndex]
            val leftSpan = lengths.take(pivotIndex).sum()
            val rightSpan = lengths.drop(pivotIndex).sum()
            // The shorter side moves; the longer side stays on the table
            val movingIndices = if (leftSpan <= rightSpan) 0 until pivotIndex else (pivotIndex + 1)..points.lastIndex
            // Turning the left side by the opposite sign produces the same relative fold as
            // turning the right side, so a "+" bend folds the same way whichever side moves.
            val rotation = if (leftSpan <= rightSpan) -signedTurn else signedTurn
            // Points are overwritten in place, so each step acts on the shape left by the previous
            // steps.
            movingIndices.forEach { index -> points[index] = rotate(points[index], pivot, rotation) }
            // Conflicts are rechecked over the whole profile after every step, not only for the
            // flanges at the current bend.
            val (collisions, clearance) = conflicts(points, thickness)
            BendSequenceSimulationStep(
                step.operation,
                step.bendNumber,
                collisions,
                clearance,
                hit.punch,
                hit.die,
                hit.housing,
                machineUp,
            )
        }
    }

    /**
     * Profile points after the first `operationCount` steps of the sequence.
     * When the given sequence does not cover every bend, a planned one is used.
     * Springback is applied only once all steps are done.
     */
    fun profileAfterOperations(
        draft: QuoteDraft,
        sequence: List<BendSequenceStep>,
        operationCount: Int,
    ): List<Pair<Double, Double>> {
        val lengths = draft.flangeChainMm.split(';')
            .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull()?.takeIf { v -> v > 0.0 } }
        if (lengths.size < 2) return emptyList()
        val bendCount = lengths.size - 1
        // Unlike the other methods, directions are not padded here, so a count mismatch returns an
        // empty profile.
        val directions = draft.bendDirections.split(';').filter { it == "+" || it == "-" }
        if (directions.size != bendCount) return emptyList()
        val angles = BendAngles.list(draft, bendCount)
        // A sequence that covers every bend is used as given; otherwise the planner gets a draft
        // copy whose bend count and directions match the flange chain.
        val steps = if (sequence.size == bendCount) sequence
            else BendSequencePlanner.plan(draft.copy(detectedBendLines = bendCount, bendDirections = directions.joinToString(";")))
        if (steps.size != bendCount) return emptyList()
        val points = mutableListOf(P(0.0, 0.0))
        lengths.forEach { length -> points += P(points.last().x + length, 0.0) }
        // Negative counts clamp to 0, which returns the flat sheet; counts above the number of
        // steps apply every step.
        val ops = operationCount.coerceIn(0, steps.size)
        steps.take(ops).forEach { step ->
            val finalShape = ops >= steps.size
            val angle = angles.getOrNull(step.bendNumber - 1) ?: return emptyList()
            val turn = Math.toRadians(180.0 - angle) - (if (finalShape) springbackRadians(draft, angle) else 0.0)
            val pivotIndex = step.bendNumber
            val pivot = points[pivotIndex]
            val leftSpan = lengths.take(pivotIndex).sum()
            val rightSpan = lengths.drop(pivotIndex).sum()
            val signedTurn = if (directions[pivotIndex - 1] == "+") turn else -turn
            val movingIndices = if (leftSpan <= rightSpan) 0 until pivotIndex else (pivotIndex + 1)..points.lastIndex
            val rotation = if (leftSpan <= rightSpan) -signedTurn else signedTurn
            movingIndices.forEach { index -> points[index] = rotate(points[index], pivot, rotation) }
        }
        // The left side can move, so the first point need not stay at the origin.
        return points.map { it.x to it.y }
    }

    /**
     * Springback opening of a bend, in radians. Grows with the material's tensile
     * strength and the radius-to-thickness ratio; 0 when inputs are missing or invalid.
     */
    fun springbackRadians(draft: QuoteDraft, angle: Double = BendAngles.at(draft, 0)): Double {
        val t = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: return 0.0
        val r = draft.bendRadiusMm.replace(',', '.').toDoubleOrNull() ?: return 0.0
        if (t <= 0.0 || r <= 0.0 || angle !in 1.0..179.9) return 0.0
        // An unknown material yields zero springback.
        val spec = MaterialLibrary.resolveOrNull(draft.material) ?: return 0.0
        val strain = spec.tensileStrengthMpa / 210_000.0
        val radiusRatio = (r / t).coerceIn(0.4, 10.0)
        // Example: a tensile strength of 420 gives strain 0.002; with r/t = 2, factor = 0.002 * 2
        // * 0.18 = 0.00072, so a 90 degree bend opens by 0.0648 degrees (about 0.00113 rad); the
        // factor never exceeds 0.10.
        val factor = (strain * radiusRatio * 0.18).coerceIn(0.0, 0.10)
        return Math.toRadians((180.0 - angle) * factor)
    }

    /**
     * Rotates counter-clockwise about the pivot for positive radians: (1, 0) turned 90 degrees
     * about the origin becomes (0, 1).
     */
    internal fun rotate(point: P, pivot: P, radians: Double): P {
        val dx = point.x - pivot.x
        val dy = point.y - pivot.y
        return P(
            pivot.x + dx * cos(radians) - dy * sin(radians),
            pivot.y + dx * sin(radians) + dy * cos(radians),
        )
    }

    /**
     * Uses the same pairing, 1-based numbering and precedence as check, so the simulation steps
     * and the folded check classify pairs alike.
     */
    private fun conflicts(points: List<P>, thickness: Double): Pair<List<Pair<Int, Int>>, List<Pair<Int, Int>>> {
        val collisions = mutableListOf<Pair<Int, Int>>()
        val clearance = mutableListOf<Pair<Int, Int>>()
        for (first in 0 until points.lastIndex) {
            for (second in (first + 2) until points.lastIndex) {
                val pair = (first + 1) to (second + 1)
                if (segmentsIntersect(points[first], points[first + 1], points[second], points[second + 1])) {
                    collisions += pair
                } else if (segmentDistance(points[first], points[first + 1], points[second], points[second + 1]) < thickness) {
                    clearance += pair
                }
            }
        }
        return collisions to clearance
    }

    /**
     * Marks punch, die and housing hits of the press brake on each step, using the
     * bent solid (and, when available, the aligned CAD mesh) in the die frame.
     */
    fun applyBodyHits(
        draft: QuoteDraft,
        steps: List<BendSequenceStep>,
        machine: MachineProfile?,
        tool: ToolSetup?,
        mesh: List<GeometryMeshFace> = emptyList(),
    ): List<BendSequenceStep> {
        // A null or non-press-brake machine, or an empty step list, returns the input list
        // unchanged.
        if (machine == null || machine.kind != MachineKind.PRESS_BRAKE || steps.isEmpty()) return steps
        val envelope = machine.withTypicalEnvelope()
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: return steps
        val tooling = PressBrakeTooling(envelope, tool, thickness)
        val bed = envelope.workingLengthMm.toDouble()
        // A missing or non-positive tool length falls back to the bed's working length.
        val toolLength = (tool?.availableLengthMm ?: 0).takeIf { it > 0 }?.toDouble() ?: bed
        // The mesh is used only when it has at least three faces and its aligned flange count
        // equals the step count plus one.
        val meshReady = mesh.size >= 3 &&
            BendSolidBuilder.alignedFlangeLengths(mesh, draft).size == steps.size + 1
        val cad = if (meshReady) BendSolidBuilder.withMesh(draft, steps, steps.size, mesh, true) else null
        val lengths = draft.flangeChainMm
            .split(';')
            .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull()?.takeIf { v -> v > 0.0 } }
        val shortLeg = lengths.minOrNull() ?: 0.0
        val longLeg = lengths.maxOrNull() ?: 0.0
        val throat = envelope.throatDepthMm.takeIf { it > 0.0 } ?: TYPICAL_THROAT_MM
        // An L-profile whose short leg fits the throat can be turned so the long leg clears the housing
        val orientableL = lengths.size == 2 && shortLeg > 0.0 && shortLeg <= throat && longLeg > throat
        return steps.map { step ->
            val profile = BendSolidBuilder.build(draft, steps, step.operation)
            var hit = tooling.collideDieFrame(dieFrame(profile, step.bendNumber), toolLength, bed)
            if (cad != null && cad.cadMesh) {
                // Keeps only the non-cutout, non-tooling CAD faces of the two flanges meeting at
                // this bend (0-based flangeIndex bendNumber - 1 and bendNumber), so distant
                // flanges add no hits.
                val flanges = cad.faces.filter { face ->
                    !face.cutout && !face.tooling &&
                        (face.flangeIndex == step.bendNumber - 1 || face.flangeIndex == step.bendNumber)
                }
                if (flanges.isNotEmpty()) {
                    val subset = cad.copy(flanges)
                    hit = hit.merge(tooling.collideDieFrame(dieFrame(subset, step.bendNumber), toolLength, bed))
                }
            }
            // A housing-only hit on such an L is cleared; any punch or die hit keeps all flags.
            if (orientableL && hit.housing && !hit.punch && !hit.die) {
                hit = ToolingHit()
            }
            // Existing flags on a step are ORed with the new hits, so this method never clears a
            // hit set earlier.
            if (!hit.any) {
                step
            } else {
                step.copy(
                    punchHit = step.punchHit || hit.punch,
                    dieHit = step.dieHit || hit.die,
                    housingHit = step.housingHit || hit.housing,
                )
            }
        }
    }

    /**
     * Solid vertices in the frame of the given bend line: the bend axis along +z
     * through the origin, the farthest vertex turned onto +x.
     */
    private fun dieFrame(solid: BendSolid, bendNumber: Int): List<Vec3> {
        // If the solid has no line for this bend number, an empty vertex list goes to the
        // collision check.
        val line = solid.bendLines.firstOrNull { it.bendNumber == bendNumber } ?: return emptyList()
        val mid = line.a.plus(line.b).times(0.5)
        val axis = line.b.minus(line.a).normalized()
        if (axis.length() < 0.5) return emptyList()
        val verts = solid.faces.filter { !it.cutout && !it.tooling }.flatMap { it.verts }
        if (verts.isEmpty()) return emptyList()
        // Each vertex is moved so the bend midpoint becomes the origin, then turned so the axis
        // points along +z.
        val spun = verts.map { rotateToZ(it.minus(mid), axis) }
        val ref = spun.maxByOrNull { hypot(it.x, it.y) } ?: return spun
        // When every vertex lies within 1 mm of the axis, the in-plane spin is left as it is.
        if (hypot(ref.x, ref.y) < 1.0) return spun
        // Turning by -atan2 moves the reference vertex onto +x: a vertex at (0, 5) has atan2 of 90
        // degrees and ends at (5, 0).
        val ang = -atan2(ref.y, ref.x)
        val c = cos(ang)
        val s = sin(ang)
        return spun.map { v -> Vec3(v.x * c - v.y * s, v.x * s + v.y * c, v.z) }
    }

    // Rotates v so that the unit vector axis maps onto +z (Rodrigues' formula)
    private fun rotateToZ(v: Vec3, axis: Vec3): Vec3 {
        val dot = axis.z.coerceIn(-1.0, 1.0)
        if (dot > 0.999) return v
        // An axis pointing along -z is a half turn about x, which flips y and z.
        if (dot < -0.999) return Vec3(v.x, -v.y, -v.z)
        // k is perpendicular to both the axis and +z, and the cosine of the turn is axis.z; the
        // formula assumes a unit-length axis.
        val k = axis.cross(Vec3(0.0, 0.0, 1.0)).normalized()
        val sine = sqrt(1.0 - dot * dot)
        return v.times(dot).plus(k.cross(v).times(sine)).plus(k.times(k.dot(v) * (1.0 - dot)))
    }

    private fun segmentsIntersect(a: P, b: P, c: P, d: P): Boolean {
        fun orientation(p: P, q: P, r: P): Double =
            (q.x - p.x) * (r.y - p.y) - (q.y - p.y) * (r.x - p.x)

        val o1 = orientation(a, b, c)
        val o2 = orientation(a, b, d)
        val o3 = orientation(c, d, a)
        val o4 = orientation(c, d, b)
        val epsilon = 1e-6
        // Both orientation products must be below -1e-6, so endpoint contact, near-parallel
        // touching and collinear overlap do not count as a crossing.
        return (o1 * o2 < -epsilon) && (o3 * o4 < -epsilon)
    }

    /**
     * For segments that do not cross, the smallest distance is reached at one of the four
     * endpoints; crossing segments would report a false positive gap, so this runs only after the
     * crossing test.
     */
    private fun segmentDistance(a: P, b: P, c: P, d: P): Double =
        minOf(
            pointSegmentDistance(a, c, d),
            pointSegmentDistance(b, c, d),
            pointSegmentDistance(c, a, b),
            pointSegmentDistance(d, a, b),
        )

    internal fun pointSegmentDistance(point: P, start: P, end: P): Double {
        val dx = end.x - start.x
        val dy = end.y - start.y
        val lengthSq = dx * dx + dy * dy
        // A degenerate segment of near-zero length is treated as its start point.
        if (lengthSq <= 1e-10) return sqrt((point.x - start.x) * (point.x - start.x) + (point.y - start.y) * (point.y - start.y))
        // The projection is clamped to the segment: for the segment (0,0)-(10,0), the point (5,3)
        // has t = 0.5 and distance 3, and (-4,3) clamps to t = 0 and distance 5.
        val t = (((point.x - start.x) * dx + (point.y - start.y) * dy) / lengthSq).coerceIn(0.0, 1.0)
        val x = start.x + t * dx
        val y = start.y + t * dy
        return sqrt((point.x - x) * (point.x - x) + (point.y - y) * (point.y - y))
    }
}
