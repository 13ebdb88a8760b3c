/*
 * Finds 45° chamfers ("fase") and miters ("gehrung") on the edges of a polygon outline. detect
 * cleans the points with closed, turns each pair of consecutive points into an Edge with its
 * length and direction, and tests each edge against its two neighbours and the outline's bounding
 * box. fromOriented parses a "x,y;x,y" string and passes the points to detect. chamferNote and
 * miterNote turn the resulting EdgeCut list into one-line text summaries.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.GeometryFormat
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Erkennt Schrägen/Fasen und Gehrungen an den Kanten einer Außenkontur.
 */
object CadEdgeFeatures {

    private data class Edge(
        val a: Pair<Double, Double>,
        val b: Pair<Double, Double>,
        val len: Double,
        val ang: Double
    )

    fun detect(outer: List<Pair<Double, Double>>): List<EdgeCut> {
        val pts = closed(outer)
        /**
         * An outline with fewer than four distinct points, such as a triangle, yields no cuts.
         */
        if (pts.size < 4) return emptyList()

        val xs = pts.map { it.first }
        val ys = pts.map { it.second }
        /**
         * Each bounding-box side is at least 0.2, so the aspect ratio can never divide by zero.
         */
        val w = (xs.max() - xs.min()).coerceAtLeast(0.2)
        val h = (ys.max() - ys.min()).coerceAtLeast(0.2)
        val longSide = max(w, h)
        val shortSide = min(w, h)
        val aspect = longSide / shortSide

        val edges = pts.indices.map { i ->
            val a = pts[i]
            // The modulo makes the last edge run back to the first point, which closes the
            // outline.
            val b = pts[(i + 1) % pts.size]
            Edge(a, b, hypot(b.first - a.first, b.second - a.second), atan2(b.second - a.second, b.first - a.first))
        }

        val out = mutableListOf<EdgeCut>()
        for (i in edges.indices) {
            val prev = edges[(i - 1 + edges.size) % edges.size]
            val cur = edges[i]
            val next = edges[(i + 1) % edges.size]
            // Edges shorter than 1 or longer than 180 are never classified.
            if (cur.len < 1.0 || cur.len > 180.0) continue

            val curDeg = abs(deg(cur.ang))
            // norm180 folds the difference into -180..180, so abs gives the size of the turn
            // regardless of direction.
            val diagPrev = abs(norm180(deg(cur.ang) - deg(prev.ang)))
            val diagNext = abs(norm180(deg(next.ang) - deg(cur.ang)))
            val turn = abs(norm180(deg(next.ang) - deg(prev.ang)))
            // This is the leg of a right-angled 45° triangle whose hypotenuse is the edge: a 14.14
            // edge gives 10.
            val fase = cur.len / sqrt(2.0)
            val center = ((cur.a.first + cur.b.first) / 2) to ((cur.a.second + cur.b.second) / 2)

            // An edge counts as diagonal if it points within 14° of 45° or 135°, or if it turns
            // about 45° against both neighbours.
            val isDiagonal = abs(curDeg - 45) <= 14 || abs(curDeg - 135) <= 14 ||
                (abs(diagPrev - 45) <= 14 && abs(diagNext - 45) <= 14)
            val adjacentLong = prev.len >= cur.len * 1.45 && next.len >= cur.len * 1.45
            val ninetyTurn = turn in 75.0..105.0

            // The rules are checked in order, and continue ensures at most one cut per edge. On a
            // 200×50 bar (aspect 4), a 50-long diagonal end becomes a gehrung of size 50.
            if (isDiagonal && cur.len >= shortSide * 0.72 && cur.len <= shortSide * 1.55 && aspect >= 2.15) {
                out.add(EdgeCut("gehrung", 45.0, shortSide, center.first, center.second))
                continue
            }

            if (isDiagonal && adjacentLong && ninetyTurn && fase in 1.0..60.0) {
                out.add(EdgeCut("fase", 45.0, fase, center.first, center.second))
                continue
            }

            // Unlike the rule above, this one needs no 90° overall turn, but the edge must be at
            // most 0.55 of the short side.
            if (isDiagonal && adjacentLong && fase in 1.0..40.0 && cur.len <= shortSide * 0.55) {
                out.add(EdgeCut("fase", 45.0, fase, center.first, center.second))
            }
        }

        /**
         * Cuts of the same kind whose centres round to the same tenth are kept only once.
         */
        return out.distinctBy { listOf(it.kind, "%.1f".format(it.x), "%.1f".format(it.y)) }
    }

    fun chamferNote(cuts: List<EdgeCut>): String {
        val fases = cuts.filter { it.kind == "fase" }
        if (fases.isEmpty()) return ""
        // The size shown is the average, but the angle comes from the first chamfer only.
        val avg = fases.map { it.sizeMm }.average()
        return "${fases.size}× Schräge / Fase ${GeometryFormat.mm(avg)} mm · ${GeometryFormat.mm(fases[0].angleDeg)}°"
    }

    fun miterNote(cuts: List<EdgeCut>): String {
        val gehrungen = cuts.filter { it.kind == "gehrung" }
        if (gehrungen.isEmpty()) return ""
        return "${gehrungen.size}× Gehrung ${GeometryFormat.mm(gehrungen[0].angleDeg)}° · Schenkel ${GeometryFormat.mm(gehrungen[0].sizeMm)} mm"
    }

    fun fromOriented(outerContour: String): List<EdgeCut> {
        val pts = outerContour.split(";").mapNotNull { p ->
            val parts = p.split(",").mapNotNull { it.toDoubleOrNull() }
            if (parts.size >= 2) parts[0] to parts[1] else null
        }
        return detect(pts)
    }

    private fun closed(raw: List<Pair<Double, Double>>): MutableList<Pair<Double, Double>> {
        val out = mutableListOf<Pair<Double, Double>>()
        for (p in raw) {
            if (out.isEmpty() || hypot(p.first - out.last().first, p.second - out.last().second) > 0.15) out.add(p)
        }
        // A last point within 0.15 of the first is dropped so the wrap-around edge is not near
        // zero length.
        if (out.size >= 2 && hypot(out.first().first - out.last().first, out.first().second - out.last().second) < 0.15) {
            out.removeAt(out.lastIndex)
        }
        return out
    }

    private fun deg(rad: Double) = Math.toDegrees(rad)

    private fun norm180(value: Double): Double {
        var v = value
        while (v > 180) v -= 360
        while (v < -180) v += 360
        return v
    }
}
