package com.selnotra.app.domain

import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/**
 * `PlateFlat` = flat size (length x width, area and cut length) of a
 * **flat plate**, computed from the STEP body and its mesh.
 *
 *   1. The body yields three extents (X/Y/Z).
 *   2. Plate test: no bend line, a positive thickness, `min_extent`
 *      ≈ thickness (± 2 %) and the middle extent more than two thicknesses.
 *   3. The **largest / 2nd largest extent = the flat plate**; length = larger,
 *      width = smaller.
 *
 * Reported bends on a body that is only one sheet thickness thick are dropped.
 */
object PlateFlat {
    const val SOURCE = "PLATE_EXTENT"

    /** The three extents as [X, Y, Z] span (mm): the mesh spans when a mesh is present, otherwise the bbox. */
    internal fun extents(geo: GeometryAnalysis): List<Double> {
        val bbox = listOf(geo.foldedBoundingXmm, geo.foldedBoundingYmm, geo.foldedBoundingZmm)
        val mesh = geo.stepMesh
        val xs = mesh.flatMap { it.x }; val ys = mesh.flatMap { it.y }; val zs = mesh.flatMap { it.z }
        // With fewer than three faces the bbox is returned even if it holds zeros.
        if (mesh.size < 3 || xs.isEmpty() || ys.isEmpty() || zs.isEmpty()) return bbox
        val faceted = listOf(xs.max() - xs.min(), ys.max() - ys.min(), zs.max() - zs.min())
        // Any non-positive or NaN bbox value makes the mesh spans the result, unaligned.
        if (bbox.any { !(it > 0.0) }) return faceted
        // Match extents by size rank: where the bbox value of the same rank is
        // at most slightly larger than the mesh span, take the exact bbox value.
        val sourceOrder = faceted.indices.sortedBy { faceted[it] }
        val exact = bbox.sorted()
        val aligned = faceted.toMutableList()
        for (rank in sourceOrder.indices) {
            val diagonal = faceted[sourceOrder[rank]]
            val correction = exact[rank] - diagonal
            // The bbox value is taken only when it is at most slightly larger than the mesh span,
            // by up to max(0.25, 0.25 %) of the span. For example, a span of 400 allows up to 1.0.
            // A smaller bbox value is never taken.
            if (correction in -1e-6..max(0.25, diagonal * 0.0025)) aligned[sourceOrder[rank]] = exact[rank]
        }
        return aligned
    }

    /** Plate test: no bend line, a positive thickness, the smallest extent equal to
     *  the thickness and the middle extent more than two thicknesses. */
    fun isPlate(geo: GeometryAnalysis): Boolean {
        if (geo.bendLines > 0) return false
        val t = geo.thicknessCandidateMm
        if (!(t > 0.0)) return false
        val ext = extents(geo)
        if (ext.any { !(it > 0.0) }) return false
        val s = ext.sorted()
        // The thickness tolerance is max(0.05, 2 % of t), e.g. 0.05 for t = 2 and 0.1 for t = 5.
        return abs(s[0] - t) <= max(0.05, 0.02 * t) && s[1] > t * 2
    }

    /** The top face of the mesh as (area, cut length): of the two outer planes
     *  across the thinnest axis, the one with the larger area. No face → null. */
    internal fun topFace(geo: GeometryAnalysis): Pair<Double, Double>? {
        val mesh = geo.stepMesh
        if (mesh.size < 3) return null
        val ext = extents(geo)
        val thin = ext.indices.minByOrNull { ext[it] } ?: return null
        val ax = (0..2).filter { it != thin }
        val A = ax[0]
        val B = ax[1]
        fun coord(f: GeometryMeshFace, i: Int): List<Double> = when (i) { 0 -> f.x; 1 -> f.y; else -> f.z }
        val tv = mesh.flatMap { coord(it, thin) }
        // The plane tolerance is 5 % of the thin-axis span, at least 0.01. For a 2 mm span it is
        // 0.1.
        val tol = max(0.01, (tv.max() - tv.min()) * 0.05)
        // Faces lying in the plane at `level`: summed polygon area + length of
        // the edges used by only one face (the contour including holes).
        fun side(level: Double): Pair<Double, Double>? {
            var area = 0.0
            val edges = HashMap<String, Pair<Double, Int>>()
            for (f in mesh) {
                val c = coord(f, thin)
                // Faces with fewer than three vertices, or with any vertex off the plane, add
                // neither area nor edges.
                if (c.size < 3 || c.any { abs(it - level) > tol }) continue
                val u = coord(f, A); val v = coord(f, B)
                var s2 = 0.0
                for (i in u.indices) {
                    // Vertex key in the plane, rounded so shared edges match.
                    fun key(k: Int) = "%.3f/%.3f".format(Locale.US, u[k], v[k])
                    val i2 = (i + 1) % u.size
                    // Shoelace sum. The abs below makes the winding direction irrelevant.
                    s2 += u[i] * v[i2] - u[i2] * v[i]
                    val ki = key(i); val ki2 = key(i2)
                    // The two end keys are ordered, so an edge walked in either direction maps to
                    // one entry.
                    val ek = if (ki < ki2) "$ki|$ki2" else "$ki2|$ki"
                    val len = hypot(u[i2] - u[i], v[i2] - v[i])
                    // The count is used so that edges seen once, on the contour and holes, can be
                    // told from shared inner edges.
                    val prev = edges[ek]; edges[ek] = len to ((prev?.second ?: 0) + 1)
                }
                area += abs(s2) / 2.0
            }
            if (area <= 0.0) return null
            return area to edges.values.filter { it.second == 1 }.sumOf { it.first }
        }
        val lo = tv.min(); val hi = tv.max()
        // On equal areas the high plane wins, because it is listed first.
        return listOfNotNull(side(hi), side(lo)).maxByOrNull { it.first }
    }

    /** Drops reported bends when the body is only one sheet thickness thick and
     *  therefore flat. */
    fun withoutImpossibleBends(geo: GeometryAnalysis): GeometryAnalysis {
        val hasDetection = geo.bendLines > 0 || geo.detectedBends.isNotEmpty() || geo.geometricBendCount > 0
        if (!hasDetection) return geo
        val t = geo.thicknessCandidateMm
        if (!(t > 0.0)) return geo
        val ext = extents(geo)
        if (ext.any { !(it > 0.0) }) return geo
        val s = ext.sorted()
        // This is the same plate test as isPlate but without the bend-line check, since those
        // bends are what gets dropped.
        if (abs(s[0] - t) > max(0.05, 0.02 * t) || s[1] <= t * 2) return geo
        // The message reports the largest of the three bend counts.
        val n = maxOf(geo.bendLines, geo.detectedBends.size, geo.geometricBendCount)
        return geo.copy(
            bendLines = 0, geometricBendCount = 0, inferredBendDirections = emptyList(),
            detectedBends = emptyList(), bendAnglesDeg = emptyList(), bendRadiiMm = emptyList(),
            flatBendLines = emptyList(), stepFoldLines = emptyList(),
            estimatedFlatLengthMm = 0.0, estimatedFlatWidthMm = 0.0, estimatedFlatSource = "",
            estimatedFlatAreaMm2 = 0.0,
            message = EvidenceNotes.dedupe(listOf(geo.message,
                "$n gemeldete Biegung(en) verworfen: der Körper ist nur ${fmt(t)} mm dick (= Blechdicke), also flach")
                .joinToString(" · ")))
    }

    /** Fills in flat size, area and cut length of a flat plate. Existing flat
     *  estimates that disagree with the body extents keep geo unchanged. */
    fun apply(input: GeometryAnalysis): GeometryAnalysis {
        // Bends must be dropped first, or isPlate rejects the body on bendLines alone.
        val geo = withoutImpossibleBends(input)
        if (!isPlate(geo)) return geo
        val ext = extents(geo).sorted()
        val length = ext[2]
        val width = ext[1]
        val existingLength = geo.estimatedFlatLengthMm
        val existingWidth = geo.estimatedFlatWidthMm
        if (existingLength > 0.0 && existingWidth > 0.0) {
            val existingLong = max(existingLength, existingWidth)
            val existingShort = min(existingLength, existingWidth)
            // Existing values are compared regardless of orientation. The tolerance is max(0.5,
            // 0.2 % of length), e.g. 2.0 for a length of 1000.
            val tolerance = max(0.5, length * 0.002)
            if (abs(existingLong - length) > tolerance || abs(existingShort - width) > tolerance) return geo
        }
        val face = topFace(geo)
        return geo.copy(
            message = EvidenceNotes.dedupe(listOf(geo.message,
                "Flaches Blech ${fmt(length)}×${fmt(width)} mm aus STEP-Körper").joinToString(" · ")),
            cutLengthMm = if (geo.cutLengthMm > 0.0) geo.cutLengthMm else face?.second ?: 0.0,
            areaMm2 = if (geo.areaMm2 > 0.0) geo.areaMm2 else face?.first ?: 0.0,
            measuredFlatLengthMm = if (geo.measuredFlatLengthMm > 0.0) geo.measuredFlatLengthMm else length,
            measuredFlatWidthMm = if (geo.measuredFlatWidthMm > 0.0) geo.measuredFlatWidthMm else width,
            flatExtentSource = if (geo.measuredFlatLengthMm > 0.0) geo.flatExtentSource else SOURCE,
            estimatedFlatLengthMm = length,
            estimatedFlatWidthMm = width,
            estimatedFlatSource = SOURCE,
            estimatedFlatAreaMm2 = face?.first ?: geo.estimatedFlatAreaMm2,
        )
    }

    private fun fmt(v: Double): String = "%.1f".format(v)
}
