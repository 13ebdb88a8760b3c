package com.selnotra.app.domain

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max

object BendSolidBuilder {

    /**
     * Clips the fold line through [origin] along [direction] to the body made of [faces]. Returns
     * the fold's two ends, shifted onto the body surface, and the stretches along it that miss the
     * body, as fractions of its length.
     */
    private fun clipFoldToBody(
        origin: Vec3,
        direction: Vec3,
        faces: List<BendFace>,
        lengthMm: Double,
    ): Triple<Vec3, Vec3, List<Pair<Double, Double>>> {
        val axis = direction.normalized()
        // A zero direction cannot be normalized to unit length, so return a unit segment standing
        // up from the origin instead of clipping.
        if (axis.length() < 0.5) {
            return Triple(origin, Vec3(origin.x, origin.y, origin.z + 1.0), emptyList())
        }
        val band = 14.0

        // Position of a vertex along the fold axis, or null when it lies outside the band around the line.
        fun station(vertex: Vec3): Double? {
            val rel = vertex - origin
            val along = rel.dot(axis)
            val off = rel - axis * along
            return if (off.length() <= band) along else null
        }

        // Faces are kept whole when any one vertex lies in the band, so their far vertices still
        // shape the triangles below.
        val close = faces.filter { face -> face.verts.any { station(it) != null } }
        val stations = close.flatMap { it.verts }.mapNotNull { station(it) }
        // With fewer than four nearby vertices, the fold is centered on the origin at lengthMm. It
        // falls back to 40 mm when lengthMm is not finite or is at most 1.
        if (stations.size < 4) {
            val half = if (lengthMm.isFinite() && lengthMm > 1.0) lengthMm / 2.0 else 20.0
            return Triple(origin - axis * half, origin + axis * half, emptyList())
        }
        val from = stations.min()
        val to = stations.max()
        val asDrawnBefore = Triple(origin + axis * from, origin + axis * to, emptyList<Pair<Double, Double>>())
        if (to - from < 0.5) {
            return asDrawnBefore
        }
        // Fan-triangulate every nearby face.
        val triangles = close.flatMap { face ->
            (1 until face.verts.size - 1).map { Triple(face.verts[0], face.verts[it], face.verts[it + 1]) }
        }

        // Offset from p to the nearest point on the triangulated body.
        fun toBody(p: Vec3): Vec3 =
            triangles.map { (a, b, c) -> closestOnTriangle(p, a, b, c) - p }
                .minByOrNull { it.length() } ?: Vec3(0.0, 0.0, 0.0)

        // Offsets across the fold axis from nine samples along the line.
        val offsets = (0 until 9).map { toBody(origin + axis * (from + (to - from) * (it + 0.5) / 9.0)) }
            .map { it - axis * it.dot(axis) }
            .filter { it.length() <= band }
        if (offsets.isEmpty()) {
            return asDrawnBefore
        }
        // This is the median offset length. For an even count it takes the upper middle value.
        val typical = offsets.map { it.length() }.sorted()[offsets.size / 2]
        val shift = if (typical <= 0.05) {
            Vec3(0.0, 0.0, 0.0)
        } else {
            // The tolerance is at least 0.3 or 20% of the median. For example, a median of 2.0
            // accepts lengths 1.6 to 2.4.
            val alike = offsets.filter { abs(it.length() - typical) <= max(0.3, typical * 0.2) }
            val mean = alike.fold(Vec3(0.0, 0.0, 0.0)) { sum, v -> sum + v.normalized() } * (1.0 / alike.size)
            // Unit directions that disagree average to a short vector. In that case take the
            // single offset nearest the median rather than a blend. The alike list always holds
            // that median offset, so it is never empty.
            if (mean.length() > 0.5) {
                mean.normalized() * typical
            } else {
                alike.minByOrNull { abs(it.length() - typical) }!!
            }
        }
        val start = origin + shift
        val reach = max(0.6, typical * 0.15)
        // Sample every 1 mm, but never more than about 400 intervals. For example, a 1000 mm span
        // gives a step of 2.5 and 401 samples.
        val step = max(1.0, (to - from) / 400.0)
        val count = max(2, ceil((to - from) / step).toInt() + 1)
        val at = (0 until count).map { from + (to - from) * it / (count - 1) }
        val covered = at.map { toBody(start + axis * it).length() <= reach }
        val firstCovered = covered.indexOf(true)
        val lastCovered = covered.lastIndexOf(true)
        // When nothing is covered, lastCovered is also -1, so the short-circuit keeps at[-1] from
        // being read.
        if (firstCovered < 0 || at[lastCovered] - at[firstCovered] < 0.5) {
            return asDrawnBefore
        }
        val a = at[firstCovered]
        val b = at[lastCovered]
        val gaps = mutableListOf<Pair<Double, Double>>()
        var index = firstCovered
        while (index <= lastCovered) {
            if (covered[index]) {
                index++
                continue
            }
            var stop = index
            while (stop + 1 <= lastCovered && !covered[stop + 1]) {
                stop++
            }
            // An uncovered run always lies strictly between covered samples, so index - 1 and stop
            // + 1 exist. The gap edges sit at the sample midpoints.
            val gapFrom = (at[index - 1] + at[index]) / 2.0
            val gapTo = (at[stop] + at[stop + 1]) / 2.0
            // Gaps shorter than 2 mm are dropped. Kept gaps are fractions of the clipped span
            // a..b.
            if (gapTo - gapFrom >= 2.0) {
                gaps.add((gapFrom - a) / (b - a) to (gapTo - a) / (b - a))
            }
            index = stop + 1
        }
        return Triple(start + axis * a, start + axis * b, gaps)
    }

    /** Closest point on triangle abc to p. */
    internal fun closestOnTriangle(p: Vec3, a: Vec3, b: Vec3, c: Vec3): Vec3 {
        val ab = b - a
        val ac = c - a
        val ap = p - a
        val d1 = ab.dot(ap)
        val d2 = ac.dot(ap)
        if (d1 <= 0.0 && d2 <= 0.0) {
            return a // vertex A
        }
        val bp = p - b
        val d3 = ab.dot(bp)
        val d4 = ac.dot(bp)
        if (d3 >= 0.0 && d4 <= d3) {
            return b // vertex B
        }
        val vc = d1 * d4 - d3 * d2
        if (vc <= 0.0 && d1 >= 0.0 && d3 <= 0.0) {
            return a + ab * (d1 / (d1 - d3)) // edge AB
        }
        val cp = p - c
        val d5 = ab.dot(cp)
        val d6 = ac.dot(cp)
        if (d6 >= 0.0 && d5 <= d6) {
            return c // vertex C
        }
        val vb = d5 * d2 - d1 * d6
        if (vb <= 0.0 && d2 >= 0.0 && d6 <= 0.0) {
            return a + ac * (d2 / (d2 - d6)) // edge AC
        }
        val va = d3 * d6 - d5 * d4
        if (va <= 0.0 && d4 - d3 >= 0.0 && d5 - d6 >= 0.0) {
            return b + (c - b) * ((d4 - d3) / ((d4 - d3) + (d5 - d6))) // edge BC
        }
        // Inside the face, the closest point comes from barycentric weights. A zero denominator
        // means a degenerate triangle.
        val denom = va + vb + vc
        if (abs(denom) < 1e-300) {
            return a // degenerate triangle
        }
        val vCoord = vb / denom
        val wCoord = vc / denom
        return a + ab * vCoord + ac * wCoord
    }

    /** 3-D distance from p to triangle abc. */
    internal fun pointToTriangle(p: Vec3, a: Vec3, b: Vec3, c: Vec3): Double =
        (closestOnTriangle(p, a, b, c) - p).length()

    fun withMesh(
        draft: QuoteDraft,
        sequence: List<BendSequenceStep>,
        operations: Int,
        mesh: List<GeometryMeshFace>,
        preferCad: Boolean = false,
        machine: MachineProfile? = null,
        highlightFeature: Int? = null,
        foldLines: List<List<Double>> = emptyList(),
    ): BendSolid {
        val profile = build(draft, sequence, operations, machine, highlightFeature)
        val bound = if (foldLines.isEmpty()) emptyList() else BendGeometry.bind(draft, foldLines)
        // When preferCad is set and the mesh has at least three faces, the mesh replaces even a
        // complete profile.
        if (preferCad && mesh.size >= 3) {
            return labeledCad(fromMesh(mesh, foldLines, bound), draft, sequence, operations)
        }
        if (profile.faces.isNotEmpty() && profile.centerline.size >= 2) {
            return profile
        }
        if (mesh.size < 3) {
            return profile
        }
        return labeledCad(fromMesh(mesh, foldLines, bound), draft, sequence, operations)
    }

    fun flangeLabelsOnMesh(solid: BendSolid, draft: QuoteDraft): List<BendLabel> {
        val patches = sheetFlanges(solid.faces)
        if (patches.isEmpty()) {
            // No sheet flanges on the mesh: label the fully folded profile instead.
            return flangeLabelsOnProfile(
                FoldedProfileChecker.profileAfterOperations(draft, BendSequencePlanner.plan(draft), Int.MAX_VALUE),
                draft,
                solid.widthMm.coerceAtLeast(1.0),
                2.0,
            )
        }
        return labelsForPatches(patches, draft)
    }
}
