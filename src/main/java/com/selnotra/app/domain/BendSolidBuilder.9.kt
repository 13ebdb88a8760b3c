package com.selnotra.app.domain

import com.selnotra.app.data.UnfoldFeatures
import kotlin.math.max

object BendSolidBuilder {

    /**
     * Where every reported hole sits in 3D: the flange patch it falls on, its centre, normal and along
     * axis. Empty when the draft has no holes or the body has fewer than three points. With no flanges
     * given, the body is treated as a single flange.
     */
    private fun placedHolesOnCad(body: BendSolid, draft: QuoteDraft, given: List<SheetFlange>): List<PlacedHole> {
        val spec = UnfoldFeatures.holes(draft)
        if (spec.isEmpty()) return emptyList()
        val pts = body.faces.filter { !it.cutout && !it.tooling }.flatMap { it.verts }
        if (pts.size < 3) return emptyList()
        val ex = extrusionAxisIndex(body.faces)
        val patches = if (given.isNotEmpty()) given else run {
            // No flanges given: treat the body as a single flange spanning its largest extent.
            val n0 = body.faces.firstOrNull { !it.cutout }?.normal() ?: Vec3(0.0, 0.0, 1.0)
            val alongAxes = (0..2).filter { it != ex }
            val L = alongAxes.maxOf { a -> pts.maxOf { component(it, a) } - pts.minOf { component(it, a) } }
            listOf(SheetFlange(Vec3(pts.map { it.x }.average(), pts.map { it.y }.average(), pts.map { it.z }.average()), n0, max(L, 1.0), 1.0))
        }
        val eMin = pts.minOf { component(it, ex) }
        val eMax = pts.maxOf { component(it, ex) }
        val width = max(eMax - eMin, 1.0)
        // Accepts a comma decimal. Text that is unparseable or not positive gives 0; anything else
        // is clamped to 0.4..30.
        val t = draft.thicknessMm.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }?.coerceIn(0.4, 30.0) ?: 0.0
        val half = t / 2.0
        // Cumulative start offsets, one more than the patches. Lengths 40 and 60 give [0, 40,
        // 100].
        val off = patches.runningFold(0.0) { acc, p -> acc + p.lengthMm }
        val unfolded = max(off.last(), 1.0)
        val us = spec.map { (it[0] as Number).toDouble() }
        val vs = spec.map { (it[1] as Number).toDouble() }
        val usSpan = (us.maxOrNull() ?: 0.0) - (us.minOrNull() ?: 0.0)
        val vsSpan = (vs.maxOrNull() ?: 0.0) - (vs.minOrNull() ?: 0.0)
        // Holes whose u spread is narrow (under 12% of the unfolded length, at least 18) but whose
        // v spread is wider all go to the largest patch, at its middle. With 100 unfolded the
        // limit is 18; with 200 it is 24.
        val legacyWebOnly = usSpan < max(unfolded * 0.12, 18.0) && vsSpan > usSpan
        val webIdx = patches.indices.maxBy { patches[it].area }

        return spec.mapIndexedNotNull { index, s ->
            val d = (s[2] as Number).toDouble()
            val r = d / 2.0
            if (r <= 0.0) return@mapIndexedNotNull null
            val u = us[index]
            val v = vs[index]
            val fi = if (legacyWebOnly) {
                webIdx
            } else {
                // Takes the first patch whose cumulative end reaches u, with 0.5 of slack. A u
                // past the last end falls to the last patch.
                patches.indices.firstOrNull { u <= off[it + 1] + 0.5 } ?: patches.lastIndex
            }
            val p = patches[fi]
            val clearL = r + 1.5
            val localLen = if (legacyWebOnly) p.lengthMm / 2.0
                else (u - off[fi]).coerceIn(clearL, max(p.lengthMm - clearL, clearL))
            val n = p.normal.normalized()
            // The along axis is the in-plane direction that grows with u (the unbend direction). n×ex is
            // near-zero on an end wall (n parallel to ex); fall back to a world axis then.
            var alongEx = n.cross(axisVec(ex))
            if (alongEx.length() < 0.2) alongEx = n.cross(Vec3(1.0, 0.0, 0.0))
            if (alongEx.length() < 0.2) alongEx = n.cross(Vec3(0.0, 1.0, 0.0))
            alongEx = alongEx.normalized()
            // Points along toward the next patch, so growing u moves toward it. The last patch
            // points away from the previous one instead.
            if (fi + 1 < patches.size) {
                val toNext = patches[fi + 1].centroid.minus(p.centroid)
                if (alongEx.dot(toNext) < 0.0) alongEx = alongEx * -1.0
            } else if (fi > 0) {
                val fromPrev = p.centroid.minus(patches[fi - 1].centroid)
                if (alongEx.dot(fromPrev) < 0.0) alongEx = alongEx * -1.0
            }
            val mu = localLen - p.lengthMm / 2.0
            val vAnchor = v.coerceIn(clearL, max(width - clearL, clearL))
            PlacedHole(withComponent(p.centroid.plus(alongEx * mu), ex, eMin + vAnchor), n, alongEx, r, half, fi, d)
        }
    }
}
