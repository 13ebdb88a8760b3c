/*
 * Converts analysed DXF geometry into a sheet cut definition of one outer boundary, inner cutouts
 * and round holes. `of` drops engraving, bend and aid geometry, merges segment endpoints closer
 * than 0.01 into shared vertices and builds an undirected edge graph. Only components in which
 * every vertex has exactly two neighbours become closed loops. The largest loop, or the largest
 * circle if it encloses that loop, becomes the outer boundary, and other loops inside it become
 * cutouts. Circles lying fully inside the part and clear of cutouts and earlier holes become
 * holes, and DXF arcs are then matched onto loop edges; anything rejected is reported in `notes`.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.CadAci
import com.selnotra.app.domain.GeometryAnalysis
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * DXF-Geometrie (Linien) → Schnitt-Definition: die Rand-Linien werden zu Schlingen
 * verbunden (schliessen sie sich überall, ist die Kontur dicht), der grösste Bereich ist
 * der Aussenrand, alles andere Ausschnitte; Bohr-Löcher kommen aus den Kreisen. Teile,
 * deren Kontur sich nicht schliesst, bleiben ohne Schnitt (es ist ehrlich gemeldet),
 * nicht erraten.
 */
object DxfLoops {

    /**
     * Closed loop in walk order; `area` is the signed shoelace area, and `arcs` keys are indices
     * into `pts` naming the edge that starts there.
     */
    data class Loop(
        val pts: List<SheetSolid.V2>,
        /** Kantenindex → Kreisbogen (aus der DXF), sonst gerade Kante. */
        val arcs: Map<Int, SheetSolid.ArcOn>,
        val area: Double,
    )

    /**
     * Exactly one of `outer` and `outerCircle` is set; the bounds come from the outer polygon
     * points or from the outer circle's bounding square.
     */
    data class Result(
        val outer: Loop?,
        val outerCircle: SheetSolid.Hole?,
        val cutouts: List<Loop>,
        val holes: List<SheetSolid.Hole>,
        val notes: List<String>,
        val minX: Double, val minY: Double, val maxX: Double, val maxY: Double,
    )

    /**
     * Returns null when there is neither a closed loop nor a usable circle, or when no outer
     * boundary results.
     */
    fun of(g: GeometryAnalysis): Result? {
        val notes = mutableListOf<String>()
        val segs = g.segments.filter {
            !it.engrave && !it.bendLine && !CadAci.isAid(it.layer) &&
                CadAci.layerRole(it.layer) != "Gravur" && CadAci.layerRole(it.layer) != "Kantung"
        }
        val pts = mutableListOf<SheetSolid.V2>()
        val grid = HashMap<Long, MutableList<Int>>()
        /**
         * Vertex deduplication through a spatial hash with 0.05 cells, searching all nine
         * neighbouring cells because a point within 0.01 may fall in an adjacent cell; e.g.
         * x=0.004 (cell 0) and x=-0.003 (cell -1) still merge. Hash-key collisions only add
         * candidates, since the distance check decides.
         */
        fun vid(x: Double, y: Double): Int {
            val cs = 0.05
            val cx = kotlin.math.floor(x / cs).toLong(); val cy = kotlin.math.floor(y / cs).toLong()
            for (dx in -1L..1) for (dy in -1L..1) grid[(cx + dx) * 92821L xor (cy + dy)]?.forEach {
                if (hypot(pts[it].x - x, pts[it].y - y) < 0.01) return it
            }
            pts.add(SheetSolid.V2(x, y))
            grid.getOrPut((cx) * 92821L xor cy) { ArrayList() }.add(pts.lastIndex)
            return pts.lastIndex
        }
        val edges = LinkedHashSet<Pair<Int, Int>>()
        for (s in segs) {
            val a = vid(s.x1, s.y1); val b = vid(s.x2, s.y2)
            // Drops zero-length segments and reversed duplicates; a duplicate in the same
            // direction is absorbed by the set itself.
            if (a != b && edges.none { (u, v) -> (u == b && v == a) }) edges.add(a to b)
        }
        val adj = HashMap<Int, MutableList<Int>>()
        for ((a, b) in edges) {
            adj.getOrPut(a) { ArrayList() }.add(b); adj.getOrPut(b) { ArrayList() }.add(a)
        }
        val loops = mutableListOf<List<Int>>()
        val seen = HashSet<Int>()
        var skipped = 0
        // Jede verbundene Komponente muss eine reine Schlinge sein (alle Knoten Grad 2),
        // sonst ist die Kontur verzweigt/offen und wird übersprungen.
        for (start in adj.keys) {
            if (start in seen) continue
            // Iterative depth-first search that collects every vertex of the component containing
            // `start`.
            val comp = mutableListOf<Int>(); val stack = ArrayDeque(listOf(start))
            while (stack.isNotEmpty()) {
                val v = stack.removeLast(); if (!seen.add(v)) continue; comp.add(v)
                adj[v]!!.forEach { if (it !in seen) stack.add(it) }
            }
            // A vertex without exactly two neighbours means a branch or an open end, so the whole
            // component is rejected.
            if (comp.any { adj[it]!!.size != 2 }) { skipped++; continue }
            val loop = mutableListOf(start); var prev = start; var cur = adj[start]!!.first()
            while (cur != start) {
                // Steps to the neighbour that is not the one just left; the size check stops the
                // walk if it ever fails to return to `start`.
                loop.add(cur); val next = adj[cur]!!.first { it != prev }; prev = cur; cur = next
                if (loop.size > comp.size) break  // Schutz
            }
            // Fewer than three vertices cannot enclose an area.
            if (loop.size == comp.size && loop.size >= 3) loops.add(loop) else skipped++
        }
        if (skipped > 0) notes.add("$skipped offene Linienzüge der DXF nicht übernommen")
        val gerade = loops.map { ids ->
            Loop(ids.map { pts[it] }, emptyMap<Int, SheetSolid.ArcOn>(), polyArea(ids.map { pts[it] }))
        }
        // Geschlossene Ringe, die einem echten Bohrungs-Kreis entsprechen (jeder Punkt auf dem Kreis),
        // sind Bohrungen — nicht doppelt als Konturringe übernehmen.
        val discs = g.circles.filter { !it.engrave && !CadAci.isAid(it.layer) && it.radius > 0.05 }
        /**
         * A loop whose every vertex lies within 0.02 of a circle is that circle drawn as a
         * polygon, so it is removed here and handled only as a circle.
         */
        val loopsP0 = gerade.filterNot { lpP ->
            discs.any { c -> lpP.pts.all { q -> kotlin.math.abs(hypot(q.x - c.centerX, q.y - c.centerY) - c.radius) < 0.02 } }
        }
        if (loopsP0.isEmpty() && discs.isEmpty()) return null   // keine geschlossene Geometrie
        val outerP = loopsP0.maxByOrNull { abs(it.area) }
        // Die grösste Scheibe ist der Aussenrand, wenn es keine Polygon-Kontur gibt oder
        // sie flächengrösser ist und die grösste Kontur ganz umschliesst.
        val topCircle = discs.maxByOrNull { it.radius }
        /**
         * Example: a 100×100 polygon (area 10000) with a concentric circle of radius 60 (area
         * ≈11310) still gives false, because its corners lie 70.7 from the centre; at radius 80
         * all corners lie inside, so the circle becomes the outer boundary.
         */
        val outerIsCircle = when {
            topCircle == null -> false
            outerP == null -> true
            PI * topCircle.radius * topCircle.radius <= abs(outerP.area) -> false
            else -> outerP.pts.all { q -> hypot(q.x - topCircle.centerX, q.y - topCircle.centerY) < topCircle.radius }
        }
        val outer = if (outerIsCircle) null else outerP
        val outerCircle = if (outerIsCircle) SheetSolid.Hole(topCircle!!.centerX, topCircle.centerY, topCircle.radius) else null
        /**
         * Uses the even-odd polygon test or a strict distance test against the outer circle.
         */
        fun inOuter(p: SheetSolid.V2) = if (outer != null) pointInPoly(p, outer.pts)
        else if (outerCircle != null) hypot(p.x - outerCircle.cx, p.y - outerCircle.cy) < outerCircle.r else false
        /**
         * Containment is judged by each loop's first vertex only; `!==` excludes the outer loop by
         * identity.
         */
        val cutouts = loopsP0.filter { lp -> lp !== outer && inOuter(lp.pts.first()) }
        val rest = loopsP0.count { lp -> lp !== outer && !inOuter(lp.pts.first()) }
        if (rest > 0) notes.add("$rest Kontur(en) außerhalb des Teils nicht übernommen")
        val holeList = mutableListOf<SheetSolid.Hole>()
        for (c in discs) {
            // Exact equality with the outer circle's values identifies the circle that became the
            // outer boundary.
            if (outerCircle != null && c.centerX == outerCircle.cx && c.centerY == outerCircle.cy && c.radius == outerCircle.r) continue
            // 72 sample points at 5° steps around the circle.
            val ring = (0 until 72).map {
                val a = it * PI / 36
                SheetSolid.V2(c.centerX + c.radius * cos(a), c.centerY + c.radius * sin(a))
            }
            // Und nicht durch einen Ausschnittring geht
            val blockedByCutout = cutouts.any { cut -> ring.any { pointInPoly(it, cut.pts) } }
            // Legt sich ueber ein bereits als Bohrung akzeptiertes Loch
            val sameAsKept = holeList.any { k -> hypot(k.cx - c.centerX, k.cy - c.centerY) < (k.r + c.radius) }
            // A circle is kept only if every sample lies inside the part and none lies in a
            // cutout. Overlap with an already kept hole (centre distance below the sum of the
            // radii) also rejects it, so the earlier circle in `discs` wins.
            if (ring.all { inOuter(it) } && !blockedByCutout && !sameAsKept)
                holeList.add(SheetSolid.Hole(c.centerX, c.centerY, c.radius))
            else notes.add("Kreis Ø${GeometryFormatShort.mm(c.radius * 2)} schneidet die Kontur — nicht als Bohrung übernommen")
        }
        /**
         * Bounding points: the outer polygon vertices, or the two opposite corners of the outer
         * circle's bounding square.
         */
        val all = (outer?.pts ?: emptyList()) + listOfNotNull(outerCircle).flatMap {
            listOf(SheetSolid.V2(it.cx - it.r, it.cy - it.r), SheetSolid.V2(it.cx + it.r, it.cy + it.r))
        }
        if (all.isEmpty()) return null
        /**
         * Replaces each run of consecutive edges that lie on the same DXF arc with one edge
         * carrying that arc, and drops the run's interior vertices.
         */
        fun withArcs(loop: Loop): Loop {
            if (g.cutArcs.isEmpty()) return loop
            val p = loop.pts; val n = p.size
            // 1. PRO KANTE das passende Bogenstück bestimmen (oder null) – Reihenfolge egal
            val edgeArc = (0 until n).map { i -> arcOf(g.cutArcs, p[i], p[(i + 1) % n]) }
            if (edgeArc.all { it == null }) return loop
            // 2. In Umlaufrichtung zusammenfassen: Start = erste Kante, deren Bogen sich von der vorigen unterscheidet
            val start = (0 until n).firstOrNull { edgeArc[it] != edgeArc[(it - 1 + n) % n] } ?: return loop
            val outPts = mutableListOf<SheetSolid.V2>(); val outArcs = LinkedHashMap<Int, SheetSolid.ArcOn>()
            var i = 0
            while (i < n) {
                val idx = (start + i) % n; val arc = edgeArc[idx]
                outPts.add(p[idx])
                if (arc == null) { i++; continue }
                var j = i
                // `j` advances to the first edge of the following run, so the next iteration
                // begins there.
                while (j < n && edgeArc[(start + j) % n] == arc) j++
                // Winkelfolge a=p[idx], b=p[(idx+1)%n]: sweep messen
                val a = p[idx]; val bPt = p[(start + i + 1) % n]
                // The turning direction is taken from the run's first edge alone; normalising into
                // (-π, π] turns a raw difference of 350° into -10°, i.e. clockwise.
                val a0 = atan2(a.y - arc.centerY, a.x - arc.centerX)
                val a1 = atan2(bPt.y - arc.centerY, bPt.x - arc.centerX)
                var sweep = a1 - a0
                while (sweep > PI) sweep -= 2 * PI; while (sweep < -PI) sweep += 2 * PI
                // Keyed by the index of the run's start point in `outPts`, so the arc covers the
                // edge from that point to the next kept point.
                outArcs[outPts.lastIndex] = SheetSolid.ArcOn(arc.centerX, arc.centerY, sweep > 0)
                i = j
            }
            // Falls back to the straight-edged loop when merging leaves fewer than two points.
            if (outPts.size < 2) return loop
            return Loop(outPts, outArcs, loop.area)
        }
        return Result(
            outer?.let { withArcs(it) }, outerCircle,
            cutouts.map(::withArcs), holeList, notes,
            all.minOf { it.x }, all.minOf { it.y }, all.maxOf { it.x }, all.maxOf { it.y },
        )
    }

    /**
     * Shoelace formula: positive for counter-clockwise order, e.g. the unit square
     * (0,0),(1,0),(1,1),(0,1) gives 1.0.
     */
    private fun polyArea(p: List<SheetSolid.V2>): Double {
        var a = 0.0
        for (i in p.indices) { val q = p[(i + 1) % p.size]; a += p[i].x * q.y - q.x * p[i].y }
        return a / 2
    }

    /**
     * Even-odd ray casting toward +x; horizontal edges never pass the straddle test, so the
     * division never sees b.y equal to a.y.
     */
    fun pointInPoly(p: SheetSolid.V2, poly: List<SheetSolid.V2>): Boolean {
        var inside = false
        var j = poly.lastIndex
        for (i in poly.indices) {
            val a = poly[i]; val b = poly[j]
            if (((a.y > p.y) != (b.y > p.y)) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x)
                inside = !inside
            j = i
        }
        return inside
    }

    /** Kreisbogen aus der DXF, deckungsgleich mit einer Kantenstrecke (beide Endpunkte auf Kreis). */
    private fun arcOf(arcs: List<com.selnotra.app.domain.GeometryArc>, a: SheetSolid.V2, b: SheetSolid.V2) =
        arcs.firstOrNull { ar ->
            kotlin.math.abs(hypot(a.x - ar.centerX, a.y - ar.centerY) - ar.radius) < 0.002 &&
                kotlin.math.abs(hypot(b.x - ar.centerX, b.y - ar.centerY) - ar.radius) < 0.002 &&
                hypot(b.x - a.x, b.y - a.y) < ar.radius * 0.8
        }

    // kleine lokale Formatierung
    private object GeometryFormatShort { fun mm(v: Double): String = "%.2f".format(java.util.Locale.GERMANY, v).trimEnd('0').trimEnd(',') }
}
