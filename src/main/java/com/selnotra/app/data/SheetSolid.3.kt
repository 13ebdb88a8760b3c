package com.selnotra.app.data

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

object SheetSolid {

    /** Ein Punkt auf der Biegelinie, an dem die Kontur sie schneidet. */
    private class Crossing(val strip: Int, val q: Double, val towardB: Boolean, val start: Int, val end: Int)

    /**
     * Stück einer Biegezone zwischen [q1] und [q2] mit den Randkanten [borderA]/[borderB].
     * [regionA]/[regionB] sind die Bereiche zu beiden Seiten; [fixedSideA] gibt an, welche
     * Seite feststeht.
     */
    private class Piece(
        val strip: Int, val q1: Double, val q2: Double,
        val borderA: E2, val borderB: E2,
    ) {
        var regionA = -1
        var regionB = -1
        var fixedSideA = true
        var fixed = Affine.ID
    }

    /**
     * Ein Bereich der Blechoberfläche ohne Biegezone. [outer] plus [inners] sind seine
     * Randkanten, [holes] die ihm zugewiesenen Bohrungen.
     */
    private class Region(
        val outer: List<E2>,
        val inners: List<List<E2>>,
        val holes: List<Hole>,
        val area: Double,
    ) {
        var transform: Affine? = null
    }

    /** Baut aus der flachen Abwicklung Biegezonen, Konturen und Bereiche und faltet sie. */
    internal class Builder(val flat: Flat) {
        val t = flat.thickness
        val k = flat.k
        val pts2 = mutableListOf<V2>()
        /** Grobes Raster: nahe Punkte liegen in einem 3×3-Block. */
        private val grid2 = mutableMapOf<Long, MutableList<Int>>()

        fun vertex2(p: V2): Int {
            val cell = 0.0001
            val cx = floor(p.x / cell).toLong()
            val cy = floor(p.y / cell).toLong()
            for (dx in -1L..1L) for (dy in -1L..1L) {
                // Cells are 1e-4 wide and points merge within 2e-6, so any match lies in the 3×3
                // block around p. A hash collision between cells only costs extra distance checks
                // and never merges distant points.
                grid2[(cx + dx) * 73856093L xor (cy + dy) * 19349663L]?.forEach { i ->
                    if ((pts2[i] - p).len() < 2e-6) return i
                }
            }
            pts2 += p
            grid2.getOrPut(cx * 73856093L xor cy * 19349663L) { mutableListOf() }.add(pts2.lastIndex)
            return pts2.lastIndex
        }

        fun run(name: String, notes: Map<String, String>): Result {
            // Written as !(t > 0) so NaN is rejected as well.
            if (!(t > 0.0)) refuse("Blechdicke fehlt")
            if (k !in 0.0..0.5) refuse("k-Faktor muss zwischen 0 und 0,5 liegen")

            val strips = flat.bends.mapIndexed { i, b -> strip(i, b) }
            checkStripOverlap(strips)

            val edges = mutableListOf<E2>()
            val crossings = mutableListOf<Crossing>()
            for ((loop, arcs) in loops()) splitLoop(loop, arcs, strips, edges, crossings)

            val pieces = pieces(strips, crossings, edges)

            // Eine Bohrung in einer Biegezone wird abgewiesen.
            flat.holes.forEach { h ->
                strips.forEach { s ->
                    if (holeTouchesStrip(h, s)) refuse("Bohrung Ø${fmt(h.r * 2)} liegt in der Biegezone von Biegung ${s.index + 1}")
                }
            }

            // Regions must exist before pieces are assigned to them, and folding needs both.
            val regions = regions(edges)
            assignPieces(pieces, regions)
            fold(regions, pieces, strips)

            return Solid(this, regions, pieces, strips).write(name, notes)
        }

        // --- Biegezonen --------------------------------------------------------

        private fun strip(index: Int, b: Bend): Strip {
            val dl = sqrt(b.dx * b.dx + b.dy * b.dy)
            if (dl < 1e-9) refuse("Biegelinie ${index + 1} hat keine Richtung")
            if (b.insideDeg !in 1.0..179.0) refuse("Biegewinkel von Biegung ${index + 1} fehlt oder ist ungültig")
            if (!(b.radius >= 0.0)) refuse("Biegeradius von Biegung ${index + 1} fehlt")

            val d = V2(b.dx / dl, b.dy / dl)
            val n = V2(-d.y, d.x)
            // Example: inside angle 90° gives phi = 90°. With radius 2, k 0.33 and t 1, ba =
            // π/2·2.33 ≈ 3.66.
            val phi = Math.toRadians(180.0 - b.insideDeg)      // Biegewinkel Gegenkante
            val ba = phi * (b.radius + k * t)
            if (ba < 1e-6) {
                refuse("Biegung ${index + 1}: Innenradius 0 ohne k-Anteil ergibt keine Biegezone")
            }
            val mid = b.px * n.x + b.py * n.y                  // Mittellinie = Biegelinie
            // Die Zone reicht von der Biegelinie zu jeder Seite ba/2.
            val lo = mid - ba / 2
            val hi = mid + ba / 2
            val p0 = V2(b.px, b.py)
            val qRef = p0.x * d.x + p0.y * d.y
            // Bounds beyond ±1e11 count as unbounded; a bend is clipped only if either bound lies
            // inside that range.
            val clipped = b.lateralFrom > -1.0e11 || b.lateralTo < 1.0e11
            return Strip(index, b, d, n, mid, lo, hi, qRef + b.lateralFrom, qRef + b.lateralTo, phi, ba, b.radius, clipped)
        }

        /**
         * Biegezonen, die parallel stehen und enger beieinander liegen als ihre halbe
         * Zonenbreite, schneiden den Flansch dazwischen bis auf Null — ein Zonenrand über
         * dem anderen, keine Geometrie. Darf nie leise gefaltet werden.
         */
        private fun checkStripOverlap(strips: List<Strip>) {
            for (i in strips.indices) for (j in i + 1..<strips.size) {
                val a = strips[i]
                val b = strips[j]
                if (!(abs(a.d.dot(b.n)) < 1e-6)) continue           // nicht parallel = kein Problem
                // Offset von b in a's Orientierung ausdrücken: ein gegenparallel legendes b
                // kommt sonst mit negativem Vorzeichen zurück — die Lücke wäre negativ.
                val sign = if (a.n.dot(b.n) > 0) 1.0 else -1.0
                val gap = abs(a.s0 - b.s0 * sign)
                // For an antiparallel b, its lateral range is negated and swapped so both ranges
                // are measured along a.d.
                val bqLo = if (a.d.dot(b.d) > 0) b.qMin else -b.qMax
                val bqHi = if (a.d.dot(b.d) > 0) b.qMax else -b.qMin
                val overlap = maxOf(a.qMin, bqLo) < minOf(a.qMax, bqHi)
                // Parallel zones are rejected only if they are closer than the sum of their half
                // widths and their lateral ranges actually overlap.
                if (gap < (a.ba + b.ba) / 2 - 1e-6 && overlap) {
                    refuse("Biegezonen ${i + 1} und ${j + 1} überlappen — Flansch zu kurz für Radius und Winkel")
                }
            }
        }

        // --- Kontur ------------------------------------------------------------

        /** Außenkontur mathematisch positiv, Ausschnitte mathematisch negativ umlaufend. Bögen bleiben Bögen. */
        private fun loops(): List<Pair<List<V2>, Map<Int, ArcOn>>> = buildList {
            if (flat.outer.size >= 3) {
                val (loop, arcs) = clean(flat.outer, flat.outerArcs)
                // The outer contour is forced to positive orientation and cutouts to negative
                // orientation, whatever order the points came in.
                add(if (signedArea(loop, arcs) < 0) reverse(loop, arcs) else loop to arcs)
            } else {
                // Vollkreis als Außenkontur.
                val oc = flat.outerCircle ?: refuse("Außenkontur fehlt")
                add(circleLoop(oc, ccw = true))
            }
            flat.cutouts.forEachIndexed { i, raw ->
                if (raw.size < 3) return@forEachIndexed
                val (loop, arcs) = clean(raw, flat.cutoutArcs.getOrElse(i) { emptyMap() })
                add(if (signedArea(loop, arcs) > 0) reverse(loop, arcs) else loop to arcs)
            }
        }

        /**
         * Vollkreis als 2-Punkt-Polygon: 2 Bögen am selben Paar. Startet rechts der Mitte;
         * [ccw] bestimmt die Laufrichtung.
         */
        private fun circleLoop(c: Hole, ccw: Boolean): Pair<List<V2>, Map<Int, ArcOn>> {
            val loop = listOf(V2(c.cx + c.r, c.cy), V2(c.cx - c.r, c.cy))
            val arcs = mapOf(0 to ArcOn(c.cx, c.cy, ccw), 1 to ArcOn(c.cx, c.cy, ccw))
            return loop to arcs
        }

        /**
         * Entfernt Doppelpunkte, den wiederholten Endpunkt und kollineare Zwischenpunkte ohne
         * angrenzenden Bogen; die Bogenindizes rücken dabei mit.
         */
        private fun clean(raw: List<V2>, arcs: Map<Int, ArcOn>): Pair<List<V2>, Map<Int, ArcOn>> {
            var pts = mutableListOf<V2>()
            var ar = mutableMapOf<Int, ArcOn>()
            val input = if (raw.size > 1 && (raw.first() - raw.last()).len() < 1e-6) raw.dropLast(1) else raw
            for ((i, p) in input.withIndex()) {
                if (pts.isNotEmpty() && (pts.last() - p).len() < 1e-6) {
                    // The arc of a dropped duplicate moves to the kept point, because that point
                    // now starts the same edge.
                    arcs[i]?.let { ar[pts.lastIndex] = it }
                    continue
                }
                pts += p
                arcs[i]?.let { ar[pts.lastIndex] = it }
            }
            if (pts.size < 2) refuse("Kontur zu klein")
            // Kollineare Punkte ohne angrenzenden Bogen entfernen.
            var changed = true
            // The scan never reduces a contour below 3 points and restarts after each removal
            // because the indices shift.
            while (changed && pts.size > 3) {
                changed = false
                for (i in pts.indices) {
                    val prev = (i - 1 + pts.size) % pts.size
                    // Points at either end of an arc edge stay, since they fix the arc's
                    // endpoints.
                    if (prev in ar || i in ar) continue
                    val a = pts[prev]
                    val b = pts[i]
                    val c = pts[(i + 1) % pts.size]
                    val e1 = b - a
                    val e2 = c - b
                    val cross = e1.x * e2.y - e1.y * e2.x
                    val tol = 1e-9 * max(1.0, e1.len() * e2.len())
                    // dot > 0 removes only points where the path continues straight on, never a
                    // spike that reverses direction.
                    if (abs(cross) <= tol && e1.dot(e2) > 0) {
                        pts.removeAt(i)
                        ar = ar.mapKeys { (k, _) -> if (k > i) k - 1 else k }.toMutableMap()
                        changed = true
                        break
                    }
                }
            }
            return pts to ar
        }

        private fun reverse(pts: List<V2>, arcs: Map<Int, ArcOn>): Pair<List<V2>, Map<Int, ArcOn>> {
            val n = pts.size
            val rp = pts.reversed()
            // Der Bogen an Kante j liegt umgekehrt an Kante n-2-j; seine Richtung kippt mit
            val ra = arcs.map { (j, on) -> ((n - 2 - j + n) % n) to on.copy(ccw = !on.ccw) }.toMap()
            return rp to ra
        }

        /** Innere Stützpunkte des Bogens a→b, exakt auf dem Bogen. */
        fun arcSamples(a: V2, b: V2, arc: ArcOn, steps: Int): List<V2> {
            val c = V2(arc.cx, arc.cy)
            // Averaging the two distances tolerates endpoints that lie slightly off the same
            // radius.
            val r = ((a - c).len() + (b - c).len()) / 2
            val a0 = atan2(a.y - c.y, a.x - c.x)
            var a1 = atan2(b.y - c.y, b.x - c.x)
            // Genau die für die Richtung nötige Umdrehung.
            if (arc.ccw) { while (a1 <= a0 + 1e-12) a1 += 2 * PI } else { while (a1 >= a0 - 1e-12) a1 -= 2 * PI }
            // This yields steps-1 interior points and never the endpoints a and b. steps ≤ 1
            // yields an empty list.
            return (1..<steps).map { k ->
                val ang = a0 + (a1 - a0) * k / steps
                V2(c.x + r * cos(ang), c.y + r * sin(ang))
            }
        }

    }
}
