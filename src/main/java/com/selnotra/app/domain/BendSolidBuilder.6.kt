package com.selnotra.app.domain

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

object BendSolidBuilder {

    private fun sheetFlanges(faces: List<BendFace>): List<SheetFlange> {
        val solid = faces.filter { !it.cutout && !it.tooling }
        val all = solid.flatMap { it.verts }
        if (all.size < 3) return emptyList()

        val spans = DoubleArray(3) { sheetFlangesSpan(all, it) }
        // The sheet length axis is the one spanned most by individual faces;
        // the raw point span only breaks ties.
        val votes = IntArray(3)
        for (f in solid) {
            val p = f.verts
            if (p.size < 3) continue
            for (i in 0..2) {
                // Axes spanning 1.0 or less get no votes, so a flat axis cannot win on noise.
                if (spans[i] > 1.0 && sheetFlangesSpan(p, i) >= spans[i] * 0.42) votes[i]++
            }
        }
        // Votes are weighted by 1000 so they outrank span while spans stay under 1000. For
        // example, 3 votes with span 50 scores 3050 and beats 2 votes with span 900, which scores
        // 2900.
        val lengthAxis = (0..2).maxBy { votes[it] * 1000.0 + spans[it] }

        val cands = solid.mapNotNull { f ->
            val p = f.verts
            if (p.size < 3 || sheetFlangesSpan(p, lengthAxis) < spans[lengthAxis] * 0.28) return@mapNotNull null
            val n = f.normal()
            // The flange direction is perpendicular to the sheet-length axis.
            if (abs(sheetFlangesAt(n, lengthAxis)) > 0.62) return@mapNotNull null
            // The width is the face's own largest span across the length axis.
            val along = (0..2).filter { it != lengthAxis }
            val width = along.maxOf { sheetFlangesSpan(p, it) }
            if (width < 2.0) return@mapNotNull null
            SheetFlange(f.centroid(), n, width, polygonArea(p))
        }
        if (cands.isEmpty()) return emptyList()
        // Keep only faces with at least a tenth of the largest face's area.
        val maxArea = cands.maxOf { it.area }
        val dominant = cands.filter { it.area >= 0.10 * maxArea }

        val patches = clusterFlanges(dominant)
        return walkFlanges(dropInnerFaces(patches))
    }

    private fun polygonArea(pts: List<Vec3>): Double {
        var acc = Vec3(0.0, 0.0, 0.0)
        // The cross products sum to twice the area of a planar polygon with ordered vertices. For
        // the unit square in XY they sum to (0,0,2), giving area 1.
        for (i in pts.indices) acc = acc + pts[i].cross(pts[(i + 1) % pts.size])
        return acc.length() * 0.5
    }

    // Merge a flange's facets into one patch: same flange direction, coplanar-ish,
    // and near each other. The largest facet stands for the patch.
    private fun clusterFlanges(list: List<SheetFlange>): List<SheetFlange> {
        val done = BooleanArray(list.size)
        val out = ArrayList<SheetFlange>()
        for (i in list.indices) {
            if (done[i]) continue
            var best = list[i]
            done[i] = true
            for (j in i + 1 until list.size) {
                if (done[j]) continue
                val o = list[j]
                // Best can change during the scan, so later facets are compared against the larger
                // facet, and the grouping depends on list order. A dot above 0.96 means the
                // normals are within about 16 degrees.
                if (best.normal.dot(o.normal) > 0.96 &&
                    abs(best.normal.dot(o.centroid - best.centroid)) < 2.4 &&
                    hypot(best.centroid.x - o.centroid.x, best.centroid.y - o.centroid.y) <
                    0.55 * (best.lengthMm + o.lengthMm) / 2.0
                ) {
                    done[j] = true
                    if (o.area > best.area) best = o
                }
            }
            out += best
        }
        return out
    }

    // Pairs of nearby, similar-length flanges facing opposite ways are treated as
    // the outer and inner side of one wall; only the one farther from the mean
    // centroid is kept.
    private fun dropInnerFaces(list: List<SheetFlange>): List<SheetFlange> {
        if (list.size <= 1) return list
        val cx = list.map { it.centroid.x }.average()
        val cy = list.map { it.centroid.y }.average()
        val done = BooleanArray(list.size)
        val out = ArrayList<SheetFlange>()
        for (i in list.indices) {
            if (done[i]) continue
            val a = list[i]
            // This takes the first unused partner in list order, not the nearest one. A dot below
            // -0.82 means the normals are more than about 145 degrees apart.
            val pair = list.indices.firstOrNull { j ->
                if (j == i || done[j]) return@firstOrNull false
                val b = list[j]
                a.normal.dot(b.normal) < -0.82 &&
                    hypot(a.centroid.x - b.centroid.x, a.centroid.y - b.centroid.y) <
                    max(18.0, 0.4 * max(a.lengthMm, b.lengthMm)) &&
                    abs(a.lengthMm - b.lengthMm) <= max(10.0, 0.25 * max(a.lengthMm, b.lengthMm))
            }
            done[i] = true
            if (pair == null) {
                out += a
                continue
            }
            done[pair] = true
            val b = list[pair]
            val da = hypot(a.centroid.x - cx, a.centroid.y - cy)
            val db = hypot(b.centroid.x - cx, b.centroid.y - cy)
            // On equal distance the earlier flange is kept.
            out += if (da >= db) a else b
        }
        return out
    }

    // Order the flanges by nearest neighbour, starting from the one farthest from
    // the mean centroid.
    private fun walkFlanges(list: List<SheetFlange>): List<SheetFlange> {
        if (list.size <= 1) return list
        val cx = list.map { it.centroid.x }.average()
        val cy = list.map { it.centroid.y }.average()
        val start = list.maxBy { hypot(it.centroid.x - cx, it.centroid.y - cy) }
        val ordered = mutableListOf(start)
        val rest = list.toMutableList().apply { remove(start) }
        while (rest.isNotEmpty()) {
            val last = ordered.last()
            // This is a greedy walk; ties go to the earliest remaining flange.
            val next = rest.minBy { hypot(it.centroid.x - last.centroid.x, it.centroid.y - last.centroid.y) }
            rest.remove(next)
            ordered += next
        }
        // Orient bottom-left first.
        return if (ordered.last().centroid.x + ordered.last().centroid.y <
            ordered.first().centroid.x + ordered.first().centroid.y) ordered.reversed() else ordered
    }

    private fun nearestPatch(patches: List<SheetFlange>, at: Vec3): Int {
        // An empty list yields 0, which is not an index into it.
        if (patches.isEmpty()) return 0
        return patches.indices.minBy { i ->
            hypot(patches[i].centroid.x - at.x, patches[i].centroid.y - at.y)
        }
    }
}
