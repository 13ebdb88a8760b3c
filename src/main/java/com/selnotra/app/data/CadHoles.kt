/*
 * Recognises holes in 2D CAD geometry and turns them into GeometryCircle values or into a text
 * spec. Closed polylines, arcs and loose line segments each have their own entry point. Segment
 * loops and bulged polylines are first sampled into point rings, and the same roundness test in
 * fromClosedPolyline then checks each ring. Every circle the code builds has a radius from 0.4 to
 * 80, and engraved input is dropped. specs formats accepted circles relative to a minimum corner.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.GeometryCircle
import com.selnotra.app.domain.GeometrySegment
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Rozpoznání děr (kruhů) z CAD geometrie: kruhy, polyline s bulge, oblouky a smyčky ze segmentů.
 */
object CadHoles {

    /** díry z kruhů jako "podél;napříč;průměr" oddělené "|" */
    fun specs(
        circles: List<GeometryCircle>,
        minX: Double,
        minY: Double,
        mostlyVertical: Boolean,
    ): String {
        // Circles outside the 0.4–80 radius range are silently left out of the spec, not reported.
        val holes = circles.filter { !it.engrave && it.radius in 0.4..80.0 }
        if (holes.isEmpty() || !minX.isFinite() || !minY.isFinite()) return ""
        return holes.joinToString("|") { c ->
            val along = if (mostlyVertical) c.centerX - minX else c.centerY - minY
            val across = if (mostlyVertical) c.centerY - minY else c.centerX - minX
            "${fmtCm(along)};${fmtCm(across)};${fmtCm(c.radius * 2)}"
        }
    }

    /** rekonstrukce kruhu z uzavřené polyline s bulge (díry v řezu) */
    fun fromClosedPolyline(
        vertices: List<Pair<Double, Double>>,
        bulges: List<Double>,
        layer: String,
        color: Int,
        engrave: Boolean,
    ): GeometryCircle? {
        if (engrave) return null
        if (vertices.size < 2) return null

        // A polyline with real bulges is judged by its sampled arcs first; only if that gives
        // nothing does the raw vertex ring get tested below.
        bulgeCircle(vertices, bulges, layer, color)?.let { return it }

        if (vertices.size < 6) return null
        // The centre is the plain mean of the vertices, so it is only accurate when the points are
        // spread evenly around the ring.
        val cx = vertices.map { it.first }.average()
        val cy = vertices.map { it.second }.average()
        val radii = vertices.map { hypot(it.first - cx, it.second - cy) }
        val r = radii.average()
        if (r !in 0.4..80.0) return null
        // Each vertex must lie within 14% of the mean radius: for r = 10, every distance must be
        // in 8.6–11.4.
        if (radii.any { abs(it - r) > r * 0.14 }) return null
        // plocha musí dosahovat aspoň 85 % plochy kruhu
        if (abs(shoelace(vertices)) < Math.PI * 0.85 * r * r) return null
        // Recognised circles are always stored with engrave = false.
        return GeometryCircle(cx, cy, r, layer, color, false)
    }

    /**
     * One arc with its angles in degrees; arcSweep handles angles that wrap past 360.
     */
    data class Arc(
        val cx: Double,
        val cy: Double,
        val radius: Double,
        val startDeg: Double,
        val endDeg: Double,
    )

    /**
     * Gives a signed area whose sign follows the winding direction, so callers take its absolute
     * value. The ring is closed implicitly by wrapping to index 0.
     */
    private fun shoelace(points: List<Pair<Double, Double>>): Double {
        var sum = 0.0
        for (i in points.indices) {
            val (x1, y1) = points[i]
            val (x2, y2) = points[(i + 1) % points.size]
            sum += x1 * y2 - x2 * y1
        }
        return sum / 2.0
    }

    /** DXF ARC → kruh, jen když skládáním arc pokrývají ~celý kruh */
    fun fromArcs(arcs: List<Arc>, layer: String, color: Int, engrave: Boolean): List<GeometryCircle> {
        if (engrave) return emptyList()
        val used = BooleanArray(arcs.size)
        val out = mutableListOf<GeometryCircle>()
        for (i in arcs.indices) {
            if (used[i]) continue
            val base = arcs[i]
            if (base.radius !in 0.4..80.0) continue

            // Arcs grouped under one base are marked used even if the group is later rejected, so
            // they are never tried again with another base.
            var sweep = arcSweep(base.startDeg, base.endDeg)
            var pieces = 1
            for (j in i + 1 until arcs.size) {
                if (used[j]) continue
                val other = arcs[j]
                // A later arc joins the group if its radius is within 0.2 and its centre within
                // 0.6 of the base arc. The circle keeps the base arc's centre and radius.
                if (abs(other.radius - base.radius) > 0.2) continue
                if (hypot(other.cx - base.cx, other.cy - base.cy) > 0.6) continue
                used[j] = true
                sweep += arcSweep(other.startDeg, other.endDeg)
                pieces++
            }

            // Overlapping arcs can sum past 360, so the gap is floored at zero. Example: two 178°
            // arcs of radius 5 give a sweep of 356 and a 4° gap. The gap length is about 0.35,
            // which is within the 2.0 allowed for two pieces, so the circle is accepted.
            val gapDeg = (360.0 - sweep).coerceAtLeast(0.0)
            val gapMm = Math.toRadians(gapDeg) * base.radius
            if (sweep < 300.0 || gapMm > 1.0 * pieces) continue

            out.add(GeometryCircle(base.cx, base.cy, base.radius, layer, color, false))
        }
        return out
    }

    /** segmenty → uzavřená smyčka (6+ bodů) → kruh */
    fun fromSegments(segments: List<GeometrySegment>): List<GeometryCircle> {
        val byLayer = segments
            .filter { !it.engrave && !it.bendLine }
            .groupBy { it.layer.ifBlank { "_" } }

        val result = mutableListOf<GeometryCircle>()
        for ((_, layerSegs) in byLayer) {
            result.addAll(loopsFrom(layerSegs))
        }

        // Circles found on several layers are merged when their centre and radius match to two
        // decimals.
        return result.distinctBy { circle ->
            listOf(circle.centerX, circle.centerY, circle.radius).map { "%.2f".format(it) }
        }
    }

    private fun loopsFrom(segments: List<GeometrySegment>): List<GeometryCircle> {
        if (segments.size < 6) return emptyList()
        val pool = segments.toMutableList()
        val out = mutableListOf<GeometryCircle>()

        // There are at most 80 circles per layer. Each attempt consumes its segments even when no
        // circle results.
        while (pool.size >= 6 && out.size < 80) {
            val start = pool.removeAt(0)
            val ring = mutableListOf(start.x1 to start.y1, start.x2 to start.y2)
            var guard = 0
            // Each ring grows by at most 48 segments. A segment continues the chain if either of
            // its ends is within 0.8 of the ring's tail, and its far end becomes the new tail.
            while (guard++ < 48) {
                val tail = ring.last()
                val idx = pool.indices.firstOrNull { i ->
                    val seg = pool[i]
                    hypot(seg.x1 - tail.first, seg.y1 - tail.second) < 0.8 ||
                        hypot(seg.x2 - tail.first, seg.y2 - tail.second) < 0.8
                } ?: break

                val seg = pool.removeAt(idx)
                val next = if (hypot(seg.x1 - tail.first, seg.y1 - tail.second) < 0.8) {
                    seg.x2 to seg.y2
                } else {
                    seg.x1 to seg.y1
                }
                // The point that closes the ring is not added, so the first vertex is not
                // duplicated. The ring goes to fromClosedPolyline with no bulges and is judged
                // only by averaging.
                if (hypot(next.first - ring.first().first, next.second - ring.first().second) < 0.8 &&
                    ring.size >= 6
                ) {
                    fromClosedPolyline(ring, emptyList(), start.layer, start.colorArgb, false)?.let { out.add(it) }
                    break
                }
                ring.add(next)
            }
        }
        return out
    }

    private fun bulgeCircle(
        vertices: List<Pair<Double, Double>>,
        bulges: List<Double>,
        layer: String,
        color: Int,
    ): GeometryCircle? {
        // If no bulge has magnitude above 0.05, the polyline is left to the plain vertex test.
        if (bulges.none { abs(it) > 0.05 }) return null

        val closed = vertices + vertices.first()
        val expanded = mutableListOf<Pair<Double, Double>>()
        for (i in 0 until closed.size - 1) {
            val a = closed[i]
            val b = closed[i + 1]
            val bulge = bulges.getOrElse(i) { 0.0 }
            if (abs(bulge) < 0.02) {
                expanded.add(a)
                continue
            }

            // If the chord is shorter than 0.05, the edge adds no points at all.
            val (cx, cy, r) = bulgeCenter(a, b, bulge) ?: continue
            // A bulge is the tangent of a quarter of the arc's sweep. With bulge 1 the sweep is π,
            // which gives 8 steps and 9 sampled points.
            val sweep = 4.0 * atan(bulge)
            val steps = (abs(sweep) / 0.35).toInt().coerceIn(6, 24)
            val start = atan2(a.second - cy, a.first - cx)
            for (s in 0..steps) {
                val t = start + sweep * s / steps
                expanded.add(cx + r * cos(t) to cy + r * sin(t))
            }
        }

        if (expanded.size < 8) {
            // dva vrcholy s bulge ±1 = dva půlkruhy
            if (vertices.size == 2 && bulges.any { abs(abs(it) - 1.0) < 0.08 }) {
                val a = vertices[0]
                val b = vertices[1]
                val cx = (a.first + b.first) / 2.0
                val cy = (a.second + b.second) / 2.0
                val r = hypot(b.first - a.first, b.second - a.second) / 2.0
                return GeometryCircle(cx, cy, r, layer, color, false).takeIf { it.radius in 0.4..80.0 }
            }
            return null
        }
        return fromClosedPolyline(expanded, emptyList(), layer, color, false)
    }

    private fun bulgeCenter(
        a: Pair<Double, Double>,
        b: Pair<Double, Double>,
        bulge: Double,
    ): Triple<Double, Double, Double>? {
        val dx = b.first - a.first
        val dy = b.second - a.second
        val chord = hypot(dx, dy)
        if (chord < 0.05 || abs(bulge) < 1e-6) return null

        // Example: chord 10 with bulge 0.5 gives r = 6.25, sagitta 2.5 and dist 3.75. With bulge
        // 1, dist is 0, so the centre is the chord midpoint.
        val r = chord * (bulge * bulge + 1.0) / (4.0 * abs(bulge))
        val mx = (a.first + b.first) / 2.0
        val my = (a.second + b.second) / 2.0
        val sagitta = bulge * chord / 2.0
        val px = -dy / chord
        val py = dx / chord
        val side = if (bulge >= 0) 1.0 else -1.0
        // When |bulge| is above 1, dist turns negative and the centre moves to the other side of
        // the chord.
        val dist = r - abs(sagitta)
        return Triple(mx + px * dist * side, my + py * dist * side, r)
    }

    internal fun arcSweep(start: Double, endRaw: Double): Double {
        var end = endRaw
        // Equal angles count as a full 360°. An arc from 350 to 10 becomes 350 to 370, a sweep of
        // 20.
        if (end <= start) end += 360.0
        return (end - start).coerceIn(0.0, 360.0)
    }

    private fun fmtCm(value: Double): String =
        "%.2f".format(Locale.US, value).replace('.', ',')
}
