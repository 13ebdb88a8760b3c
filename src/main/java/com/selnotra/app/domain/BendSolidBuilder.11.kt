package com.selnotra.app.domain

import com.selnotra.app.data.UnfoldFeatures

object BendSolidBuilder {

    /** Mapuje bod rozbaleného tvaru na pás segmentů; souřadnice se drží o inset od okrajů. */
    private fun mapUnfoldPointToRibbon(
        alongUnfold: Double,
        acrossUnfold: Double,
        segs: List<Pair<Pair<Double, Double>, Pair<Double, Double>>>,
        lengths: List<Double>,
        edges: List<Double>,
        width: Double,
        half: Double,
        inset: Double,
    ): Vec3? {
        if (segs.isEmpty()) return null
        // `edges` holds cumulative lengths and needs one more entry than `segs`. The 0.5 tolerance
        // keeps a point just past a boundary on the earlier segment. Points beyond the last edge
        // fall onto the last segment.
        val f = (0 until segs.size).firstOrNull { alongUnfold <= edges[it + 1] + 0.5 } ?: segs.lastIndex
        // The upper bound is floored at `inset` because `coerceIn` throws when max < min. For
        // example, with length 2 and inset 1.5 the range collapses to 1.5.
        val local = (alongUnfold - edges[f]).coerceIn(inset, (lengths[f] - inset).coerceAtLeast(inset))
        val seg = segs[f]
        val t = (local / lengths[f]).coerceIn(0.0, 1.0)
        val px = seg.first.first + (seg.second.first - seg.first.first) * t
        val py = seg.first.second + (seg.second.second - seg.first.second) * t
        // This is the segment direction turned 90° and divided by `lengths[f]`, so it is a unit
        // normal only if that value is the true segment length.
        val nx = -(seg.second.second - seg.first.second) / lengths[f]
        val ny = (seg.second.first - seg.first.first) / lengths[f]
        val z = acrossUnfold.coerceIn(inset, (width - inset).coerceAtLeast(inset))
        return Vec3(px + nx * half, py + ny * half, z)
    }

    private data class SheetFlange(val lengthMm: Double, val width: Double, val normal: Vec3, val centroid: Vec3)

    private fun placedSlotsOnCad(
        body: BendSolid,
        draft: QuoteDraft,
        given: List<SheetFlange>,
    ): List<BendSlot> {
        val notches = UnfoldFeatures.openings(draft)
        if (notches.isEmpty() || given.isEmpty()) return emptyList()
        val contours = UnfoldFeatures.cutContours(draft)
        val pts = body.faces.filter { !it.cutout && !it.tooling }.flatMap { it.verts }
        if (pts.size < 3) return emptyList()
        val ext = extrusionAxisIndex(body.faces)
        val eMin = pts.minOf { component(it, ext) }
        val eMax = pts.maxOf { component(it, ext) }
        /**
         * The span is floored at 1 so the across clamp below always has a usable range.
         */
        val span = (eMax - eMin).coerceAtLeast(1.0)
        /**
         * A comma is accepted as the decimal mark. An unparsable or non-positive thickness gives
         * 0, which puts slots on the centroid plane instead of half a thickness out.
         */
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }?.coerceIn(0.4, 30.0) ?: 0.0
        val half = thickness / 2.0
        val edges = buildList {
            add(0.0)
            var sum = 0.0
            given.forEach { sum += it.lengthMm; add(sum) }
        }
        fun slotAt(alongAll: Double, acrossAll: Double): Vec3 {
            val f = (0 until given.size).firstOrNull { alongAll <= edges[it + 1] + 0.5 } ?: given.lastIndex
            val p = given[f]; val inset = 1.5
            val local = (alongAll - edges[f]).coerceIn(inset, (p.lengthMm - inset).coerceAtLeast(inset))
            // If the normal is nearly parallel to the extrusion axis, the cross product is tiny,
            // so the code falls back to the X axis and then the Y axis.
            var alongDir = p.normal.normalized().cross(axisVec(ext))
            if (alongDir.length() < 0.2) alongDir = p.normal.normalized().cross(Vec3(1.0, 0.0, 0.0))
            if (alongDir.length() < 0.2) alongDir = p.normal.normalized().cross(Vec3(0.0, 1.0, 0.0))
            alongDir = alongDir.normalized()
            // This points the tangent toward the next flange's centroid. The last flange keeps
            // whatever sign the cross product gives.
            if (f + 1 < given.size && alongDir.dot(given[f + 1].centroid.minus(p.centroid)) < 0.0) alongDir = alongDir.times(-1.0)
            // The offset is measured from the centroid, which is taken as mid-length. For example,
            // length 40 with local 10 gives -10.
            val alongOff = local - p.lengthMm / 2.0
            val acrossS = acrossAll.coerceIn(inset, (span - inset).coerceAtLeast(inset))
            return withComponent(
                p.centroid.plus(alongDir.times(alongOff)).plus(p.normal.normalized().times(half)),
                ext,
                eMin + acrossS,
            )
        }
        return notches.mapIndexed { idx, n ->
            val alongCenter = n[0] + n[2] / 2.0
            val acrossCenter = n[1] + n[3] / 2.0
            val f = (0 until given.size).firstOrNull { alongCenter <= edges[it + 1] + 0.5 } ?: given.lastIndex
            val patch = given[f]
            val inset = 1.5
            val local = (alongCenter - edges[f]).coerceIn(inset, (patch.lengthMm - inset).coerceAtLeast(inset))
            val normal = patch.normal.normalized()
            var tangent = normal.cross(axisVec(ext))
            if (tangent.length() < 0.2) tangent = normal.cross(Vec3(1.0, 0.0, 0.0))
            if (tangent.length() < 0.2) tangent = normal.cross(Vec3(0.0, 1.0, 0.0))
            tangent = tangent.normalized()
            if (f + 1 < given.size && tangent.dot(given[f + 1].centroid.minus(patch.centroid)) < 0.0) tangent = tangent.times(-1.0)
            val alongOff = local - patch.lengthMm / 2.0
            val across = acrossCenter.coerceIn(inset, (span - inset).coerceAtLeast(inset))
            val center = withComponent(patch.centroid.plus(tangent.times(alongOff)).plus(normal.times(half)), ext, eMin + across)
            // Profil: skutečný kontur výřezu, ne obdélník šířka×výška.
            val contour = UnfoldFeatures.openingContour(draft, idx, n, contours).map { (a, v) ->
                slotAt(a, v)
            }
            BendSlot(
                center,
                normal,
                tangent,
                n[2],
                n[3],
                contour,
            )
        }
    }

    private fun extrusionAxisIndex(faces: List<BendFace>): Int {
        val all = faces.filter { !it.cutout && !it.tooling }.flatMap { it.verts }
        if (all.size < 3) return 2
        val global = DoubleArray(3) { extrusionAxisIndexSpan(all, it) }
        val scores = IntArray(3)
        faces.filter { !it.cutout && !it.tooling }.forEach { face ->
            val fp = face.verts
            if (fp.size < 3) return@forEach
            for (axis in 0..2) {
                if (global[axis] <= 1.0) continue
                val span = extrusionAxisIndexSpan(fp, axis)
                // An axis scores once for each face covering at least 42% of the part's extent.
                // Axes spanning 1 or less never score.
                if (span >= global[axis] * 0.42) scores[axis]++
            }
        }
        // The score dominates, and the global span only breaks ties.
        return (0..2).maxBy { scores[it] * 1000.0 + global[it] }
    }

    private fun component(v: Vec3, axis: Int): Double = when (axis) { 0 -> v.x; 1 -> v.y; else -> v.z }
    private fun withComponent(v: Vec3, axis: Int, value: Double): Vec3 = when (axis) {
        0 -> Vec3(value, v.y, v.z); 1 -> Vec3(v.x, value, v.z); else -> Vec3(v.x, v.y, value)
    }
    private fun axisVec(axis: Int): Vec3 = when (axis) { 0 -> Vec3(1.0, 0.0, 0.0); 1 -> Vec3(0.0, 1.0, 0.0); else -> Vec3(0.0, 0.0, 1.0) }

    private fun parseHoleRadius(draft: QuoteDraft, number: Int): Double {
        // Entries are separated by `|` and numbered from 1. The third `;` field is a diameter, and
        // anything missing yields 0.
        val tok = draft.holeSpecifications.split('|').map { it.trim() }.filter { it.isNotBlank() }.getOrNull(number - 1) ?: return 0.0
        return tok.split(';').getOrNull(2)?.replace(',', '.')?.toDoubleOrNull()?.div(2.0) ?: 0.0
    }

}
