package com.selnotra.app.data

import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

object DxfAnalyzer {
    /**
     * The area a SOLID or a HATCH boundary encloses, measured in the space of [xf],
     * plus its transformed rings (outer contours and holes). Returns null whenever
     * the entity can't be measured.
     */
    private fun filledArea(rec: Rec, xf: Xform): Pair<Double, List<List<Pair<Double, Double>>>>? {
        if (rec.type == "SOLID") {
            // The third and fourth corners are swapped so the ring goes around the quad instead of
            // crossing itself.
            val codes = listOf(10 to 20, 11 to 21, 13 to 23, 12 to 22)
            val ring = codes.map { (cx, cy) ->
                val x = rec.d(cx) ?: return null; val y = rec.d(cy) ?: return null
                xf.apply(x, y)
            }
            // abs because the corner order gives no fixed winding.
            return kotlin.math.abs(ringArea(ring)) to listOf(ring)
        }
        // The boundary loops follow the loop count (group code 91)
        val f = rec.fields; val ref = Ref.IntRef().apply { element = f.indexOfFirst { it.first == 91 } }
        if (ref.element < 0) return null
        val nLoops = f[ref.element].second.trim().toIntOrNull() ?: return null
        ref.element++
        val rings = ArrayList<List<Pair<Double, Double>>>(); val ringAreas = ArrayList<Double>()
        repeat(nLoops) {
            val flags = filledAreaTake(f, ref, 92)?.toInt() ?: return null
            val localRing = ArrayList<Pair<Double, Double>>(); val arcArea = Ref.DoubleRef()
            if (flags and 2 != 0) { // polyline boundary
                val hasBulge = filledAreaTake(f, ref, 72)?.toInt() == 1
                filledAreaTake(f, ref, 73) // isClosed
                val n = filledAreaTake(f, ref, 93)?.toInt() ?: return null
                val pts = ArrayList<Triple<Double, Double, Double>>()
                repeat(n) { pts.add(Triple(filledAreaTake(f, ref, 10) ?: return null, filledAreaTake(f, ref, 20) ?: return null, if (hasBulge) filledAreaTake(f, ref, 42) ?: 0.0 else 0.0)) }
                for (i in pts.indices) {
                    val a = pts[i]; val b = pts[(i + 1) % pts.size]
                    val chord = hypot(b.first - a.first, b.second - a.second)
                    // A zero bulge or coincident points make a straight edge, so only the start
                    // vertex is kept.
                    if (abs(a.third) < 1e-9 || chord < 1e-9) { localRing.add(a.first to a.second); continue }
                    val theta = 4.0 * atan(a.third)
                    // With bulge b = tan(θ/4), h is the offset from the chord midpoint to the
                    // centre, in units of the chord length along its normal. For example, b = 1
                    // gives θ = 180° and h = 0, putting the centre on the midpoint.
                    val h = (1.0 - a.third * a.third) / (4.0 * a.third)
                    val cx = (a.first + b.first) / 2.0 - (b.second - a.second) * h
                    val cy = (a.second + b.second) / 2.0 + (b.first - a.first) * h
                    val r = hypot(a.first - cx, a.second - cy)
                    val start = Math.toDegrees(atan2(a.second - cy, a.first - cx))
                    filledAreaArc(arcArea, localRing, cx, cy, r, start, Math.toDegrees(theta))
                }
            } else { // edges-based boundary
                val nEdges = filledAreaTake(f, ref, 93)?.toInt() ?: return null
                repeat(nEdges) { edgeIndex ->
                    when (filledAreaTake(f, ref, 72)?.toInt()) {
                        1 -> { // line
                            val x1 = filledAreaTake(f, ref, 10) ?: return null; val y1 = filledAreaTake(f, ref, 20) ?: return null
                            filledAreaTake(f, ref, 11) ?: return null; filledAreaTake(f, ref, 21) ?: return null
                            // Only the start point is kept; the end point repeats the next edge's
                            // start.
                            localRing.add(x1 to y1)
                        }
                        2 -> { // circular arc
                            val cx = filledAreaTake(f, ref, 10) ?: return null; val cy = filledAreaTake(f, ref, 20) ?: return null
                            val r = filledAreaTake(f, ref, 40) ?: return null; val sa = filledAreaTake(f, ref, 50) ?: return null
                            val ea = filledAreaTake(f, ref, 51) ?: return null; val ccw = (filledAreaTake(f, ref, 73) ?: 1.0).toInt() == 1
                            // Equal angles mean a full circle, and a negative remainder is
                            // wrapped. For example, sa = 350 and ea = 10 give -340, which becomes
                            // 20.
                            var sweep = (ea - sa) % 360.0; if (sweep <= 1e-9) sweep += 360.0
                            if (ccw) filledAreaArc(arcArea, localRing, cx, cy, r, sa, sweep)
                            else filledAreaArc(arcArea, localRing, cx, cy, r, -sa, -sweep)
                        }
                        3 -> { // elliptic arc
                            val cx = filledAreaTake(f, ref, 10) ?: return null; val cy = filledAreaTake(f, ref, 20) ?: return null
                            val mx = filledAreaTake(f, ref, 11) ?: return null; val my = filledAreaTake(f, ref, 21) ?: return null
                            val minorFrac = filledAreaTake(f, ref, 40) ?: return null
                            val sa = filledAreaTake(f, ref, 50) ?: return null; val ea = filledAreaTake(f, ref, 51) ?: return null
                            val ccw = (filledAreaTake(f, ref, 73) ?: 1.0).toInt() == 1
                            val a = hypot(mx, my)
                            if (a < 1e-12 || minorFrac <= 0.0) return null
                            var sweep = (ea - sa) % 360.0; if (sweep <= 1e-9) sweep += 360.0
                            val u0 = if (ccw) sa else -sa; val dRed = if (ccw) sweep else -sweep
                            // step angle that keeps the chord sag at 0.001 drawing units
                            val step = (2.0 * acos((1.0 - 0.001 / a).coerceIn(-1.0, 1.0))).coerceAtLeast(1e-3)
                            val n = ceil(Math.toRadians(sweep) / step).toInt().coerceIn(2, 4000)
                            val themid = Math.toRadians(sweep) / n
                            // Each chord cuts off a circular segment of area r²/2·(θ - sinθ) on
                            // the unit-reduced circle; scaling by minorFrac·a² maps it onto the
                            // ellipse. The sign follows the sweep direction, so it matches the
                            // ring's winding.
                            arcArea.element += (if (dRed >= 0) 1.0 else -1.0) * n * minorFrac * a * a / 2.0 * (themid - sin(themid))
                            repeat(n) {
                                val red = Math.toRadians(u0 + dRed * it / n)
                                localRing.add(cx + mx * cos(red) - my * minorFrac * sin(red) to cy + my * cos(red) + mx * minorFrac * sin(red))
                            }
                        }
                        4 -> { // spline edge
                            val degree = filledAreaTake(f, ref, 94)?.toInt() ?: return null
                            val rational = (filledAreaTake(f, ref, 73) ?: 0.0).toInt() == 1
                            val periodic = (filledAreaTake(f, ref, 74) ?: 0.0).toInt() == 1
                            val nKnots = filledAreaTake(f, ref, 95)?.toInt() ?: return null
                            val nControl = filledAreaTake(f, ref, 96)?.toInt() ?: return null
                            val knots = List(nKnots) { filledAreaTake(f, ref, 40) ?: return null }
                            val controls = ArrayList<Pair<Double, Double>>(); val weights = ArrayList<Double>()
                            repeat(nControl) {
                                controls.add((filledAreaTake(f, ref, 10) ?: return null) to (filledAreaTake(f, ref, 20) ?: return null))
                                if (filledAreaPeek(f, ref) == 42) weights.add(filledAreaTake(f, ref, 42)!!)
                            }
                            while (filledAreaPeek(f, ref) == 42) weights.add(filledAreaTake(f, ref, 42)!!)
                            val fitPts = ArrayList<Pair<Double, Double>>()
                            val followedBy = f.getOrNull(ref.element + 1)?.first
                            // on the last edge a 97 may instead be the loop's source-object count
                            if (filledAreaPeek(f, ref) == 97 && (edgeIndex < nEdges - 1 || followedBy in setOf(11, 12, 13, 97))) {
                                val nFit = filledAreaTake(f, ref, 97)?.toInt() ?: 0
                                repeat(nFit) { fitPts.add((filledAreaTake(f, ref, 11) ?: return null) to (filledAreaTake(f, ref, 21) ?: return null)) }
                                if (filledAreaPeek(f, ref) == 12) { filledAreaTake(f, ref, 12); filledAreaTake(f, ref, 22) }
                                if (filledAreaPeek(f, ref) == 13) { filledAreaTake(f, ref, 13); filledAreaTake(f, ref, 23) }
                            }
                            val spec = buildList {
                                add(70 to (if (periodic) "1" else "0")); add(71 to degree.toString())
                                knots.forEach { add(40 to it.toString()) }
                                controls.forEach { add(10 to it.first.toString()); add(20 to it.second.toString()) }
                                // Weights are used only when there is exactly one per control
                                // point.
                                if (rational && weights.size == controls.size) weights.forEach { add(41 to it.toString()) }
                                fitPts.forEach { add(11 to it.first.toString()); add(21 to it.second.toString()) }
                            }
                            val polyLen = controls.zipWithNext().sumOf { (p, q) -> hypot(q.first - p.first, q.second - p.second) }
                            val spans = knots.zipWithNext().count { (a, b) -> b - a > 1e-12 }.coerceAtLeast(1)
                            // This gives about one sample per 0.05 units of control polygon per
                            // knot span, clamped to 64..4096.
                            val n = ceil(polyLen / spans / 0.05).toInt().coerceIn(64, 4096)
                            val pts = DxfSpline.points(spec, n)
                            if (pts.size < 2) return null
                            // The last sample is dropped because the next edge starts there.
                            localRing.addAll(pts.dropLast(1))
                        }
                        else -> return null // unknown edge type
                    }
                }
            }
            // A ring with fewer than three vertices makes the whole entity unmeasurable.
            if (localRing.size < 3) return null
            rings.add(localRing.map { xf.apply(it.first, it.second) })
            // Area is measured in local coordinates and then scaled by |det|, the factor an affine
            // transform applies to areas. The arc correction adds the curved parts the polygon's
            // chords leave out.
            ringAreas.add(kotlin.math.abs(ringArea(localRing) + arcArea.element) * kotlin.math.abs(xf.det))
            val nSource = filledAreaTake(f, ref, 97)?.toInt() ?: 0 // source boundary objects (ignored)
            // Only 330 fields are skipped, so a short handle list doesn't consume unrelated codes.
            repeat(nSource) { if (filledAreaPeek(f, ref) == 330) ref.element++ } // consume that object's handle(s)
        }
        if (rings.isEmpty()) return null
        // Nesting parity by the first vertex: a ring inside an even number of other
        // rings is an outer contour (contributes +), an odd number makes it a hole (-).
        val net = rings.indices.sumOf { i ->
            val c = rings.indices.count { other -> other != i && inRing(rings[i][0].first, rings[i][0].second, rings[other]) }
            if (c % 2 == 0) ringAreas[i] else -ringAreas[i]
        }
        return net to rings
    }

}
