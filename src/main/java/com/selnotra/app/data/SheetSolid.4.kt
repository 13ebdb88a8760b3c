package com.selnotra.app.data

import kotlin.math.abs
import kotlin.math.sqrt

object SheetSolid {

    /** Kanten-Art: gerade Linie, gerundete Kontur oder Rand einer Biegezone. */
    private enum class Kind { LINE, ARC, BORDER }

    /** Durchgang einer Konturkante durch eine Biegezone, an der Stelle q entlang der Biegelinie. */
    private class Crossing(val strip: Int, val q: Double, val towardB: Boolean, val start: Int, val end: Int)

    private class Builder(private val flat: Flat) {
        private val pts2 = mutableListOf<V2>()

        fun arcMid(a: V2, b: V2, arc: ArcOn): V2 = arcSamples(a, b, arc, 2).first()

        fun signedArea(pts: List<V2>, arcs: Map<Int, ArcOn>): Double {
            val poly = mutableListOf<V2>()
            pts.indices.forEach { i ->
                poly.add(pts[i])
                val a = arcs[i]
                if (a != null) poly.addAll(arcSamples(pts[i], pts[(i + 1) % pts.size], a))
            }
            return polyArea(poly)
        }

        /** Zerlegt die Kontur an den Rändern der Biegezonen in Kanten und sammelt die Durchgänge. */
        private fun splitLoop(
            pts: List<V2>, arcs: Map<Int, ArcOn>, strips: List<Strip>,
            edges: MutableList<E2>, crossings: MutableList<Crossing>,
        ) {
            for (i in 0 until pts.size) {
                val a = pts[i]
                val b = pts[(i + 1) % pts.size]
                val arc = arcs[i]
                if (arc != null) {
                    // Both endpoints are included so that a border crossing in the first or last
                    // sample step is still found.
                    val samples = listOf(a) + arcSamples(a, b, arc) + b
                    strips.forEach { s ->
                        if (samples.any { inStrip(s, it, 1e-6) } ||
                            samples.zipWithNext().any { (p, q) -> crossesBorder(s, p, q) }
                        ) {
                            refuse("Gerundete Kontur in der Biegezone von Biegung ${s.index + 1}")
                        }
                    }
                    edges.add(E2(vertex2(a), vertex2(b), Kind.ARC, arc))
                } else {
                    // Parameter t entlang a→b, an denen die Kante einen Zonenrand schneidet
                    val cuts = mutableListOf(0.0, 1.0)
                    strips.forEach { s ->
                        listOf(s.sA, s.sB).forEach { border ->
                            val fa = a.dot(s.n) - border
                            val fb = b.dot(s.n) - border
                            // Only a strict sign change counts, so an endpoint lying on a border
                            // adds no cut; it is already covered by 0.0 or 1.0.
                            if (fa < -1e-9 && fb > 1e-9 || fa > 1e-9 && fb < -1e-9) {
                                // Linear interpolation to the border: with fa = -2 and fb = 3, tt
                                // = 2 / 5 = 0.4 along a→b.
                                val tt = fa / (fa - fb)
                                val p = a + (b - a) * tt
                                val q = p.dot(s.d)
                                if (q >= s.qMin - 1e-6 && q <= s.qMax + 1e-6) cuts.add(tt)
                            }
                        }
                    }
                    // distinct() drops duplicate t values, such as from two strips sharing a
                    // border, which would otherwise give zero-length pieces.
                    val sorted = cuts.distinct().sorted()
                    for (j in 0 until sorted.size - 1) {
                        val p = a + (b - a) * sorted[j]
                        val q = a + (b - a) * sorted[j + 1]
                        if ((q - p).len() < 1e-7) continue
                        val pi = vertex2(if (j == 0) a else p)
                        // The last piece ends on the exact vertex b rather than the interpolated
                        // point, so consecutive edges share the same vertex.
                        val qi = vertex2(if (j + 1 == sorted.lastIndex) b else q)
                        if (pi == qi) continue
                        val mid = (p + q) * 0.5
                        // The piece's midpoint decides whether the whole piece lies inside a zone,
                        // since the cuts already split it at every border.
                        val inside = strips.firstOrNull { inStrip(it, mid, 1e-7) }
                        if (inside == null) {
                            edges.add(E2(pi, qi, Kind.LINE))
                        } else {
                            val pa = pts2[pi]
                            val qa = pts2[qi]
                            // Das Stück muss die Zone von Rand zu Rand queren (A→B oder B→A)
                            val onA = abs(pa.dot(inside.n) - inside.sA) < 1e-5 &&
                                abs(qa.dot(inside.n) - inside.sB) < 1e-5
                            val onB = abs(pa.dot(inside.n) - inside.sB) < 1e-5 &&
                                abs(qa.dot(inside.n) - inside.sA) < 1e-5
                            if (!onA && !onB) {
                                refuse("Kontur endet oder knickt in der Biegezone von Biegung ${inside.index + 1}")
                            }
                            val drift = abs((qa - pa).dot(inside.d))
                            // The piece may shift at most 0.02 mm along the bend line while
                            // crossing the zone.
                            if (drift > 0.02) {
                                refuse(
                                    "Kontur l\u00e4uft schr\u00e4g durch die Biegezone von Biegung ${inside.index + 1}" +
                                        " (${fmt(drift)} mm) \u2014 so nicht faltbar"
                                )
                            }
                            crossings.add(
                                Crossing(inside.index, (pa.dot(inside.d) + qa.dot(inside.d)) / 2, onA, pi, qi)
                            )
                        }
                    }
                }
            }
        }

        private fun inStrip(s: Strip, p: V2, eps: Double): Boolean {
            val sv = p.dot(s.n)
            val q = p.dot(s.d)
            return sv > s.sA + eps && sv < s.sB - eps && q > s.qMin - eps && q < s.qMax + eps
        }

        private fun crossesBorder(s: Strip, p: V2, q: V2): Boolean = listOf(s.sA, s.sB).any { border ->
            val fp = p.dot(s.n) - border
            val fq = q.dot(s.n) - border
            if (fp < -1e-9 && fq > 1e-9 || fp > 1e-9 && fq < -1e-9) {
                val tt = fp / (fp - fq)
                val lat = (p + (q - p) * tt).dot(s.d)
                lat > s.qMin - 1e-6 && lat < s.qMax + 1e-6
            } else {
                false
            }
        }

        private fun holeTouchesStrip(h: Hole, s: Strip): Boolean {
            val c = V2(h.cx, h.cy)
            val sv = c.dot(s.n)
            val q = c.dot(s.d)
            // This is the distance from the hole centre to the zone rectangle, 0 on an axis where
            // the centre lies inside.
            val ds = if (sv < s.sA) s.sA - sv else if (sv > s.sB) sv - s.sB else 0.0
            val dq = if (q < s.qMin) s.qMin - q else if (q > s.qMax) q - s.qMax else 0.0
            return sqrt(ds * ds + dq * dq) < h.r - 1e-6
        }

        /** Paart die Durchgänge jeder Biegezone zu Stegen und legt deren Randkanten an. */
        private fun pieces(strips: List<Strip>, crossings: List<Crossing>, edges: MutableList<E2>): List<Piece> {
            val out = mutableListOf<Piece>()
            strips.forEach { s ->
                if (s.finite) {
                    val probe = { q: Double -> s.n * ((s.sA + s.sB) / 2) + s.d * q }
                    // Probes sit 0.3 mm beyond both ends of a finite bend line, on the zone's
                    // centre line.
                    if (inMaterial(probe(s.qMin - 0.3)) || inMaterial(probe(s.qMax + 0.3))) {
                        refuse("Biegelinie ${s.index + 1} endet im Material \u2014 Freistich fehlt")
                    }
                }
                val list = crossings.filter { it.strip == s.index }.sortedBy { it.q }
                if (list.isEmpty()) refuse("Biegelinie ${s.index + 1} liegt nicht im Teil")
                if (list.size % 2 != 0) refuse("Biegezone ${s.index + 1}: Kontur nicht geschlossen")
                for (k in list.indices step 2) {
                    val first = list[k]
                    val second = list[k + 1]
                    // Sorted by q, each pair must be a B→A crossing followed by an A→B crossing;
                    // any other order is refused.
                    if (first.towardB || !second.towardB) {
                        refuse("Biegezone ${s.index + 1}: Kontur nicht auswertbar")
                    }
                    if (second.q - first.q < 0.0001) refuse("Biegezone ${s.index + 1}: Steg zu schmal")
                    // borderA runs along sA from the A end of the second crossing to the A end of
                    // the first, and borderB does the same along sB; -1 and 1 mark the side.
                    val borderA = E2(second.start, first.end, Kind.BORDER, null, s.index, -1, out.size)
                    val borderB = E2(first.start, second.end, Kind.BORDER, null, s.index, 1, out.size)
                    edges.add(borderA)
                    edges.add(borderB)
                    out.add(Piece(s.index, first.q, second.q, borderA, borderB))
                }
            }
            return out
        }

        fun inMaterial(p: V2): Boolean {
            // With fewer than 3 outer points, the part's outline is taken from outerCircle;
            // without one, no point is material.
            if (flat.outer.size >= 3) {
                val outer = flat.outer
                return pointInPoly(p, outer) &&
                    flat.cutouts.none { pointInPoly(p, it) } &&
                    flat.holes.none { (p - V2(it.cx, it.cy)).len() < it.r }
            }
            val c = flat.outerCircle ?: return false
            return (p - V2(c.cx, c.cy)).len() < c.r &&
                flat.holes.none { (p - V2(it.cx, it.cy)).len() < it.r } &&
                flat.cutouts.none { pointInPoly(p, it) }
        }
    }
}
