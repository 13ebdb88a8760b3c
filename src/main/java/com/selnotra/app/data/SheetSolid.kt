/*
 * Turns a flat sheet-metal pattern into a folded solid and writes it as ISO 10303-21 text, or
 * returns the reason it cannot. The pattern has an outer contour, cutouts, round holes and
 * straight bends. Builder checks the inputs, makes a zone strip from each bend, splits the
 * contours at the zone borders, pairs the crossings into bend pieces, and chains the 2D edges into
 * flat regions. It then places each region by walking outward from the largest. Solid reads
 * Builder's welded points and results, emits shared faces, orients them, checks the volume and
 * serializes. A failing check throws Refused, which build turns into Result.Fail.
 */
package com.selnotra.app.data

import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt
/**
 * Only build is the entry point; the flat-pattern inputs and the result types are public,
 * stepNumber is internal and everything else is private.
 */
object SheetSolid {

    /** A 2D point or vector in the flat pattern. */
    data class V2(val x: Double, val y: Double) {
        operator fun plus(o: V2) = V2(x + o.x, y + o.y)
        operator fun minus(o: V2) = V2(x - o.x, y - o.y)
        operator fun times(s: Double) = V2(x * s, y * s)
        fun dot(o: V2) = x * o.x + y * o.y
        fun len() = sqrt(x * x + y * y)
    }

    /** A circular hole in the flat pattern: center + radius. */
    data class Hole(val cx: Double, val cy: Double, val r: Double)

    /** Marks a circular arc around (cx, cy), running counterclockwise when [ccw]. */
    data class ArcOn(val cx: Double, val cy: Double, val ccw: Boolean)

    /** A bend line in the flat pattern. */
    data class Bend(
        val px: Double, val py: Double,   // point on the bend line
        val dx: Double, val dy: Double,   // direction of the bend line
        val insideDeg: Double,            // inside bend angle in degrees
        val up: Boolean,                  // bend direction
        val radius: Double,               // bend radius
        val lateralFrom: Double = -1e12,  // extent of the bend line
        val lateralTo: Double = 1e12,
        val label: String = ""
    )

    /**
     * Input to build. outer lists the corner points of the outer contour; a key i in outerArcs
     * turns the edge from point i to point i + 1 (wrapping to 0) into an arc around that marker's
     * center, and cutoutArcs does the same per cutout by list position. If outer has fewer than
     * three points, outerCircle supplies a full circle instead. thickness must be above 0 and k
     * within 0 to 0.5, or run refuses.
     */
    data class Flat(
        val outer: List<V2>,
        val thickness: Double,
        val k: Double,
        val cutouts: List<List<V2>> = emptyList(),
        val holes: List<Hole> = emptyList(),
        val bends: List<Bend> = emptyList(),
        /** Circle that the outer boundary follows, if any. */
        val outerCircle: Hole? = null,
        /** Arc markers on the outer boundary (see [ArcOn]). */
        val outerArcs: Map<Int, ArcOn> = emptyMap(),
        /** Same, for [cutouts]. */
        val cutoutArcs: List<Map<Int, ArcOn>> = emptyList()
    )


    // ─── Öffentliche Daten ───────────────────────────────────────────────────

    data class Report(
        val faces: Int,
        val plates: Int,
        val bendZones: Int,
        val holes: Int,
        val volumeMm3: Double,
        val expectedVolumeMm3: Double,
        val min: DoubleArray,
        val max: DoubleArray
    ) {
        /**
         * Extents of the bounding box; min and max hold x, y and z at indices 0, 1 and 2, with arc
         * bulges already sampled in by write.
         */
        val sizeX: Double get() = max[0] - min[0]
        val sizeY: Double get() = max[1] - min[1]
        val sizeZ: Double get() = max[2] - min[2]
    }

    /**
     * Ok carries the complete STEP text with its report; Fail carries a German message naming the
     * check that refused.
     */
    sealed class Result {
        data class Ok(val step: String, val report: Report) : Result()
        data class Fail(val reason: String) : Result()
    }

    // ─── Öffentliche API ─────────────────────────────────────────────────────

    /**
     * Baut aus [flat] ein STEP-Solid. Liefert [Result.Ok] oder [Result.Fail].
     */
    fun build(
        flat: Flat,
        name: String = "SELNOTRA_PART",
        notes: Map<String, String> = emptyMap()
    ): Result {
        // Only Refused is caught; any other exception, such as the IllegalStateException that
        // Solid.use throws for a zero-length edge, reaches the caller.
        return try {
            Builder(flat).run(name, notes)
        } catch (refused: Refused) {
            Result.Fail(refused.message ?: "STEP nicht erzeugt")
        }
    }

    /**
     * Thrown by the input and topology checks in Builder and Solid; its message becomes the Fail
     * reason.
     */
    private class Refused(message: String) : Exception(message)

    /**
     * Returns Nothing, so it can stand on the right of ?: and in if branches that the compiler
     * then treats as never completing.
     */
    private fun refuse(reason: String): Nothing = throw Refused(reason)

    // ─── 3D-Hilfen ───────────────────────────────────────────────────────────

    private data class V3(val x: Double, val y: Double, val z: Double) {
        operator fun plus(o: V3) = V3(x + o.x, y + o.y, z + o.z)
        operator fun minus(o: V3) = V3(x - o.x, y - o.y, z - o.z)
        operator fun times(s: Double) = V3(x * s, y * s, z * s)
        fun dot(o: V3) = x * o.x + y * o.y + z * o.z
        fun cross(o: V3) = V3(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
        fun len() = kotlin.math.sqrt(dot(this))
        /**
         * A near-zero vector is returned unchanged instead of being divided by its tiny length, so
         * the unit vector of zero stays zero.
         */
        fun unit(): V3 { val l = len(); return if (l < 1e-15) this else this * (1.0 / l) }
    }

    /** Affine Abbildung p' = M·p + t (Zeilenmajor-3x3). */
    private class Affine(val m: DoubleArray, val t: V3) {
        fun apply(p: V3): V3 = V3(
            m[0]*p.x + m[1]*p.y + m[2]*p.z + t.x,
            m[3]*p.x + m[4]*p.y + m[5]*p.z + t.y,
            m[6]*p.x + m[7]*p.y + m[8]*p.z + t.z
        )
        /** Nur linear, ohne Translation. */
        fun dir(v: V3): V3 = V3(
            m[0]*v.x + m[1]*v.y + m[2]*v.z,
            m[3]*v.x + m[4]*v.y + m[5]*v.z,
            m[6]*v.x + m[7]*v.y + m[8]*v.z
        )
        /** Verkettung: erst [other], dann this. */
        fun after(other: Affine): Affine {
            // Matrix product M·M' with translation M·t' + t, i.e. p ↦ M(M'p + t') + t. Example:
            // with identity matrices, other shifting by (0, 2, 0) and this by (1, 0, 0), the
            // result shifts by (1, 2, 0).
            val r = DoubleArray(9)
            for (i in 0..2) for (j in 0..2)
                r[i*3+j] = m[i*3+0]*other.m[0*3+j] + m[i*3+1]*other.m[1*3+j] + m[i*3+2]*other.m[2*3+j]
            return Affine(r, apply(other.t))
        }
        companion object {
            /** Bestimmt die Abbildung aus den Bildern von Ursprung und Einheitsvektoren unter [f]. */
            fun of(f: (V3) -> V3): Affine {
                // Recovers the map from four samples: the image of the origin becomes t and the
                // differences to the images of the unit axes become the matrix columns. This is
                // exact only when f is affine, which foldPoint is, since it rotates by a fixed
                // angle and is linear in its input.
                val o = f(V3(0.0, 0.0, 0.0))
                val ex = f(V3(1.0, 0.0, 0.0)) - o
                val ey = f(V3(0.0, 1.0, 0.0)) - o
                val ez = f(V3(0.0, 0.0, 1.0)) - o
                val m = doubleArrayOf(
                    ex.x, ey.x, ez.x,
                    ex.y, ey.y, ez.y,
                    ex.z, ey.z, ez.z
                )
                return Affine(m, o)
            }
            /**
             * The largest region keeps this map in fold, so it stays in the flat pattern's own
             * coordinates with its bottom face at z = 0.
             */
            val ID = Affine(doubleArrayOf(1.0,0.0,0.0, 0.0,1.0,0.0, 0.0,0.0,1.0), V3(0.0,0.0,0.0))
        }
    }

    // ─── 2D-Graph ────────────────────────────────────────────────────────────

    private enum class Kind { LINE, ARC, BORDER }

    /**
     * A directed 2D edge between two indices into pts2. LINE and ARC edges come from the contours;
     * BORDER edges are added by pieces along a zone border and carry the strip, the side (−1 for
     * border A, 1 for border B) and the piece index. As a data class it is compared by value when
     * used in the sets and maps of regions and assignPieces.
     */
    private data class E2(
        val a: Int,
        val b: Int,
        val kind: Kind,
        val arc: ArcOn? = null,
        /** Index des Biege-Streifens (−1 = keiner). */
        val strip: Int = -1,
        val side: Int = 0,
        /** Index des Teils (−1 = keines). */
        val piece: Int = -1
    )

    /**
     * Bend zone in bend-aligned coordinates: d is the unit bend direction, n its left normal, s0
     * the bend line's offset along n, sA and sB the borders at s0 ∓ ba/2, qMin..qMax the lateral
     * range along d, theta the bend angle in radians, ba the developed zone width, and finite
     * whether the caller limited the lateral range.
     */
    private class Strip(
        val index: Int,
        val bend: Bend,
        val d: V2,
        val n: V2,
        val s0: Double,
        val sA: Double,
        val sB: Double,
        val qMin: Double,
        val qMax: Double,
        val theta: Double,
        val ba: Double,
        val radius: Double,
        val finite: Boolean
    )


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
        /**
         * Indices of the regions on the A and B borders, filled by assignPieces; −1 until then.
         */
        var regionA = -1
        var regionB = -1
        /**
         * Set by fold when the piece is first reached: which side stays put, and that fixed
         * region's transform, from which bendZone places the cylinder.
         */
        var fixedSideA = true
        var fixed = Affine.ID
    }

    /**
     * Ein Bereich der Blechoberfläche ohne Biegezone. [outer] plus [inners] sind seine
     * Randkanten, [holes] die ihm zugewiesenen Bohrungen.
     */
    private class Region(
        val outer: List<E2>,
        val inners: MutableList<List<E2>>,
        val holes: MutableList<Hole>,
        val area: Double,
    ) {
        /**
         * Set by fold; a region still null afterwards was not reached from the largest region, and
         * fold refuses it.
         */
        var transform: Affine? = null
    }

    /** Baut aus der flachen Abwicklung Biegezonen, Konturen und Bereiche und faltet sie. */
    private class Builder(val flat: Flat) {
        val t = flat.thickness
        val k = flat.k
        /**
         * Welded 2D vertices; every E2 index points here, and Solid later reads this list through
         * its Builder reference to lift vertices into 3D.
         */
        val pts2 = mutableListOf<V2>()
        /** Grobes Raster: nahe Punkte liegen in einem 3×3-Block. */
        private val grid2 = mutableMapOf<Long, MutableList<Int>>()

        /**
         * Returns the index of an existing point within 2e-6 of p, or appends p. The cells are
         * 1e-4 wide, so any point that close lies in p's cell or one of its eight neighbours; a
         * hash collision between distant cells only adds candidates that the distance check then
         * rejects.
         */
        fun vertex2(p: V2): Int {
            val cell = 0.0001
            val cx = floor(p.x / cell).toLong()
            val cy = floor(p.y / cell).toLong()
            for (dx in -1L..1L) for (dy in -1L..1L) {
                grid2[(cx + dx) * 73856093L xor (cy + dy) * 19349663L]?.forEach { i ->
                    if ((pts2[i] - p).len() < 2e-6) return i
                }
            }
            pts2 += p
            grid2.getOrPut(cx * 73856093L xor cy * 19349663L) { mutableListOf() }.add(pts2.lastIndex)
            return pts2.lastIndex
        }

        /**
         * The steps depend on this order: strips are needed to split the contours, splitting
         * yields the crossings that pieces pairs, pieces appends the BORDER edges that close each
         * region's loop, and fold needs the regions with their pieces assigned.
         */
        fun run(name: String, notes: Map<String, String>): Result {
            // Written as a negation so that a NaN thickness is refused too; the radius check uses
            // the same form.
            if (!(t > 0.0)) refuse("Blechdicke fehlt")
            // A NaN k fails the range test and is refused as well.
            if (k !in 0.0..0.5) refuse("k-Faktor muss zwischen 0 und 0,5 liegen")

            val strips = flat.bends.mapIndexed { i, b -> strip(i, b) }
            checkStripOverlap(strips)

            val edges = mutableListOf<E2>()
            val crossings = mutableListOf<Crossing>()
            // Each loop appends its LINE and ARC edges to edges and its zone passages to
            // crossings.
            for ((loop, arcs) in loops()) splitLoop(loop, arcs, strips, edges, crossings)

            val pieces = pieces(strips, crossings, edges)

            // Eine Bohrung in einer Biegezone wird abgewiesen.
            flat.holes.forEach { h ->
                strips.forEach { s ->
                    if (holeTouchesStrip(h, s)) refuse("Bohrung Ø${fmt(h.r * 2)} liegt in der Biegezone von Biegung ${s.index + 1}")
                }
            }

            val regions = regions(edges)
            assignPieces(pieces, regions)
            fold(regions, pieces, strips)

            return Solid(this, regions, pieces, strips).write(name, notes)
        }

        // --- Biegezonen --------------------------------------------------------

        private fun strip(index: Int, b: Bend): Strip {
            // Length of the bend direction; it is normalized below, so only its orientation
            // matters.
            val dl = sqrt(b.dx * b.dx + b.dy * b.dy)
            if (dl < 1e-9) refuse("Biegelinie ${index + 1} hat keine Richtung")
            // The inside angle must lie within 1 to 179 degrees; 180 would mean no bend, and NaN
            // fails the test.
            if (b.insideDeg !in 1.0..179.0) refuse("Biegewinkel von Biegung ${index + 1} fehlt oder ist ungültig")
            if (!(b.radius >= 0.0)) refuse("Biegeradius von Biegung ${index + 1} fehlt")

            val d = V2(b.dx / dl, b.dy / dl)
            val n = V2(-d.y, d.x)
            val phi = Math.toRadians(180.0 - b.insideDeg)      // Biegewinkel Gegenkante
            // Developed length of the neutral fiber: bend angle times (inside radius +
            // k·thickness). Example: inside 90°, radius 2, k 0.33 and thickness 2 give π/2 · 2.66
            // ≈ 4.18 mm, so the zone spans ±2.09 mm around the bend line.
            val ba = phi * (b.radius + k * t)
            if (ba < 1e-6) {
                refuse("Biegung ${index + 1}: Innenradius 0 ohne k-Anteil ergibt keine Biegezone")
            }
            val mid = b.px * n.x + b.py * n.y                  // Mittellinie = Biegelinie
            // Die Zone reicht von der Biegelinie zu jeder Seite ba/2.
            val lo = mid - ba / 2
            val hi = mid + ba / 2
            val p0 = V2(b.px, b.py)
            // Lateral coordinate of the given bend point; lateralFrom and lateralTo are measured
            // from it along d.
            val qRef = p0.x * d.x + p0.y * d.y
            // Only limits inside ±1e11 count as set, so the ±1e12 defaults mean an unlimited bend
            // line and skip the end check in pieces.
            val clipped = b.lateralFrom > -1.0e11 || b.lateralTo < 1.0e11
            return Strip(index, b, d, n, mid, lo, hi, qRef + b.lateralFrom, qRef + b.lateralTo, phi, ba, b.radius, clipped)
        }

        /**
         * Biegezonen, die parallel stehen und enger beieinander liegen als ihre halbe
         * Zonenbreite, schneiden den Flansch dazwischen bis auf Null — ein Zonenrand über
         * dem anderen, keine Geometrie. Darf nie leise gefaltet werden.
         */
        private fun checkStripOverlap(strips: List<Strip>) {
            // Each unordered pair of strips is tested once.
            for (i in strips.indices) for (j in i + 1..<strips.size) {
                val a = strips[i]
                val b = strips[j]
                // Zones that are not parallel are not compared at all.
                if (!(abs(a.d.dot(b.n)) < 1e-6)) continue           // nicht parallel = kein Problem
                // Offset von b in a's Orientierung ausdrücken: ein gegenparallel legendes b
                // kommt sonst mit negativem Vorzeichen zurück — die Lücke wäre negativ.
                val sign = if (a.n.dot(b.n) > 0) 1.0 else -1.0
                // Example: a.s0 = 10 and b.s0 = −13 with opposite normals give sign −1 and gap |10
                // − 13| = 3.
                val gap = abs(a.s0 - b.s0 * sign)
                // b's lateral range is turned into a's direction when the two bend directions
                // oppose, so [qMin, qMax] becomes [−qMax, −qMin].
                val bqLo = if (a.d.dot(b.d) > 0) b.qMin else -b.qMax
                val bqHi = if (a.d.dot(b.d) > 0) b.qMax else -b.qMin
                val overlap = maxOf(a.qMin, bqLo) < minOf(a.qMax, bqHi)
                // Two zones touch when their centre lines are half their summed widths apart; two
                // 4 mm zones 3 mm apart overlap by 1 mm and are refused if their lateral ranges
                // overlap too.
                if (gap < (a.ba + b.ba) / 2 - 1e-6 && overlap) {
                    refuse("Biegezonen ${i + 1} und ${j + 1} überlappen — Flansch zu kurz für Radius und Winkel")
                }
            }
        }

        // --- Kontur ------------------------------------------------------------

        /** Außenkontur mathematisch positiv, Ausschnitte mathematisch negativ umlaufend. Bögen bleiben Bögen. */
        private fun loops(): List<Pair<List<V2>, Map<Int, ArcOn>>> = buildList {
            // Three or more points are taken as a polygon; reversing it when its signed area is
            // negative makes the outer loop counterclockwise.
            if (flat.outer.size >= 3) {
                val (loop, arcs) = clean(flat.outer, flat.outerArcs)
                add(if (signedArea(loop, arcs) < 0) reverse(loop, arcs) else loop to arcs)
            } else {
                // Vollkreis als Außenkontur.
                val oc = flat.outerCircle ?: refuse("Außenkontur fehlt")
                add(circleLoop(oc, ccw = true))
            }
            // Cutouts with fewer than three points are skipped without a message.
            flat.cutouts.forEachIndexed { i, raw ->
                if (raw.size < 3) return@forEachIndexed
                val (loop, arcs) = clean(raw, flat.cutoutArcs.getOrElse(i) { emptyMap() })
                // Cutouts are made clockwise so that regions later finds their loops with negative
                // area and tells them apart from outer loops.
                add(if (signedArea(loop, arcs) > 0) reverse(loop, arcs) else loop to arcs)
            }
        }

        /**
         * Vollkreis als 2-Punkt-Polygon: 2 Bögen am selben Paar. Startet rechts der Mitte;
         * [ccw] bestimmt die Laufrichtung.
         */
        private fun circleLoop(c: Hole, ccw: Boolean): Pair<List<V2>, Map<Int, ArcOn>> {
            // Both points lie on the horizontal diameter, and each of the two markers turns one
            // edge into a half circle; with ccw the edge from the right point to the left one
            // passes over the top.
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
            // A closing point that repeats the first within 1e-6 is dropped, since the loop is
            // closed implicitly.
            val input = if (raw.size > 1 && (raw.first() - raw.last()).len() < 1e-6) raw.dropLast(1) else raw
            for ((i, p) in input.withIndex()) {
                if (pts.isNotEmpty() && (pts.last() - p).len() < 1e-6) {
                    // A duplicate point is skipped, but an arc marker on it moves to the kept
                    // point, which starts the same edge.
                    arcs[i]?.let { ar[pts.lastIndex] = it }
                    continue
                }
                pts += p
                arcs[i]?.let { ar[pts.lastIndex] = it }
            }
            // Two points are allowed, because a full circle is two points joined by two arcs.
            if (pts.size < 2) refuse("Kontur zu klein")
            // Kollineare Punkte ohne angrenzenden Bogen entfernen.
            var changed = true
            // Removal stops at three points and rescans from the start after each removal, since
            // removing a point changes its neighbours' triples.
            while (changed && pts.size > 3) {
                changed = false
                for (i in pts.indices) {
                    val prev = (i - 1 + pts.size) % pts.size
                    // A point at the end of an arc edge is kept, so the arc's end points stay
                    // where they are.
                    if (prev in ar || i in ar) continue
                    val a = pts[prev]
                    val b = pts[i]
                    val c = pts[(i + 1) % pts.size]
                    val e1 = b - a
                    val e2 = c - b
                    val cross = e1.x * e2.y - e1.y * e2.x
                    val tol = 1e-9 * max(1.0, e1.len() * e2.len())
                    // A cross product near 0 with a positive dot product means b lies on the
                    // straight way from a to c; a negative dot product is a spike that turns back
                    // and is kept. The tolerance grows with the edge lengths, so long edges are
                    // judged relatively.
                    if (abs(cross) <= tol && e1.dot(e2) > 0) {
                        pts.removeAt(i)
                        // Markers after the removed point shift down one index so each stays on
                        // its edge.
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
            // Example: with n = 4 the arc on edge 3 (point 3 to point 0) gets key 3 in the
            // reversed list, whose point 3 is old point 0 and whose point 0 is old point 3.
            return rp to ra
        }

        /** Innere Stützpunkte des Bogens a→b, exakt auf dem Bogen. */
        fun arcSamples(a: V2, b: V2, arc: ArcOn, steps: Int = 32): List<V2> {
            // Averaging both radii keeps the samples on one circle even when the end points sit at
            // slightly different distances from the center.
            val c = V2(arc.cx, arc.cy)
            val r = ((a - c).len() + (b - c).len()) / 2
            val a0 = atan2(a.y - c.y, a.x - c.x)
            var a1 = atan2(b.y - c.y, b.x - c.x)
            // Genau die für die Richtung nötige Umdrehung.
            if (arc.ccw) { while (a1 <= a0 + 1e-12) a1 += 2 * PI } else { while (a1 >= a0 - 1e-12) a1 -= 2 * PI }
            // Returns steps − 1 interior points at equal angles, without the end points. Example:
            // a = (1, 0), b = (−1, 0), center (0, 0), ccw and steps 2: a0 = 0, a1 is raised to π
            // and the single sample is (0, 1). Equal end points give a full turn.
            return (1..<steps).map { k ->
                val ang = a0 + (a1 - a0) * k / steps
                V2(c.x + r * cos(ang), c.y + r * sin(ang))
            }
        }

        /**
         * With two steps the only interior sample is the point halfway along the arc.
         */
        fun arcMid(a: V2, b: V2, arc: ArcOn): V2 = arcSamples(a, b, arc, 2).first()

        /**
         * Shoelace area of the loop with each arc replaced by its samples; positive means
         * counterclockwise.
         */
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
            // Edge i runs from point i to point i + 1, wrapping to 0.
            for (i in 0 until pts.size) {
                val a = pts[i]
                val b = pts[(i + 1) % pts.size]
                val arc = arcs[i]
                if (arc != null) {
                    // Arcs are never split: one that reaches into a zone or crosses a zone border
                    // is refused, so an arc edge always lies wholly in one flat region.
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
                    // Collect the parameters where the segment strictly crosses a zone border
                    // within that zone's lateral range; an end point lying on a border within 1e-9
                    // adds no cut but still ends a sub-segment.
                    strips.forEach { s ->
                        listOf(s.sA, s.sB).forEach { border ->
                            val fa = a.dot(s.n) - border
                            val fb = b.dot(s.n) - border
                            if (fa < -1e-9 && fb > 1e-9 || fa > 1e-9 && fb < -1e-9) {
                                // Linear interpolation of the signed border distance. Example: a =
                                // (0, −5), b = (0, 5), n = (0, 1), sA = −2: fa = −3, fb = 7 and tt
                                // = 0.3, which is the point (0, −2).
                                val tt = fa / (fa - fb)
                                val p = a + (b - a) * tt
                                val q = p.dot(s.d)
                                if (q >= s.qMin - 1e-6 && q <= s.qMax + 1e-6) cuts.add(tt)
                            }
                        }
                    }
                    // In that example with sB = 2 the cuts become 0, 0.3, 0.7 and 1: the middle
                    // piece lies in the zone and the outer two become LINE edges.
                    val sorted = cuts.distinct().sorted()
                    for (j in 0 until sorted.size - 1) {
                        val p = a + (b - a) * sorted[j]
                        val q = a + (b - a) * sorted[j + 1]
                        // Sub-segments shorter than 1e-7 come from nearly coinciding cuts and are
                        // dropped.
                        if ((q - p).len() < 1e-7) continue
                        // The first and last sub-segments reuse the exact original end points, so
                        // neighbouring edges weld to the same vertex.
                        val pi = vertex2(if (j == 0) a else p)
                        val qi = vertex2(if (j + 1 == sorted.lastIndex) b else q)
                        if (pi == qi) continue
                        val mid = (p + q) * 0.5
                        // The midpoint decides where the whole sub-segment lies, since it crosses
                        // no border between two consecutive cuts.
                        val inside = strips.firstOrNull { inStrip(it, mid, 1e-7) }
                        if (inside == null) {
                            edges.add(E2(pi, qi, Kind.LINE))
                        } else {
                            // A zone passage becomes no edge of its own; it is only recorded as a
                            // Crossing, and pieces later puts border edges in its place.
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
                            // Lateral shift between the two border points of the passage; above
                            // 0.02 the passage runs slanted across the bend and is refused.
                            val drift = abs((qa - pa).dot(inside.d))
                            if (drift > 0.02) {
                                refuse(
                                    "Kontur l\u00e4uft schr\u00e4g durch die Biegezone von Biegung ${inside.index + 1}" +
                                        " (${fmt(drift)} mm) \u2014 so nicht faltbar"
                                )
                            }
                            // towardB is true when the passage runs from border A to border B, and
                            // q is the mean lateral position of its two ends; the example above
                            // gives q = 0 and towardB = true.
                            crossings.add(
                                Crossing(inside.index, (pa.dot(inside.d) + qa.dot(inside.d)) / 2, onA, pi, qi)
                            )
                        }
                    }
                }
            }
        }

        /**
         * True only strictly between the borders, at least eps from each, while the lateral range
         * is widened by eps.
         */
        private fun inStrip(s: Strip, p: V2, eps: Double): Boolean {
            val sv = p.dot(s.n)
            val q = p.dot(s.d)
            return sv > s.sA + eps && sv < s.sB - eps && q > s.qMin - eps && q < s.qMax + eps
        }

        /**
         * The same strict border-crossing test as in splitLoop, applied to a pair of consecutive
         * arc samples.
         */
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

        /**
         * Distance from the hole center to the zone rectangle in (n, d) coordinates; zero when the
         * center is inside it.
         */
        private fun holeTouchesStrip(h: Hole, s: Strip): Boolean {
            val c = V2(h.cx, h.cy)
            val sv = c.dot(s.n)
            val q = c.dot(s.d)
            val ds = if (sv < s.sA) s.sA - sv else if (sv > s.sB) sv - s.sB else 0.0
            val dq = if (q < s.qMin) s.qMin - q else if (q > s.qMax) q - s.qMax else 0.0
            // A hole is refused when it reaches into the zone by more than 1e-6, while one that
            // only touches the border is kept. Example: sA = −2, center at −5, r = 3: ds = 3,
            // which is not below 2.999999.
            return sqrt(ds * ds + dq * dq) < h.r - 1e-6
        }

        /** Paart die Durchgänge jeder Biegezone zu Stegen und legt deren Randkanten an. */
        private fun pieces(strips: List<Strip>, crossings: List<Crossing>, edges: MutableList<E2>): List<Piece> {
            val out = mutableListOf<Piece>()
            strips.forEach { s ->
                if (s.finite) {
                    // Point on the zone's centre line at lateral position q.
                    val probe = { q: Double -> s.n * ((s.sA + s.sB) / 2) + s.d * q }
                    // A limited bend line must end in open space: a probe 0.3 beyond either end
                    // that lands in material means the zone stops inside the sheet.
                    if (inMaterial(probe(s.qMin - 0.3)) || inMaterial(probe(s.qMax + 0.3))) {
                        refuse("Biegelinie ${s.index + 1} endet im Material \u2014 Freistich fehlt")
                    }
                }
                // Sorting by lateral position lines up the passages so that consecutive ones bound
                // one web of material across the zone.
                val list = crossings.filter { it.strip == s.index }.sortedBy { it.q }
                if (list.isEmpty()) refuse("Biegelinie ${s.index + 1} liegt nicht im Teil")
                // Every web is entered and left once, so an odd count leaves a passage without a
                // partner.
                if (list.size % 2 != 0) refuse("Biegezone ${s.index + 1}: Kontur nicht geschlossen")
                for (k in list.indices step 2) {
                    val first = list[k]
                    val second = list[k + 1]
                    // With the outer loop counterclockwise and cutouts clockwise, the lower-q
                    // passage of each web runs B→A and the higher-q one A→B; any other order is
                    // refused.
                    if (first.towardB || !second.towardB) {
                        refuse("Biegezone ${s.index + 1}: Kontur nicht auswertbar")
                    }
                    if (second.q - first.q < 0.0001) refuse("Biegezone ${s.index + 1}: Steg zu schmal")
                    // borderA runs along border A from the higher-q passage back to the lower-q
                    // one and borderB the other way along B, the directions in which each side's
                    // counterclockwise loop closes there. Both carry the piece index, which also
                    // keeps borders with equal ends apart as keys.
                    val borderA = E2(second.start, first.end, Kind.BORDER, null, s.index, -1, out.size)
                    val borderB = E2(first.start, second.end, Kind.BORDER, null, s.index, 1, out.size)
                    edges.add(borderA)
                    edges.add(borderB)
                    out.add(Piece(s.index, first.q, second.q, borderA, borderB))
                }
            }
            return out
        }

        /**
         * Used for the end probes in pieces; it tests against the raw corner lists, with holes
         * counted as open strictly inside their radius.
         */
        fun inMaterial(p: V2): Boolean {
            if (flat.outer.size >= 3) {
                val outer = flat.outer
                return pointInPoly(p, outer) &&
                    flat.cutouts.none { pointInPoly(p, it) } &&
                    flat.holes.none { (p - V2(it.cx, it.cy)).len() < it.r }
            }
            // With no polygon outline the outer circle bounds the material; with neither, every
            // point counts as outside.
            val c = flat.outerCircle ?: return false
            return (p - V2(c.cx, c.cy)).len() < c.r &&
                flat.holes.none { (p - V2(it.cx, it.cy)).len() < it.r } &&
                flat.cutouts.none { pointInPoly(p, it) }
        }

        /**
         * Verkettet die Kanten zu geschlossenen Schleifen und ordnet Ausschnitte
         * und Bohrungen der jeweils kleinsten umschließenden Fläche zu.
         */
        private fun regions(edges: List<E2>): List<Region> {
            // Each vertex may start only one edge; a second one means the contour touches itself
            // there and the next edge would be ambiguous.
            val byStart = HashMap<Int, E2>()
            edges.forEach { e ->
                if (byStart.put(e.a, e) != null) {
                    refuse("Kontur nicht eindeutig (berührt sich an einem Punkt)")
                }
            }
            val used = HashSet<E2>()
            val loops = ArrayList<List<E2>>()
            edges.forEach { start ->
                if (!used.contains(start)) {
                    val loop = ArrayList<E2>()
                    var e = start
                    // Follow each unused edge through the edge that starts at its end until the
                    // start edge returns; an edge seen twice or a missing successor means the
                    // chain never closes.
                    while (true) {
                        if (!used.add(e)) refuse("Kontur nicht geschlossen")
                        loop.add(e)
                        val next = byStart[e.b] ?: refuse("Kontur nicht geschlossen")
                        if (next === start) {
                            loops.add(loop)
                            break
                        }
                        e = next
                        // Stops a traversal that grows beyond 200 000 edges.
                        if (loop.size > 200_000) refuse("Kontur zu groß")
                    }
                }
            }
            // Positive Fläche = Außenkontur, negative Fläche = Ausschnitt
            val outers = ArrayList<Pair<List<E2>, Double>>()
            val inners = ArrayList<List<E2>>()
            loops.forEach { loop ->
                val area = loopArea(loop)
                // Positive-area loops become regions, negative ones cutouts, and loops with |area|
                // ≤ 1e-9 are dropped.
                if (area > 1e-9) {
                    outers.add(loop to area)
                } else if (area < -1e-9) {
                    inners.add(loop)
                }
            }
            if (outers.isEmpty()) refuse("Keine Fläche gefunden")
            // These sampled areas later pick the largest region in fold and the smallest owner
            // below.
            val regions = outers.map { (loop, area) -> Region(loop, ArrayList(), ArrayList(), area) }
            // A cutout goes to the smallest outer loop containing its first vertex, so with nested
            // outlines the innermost wins.
            inners.forEach { loop ->
                val probe = pts2[loop.first().a]
                val owner = regions
                    .filter { pointInPoly(probe, samplePoly(it.outer)) }
                    .minByOrNull { it.area }
                    ?: refuse("Ausschnitt liegt außerhalb des Teils")
                owner.inners.add(loop)
            }
            // A hole goes to the smallest region that contains its center and none of whose
            // cutouts does.
            flat.holes.forEach { hole ->
                val c = V2(hole.cx, hole.cy)
                val owner = regions
                    .filter { r ->
                        pointInPoly(c, samplePoly(r.outer)) &&
                            r.inners.none { inner -> pointInPoly(c, samplePoly(inner)) }
                    }
                    .minByOrNull { it.area }
                    ?: refuse("Bohrung Ø${fmt(hole.r * 2)} liegt nicht im Material")
                // Bohrung als 64-Eck gegen Kontur, Ausschnitte und andere Bohrungen prüfen
                val ring = (0 until 64).map { i ->
                    V2(hole.cx + hole.r * cos(2 * PI * i / 64), hole.cy + hole.r * sin(2 * PI * i / 64))
                }
                // All 64 ring points must lie inside the owner's outline and outside all its
                // cutouts, and the hole must keep more than 1e-6 clearance from holes already
                // placed in that region.
                val polys = listOf(samplePoly(owner.outer)) + owner.inners.map { samplePoly(it) }
                val crosses = ring.any { p ->
                    !pointInPoly(p, polys[0]) || polys.drop(1).any { pointInPoly(p, it) }
                }
                if (crosses ||
                    owner.holes.any { V2(it.cx, it.cy).minus(c).len() < it.r + hole.r + 1e-6 }
                ) {
                    refuse("Bohrung Ø${fmt(hole.r * 2)} schneidet die Kontur")
                }
                owner.holes.add(hole)
            }
            return regions
        }

        /**
         * Vertex polygon of a loop with 31 interior samples per arc, used for containment and area
         * tests.
         */
        fun samplePoly(loop: List<E2>): List<V2> {
            val poly = ArrayList<V2>()
            loop.forEach { e ->
                poly.add(pts2[e.a])
                if (e.kind == Kind.ARC) {
                    poly.addAll(arcSamples(pts2[e.a], pts2[e.b], e.arc!!))
                }
            }
            return poly
        }

        private fun loopArea(loop: List<E2>): Double = polyArea(samplePoly(loop))

        /** Ordnet jeder Biegezone die beiden Flächen an ihren Rändern zu */
        private fun assignPieces(pieces: List<Piece>, regions: List<Region>) {
            // Every edge of every region loop maps to its region index, so a piece's two border
            // edges name the regions on its sides.
            val owner = HashMap<E2, Int>()
            for ((ri, r) in regions.withIndex()) {
                r.outer.forEach { owner[it] = ri }
                r.inners.forEach { l -> l.forEach { owner[it] = ri } }
            }
            for (p in pieces) {
                p.regionA = owner[p.borderA] ?: refuse("Biegezone ohne Blech")
                p.regionB = owner[p.borderB] ?: refuse("Biegezone ohne Blech")
                // A zone whose two sides belong to the same region would join one plate to itself,
                // which cannot be folded.
                if (p.regionA == p.regionB) {
                    refuse("Biegung ${p.strip + 1} verbindet ein Blechstück mit sich selbst — so nicht faltbar")
                }
            }
        }

        /** Größte Fläche bleibt liegen, die übrigen werden über die Biegungen angefaltet */
        private fun fold(
            regions: List<Region>,
            pieces: List<Piece>,
            strips: List<Strip>,
        ) {
            // The largest region by sampled area stays flat and anchors the walk.
            val start = regions.indices
                .maxByOrNull { regions[it].area }
                ?: refuse("Keine Fläche")
            regions[start].transform = Affine.ID
            val queue = ArrayDeque(listOf(start))
            val done = HashSet<Piece>()
            while (queue.isNotEmpty()) {
                val ri = queue.removeFirst()
                val mr = regions[ri].transform!!
                // Breadth-first: each region reached passes a placement to the regions across all
                // its adjacent pieces.
                for (p in pieces.filter { it.regionA == ri || it.regionB == ri }) {
                    val fixedA = p.regionA == ri
                    val other = if (fixedA) p.regionB else p.regionA
                    val st = strips[p.strip]
                    // relative maps the moving side's flat coordinates into the fixed region's
                    // frame; applying the fixed region's transform after it gives the moving
                    // region's global placement.
                    val relative = foldMap(st, fixedA)
                    val mo = mr.after(relative)
                    // Only the first visit records the fixed side, so each bend zone is built from
                    // the region reached first.
                    if (done.add(p)) {
                        p.fixedSideA = fixedA
                        p.fixed = mr
                    }
                    val existing = regions[other].transform
                    if (existing == null) {
                        regions[other].transform = mo
                        queue.add(other)
                    } else if (!same(existing, mo)) {
                        refuse("Geschlossene Ecke bei Biegung ${p.strip + 1} — das Teil lässt sich so nicht falten")
                    }
                }
            }
            // Regions that no chain of bends connects to the start keep no transform.
            if (regions.any { it.transform == null }) {
                refuse("Das Teil zerfällt in getrennte Stücke")
            }
        }

        /**
         * Two maps count as equal when four probe points land within 0.001 of each other; the
         * probes 1000 along x and y make small angle differences show up as larger distances.
         */
        private fun same(a: Affine, b: Affine): Boolean =
            listOf(
                V3(0.0, 0.0, 0.0),
                V3(1000.0, 0.0, 0.0),
                V3(0.0, 1000.0, 0.0),
                V3(0.0, 0.0, 10.0)
            ).all { p -> a.apply(p).minus(b.apply(p)).len() < 0.001 }

        fun foldMap(s: Strip, fixedIsA: Boolean): Affine =
            Affine.of { p: V3 -> foldPoint(s, fixedIsA, p) }

        fun foldPoint(s: Strip, fixedIsA: Boolean, p: V3): V3 {
            // e1 points from the fixed side across the zone, and border is the fixed border's
            // coordinate along e1, so for side B both are negated.
            val e1 = if (fixedIsA) s.n else s.n.times(-1.0)
            val border = if (fixedIsA) s.sA else -s.sB
            val rel = V2(p.x, p.y)
            // dd is how far a point lies past the far border: its distance from the fixed border
            // minus the zone width. Example: fixed side A, sA = −2, ba = 4: a point on sB = 2
            // gives 2 + 2 − 4 = 0, so the moving flange starts right where the arc ends.
            val dd = rel.dot(e1) - border - s.ba
            val lat = rel.dot(s.d)
            return zone(s, fixedIsA, dd, p.z, lat, s.theta)
        }

        // Places a point of the bend zone: dd along the strip normal, w through the thickness,
        // lat along the bend line, rotated by phi around the bend axis.
        fun zone(s: Strip, fixedIsA: Boolean, dd: Double, w: Double, lat: Double, phi: Double): V3 {
            // base is the fixed border line in 2D; x runs along e1 from it and y upward before the
            // point is lifted.
            val e1 = if (fixedIsA) s.n else s.n.times(-1.0)
            val border = if (fixedIsA) s.sA else -s.sB
            val base = e1.times(border)
            val r = s.radius
            val up = s.bend.up
            val c: Double
            val x: Double
            val y: Double
            // Bending up puts the axis r above the top face (z = t + r) and bending down puts it r
            // below the bottom (z = −r); at phi = 0 both branches give x = dd and z = w, so the
            // fixed side stays unchanged.
            if (up) {
                c = t + r
                // Example for up with t = 2, r = 3, phi = 90°, dd = 0, w = 0: rel = −5, x = 5, y =
                // 0, so the bottom of the fixed border ends 5 along e1 at height 5, r + t from the
                // axis.
                val rel = w - t - r
                x = dd * cos(phi) - rel * sin(phi)
                y = dd * sin(phi) + rel * cos(phi)
            } else {
                // Bending down turns the other way, so the sine terms change sign.
                c = -r
                val rel = w + r
                x = dd * cos(phi) + rel * sin(phi)
                y = -dd * sin(phi) + rel * cos(phi)
            }
            // The lateral position carries over unchanged along the bend direction.
            val px = base.x + e1.x * x + s.d.x * lat
            val py = base.y + e1.y * x + s.d.y * lat
            return V3(px, py, c + y)
        }

        /** Punkt der Biegezone: um [phi] gedreht, [w] durch die Dicke, [q] entlang der Biegelinie. */
        fun bendPointLocal(s: Strip, fixedIsA: Boolean, phi: Double, w: Double, q: Double): V3 =
            zone(s, fixedIsA, 0.0, w, q, phi)

        /** Punkt der Biegeachse an der Stelle [q]; um ihn dreht [zone]. */
        fun bendAxisLocal(s: Strip, fixedIsA: Boolean, t: Double, q: Double): V3 =
            zone(s, fixedIsA, 0.0, if (s.bend.up) t + s.radius else -s.radius, q, 0.0)
    }

    // --- analytic curves & surfaces ---

    private sealed class Curve {
        data class Line(val a: V3, val b: V3) : Curve()
        /**
         * Circle holds the center, an axis about which a right-hand turn runs from the start
         * vertex through the edge's mid point, and the radius.
         */
        data class Circle(val c: V3, val axis: V3, val r: Double) : Curve()
    }

    private sealed class Surface {
        /**
         * A plane carries no data; the STEP writer derives it from the face's boundary.
         */
        class Plane : Surface()
        /**
         * p is a point on the axis and axis a unit direction, as every caller normalizes it.
         */
        data class Cyl(val p: V3, val axis: V3, val r: Double) : Surface()
    }

    /**
     * The ends are indices into Solid.pts; mid tells apart edges that share both ends.
     */
    private class Edge(val v1: Int, val v2: Int, val curve: Curve, val mid: V3)

    /**
     * Each loop lists (edge index, walked forward) pairs with the outer boundary first. oriented
     * marks faces whose walk already gives an outward normal when created; sheet marks plate top
     * and bottom faces, whose backward edge uses decide how the STEP curves are written.
     */
    private class Face(
        val surface: Surface,
        val loops: MutableList<MutableList<Pair<Int, Boolean>>>,
        var oriented: Boolean,
        val sheet: Boolean = false
    )

    private class Solid(val b: Builder, val regions: List<Region>,
                        val pieces: List<Piece>, val strips: List<Strip>) {
        /**
         * Welded 3D vertices, shared edges and faces, in the order their entities are written
         * later.
         */
        val pts = mutableListOf<V3>()
        private val grid = HashMap<Long, MutableList<Int>>()
        val edges = mutableListOf<Edge>()
        /**
         * Edge lookup by sorted end indices plus the mid point rounded to 0.001.
         */
        private val edgeKey = HashMap<String, Int>()
        val faces = mutableListOf<Face>()

        // --- 頂点（溶接公差2µm・空間ハッシュで高速化） ---
        fun v(p: V3): Int {
            // Welds within 2e-6 using 0.001 cells; the 27 surrounding cells cover every point that
            // close.
            val cs = 0.001
            val ix = floor(p.x / cs).toLong()
            val iy = floor(p.y / cs).toLong()
            val iz = floor(p.z / cs).toLong()
            for (dx in -1..1) for (dy in -1..1) for (dz in -1..1) {
                val key = key3(ix + dx, iy + dy, iz + dz)
                grid[key]?.let { cand ->
                    for (i in cand) if (pts[i].minus(p).len() < 2e-6) return i
                }
            }
            pts.add(p)
            val id = pts.lastIndex
            grid.getOrPut(key3(ix, iy, iz)) { mutableListOf() }.add(id)
            return id
        }

        /**
         * Folds the three cell indices into one key; collisions only add candidates that the
         * distance test drops.
         */
        private fun key3(x: Long, y: Long, z: Long): Long =
            x * 73856093L xor y * 19349663L xor z * 83492791L

        // Returns the shared edge between a and b through mid, and whether it runs from a to b.
        fun use(a: Int, b: Int, curve: (V3, V3) -> Curve, mid: V3): Pair<Int, Boolean> {
            // A zero-length edge throws IllegalStateException, which build does not turn into a
            // Fail.
            if (a == b) throw IllegalStateException("degenerate edge")
            val lo = minOf(a, b); val hi = maxOf(a, b)
            // The key ignores direction, so a face walking b→a finds the edge another face created
            // as a→b, while the rounded mid keeps apart the two half circles of a hole, which
            // share both ends.
            val k = "$lo/$hi/${roundMilli(mid.x)}/${roundMilli(mid.y)}/${roundMilli(mid.z)}"
            val id = edgeKey.getOrPut(k) {
                edges.add(Edge(a, b, curve(pts[a], pts[b]), mid))
                edges.lastIndex
            }
            // forward is true when the caller's start matches the stored first vertex.
            return id to (edges[id].v1 == a)
        }

        private fun roundMilli(v: Double): Long = Math.round(v * 1000.0)

        fun line(a: Int, b: Int): Pair<Int, Boolean> =
            use(a, b, { p, q -> Curve.Line(p, q) }, pts[a].plus(pts[b]).times(0.5))

        /**
         * The axis is the cross product of the start radius and the mid radius, so turning about
         * it goes from the start through mid; the radius is the start's distance from the center.
         */
        fun arc(a: Int, b: Int, mid: V3, center: V3): Pair<Int, Boolean> =
            use(a, b, { p, v ->
                Curve.Circle(center, p.minus(center).cross(mid.minus(center)), p.minus(center).len())
            }, mid)

        /**
         * Builds all faces, orients them, then accepts the solid only if the divergence-theorem
         * volume matches the volume computed from areas and bend geometry.
         */
        fun write(name: String, notes: Map<String, String>): Result {
            regions.forEach { plate(it) }
            pieces.forEach { bendZone(it) }
            orient()
            val volume = volume()
            val expected = expectedVolume()
            // Abweichung vom Sollvolumen: kein STEP erzeugen
            if (abs(volume - expected) > max(0.001 * expected, 0.05)) {
                return Result.Fail(
                    "Volumenpr\u00fcfung fehlgeschlagen (" + fmt(volume) +
                        " statt " + fmt(expected) + " mm\u00b3) \u2014 STEP nicht erzeugt"
                )
            }
            // Bögen abtasten, damit die Hüllbox auch ihre Ausbauchung erfasst
            val all = pts.toMutableList()
            edges.filter { it.curve is Curve.Circle }.forEach { e -> all += sampleEdge(e, 16) }
            val min = doubleArrayOf(all.minOf { it.x }, all.minOf { it.y }, all.minOf { it.z })
            val max = doubleArrayOf(all.maxOf { it.x }, all.maxOf { it.y }, all.maxOf { it.z })
            // plates counts regions, bendZones counts pieces and holes counts the holes assigned
            // to regions.
            val report = Report(
                faces.size, regions.size, pieces.size, regions.sumOf { it.holes.size },
                volume, expected, min, max,
            )
            return Result.Ok(step(name, notes), report)
        }

        /**
         * Lifts a 2D vertex to height w in the region's flat frame and maps it to its folded
         * place.
         */
        private fun p3(r: Region, v2: Int, w: Double): V3 {
            val p = b.pts2[v2]
            return r.transform!!.apply(V3(p.x, p.y, w))
        }

        private fun plate(r: Region) {
            val tt = b.t
            val loops = listOf(r.outer) + r.inners
            // z = 0 is the bottom and z = t the top of the plate in its flat frame.
            for (z in listOf(0.0, tt)) {
                val top = z > 0.0
                val wires = mutableListOf<MutableList<Pair<Int, Boolean>>>()
                for (loop in loops) {
                    val w = loop.map { edge2(r, it, z) }
                    // The top face walks the loops as stored, giving a normal along the region's
                    // +z; the bottom walks them backwards with each direction flipped, so its
                    // normal points the other way.
                    wires += if (top) w.toMutableList()
                             else w.reversed().map { it.first to !it.second }.toMutableList()
                }
                // Each hole adds a two-arc loop that runs against the outline's direction.
                for (h in r.holes) wires += holeLoop(r, h, z, top)
                faces += Face(Surface.Plane(), wires, true, true)
            }
            // Side walls: one quad per contour edge, bottom a→b, up at b, top back from b to a,
            // down at a; for a counterclockwise outline its normal points out of the plate.
            for (loop in loops) for (me in loop) {
                // Border edges get no wall, because the bend zone's cylinder faces attach there.
                if (me.kind == Kind.BORDER) continue
                val a0 = v(p3(r, me.a, 0.0)); val b0 = v(p3(r, me.b, 0.0))
                val a1 = v(p3(r, me.a, tt)); val b1 = v(p3(r, me.b, tt))
                val bot = edge2(r, me, 0.0); val top = edge2(r, me, tt)
                val wire = mutableListOf(bot, line(b0, b1), top.first to !top.second, line(a1, a0))
                // An arc edge's wall is a cylinder about the arc center, with the region's
                // transformed z as axis and the 2D distance from center to the first vertex as
                // radius.
                val surf = if (me.kind == Kind.ARC) {
                    val arcOn = me.arc!!
                    val c2 = V2(arcOn.cx, arcOn.cy)
                    val centerGlobal = r.transform!!.apply(V3(c2.x, c2.y, 0.0))
                    Surface.Cyl(centerGlobal, r.transform!!.dir(V3(0.0, 0.0, 1.0)).unit(),
                        b.pts2[me.a].minus(c2).len())
                } else Surface.Plane()
                faces += Face(surf, mutableListOf(wire), true)
            }
            for (h in r.holes) holeWall(r, h)
        }

        private fun edge2(r: Region, e: E2, w: Double): Pair<Int, Boolean> {
            val from = v(p3(r, e.a, w)); val to = v(p3(r, e.b, w))
            // Arcs reuse the 2D arc midpoint lifted to the same height, so top, bottom and wall
            // faces build identical edge keys.
            return if (e.kind == Kind.ARC) {
                val arcOn = e.arc!!
                val m2 = b.arcMid(b.pts2[e.a], b.pts2[e.b], arcOn)
                val center = r.transform!!.apply(V3(arcOn.cx, arcOn.cy, w))
                arc(from, to, r.transform!!.apply(V3(m2.x, m2.y, w)), center)
            } else line(from, to)
        }

        private fun holePoint(r: Region, h: Hole, ang: Double, w: Double): V3 =
            r.transform!!.apply(V3(h.cx + h.r * cos(ang), h.cy + h.r * sin(ang), w))

        // Bohrungsrand als zwei Halbkreisbögen, Umlaufsinn je nach Seite
        private fun holeLoop(r: Region, h: Hole, z: Double, top: Boolean): MutableList<Pair<Int, Boolean>> {
            // The hole outline is split at angles 0 and π into two half circles, because one
            // closed edge would start and end at the same vertex, which use rejects.
            val rgt = v(holePoint(r, h, 0.0, z))
            val lft = v(holePoint(r, h, PI, z))
            val center = r.transform!!.apply(V3(h.cx, h.cy, z))
            // On the top the loop passes −π/2 first, clockwise in the flat frame and so against
            // the top's counterclockwise outline; the bottom mirrors this.
            return if (top) mutableListOf(
                arc(rgt, lft, holePoint(r, h, -PI / 2, z), center),
                arc(lft, rgt, holePoint(r, h, PI / 2, z), center),
            ) else mutableListOf(
                arc(rgt, lft, holePoint(r, h, PI / 2, z), center),
                arc(lft, rgt, holePoint(r, h, -PI / 2, z), center),
            )
        }

        private fun holeWall(r: Region, h: Hole) {
            val tt = b.t
            val c0 = r.transform!!.apply(V3(h.cx, h.cy, 0.0))
            val c1 = r.transform!!.apply(V3(h.cx, h.cy, tt))
            val axis = c1.minus(c0).unit()
            // Two half-cylinder faces, one per half circle; each reuses the plate's arcs through
            // the same mid points and adds vertical lines at angles 0 and π.
            for (a in listOf(-PI / 2, PI / 2)) {
                val r0 = v(holePoint(r, h, 0.0, 0.0))
                val l0 = v(holePoint(r, h, PI, 0.0))
                val r1 = v(holePoint(r, h, 0.0, tt))
                val l1 = v(holePoint(r, h, PI, tt))
                val wire = mutableListOf(
                    arc(r0, l0, holePoint(r, h, a, 0.0), c0), line(l0, l1),
                    arc(l1, r1, holePoint(r, h, a, tt), c1), line(r1, r0))
                // Created unoriented; orient takes their direction from the plates.
                faces += Face(Surface.Cyl(c0, axis, h.r), mutableListOf(wire), false)
            }
        }

        /** Biegezone eines Stücks als Zylinderstreifen mit Endkappen. */
        private fun bendZone(piece: Piece) {
            val s = strips[piece.strip]
            val fa = piece.fixedSideA
            val m = piece.fixed
            val tt = b.t
            val th = s.theta
            // Both ends of the bend axis are mapped with the fixed region's transform, so the zone
            // is placed from the fixed plate.
            val axisLocal = { q: Double -> b.bendAxisLocal(s, fa, tt, q) }
            fun z(phi: Double, w: Double, q: Double): V3 = m.apply(b.bendPointLocal(s, fa, phi, w, q))
            val ca = m.apply(axisLocal(piece.q1))
            val cb = m.apply(axisLocal(piece.q2))
            // Exact comparison is enough because every call passes q1 or q2 itself.
            fun center(q: Double): V3 = if (q == piece.q1) ca else cb
            val axis = cb.minus(ca).unit()
            // w = 0 and w = t give the two curved faces; when bending up the top one is the inner
            // face.
            for (w in listOf(0.0, tt)) {
                val a1 = v(z(0.0, w, piece.q1)); val a2 = v(z(0.0, w, piece.q2))
                val b1 = v(z(th, w, piece.q1)); val b2 = v(z(th, w, piece.q2))
                // Quad: line along the fixed border at phi = 0, arc at q2, line along the far
                // border at phi = theta, and arc back at q1.
                val wire = mutableListOf(
                    line(a1, a2),
                    arc(a2, b2, z(th / 2, w, piece.q2), center(piece.q2)),
                    line(b2, b1),
                    arc(b1, a1, z(th / 2, w, piece.q1), center(piece.q1)))
                // Measured from the actual vertex, so the radius comes out as r or r + t depending
                // on which face this is.
                val radius = pts[a1].minus(ca).len()
                faces += Face(Surface.Cyl(ca, axis, radius), mutableListOf(wire), false)
            }
            // Endkappen
            for (q in listOf(piece.q1, piece.q2)) {
                // Each end cap is a flat sector in the plane of constant q, bounded by lines
                // through the thickness at phi = 0 and phi = theta and by the arcs at w = t and w
                // = 0.
                val i0 = v(z(0.0, 0.0, q)); val i1 = v(z(0.0, tt, q))
                val o0 = v(z(th, 0.0, q)); val o1 = v(z(th, tt, q))
                val wire = mutableListOf(
                    line(i0, i1), arc(i1, o1, z(th / 2, tt, q), center(q)),
                    line(o1, o0), arc(o0, i0, z(th / 2, 0.0, q), center(q)))
                faces += Face(Surface.Plane(), mutableListOf(wire), false)
            }
        }

        // Zusammenhang + konsistente Orientierung über geteilte Kanten.
        // Danach muss jede Kante mit GEGENLÄUFIGER Orientierung vorkommen
        // (geschlossener orientierbarer Körper). Sonst wird STEP verweigert.
        private fun orient() {
            val uses = HashMap<Int, MutableList<Pair<Int, Boolean>>>()  // kante → [(fläche, forward)]
            faces.forEachIndexed { fi, f ->
                f.loops.forEach { loop ->
                    loop.forEach { (e, fw) -> uses.getOrPut(e) { ArrayList() }.add(fi to fw) }
                }
            }
            // Kante muss 2× verwendet sein
            uses.forEach { (e, list) ->
                if (list.size != 2)
                    throw Refused("Körper nicht geschlossen (Kante $e ${list.size}×) — STEP nicht erzeugt")
            }
            // BFS-Orientierung über geteilte Kanten; Start an den bereits orientierten Flächen
            val queue = ArrayDeque(faces.indices.filter { faces[it].oriented })
            while (queue.isNotEmpty()) {
                val fi = queue.removeFirst()
                for (loop in faces[fi].loops) for ((e, fw) in loop) {
                    // The other use of this edge, i.e. the neighbouring face.
                    val other = uses[e]!!.first { !(it.first == fi && it.second == fw) }
                    val of = faces[other.first]
                    if (!of.oriented) {
                        // Gleiche Richtung an der geteilten Kante → Nachbar wenden
                        val match = of.loops.flatten().first { it.first == e }
                        // In a consistent shell two neighbours walk a shared edge in opposite
                        // directions, so an equal direction means the neighbour is reversed.
                        if (match.second == fw) flip(of)
                        of.oriented = true
                        queue.add(other.first)
                    }
                }
            }
            // Faces that no oriented face reaches through shared edges stay unoriented.
            if (faces.any { !it.oriented })
                throw Refused("Körper nicht zusammenhängend — STEP nicht erzeugt")
            // Vollständig konsistent: jede Kante halb jeder Richtung
            val check = HashMap<Int, Int>()
            // Adds +1 per forward and −1 per backward use; two uses in opposite directions sum to
            // 0.
            faces.forEach { f -> f.loops.forEach { loop -> loop.forEach { (e, fw) ->
                check[e] = (check[e] ?: 0) + if (fw) 1 else -1
            } } }
            if (check.values.any { it != 0 })
                throw Refused("Flächen widersprechen sich — STEP nicht erzeugt")
        }

        /**
         * Reversing the edge order and each direction turns the face's normal around.
         */
        private fun flip(f: Face) {
            for (i in f.loops.indices)
                f.loops[i] = f.loops[i].reversed().map { (e, fw) -> e to !fw }.toMutableList()
        }

        // Abtastung einer Kante: Linie = 2 Punkte, Kreis = Polygon mit steps + 1 Punkten
        fun sampleEdge(e: Edge, steps: Int): List<V3> {
            val c = e.curve
            if (c !is Curve.Circle) return listOf(pts[e.v1], pts[e.v2])
            // u points from the center to the start and v = axis × u, so angles grow in the
            // circle's turning direction; the end angle is put into (0, 2π].
            val u = (pts[e.v1] - c.c).unit()
            val v = c.axis.cross(u).unit()
            val end = pts[e.v2] - c.c
            var a1 = atan2(end.dot(v), end.dot(u)); if (a1 <= 1e-12) a1 += 2 * PI
            // Example: start at angle 0 and end at 180° about axis +z give v = +y and a1 = π, so
            // the samples run over the upper half.
            return (0..steps).map { i ->
                val t = a1 * i / steps
                c.c + u * (c.r * cos(t)) + v * (c.r * sin(t))
            }
        }

        // Polygon einer orientierten Randschleife
        private fun loopPoints(loop: List<Pair<Int, Boolean>>): List<V3> {
            val out = ArrayList<V3>()
            for ((e, fw) in loop) {
                val s = sampleEdge(edges[e], 256)
                val ordered = if (fw) s else s.reversed()
                // Each edge's last sample is the next edge's first, so dropping it lists every
                // corner once.
                out.addAll(ordered.dropLast(1))
            }
            return out
        }

        // 1/2 Σ p_i × p_{i+1} (Vektorfläche eines Polygons)
        private fun vectorArea(points: List<V3>): V3 {
            var acc = V3(0.0, 0.0, 0.0)
            // For a closed planar polygon the sum does not depend on the origin; its length is the
            // enclosed area and it points along the right-hand normal, and loops walked the other
            // way subtract.
            for (i in points.indices) acc += points[i].cross(points[(i + 1) % points.size])
            return acc * 0.5
        }

        // Vektorfläche einer Fläche: Summe über alle Randschleifen
        fun faceVectorArea(f: Face): V3 =
            f.loops.fold(V3(0.0, 0.0, 0.0)) { acc, loop -> acc + vectorArea(loopPoints(loop)) }

        // Volumen über den Divergenzsatz: V = 1/3 · Σ ∫p·n dA über alle Flächen
        private fun volume(): Double {
            var total = 0.0
            for (f in faces) {
                when (val s = f.surface) {
                    is Surface.Plane -> {
                        // Auf einer Ebene ist p·n konstant, also ∫p·n dA = p_0 · Vektorfläche
                        val area = faceVectorArea(f)
                        val p0 = pts[edges[f.loops[0][0].first].v1]
                        // Example: for a unit cube with outward faces, the three faces through the
                        // origin add 0 and each of the other three adds 1, so the total is 3/3 =
                        // 1.
                        total += p0.dot(area) / 3.0
                    }
                    is Surface.Cyl -> total += cylinderFlux(f, s) / 3.0
                }
            }
            return total
        }

        // ∫p·n dA für eine Zylinderfläche; das Vorzeichen folgt der Orientierung des Randes
        private fun cylinderFlux(f: Face, s: Surface.Cyl): Double {
            // Achsbereich l1..l2 aus den Eckpunkten des äußeren Randes
            val points = f.loops[0].flatMap { (e, _) ->
                listOf(pts[edges[e].v1], pts[edges[e].v2])
            }
            val axis = s.axis
            // Both the integral and the sign test treat the face as spanning l1..l2 at every
            // angle.
            val ls = points.map { (it - s.p).dot(axis) }
            val l1 = ls.min(); val l2 = ls.max()
            // Radialanteil eines Punktes; u zeigt zum ersten Randpunkt, v = axis × u
            val radial = { p: V3 ->
                val d = p - s.p
                d - axis * d.dot(axis)
            }
            val u = radial(points.first()).unit()
            val v = axis.cross(u)
            // Winkel eines Punktes in der (u, v)-Ebene
            val angleOf = { p: V3 ->
                val r = radial(p)
                atan2(r.dot(v), r.dot(u))
            }
            val angles = points.map { angleOf(it) }
            // Die erste Kreiskante liefert den Öffnungswinkel G, ihr Mittelpunkt
            // legt fest, auf welcher Seite der Sektor liegt.
            val arcEdge = f.loops[0].map { edges[it.first] }.first { it.curve is Curve.Circle }
            val g = sweepOf(arcEdge)
            val midAngle = angleOf(arcEdge.mid)
            // Kandidaten-Starts: nur die Rand-Winkel (nicht das Arc-Mid). Ein Kandidat
            // muss das Arc-Mid und alle Randpunkte innerhalb von G einschließen.
            val candidates = angles.distinctBy { Math.round(it * 1e6) }
            // The 1e-6 margins let a vertex sit exactly at the start or the end angle.
            val start = candidates.firstOrNull { st ->
                norm(midAngle - st) < g && angles.all { a ->
                    norm(a - st) <= g + 1e-6 || norm(a - st) >= 2 * PI - 1e-6
                }
            } ?: throw Refused("Zylinderfläche nicht auswertbar — STEP nicht erzeugt")
            val phi1 = start
            val phi2 = start + g
            // ∫p·n dA = r(l2-l1)(c·u Δsin − c·v Δcos) + r²(l2-l1)(phi2-phi1), c = Achspunkt
            val c = s.p
            val cu = c.dot(u)
            val cv = c.dot(v)
            // On the surface p = c + a·l + r·n with n = u cos φ + v sin φ and dA = r dl dφ, so p·n
            // = c·n + r; integrating over l and φ gives this. Example: r = 1, length 2, axis
            // through the origin, half turn: 0 + 1·2·π = 2π.
            val integral = s.r * (l2 - l1) * (cu * (sin(phi2) - sin(phi1)) - cv * (cos(phi2) - cos(phi1))) +
                s.r * s.r * (l2 - l1) * (phi2 - phi1)
            // Vorzeichen: radiale Normale in der Flächenmitte gegen die Vektorfläche des Randes
            val phiMid = (phi1 + phi2) / 2
            val lMid = (l1 + l2) / 2
            val pofMid: V3 = s.p + axis * lMid +
                (u * cos(phiMid) + v * sin(phiMid)) * s.r
            val nOutMid: V3 = (pofMid - s.p).let { it - axis * it.dot(axis) }.unit()
            val nMid = faceVectorArea(f)
            // The integral assumes the outward radial normal; a face whose boundary gives an
            // inward area vector flips its sign.
            val sign = if (nMid.dot(nOutMid) >= 0) 1.0 else -1.0
            return integral * sign
        }

        /** Wraps an angle into [0, 2π). */
        private fun norm(a: Double): Double {
            // Example: −π/2 becomes 3π/2 and 2π becomes 0.
            var x = a
            while (x < 0.0) x += 2.0 * Math.PI
            while (x >= 2.0 * Math.PI) x -= 2.0 * Math.PI
            return x
        }

        /** Sweep angle of a circle edge relative to its start (always > 0). */
        fun sweepOf(e: Edge): Double {
            val c = e.curve as Curve.Circle
            val u = (pts[e.v1] - c.c).unit()
            val v = c.axis.cross(u).unit()
            val w = pts[e.v2] - c.c
            var ang = atan2(w.dot(v), w.dot(u))
            // An end equal to the start gives a full turn of 2π rather than 0.
            if (ang <= 1e-12) ang += 2.0 * Math.PI
            return ang
        }

        /**
         * Reference volume: each region's exact area, with cutouts entering by their negative
         * signed area and holes subtracted, times thickness, plus for each piece the sector
         * θ/2·((r + t)² − r²) times its width q2 − q1.
         */
        private fun expectedVolume(): Double {
            val tt = b.t
            var v = 0.0
            for (r in regions) {
                v += (exactArea(r.outer) + r.inners.sumOf { exactArea(it) } -
                        r.holes.sumOf { PI * it.r * it.r }) * tt
            }
            for (p in pieces) {
                val s = strips[p.strip]
                // Example: θ = π/2, r = 2, t = 1 and width 10 give π/4 · (9 − 4) · 10 ≈ 39.27 mm³.
                v += s.theta / 2.0 * ((s.radius + tt) * (s.radius + tt) - s.radius * s.radius) * (p.q2 - p.q1)
            }
            return v
        }

        /** Signed loop area with each arc taken as a true circular segment. */
        private fun exactArea(loop: List<E2>): Double {
            // Starts from the polygon through the loop's vertices and adds each arc's circular
            // segment r²/2·(θ − sin θ) with signed sweep, so clockwise arcs subtract.
            var s = polyArea(loop.map { b.pts2[it.a] })
            for (e in loop) if (e.kind == Kind.ARC) {
                val arc = e.arc!!
                val p = b.pts2[e.a]; val q = b.pts2[e.b]
                val c = V2(arc.cx, arc.cy)
                val r = ((p - c).len() + (q - c).len()) / 2
                val a0 = atan2(p.y - c.y, p.x - c.x)
                var a1 = atan2(q.y - c.y, q.x - c.x)
                if (arc.ccw) { while (a1 <= a0 + 1e-12) a1 += 2 * PI } else { while (a1 >= a0 - 1e-12) a1 -= 2 * PI }
                val th = a1 - a0
                // Example: a counterclockwise half circle of radius 1 has θ = π and adds π/2
                // beyond its chord.
                s += r * r / 2 * (th - sin(th))
            }
            return s
        }

        // ---- STEP AP214 ----

        private fun step(name: String, notes: Map<String, String>): String {
            // Entities are numbered in the order written; id holds the last number and stepAdd
            // returns the new one, so an entity can only refer to ones written before it.
            val out = ArrayList<String>()
            val id = Ref.IntRef()

            // vertices
            val vc = pts.map { stepPt(id, out, it).let { p -> stepAdd(id, out, "VERTEX_POINT('',#$p)") } }
            // oriented edge curves: a sheet face walking this edge "backward"
            // (v2 → v1) needs the curve reversed as well
            val flip = BooleanArray(edges.size)
            for (f in faces.filter { it.sheet })
                for (loop in f.loops) for ((ei, fwd) in loop) if (!fwd) flip[ei] = true
            // Each edge becomes one EDGE_CURVE with same-sense .T., so the written vertex order
            // must agree with the curve's direction.
            val ec = edges.mapIndexed { ei, e ->
                val (a, b) = if (flip[ei]) e.v2 to e.v1 else e.v1 to e.v2
                val curve = when (val c = e.curve) {
                    is Curve.Line -> {
                        val d = pts[b] - pts[a]
                        val dir = stepDir(id, out, d.unit())
                        // The vector carries the edge length as magnitude, starting at the written
                        // start point.
                        val vec = stepAdd(id, out, "VECTOR('',#$dir,${stepNum(d.len())})")
                        stepAdd(id, out, "LINE('',#${stepPt(id, out, pts[a])},#$vec)")
                    }

                    is Curve.Circle -> {
                        // a reversed arc starts at the other vertex and
                        // turns about the negated axis
                        val ref = (pts[a] - c.c).unit()
                        val axis = if (flip[ei]) c.axis * -1.0 else c.axis
                        // The reference direction points from the center to the written start
                        // vertex.
                        val ax = stepPlacement(id, out, c.c, axis, ref)
                        stepAdd(id, out, "CIRCLE('',#$ax,${stepNum(c.r)})")
                    }
                }
                stepAdd(id, out, "EDGE_CURVE('',#${vc[a]},#${vc[b]},#$curve,.T.)")
            }
            // faces
            val fc = faces.map { f ->
                val bounds = f.loops.mapIndexed { li, loop ->
                    val cs = loop.map { (ei, fwd) ->
                        stepAdd(
                            id, out,
                            "ORIENTED_EDGE('',*,*,#${ec[ei]},${if (fwd != flip[ei]) ".T." else ".F."})"
                        )
                    }
                    // An oriented edge gets .T. when the face's walk agrees with the written
                    // curve: forward and not flipped, or backward and flipped.
                    val el = stepAdd(id, out, "EDGE_LOOP('',(${cs.joinToString(",") { "#$it" }}))")
                    // A face's first loop is its outer bound; any further loops are inner bounds.
                    stepAdd(id, out, if (li == 0) "FACE_OUTER_BOUND('',#$el,.T.)" else "FACE_BOUND('',#$el,.T.)")
                }
                // Face normal from the oriented boundary; it gives the plane normal and decides
                // the cylinder sense.
                val n = faceVectorArea(f)
                val anchor = pts[edges[f.loops[0][0].first].v1]
                val (surfId, sense) = when (val s = f.surface) {
                    is Surface.Plane -> {
                        val nu = n.unit()
                        // The plane is placed at the face's first vertex with the face normal, so
                        // its sense is always .T.
                        val ax = stepPlacement(id, out, anchor, nu, stepPerp(nu))
                        stepAdd(id, out, "PLANE('',#$ax)") to true
                    }

                    is Surface.Cyl -> {
                        // ref = component of (origin → anchor) ⟂ axis
                        val toA = anchor - s.p
                        val refV = (toA - s.axis * toA.dot(s.axis)).unit()
                        val ax = stepPlacement(id, out, s.p, s.axis, refV)
                        val sid = stepAdd(id, out, "CYLINDRICAL_SURFACE('',#$ax,${stepNum(s.r)})")
                        // sense: the face's area normal vs the surface's
                        // OUTWARD normal (radial from the axis at the face)
                        val mid = faceMid(f, s)
                        val radial = mid - s.p
                        val outNorm = (radial - s.axis * radial.dot(s.axis)).unit()
                        sid to (n.dot(outNorm) >= 0)
                    }
                }
                stepAdd(
                    id, out,
                    "ADVANCED_FACE('',(${bounds.joinToString(",") { "#$it" }}),#$surfId,${if (sense) ".T." else ".F."})"
                )
            }
            // All faces form one closed shell, the single solid of the file.
            val shell = stepAdd(id, out, "CLOSED_SHELL('',(${fc.joinToString(",") { "#$it" }}))")
            val brep = stepAdd(id, out, "MANIFOLD_SOLID_BREP('${escape(name)}',#$shell)")

            // units and representation context
            val mm = stepAdd(id, out, "(LENGTH_UNIT()NAMED_UNIT(*)SI_UNIT(.MILLI.,.METRE.))")
            val rad = stepAdd(id, out, "(NAMED_UNIT(*)PLANE_ANGLE_UNIT()SI_UNIT(\$,.RADIAN.))")
            val sr = stepAdd(id, out, "(NAMED_UNIT(*)SI_UNIT(\$,.STERADIAN.)SOLID_ANGLE_UNIT())")
            val uncert = stepAdd(
                id, out,
                "UNCERTAINTY_MEASURE_WITH_UNIT(LENGTH_MEASURE(1.E-05),#$mm,'distance_accuracy_value','')"
            )
            val ctx = stepAdd(
                id, out,
                "(GEOMETRIC_REPRESENTATION_CONTEXT(3)GLOBAL_UNCERTAINTY_ASSIGNED_CONTEXT((#$uncert))" +
                        "GLOBAL_UNIT_ASSIGNED_CONTEXT((#$mm,#$rad,#$sr))" +
                        "REPRESENTATION_CONTEXT('SelnoTra','3D'))"
            )
            // World placement at the origin, listed beside the solid in the shape representation.
            val world = stepPlacement(
                id, out,
                V3(0.0, 0.0, 0.0), V3(0.0, 0.0, 1.0), V3(1.0, 0.0, 0.0)
            )
            val rep = stepAdd(
                id, out,
                "ADVANCED_BREP_SHAPE_REPRESENTATION('${escape(name)}',(#$brep,#$world),#$ctx)"
            )
            // product scaffolding (AP214 automotive)
            val app = stepAdd(id, out, "APPLICATION_CONTEXT('automotive design')")
            stepAdd(
                id, out,
                "APPLICATION_PROTOCOL_DEFINITION('international standard','automotive_design',2000,#$app)"
            )
            // The chain from product to shape definition links the shape representation to a part
            // product.
            val pctx = stepAdd(id, out, "PRODUCT_CONTEXT('',#$app,'mechanical')")
            val product =
                stepAdd(
                    id,
                    out,
                    "PRODUCT('${escape(name)}','${escape(name)}','SelnoTra sheet metal solid',(#$pctx))"
                )
            stepAdd(id, out, "PRODUCT_RELATED_PRODUCT_CATEGORY('part',\$,(#$product))")
            val form = stepAdd(id, out, "PRODUCT_DEFINITION_FORMATION('','',#$product)")
            val pdcontext = stepAdd(id, out, "PRODUCT_DEFINITION_CONTEXT('part definition',#$app,'design')")
            val pd = stepAdd(id, out, "PRODUCT_DEFINITION('design','',#$form,#$pdcontext)")
            val pds = stepAdd(id, out, "PRODUCT_DEFINITION_SHAPE('','',#$pd)")
            stepAdd(id, out, "SHAPE_DEFINITION_REPRESENTATION(#$pds,#$rep)")
            // metadata as PROPERTY_DEFINITIONs (key/value)
            for ((k, v) in notes)
                // Each note becomes one property definition on the product definition, key as name
                // and value as description.
                stepAdd(id, out, "PROPERTY_DEFINITION('${escape(k)}','${escape(v)}',#$pd)")

            // The header names the file as name plus .step and declares the AP214 schema; the data
            // section lists the entities in id order.
            val sb = StringBuilder()
            sb.appendLine("ISO-10303-21;")
            sb.appendLine("HEADER;")
            sb.appendLine("FILE_DESCRIPTION(('SelnoTra sheet metal solid: plates, cylindrical bend zones, round holes'),'2;1');")
            sb.appendLine("FILE_NAME('${escape(name)}.step','',('SelnoTra'),(''),'SelnoTra','SelnoTra','');")
            sb.appendLine("FILE_SCHEMA(('AUTOMOTIVE_DESIGN { 1 0 10303 214 1 1 1 1 }'));")
            sb.appendLine("ENDSEC;")
            sb.appendLine("DATA;")
            out.forEach { sb.appendLine(it) }
            sb.appendLine("ENDSEC;")
            sb.append("END-ISO-10303-21;")
            return sb.toString()
        }

        /** A point on the cylinder near the middle of the face (for sense detection). */
        private fun faceMid(f: Face, s: Surface.Cyl): V3 {
            // average of sampled boundary points, projected to the surface
            val pts = f.loops[0].flatMap { (ei, _) ->
                sampleEdge(edges[ei], 8)
            }
            val avg = pts.fold(V3(0.0, 0.0, 0.0)) { a, b -> a + b } * (1.0 / pts.size)
            val v = avg - s.p
            val radial = (v - s.axis * v.dot(s.axis)).unit()
            return s.p + s.axis * v.dot(s.axis) + radial * s.r
        }
    }

    /** Component of [p] relative to the cylinder origin, perpendicular to its axis. */
    private fun cylinderRadial(s: Surface.Cyl, axis: V3, p: V3): V3 {
        // Removing the axial part of the offset leaves the component across the axis.
        val rel = p.minus(s.p)
        return rel.minus(axis.times(rel.dot(axis)))
    }

    /** Angle of [p] around the cylinder axis, measured in the (u, vv) frame. */
    private fun cylinderAngle(radial: (V3) -> V3, vv: V3, u: V3, p: V3): Double {
        // The result lies in (−π, π].
        val rr = radial(p)
        return atan2(rr.dot(vv), rr.dot(u))
    }

    private fun stepNum(v: Double): String = stepNumber(v)

    /**
     * Increments the counter, writes "#n=entity;" and returns n.
     */
    private fun stepAdd(id: Ref.IntRef, out: MutableList<String>, entity: String): Int {
        id.element += 1
        out += "#${id.element}=$entity;"
        return id.element
    }

    private fun stepPt(id: Ref.IntRef, out: MutableList<String>, p: V3): Int =
        stepAdd(id, out, "CARTESIAN_POINT('',(${stepNum(p.x)},${stepNum(p.y)},${stepNum(p.z)}))")

    private fun stepDir(id: Ref.IntRef, out: MutableList<String>, d: V3): Int =
        stepAdd(id, out, "DIRECTION('',(${stepNum(d.x)},${stepNum(d.y)},${stepNum(d.z)}))")

    /**
     * Crosses a with whichever of x and y is not nearly parallel to it, giving a unit
     * perpendicular. Example: a = (0, 0, 1) uses x and gives (0, 1, 0).
     */
    private fun stepPerp(a: V3): V3 {
        val h = if (abs(a.x) < 0.9) V3(1.0, 0.0, 0.0) else V3(0.0, 1.0, 0.0)
        return a.cross(h).unit()
    }

    /**
     * Writes the origin point, the axis and the reference direction first, then the placement that
     * refers to them.
     */
    private fun stepPlacement(
        id: Ref.IntRef, out: MutableList<String>, origin: V3, axis: V3, ref: V3,
    ): Int = stepAdd(
        id, out,
        "AXIS2_PLACEMENT_3D('',#${stepPt(id, out, origin)},#${stepDir(id, out, axis)},#${stepDir(id, out, ref)})",
    )

    /** Reference to a STEP entity by its id. */
    private fun stepRef(entityId: Int): CharSequence = "#$entityId"

    // ---- math helpers -------------------------------------------------------------------

    /** Doubles single quotes and drops every character outside printable ASCII. */
    private fun escape(text: String): String =
        text.replace("'", "''").filter { it >= ' ' && it < '\u007f' }

    /** A STEP (ISO 10303-21) float literal — US-locale decimal point, no thousands grouping. */
    internal fun stepNumber(v: Double): String {
        // Values within 5e-12 of zero are written as 0, which also avoids a negative zero.
        val value = if (abs(v) < 5e-12) 0.0 else v
        // Ten decimals with trailing zeros trimmed, keeping the decimal point that STEP reals
        // need. Example: 2.5 gives 2.5, 3.0 gives 3. and 0 gives 0.
        return String.format(Locale.US, "%.10f", value)
            .trimEnd('0')
            .let { if (it.endsWith('.')) it else if (it.contains('.')) it else "$it." }
    }

    /**
     * Shoelace formula, positive for counterclockwise. Example: the unit square (0,0), (1,0),
     * (1,1), (0,1) sums 0 + 1 + 1 + 0 = 2, half of which is 1.
     */
    private fun polyArea(poly: List<V2>): Double {
        var s = 0.0
        for (i in poly.indices) {
            val a = poly[i]; val b = poly[(i + 1) % poly.size]
            s += a.x * b.y - b.x * a.y
        }
        return 0.5 * s
    }

    /**
     * Even-odd ray casting: counts the edges crossed by a ray from p toward +x; points exactly on
     * an edge may come out either way.
     */
    private fun pointInPoly(p: V2, poly: List<V2>): Boolean {
        var inside = false
        var j = poly.lastIndex
        for (i in poly.indices) {
            val a = poly[i]; val b = poly[j]
            // Only edges that straddle p's height pass the first test, which also keeps b.y − a.y
            // away from zero in the division.
            if ((a.y > p.y) != (b.y > p.y) &&
                p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x
            ) inside = !inside
            j = i
        }
        return inside
    }

    /**
     * Two decimals with a decimal comma, e.g. 12.5 gives 12,50, for the German messages.
     */
    private fun fmt(v: Double): String = String.format(Locale.GERMANY, "%.2f", v)
}
