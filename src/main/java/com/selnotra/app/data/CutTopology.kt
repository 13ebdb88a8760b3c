package com.selnotra.app.data

import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Analyses cut geometry: closed loops and their nesting, open paths, bridged
 * gaps, duplicates, branch points and crossings.
 */
object CutTopology {

    // End points closer than this are merged into one graph node.
    const val SNAP_MM = 0.01

    // Bridged gaps up to this size are reported as a note, larger ones as an issue.
    const val SILENT_GAP_MM = 0.15

    // Largest gap between two free contour ends that is still bridged.
    const val MAX_GAP_MM = 1.0

    // Quantization step for exact line keys and tolerance for short duplicates.
    private const val DUPLICATE_MM = 0.005

    // Leftover chains shorter than this count as residue, not as open paths.
    const val NEAR_MM = 0.15

    data class Pt(val x: Double, val y: Double)

    /** Cut geometry primitives. */
    sealed class Curve {
        abstract val length: Double
        /** Layer name; empty by default. */
        abstract val layer: String
    }
    data class Line(val x1: Double, val y1: Double, val x2: Double, val y2: Double, override val layer: String = "") : Curve() {
        override val length get() = hypot(x2 - x1, y2 - y1)
    }
    /** Counter-clockwise from [startDeg] to [endDeg]; may wrap 360 -> 0 (start > end). */
    data class Arc(val cx: Double, val cy: Double, val r: Double, val startDeg: Double, val endDeg: Double, override val layer: String = "") : Curve() {
        val sweepDeg: Double
            get() {
                var s = (endDeg - startDeg) % 360.0
                if (s < 0.0) s += 360.0
                // A sweep of zero, with start equal to end modulo 360, counts as a full turn. Such
                // an arc becomes a circle in analyze().
                return if (s < 1e-9) 360.0 else s
            }
        override val length get() = Math.toRadians(sweepDeg) * r
        fun at(deg: Double) = Pt(cx + r * cos(Math.toRadians(deg)), cy + r * sin(Math.toRadians(deg)))
    }
    data class Circle(val cx: Double, val cy: Double, val r: Double, override val layer: String = "") : Curve() {
        override val length get() = 2.0 * PI * r
    }

    data class Loop(
        val areaMm2: Double,
        val lengthMm: Double,
        /** Number of larger loops that contain this one. */
        val depth: Int,
        val outline: List<Pt>,
        /** Largest gap bridged along the loop in mm; 0 if it closed on its own. */
        val bridgedGapMm: Double,
        val isCircle: Boolean,
    ) {
        val minX get() = outline.minOf { it.x }
        val maxX get() = outline.maxOf { it.x }
        val minY get() = outline.minOf { it.y }
        val maxY get() = outline.maxOf { it.y }
    }

    data class Result(
        val cutLengthMm: Double,
        val netAreaMm2: Double,
        val loops: List<Loop>,
        /** End points of open paths. */
        val openEnds: List<Pt>,
        val openPathCount: Int,
        val openLengthMm: Double,
        /** Open chains that lie entirely in material; empty unless every chain does. */
        val singleCuts: List<List<Pt>>,
        val bridgedGaps: Int,
        val largestGapMm: Double,
        val duplicateCount: Int,
        val duplicateLengthMm: Double,
        val branchPoints: Int,
        val crossings: Int,
        /** Production blockers; empty = reliable analysis. */
        val issues: List<String>,
        /** Neutral remarks, never shown as problems. */
        val notes: List<String>,
    ) {
        val reliable get() = issues.isEmpty()
        /**
         * Only depth 0 counts as an outline and depth 1 as an opening. Deeper islands count as
         * neither.
         */
        val outlineCount get() = loops.count { it.depth == 0 }
        val openingCount get() = loops.count { it.depth == 1 }
        val singleCutCount get() = if (singleCuts.isEmpty()) 0 else openPathCount
        val singleCutLengthMm get() = if (singleCuts.isEmpty()) 0.0 else openLengthMm
    }

    fun analyze(input: List<Curve>): Result {
        // A curve between two graph nodes; curve is null for a bridged gap.
        class Edge(val curve: Curve?, val a: Int, val b: Int, val gap: Double)

        // Classify first: degenerate curves are dropped, full-turn arcs become circles.
        val circlesIn = ArrayList<Circle>()
        val openIn = ArrayList<Curve>()
        for (c in input) when (c) {
            is Circle -> if (c.r > 1e-6) circlesIn.add(c)
            is Arc -> if (c.r > 1e-6) when {
                // Arcs within 1e-7 degrees of a full turn are treated as circles.
                c.sweepDeg >= 359.9999999 -> circlesIn.add(Circle(c.cx, c.cy, c.r, c.layer))
                c.length > 1e-6 -> openIn.add(c)
            }
            is Line -> if (c.length > 1e-6) openIn.add(c)
        }
        // Paths drawn twice are counted only once.
        val deduped = dedupe(openIn, circlesIn)
        val open = deduped.open
        val circles = deduped.circles
        val duplicates = deduped.count
        val duplicateLength = deduped.length

        val notes = ArrayList<String>()

        val cutLength = open.sumOf { it.length } + circles.sumOf { it.length }

        // --- endpoints of open paths as graph nodes ---
        val ends = ArrayList<Pt>(open.size * 2)
        for (c in open) when (c) {
            is Line -> { ends.add(Pt(c.x1, c.y1)); ends.add(Pt(c.x2, c.y2)) }
            is Arc -> { ends.add(c.at(c.startDeg)); ends.add(c.at(c.endDeg)) }
            is Circle -> {}
        }
        // Ends 2*i and 2*i+1 belong to open[i]. Node ids run densely from 0 in order of first
        // appearance.
        val nodeOf = cluster(ends)
        val nodeCount = (nodeOf.maxOrNull() ?: -1) + 1
        val nodePoint = Array(nodeCount) { Pt(0.0, 0.0) }
        val sx = DoubleArray(nodeCount); val sy = DoubleArray(nodeCount); val n = IntArray(nodeCount)
        ends.forEachIndexed { i, p -> sx[nodeOf[i]] += p.x; sy[nodeOf[i]] += p.y; n[nodeOf[i]]++ }
        // Each node sits at the mean of its merged end points. n is at least 1 because every id
        // comes from some point.
        for (i in 0 until nodeCount) nodePoint[i] = Pt(sx[i] / n[i], sy[i] / n[i])

        // A path whose ends land on one node is closed by itself: arcs turning
        // more than 180 degrees become loops of their own, the rest is residue.
        val edges = ArrayList<Edge>()           // curve (if real) or a bridged gap
        var selfLoops = 0
        val closedArcs = ArrayList<Arc>()
        open.forEachIndexed { i, c ->
            val a = nodeOf[2 * i]; val b = nodeOf[2 * i + 1]
            if (a == b) {
                // An arc of more than 180 degrees whose ends snap together becomes its own loop.
                // Anything else closing on one node is counted as a tiny remnant.
                if (c is Arc && c.sweepDeg > 180.0) closedArcs.add(c) else selfLoops++
            } else edges.add(Edge(c, a, b, 0.0))
        }

        fun degrees(active: BooleanArray): IntArray {
            val d = IntArray(nodeCount)
            edges.forEachIndexed { i, e -> if (active[i]) { d[e.a]++; d[e.b]++ } }
            return d
        }

        // --- bridge small gaps between free ends, nearest pairs first ---
        var bridged = 0
        var largestGap = 0.0
        run {
            val activeDeg = BooleanArray(edges.size) { true }
            val deg = degrees(activeDeg)
            val free = (0 until nodeCount).filter { deg[it] == 1 }
            // When there are more than 4000 free ends, no gap is bridged at all.
            if (free.size in 2..4000) {  // hard cap: the pairing is quadratic
                // Components are taken before any bridge is added, so selfClose means both ends
                // belong to one drawn chain.
                val comp = components(nodeCount, edges.map { it.a to it.b })
                val compLength = HashMap<Int, Double>()
                for (e in edges) {
                    compLength.merge(comp[e.a], e.curve?.length ?: 0.0) { x, y -> x + y }
                }
                data class Cand(val dist: Double, val i: Int, val j: Int)
                val cands = ArrayList<Cand>()
                for (i in free.indices) for (j in i + 1 until free.size) {
                    val d = hypot(nodePoint[free[i]].x - nodePoint[free[j]].x,
                                  nodePoint[free[i]].y - nodePoint[free[j]].y)
                    if (d > MAX_GAP_MM) continue
                    // a chain is only closed on itself when it is at least 4 mm long
                    val selfClose = comp[free[i]] == comp[free[j]]
                    /**
                     * A chain shorter than 4 mm in total is never bridged onto itself. Gaps to
                     * other chains are still bridged.
                     */
                    val significant = (compLength[comp[free[i]]] ?: 0.0) >= 4.0
                    if (!selfClose || significant) cands.add(Cand(d, free[i], free[j]))
                }
                // Greedy pairing, nearest first: each free end takes at most one bridge.
                cands.sortBy { it.dist }
                val paired = HashSet<Int>()
                for (c in cands) {
                    if (c.i in paired || c.j in paired) continue
                    paired.add(c.i); paired.add(c.j)
                    edges.add(Edge(null, c.i, c.j, c.dist))
                    bridged++
                    largestGap = maxOf(largestGap, c.dist)
                }
            }
        }

        // --- peel dangling edges: what stays active forms closed contours ---
        val active = BooleanArray(edges.size) { true }
        run {
            val deg = degrees(active)
            val adj = Array(nodeCount) { ArrayList<Int>(2) }
            edges.forEachIndexed { i, e -> adj[e.a].add(i); adj[e.b].add(i) }
            val queue = ArrayDeque<Int>()
            for (v in 0 until nodeCount) if (deg[v] == 1) queue.add(v)
            while (queue.isNotEmpty()) {
                // A node can be queued while at degree 1 and drop to 0 before it is taken out.
                // Such stale entries are skipped.
                val v = queue.removeFirst(); if (deg[v] != 1) continue
                val e = adj[v].firstOrNull { active[it] } ?: continue
                active[e] = false
                val u = if (edges[e].a == v) edges[e].b else edges[e].a
                deg[v]--; deg[u]--
                if (deg[u] == 1) queue.add(u)
            }
        }
        // Peeled real curves are open paths; chains shorter than NEAR_MM in
        // total only count as residue.
        var residue = 0
        // Bridges that were peeled are left out, so they add neither open length nor open paths.
        val leftoverEdges = edges.indices.filter { !active[it] && edges[it].curve != null }
        val openEdgeIndexes = if (leftoverEdges.isEmpty()) leftoverEdges else run {
            val comp = components(nodeCount, leftoverEdges.map { edges[it].a to edges[it].b })
            val lengthOf = HashMap<Int, Double>()
            leftoverEdges.forEach {
                lengthOf.merge(comp[edges[it].a], edges[it].curve!!.length) { x, y -> x + y }
            }
            // Residue is counted per connected chain, not per curve.
            residue = lengthOf.values.count { it < NEAR_MM }
            leftoverEdges.filter { lengthOf.getValue(comp[edges[it].a]) >= NEAR_MM }
        }
        val openLength = openEdgeIndexes.sumOf { edges[it].curve!!.length }
        val openPaths = if (openEdgeIndexes.isEmpty()) 0 else {
            val comp = components(nodeCount, openEdgeIndexes.map { edges[it].a to edges[it].b })
            openEdgeIndexes.map { comp[edges[it].a] }.toSet().size
        }
        // Open paths as point chains, walked from node to node.
        val openChains = ArrayList<List<Pt>>()
        run {
            fun edgePoints(i: Int, from: Int): List<Pt> {
                val c = edges[i].curve
                // A line edge is drawn between the snapped node points. An arc uses its own
                // polygon, which runs from node a because a is its start node.
                val pts = if (c is Arc) arcPoints(c) else listOf(nodePoint[edges[i].a], nodePoint[edges[i].b])
                return if (edges[i].a == from) pts else pts.asReversed()
            }
            val adj = HashMap<Int, ArrayList<Int>>()
            openEdgeIndexes.forEach { e ->
                adj.getOrPut(edges[e].a) { ArrayList() }.add(e)
                adj.getOrPut(edges[e].b) { ArrayList() }.add(e)
            }
            val done = HashSet<Int>()
            // Starting at nodes with the fewest edges makes chains begin at free ends rather than
            // in the middle of a path.
            for (start in adj.keys.sortedBy { adj.getValue(it).size }) {
                while (true) {
                    val e = adj.getValue(start).firstOrNull { it !in done } ?: break
                    val chain = ArrayList<Pt>()
                    var cur = e; var from = start
                    while (true) {
                        done.add(cur)
                        val pts = edgePoints(cur, from)
                        // Consecutive edges share a node, so its repeated point is dropped.
                        chain.addAll(if (chain.isEmpty()) pts else pts.drop(1))
                        from = if (edges[cur].a == from) edges[cur].b else edges[cur].a
                        // At a branch node the walk follows the first unused edge. The other edges
                        // start new chains from the inner loop.
                        cur = adj.getValue(from).firstOrNull { it !in done } ?: break
                    }
                    if (chain.size >= 2) openChains.add(chain)
                }
            }
        }
        // End points across all real curves and the bridges that stayed active.
        val endDeg = IntArray(nodeCount)
        // Every real curve counts here, but a bridge only counts while it stays in a closed
        // contour. An end joined by a peeled bridge therefore still shows as an open end.
        edges.forEachIndexed { i, e -> if (e.curve != null || active[i]) { endDeg[e.a]++; endDeg[e.b]++ } }
        val openEnds = (0 until nodeCount).filter { endDeg[it] == 1 }.map { nodePoint[it] }

        // --- branch points = more than two contour ends on one node ---
        val closedDegrees = degrees(active)
        val branchPoints = closedDegrees.count { it > 2 }

        // --- loops by angular routing of half-edges, Green's theorem for the signed area ---
        fun fromNode(edges: List<Edge>, h: Int) = if ((h and 1) == 0) edges[h shr 1].a else edges[h shr 1].b
        fun toNode(edges: List<Edge>, h: Int) = if ((h and 1) == 0) edges[h shr 1].b else edges[h shr 1].a
        fun direction(h: Int): Double {
            val c = edges[h shr 1].curve
            // An arc leaves its start along the tangent startDeg+90 and, when walked backwards,
            // leaves its end along endDeg-90. The 1e-9 nudge sorts the arc to the side it bends
            // toward when a straight edge leaves in the same direction.
            val d = if (c is Arc && (h and 1) == 0) Math.toRadians(c.startDeg + 90.0) + 1e-9
                    else if (c is Arc) Math.toRadians(c.endDeg - 90.0) - 1e-9
                    else {
                        val p = nodePoint[fromNode(edges, h)]; val q = nodePoint[toNode(edges, h)]
                        atan2(q.y - p.y, q.x - p.x)
                    }
            var a = d % (2 * PI)
            if (a < 0.0) a += 2 * PI
            return a
        }
        val adj2 = Array(nodeCount) { ArrayList<Int>(2) }
        for (i in edges.indices) {
            if (!active[i]) continue
            adj2[edges[i].a].add(2 * i); adj2[edges[i].b].add(2 * i + 1)
        }
        val angle = HashMap<Int, Double>()
        for (v in 0 until nodeCount) {
            for (h in adj2[v]) angle[h] = direction(h)
            adj2[v].sortBy { angle.getValue(it) }
        }
        val pos = HashMap<Int, Int>()
        for (v in 0 until nodeCount) adj2[v].forEachIndexed { i, h -> pos[h] = i }
        // At the end node, take the outgoing half-edge just before the reverse one in
        // counter-clockwise order. That is the sharpest left turn, so each face is walked
        // counter-clockwise with its interior on the left. In a unit square, arriving at (1,0)
        // heading east, the walk continues north.
        val next = { h: Int ->
            val t = h xor 1
            val list = adj2[toNode(edges, h)]
            list[(pos.getValue(t) - 1 + list.size) % list.size]
        }
        // Signed area term 0.5*(x dy - y dx) for one half-edge. Node points are averages and may
        // sit up to SNAP_MM off the real curve ends, so the short chords between node point and
        // curve end are added to keep every loop closed.
        fun green(h: Int): Double {
            val e = edges[h shr 1]
            val c = e.curve
            return when (c) {
                is Arc -> {
                    val a0 = Math.toRadians(c.startDeg); val a1 = a0 + Math.toRadians(c.sweepDeg)
                    // Closed form of the integral along x = cx + r cos t, y = cy + r sin t, from
                    // a0 to a0 + sweep.
                    val antider = 0.5 * (c.r * c.r * (a1 - a0) + c.cx * c.r * (sin(a1) - sin(a0)) - c.cy * c.r * (cos(a1) - cos(a0)))
                    val s = c.at(c.startDeg); val t = c.at(c.endDeg)
                    val pa = nodePoint[e.a]; val pb = nodePoint[e.b]
                    val chords = 0.5 * (pa.x * s.y - s.x * pa.y) + 0.5 * (t.x * pb.y - pb.x * t.y)
                    if ((h and 1) == 0) antider + chords else -(antider + chords)
                }
                is Line -> {
                    val pa = nodePoint[e.a]; val pb = nodePoint[e.b]
                    val raw = 0.5 * (pa.x * c.y1 - c.x1 * pa.y + (c.x1 * c.y2 - c.x2 * c.y1) + (c.x2 * pb.y - pb.x * c.y2))
                    if ((h and 1) == 0) raw else -raw
                }
                else -> {
                    val p = nodePoint[fromNode(edges, h)]; val q = nodePoint[toNode(edges, h)]
                    0.5 * (p.x * q.y - q.x * p.y)
                }
            }
        }
        fun outlineOf(h: Int): List<Pt> {
            val c = edges[h shr 1].curve
            if (c !is Arc) return listOf(nodePoint[fromNode(edges, h)])
            val pts = arcPoints(c).let { if ((h and 1) == 0) it else it.asReversed() }
            return listOf(nodePoint[fromNode(edges, h)]) + pts.subList(1, pts.size - 1)
        }
        val loops = ArrayList<Loop>()
        val visited = HashSet<Int>()
        for (i in edges.indices) {
            if (!active[i]) continue
            for (start in intArrayOf(2 * i, 2 * i + 1)) {
                if (start in visited) continue
                var h = start; var area = 0.0; var length = 0.0; var gap = 0.0
                val outline = ArrayList<Pt>()
                var guard = 0
                do {
                    visited.add(h)
                    area += green(h)
                    length += edges[h shr 1].let { it.curve?.length ?: 0.0 }
                    gap = maxOf(gap, edges[h shr 1].gap)
                    outline.addAll(outlineOf(h))
                    h = next(h)
                } while (h != start && guard++ < 4 * edges.size + 8)
                // Each contour is walked on both sides. The inner side turns counter-clockwise and
                // gives positive area, while the outer side comes out negative and is skipped.
                if (area > 1e-6 && outline.size >= 2)
                    loops.add(Loop(area, length, 0, outline, gap, false))
            }
        }
        for (c in closedArcs) {
            // circular segment cut off by the chord between the arc ends
            val s = Math.toRadians(c.sweepDeg)
            // Circular segment area 0.5*r²*(s - sin s). With r = 1 and a 270-degree sweep this
            // gives 0.5*(4.712 + 1) ≈ 2.856. The loop length is the arc alone, without the chord.
            val segment = 0.5 * c.r * c.r * (s - sin(s))
            loops.add(Loop(segment, c.length, 0, arcPoints(c), 0.0, false))
        }
        for (c in circles) loops.add(Loop(PI * c.r * c.r, c.length, 0, arcPoints(Arc(c.cx, c.cy, c.r, 0.0, 360.0)), 0.0, true))

        // --- nesting: depth = number of larger loops that contain this one ---
        val inside = loops.map { interiorPoint(it) }
        val nested = loops.mapIndexed { i, l ->
            val depth = loops.indices.count {
                // Only loops with strictly larger area can contain this one, so two loops of equal
                // area never nest. The bounding box check is a cheap pre-filter before the polygon
                // test.
                it != i && loops[it].areaMm2 > l.areaMm2 &&
                    inside[i].x in loops[it].minX..loops[it].maxX &&
                    inside[i].y in loops[it].minY..loops[it].maxY &&
                    contains(loops[it].outline, inside[i])
            }
            l.copy(depth = depth)
        }
        // Even-odd rule: depth 0 adds, depth 1 subtracts, depth 2 adds again. An outline of 100
        // with a hole of 20 holding an island of 5 gives 85. The result never drops below 0.
        val netArea = nested.sumOf { if (it.depth % 2 == 0) it.areaMm2 else -it.areaMm2 }.coerceAtLeast(0.0)

        val crossings = countCrossings(open, circles)

        // A point is in material when an odd number of loops contains it.
        fun inMaterial(p: Pt): Boolean = nested.count {
            p.x >= it.minX && p.x <= it.maxX && p.y >= it.minY && p.y <= it.maxY && contains(it.outline, p)
        } % 2 == 1
        // Open chains count as single cuts only if every segment midpoint lies in material.
        val singleCuts: List<List<Pt>> =
            if (openChains.isNotEmpty() && nested.isNotEmpty() &&
                openChains.all { chain ->
                    chain.zipWithNext().all { (p, q) -> inMaterial(Pt((p.x + q.x) / 2, (p.y + q.y) / 2)) }
                }
            ) openChains else emptyList()

        val issues = ArrayList<String>()
        if (nested.isEmpty()) issues.add("Keine geschlossene Außenkontur gefunden.")
        // Open paths are only an issue when they do not all lie in material as single cuts.
        if (openPaths > 0 && singleCuts.isEmpty())
            issues.add("$openPaths offene Schnittlinie(n) mit ${mm(openLength)} mm: Die Kontur ist dort nicht geschlossen.")
        if (bridged > 0 && largestGap > SILENT_GAP_MM)
            issues.add("$bridged Lücke(n) in der Kontur, größte ${mm(largestGap)} mm.")
        if (branchPoints > 0) issues.add("Konturen verzweigen oder berühren sich an $branchPoints Stelle(n).")
        if (crossings > 0) issues.add("Konturen kreuzen sich an $crossings Stelle(n).")
        if (duplicates > 0)
            notes.add("$duplicates doppelte Linie(n) oder Bögen nur einmal gezählt (${mm(duplicateLength)} mm).")
        if (bridged > 0 && largestGap <= SILENT_GAP_MM)
            notes.add("$bridged Lücke(n) bis ${mm(largestGap)} mm geschlossen.")
        if (selfLoops > 0) notes.add("$selfLoops Reststück(e) unter ${mm(SNAP_MM)} mm.")
        if (residue > 0) notes.add("$residue Reststück(e) unter ${mm(NEAR_MM)} mm.")

        return Result(cutLength, netArea, nested.sortedByDescending { it.areaMm2 },
            openEnds = openEnds,
            openPathCount = openPaths, openLengthMm = openLength,
            singleCuts = singleCuts,
            bridgedGaps = bridged, largestGapMm = largestGap, duplicateCount = duplicates,
            duplicateLengthMm = duplicateLength, branchPoints = branchPoints,
            crossings = crossings, issues = issues, notes = notes)
    }

    /**
     * German locale, so 0.15 prints as "0,15".
     */
    private fun mm(value: Double): String = String.format(Locale.GERMANY, "%.2f", value)

    // --- clustering and connectivity ---
    /** Grid hash + union-find: end points within [SNAP_MM] share one node id. */
    private fun cluster(points: List<Pt>): IntArray {
        val parent = IntArray(points.size) { it }
        // Find with path compression: every node on the path is pointed at the root.
        fun find(i: Int): Int { var r = i; while (parent[r] != r) r = parent[r]; var c = i; while (parent[c] != r) { val nx = parent[c]; parent[c] = r; c = nx }; return r }
        // The cell size equals SNAP_MM, so any point within SNAP_MM lies in one of the 3x3 cells
        // around it. A key collision only adds candidates, and the distance test then rejects
        // them.
        fun key(ix: Long, iy: Long) = ix * 4_000_003L + iy
        val grid = HashMap<Long, ArrayList<Int>>()
        points.forEachIndexed { i, p ->
            val ix = floor(p.x / SNAP_MM).toLong()
            val iy = floor(p.y / SNAP_MM).toLong()
            for (dx in -1..1) for (dy in -1..1) grid[key(ix + dx, iy + dy)]?.forEach { j ->
                if (hypot(points[j].x - p.x, points[j].y - p.y) <= SNAP_MM) parent[find(i)] = find(j)
            }
            grid.getOrPut(key(ix, iy)) { ArrayList(2) }.add(i)
        }
        val ids = HashMap<Int, Int>()
        return IntArray(points.size) { ids.getOrPut(find(it)) { ids.size } }
    }

    private fun components(nodeCount: Int, links: List<Pair<Int, Int>>): IntArray {
        val parent = IntArray(nodeCount) { it }
        // Returns root indices, not dense ids, so the values are only usable as keys.
        fun find(i: Int): Int { var r = i; while (parent[r] != r) r = parent[r]; return r }
        links.forEach { (x, y) -> parent[find(x)] = find(y) }
        return IntArray(nodeCount) { find(it) }
    }

    private data class Deduped(val open: List<Curve>, val circles: List<Circle>, val count: Int, val length: Double)

    private fun dedupe(open: List<Curve>, circles: List<Circle>): Deduped {
        // Longest paths first so a shorter copy is dropped against the longer one.
        var count = 0; var length = 0.0
        /**
         * Sorting longest first means a curve is only ever tested against kept curves at least as
         * long.
         */
        val all = (open + circles).sortedByDescending { it.length }
        val kept = ArrayList<Curve>()
        val keptBox = ArrayList<DoubleArray>()
        /**
         * Curves are data classes, so equal copies compare equal. An identity set lets the final
         * filter keep only the instance that was kept, not its equal twin.
         */
        val keptSet = Collections.newSetFromMap(IdentityHashMap<Curve, Boolean>())
        // the sampled pair check is quadratic: large inputs rely on the exact
        // line keys alone
        val thorough = all.size <= 8000
        val keptLines = HashSet<String>()
        fun box(c: Curve): DoubleArray = when (c) {
            is Line -> doubleArrayOf(min(c.x1, c.x2), min(c.y1, c.y2), max(c.x1, c.x2), max(c.y1, c.y2))
            is Circle -> doubleArrayOf(c.cx - c.r, c.cy - c.r, c.cx + c.r, c.cy + c.r)
            is Arc -> {
                val pts = samples(c, 16)
                // Sagitta of half a sample step (sweep/32). For r = 10 and a 90-degree sweep this
                // is 10*(1 - cos 2.8125°) ≈ 0.012 mm.
                val pad = c.r * (1 - cos(Math.toRadians(c.sweepDeg / 32.0)))  // sagitta between samples
                doubleArrayOf(pts.minOf { it.x } - pad, pts.minOf { it.y } - pad,
                              pts.maxOf { it.x } + pad, pts.maxOf { it.y } + pad)
            }
        }
        for (c in all) {
            val bx = box(c)
            // Curves of 0.75 mm or more are compared with NEAR_MM. Shorter ones use DUPLICATE_MM
            // so that distinct small details are kept.
            val tol = if (c.length >= 0.75) NEAR_MM else DUPLICATE_MM
            // straight lines with equal quantized end points are exact duplicates
            val segKey = (c as? Line)?.let {
                "L${qz(it.x1)},${qz(it.y1)},${qz(it.x2)},${qz(it.y2)}"
            }
            // A curve is a duplicate when its box fits inside a kept box grown by tol and every
            // sample lies within tol of that kept curve. A piece fully covered by a longer cut
            // therefore counts as a duplicate too.
            val dup = (segKey != null && segKey in keptLines) ||
                (thorough &&
                kept.indices.any { i ->
                    val k = keptBox[i]
                    k[0] - tol <= bx[0] && k[1] - tol <= bx[1] &&
                        k[2] + tol >= bx[2] && k[3] + tol >= bx[3] &&
                        samples(c).all { distance(it, kept[i]) <= tol }
                })
            if (dup) { count++; length += c.length } else {
                kept.add(c); keptBox.add(bx); keptSet.add(c)
                if (c is Line) {
                    // the reversed line is the same cut: register both directions
                    keptLines.add(segKey!!)
                    keptLines.add("L${qz(c.x2)},${qz(c.y2)},${qz(c.x1)},${qz(c.y1)}")
                }
            }
        }
        return Deduped(open.filter { it in keptSet }, circles.filter { it in keptSet }, count, length)
    }

    /**
     * One unit is DUPLICATE_MM: 1.2345 mm becomes round(246.9) = 247.
     */
    private fun qz(v: Double): Long = Math.round(v / DUPLICATE_MM)

    /**
     * A circle gets n samples, since the start point would repeat. A line or arc gets n + 1
     * samples, both ends included.
     */
    private fun samples(c: Curve, n: Int = 8): List<Pt> = when (c) {
        is Line -> (0..n).map { Pt(c.x1 + (c.x2 - c.x1) * it / n, c.y1 + (c.y2 - c.y1) * it / n) }
        is Arc -> (0..n).map { c.at(c.startDeg + c.sweepDeg * it / n) }
        is Circle -> (0 until n).map { Pt(c.cx + c.r * cos(2 * PI * it / n), c.cy + c.r * sin(2 * PI * it / n)) }
    }

    private fun distance(p: Pt, k: Curve): Double = when (k) {
        is Line -> pointToSegment(p.x, p.y, k)
        is Circle -> abs(hypot(p.x - k.cx, p.y - k.cy) - k.r)
        is Arc -> {
            // Angle of p past the arc start, in 0..360. Inside the sweep the radial distance
            // applies; otherwise the distance to the nearer end.
            var deg = (Math.toDegrees(atan2(p.y - k.cy, p.x - k.cx)) - k.startDeg) % 360.0
            if (deg < 0.0) deg += 360.0
            if (deg <= k.sweepDeg) abs(hypot(p.x - k.cx, p.y - k.cy) - k.r)
            else minOf(hypot(p.x - k.at(k.startDeg).x, p.y - k.at(k.startDeg).y),
                       hypot(p.x - k.at(k.endDeg).x, p.y - k.at(k.endDeg).y))
        }
    }

    private fun pointToSegment(px: Double, py: Double, l: Line): Double {
        val dx = l.x2 - l.x1; val dy = l.y2 - l.y1
        val len2 = dx * dx + dy * dy
        val t = if (len2 < 1e-18) 0.0 else (((px - l.x1) * dx + (py - l.y1) * dy) / len2).coerceIn(0.0, 1.0)
        return hypot(px - (l.x1 + t * dx), py - (l.y1 + t * dy))
    }

    /**
     * Twice the signed area of triangle a, b, p. It is positive when p lies left of a→b.
     */
    private fun cross(ax: Double, ay: Double, bx: Double, by: Double, px: Double, py: Double) =
        (bx - ax) * (py - ay) - (by - ay) * (px - ax)

    /**
     * Crossings via a uniform grid: segments are bucketed by every cell they
     * touch, pairs are tested only within a cell. Each pair is tested at most
     * once; hits are keyed by owner pair and rounded position.
     */
    private fun countCrossings(open: List<Curve>, circles: List<Circle>): Int {
        class Seg(val x1: Double, val y1: Double, val x2: Double, val y2: Double, val owner: Int) {
            /** Index of the following segment of the same arc, or -1. */
            var next = -1
            val minX = min(x1, x2); val maxX = max(x1, x2); val minY = min(y1, y2); val maxY = max(y1, y2)
        }
        val segs = ArrayList<Seg>()
        fun addArc(owner: Int, a: Arc, closed: Boolean = false) {
            val first = segs.size
            arcPoints(a).zipWithNext().forEach { segs.add(Seg(it.first.x, it.first.y, it.second.x, it.second.y, owner)) }
            val last = segs.size - 1
            for (k in first until last) segs[k].next = k + 1
            // For a circle the last segment links back to the first, so throughCorner also sees
            // the closing vertex.
            if (closed && segs.size > first) segs[segs.lastIndex].next = first
        }
        var owner = 0
        // All segments of one curve share an owner and are never tested against each other.
        for (c in open) { when (c) {
            is Line -> segs.add(Seg(c.x1, c.y1, c.x2, c.y2, owner))
            is Arc -> addArc(owner, c)
            is Circle -> {}
        }; owner++ }
        for (c in circles) { addArc(owner, Arc(c.cx, c.cy, c.r, 0.0, 360.0), closed = true); owner++ }
        if (segs.isEmpty()) return 0
        // Cell size follows the mean segment length, bounded by the drawing's extent.
        val ox = segs.minOf { it.minX }; val oy = segs.minOf { it.minY }
        val partSpan = max(segs.maxOf { it.maxX } - ox, segs.maxOf { it.maxY } - oy).coerceAtLeast(1e-6)
        val avgSeg = segs.sumOf { hypot(it.x2 - it.x1, it.y2 - it.y1) } / segs.size
        // Twice the mean segment length, kept between span/4096 and span/8 and never below 0.001.
        // With a span of 200 and a mean of 0.5 the cell size is 1.0.
        val cell = (avgSeg * 2.0).coerceIn(partSpan / 4096.0, partSpan / 8.0).coerceAtLeast(1e-3)
        val grid = HashMap<Long, ArrayList<Int>>()
        fun cx(v: Double) = floor((v - ox) / cell).toLong()
        fun cyOf(v: Double) = floor((v - oy) / cell).toLong()
        fun cellKey(ix: Long, iy: Long) = ix * 4_000_037L + iy
        segs.forEachIndexed { i, s ->
            // Amanatides-Woo traversal: every cell the segment passes through
            var ix0 = cx(s.x1); var iy0 = cyOf(s.y1)
            val ix1 = cx(s.x2); val iy1 = cyOf(s.y2)
            val dx = s.x2 - s.x1; val dy = s.y2 - s.y1
            val stepX = if (dx > 0) 1L else -1L; val stepY = if (dy > 0) 1L else -1L
            var tMaxX = if (dx == 0.0) Double.POSITIVE_INFINITY else (ox + (ix0 + if (dx > 0) 1 else 0) * cell - s.x1) / dx
            var tMaxY = if (dy == 0.0) Double.POSITIVE_INFINITY else (oy + (iy0 + if (dy > 0) 1 else 0) * cell - s.y1) / dy
            val tDeltaX = if (dx == 0.0) Double.POSITIVE_INFINITY else cell / abs(dx)
            val tDeltaY = if (dy == 0.0) Double.POSITIVE_INFINITY else cell / abs(dy)
            // The guard caps the walk at the Manhattan cell distance plus 2, so rounding cannot
            // make it run on.
            var guard = abs(ix1 - ix0) + abs(iy1 - iy0) + 2
            while (true) {
                grid.getOrPut(cellKey(ix0, iy0)) { ArrayList(4) }.add(i)
                if (ix0 == ix1 && iy0 == iy1) break
                if (guard-- <= 0) break
                if (tMaxX < tMaxY) {
                    ix0 += stepX; tMaxX += tDeltaX
                } else {
                    iy0 += stepY; tMaxY += tDeltaY
                }
            }
        }
        val points = HashSet<Long>()
        // Positions are rounded to 0.5 mm, so hits of one owner pair that close together are
        // counted once.
        fun keyPtMm(x: Double, y: Double) = Math.round(x / 0.5) * 7_000_000_007L + Math.round(y / 0.5) * 13_000_000_019L
        // A unique id per segment pair, since both indices are below segs.size.
        fun pair(a: Int, b: Int) = minOf(a, b).toLong() * segs.size + maxOf(a, b)
        fun key(a: Seg, b: Seg, x: Double, y: Double): Long {
            val s = minOf(a.owner, b.owner) * 1_000_003L + maxOf(a.owner, b.owner)
            return s + keyPtMm(x, y)
        }
        val eps = 1e-7
        val tested = HashSet<Long>()
        /**
         * True when the polyline of [s] passes through the interior of [o] at
         * the end point of [s], i.e. the previous and the following vertex lie
         * on opposite sides of [o].
         */
        fun throughCorner(eps: Double, segs: List<Seg>, s: Seg, o: Seg): Boolean {
            if (s.next < 0) return false
            val len = hypot(o.x2 - o.x1, o.y2 - o.y1); if (len < 1e-9) return false
            // cross() scales with |o|, so eps bounds |o| times the distance of s's end point from
            // the line.
            if (abs(cross(o.x1, o.y1, o.x2, o.y2, s.x2, s.y2)) > eps) return false     // s.p2 on the line
            val along = ((s.x2 - o.x1) * (o.x2 - o.x1) + (s.y2 - o.y1) * (o.y2 - o.y1)) / len
            // along is in mm. Vertices within 0.01 mm of either end of o are not counted.
            if (along <= 1e-2 || len - along <= 1e-2) return false                 // not near the ends of o
            val before = cross(o.x1, o.y1, o.x2, o.y2, s.x1, s.y1)
            val nx = segs[s.next]
            val after = cross(o.x1, o.y1, o.x2, o.y2, nx.x2, nx.y2)
            return (before > eps && after < -eps) || (before < -eps && after > eps)
        }
        for (bk in grid.values) {
            if (bk.size < 2) continue
            // A segment pair can share several cells. The tested set makes sure each pair is
            // checked once.
            for (x in bk.indices) for (y in x + 1 until bk.size) {
                val ia = bk[x]; val ib = bk[y]
                val a = segs[ia]; val b = segs[ib]
                if (b.owner == a.owner) continue
                if (b.minX > a.maxX || b.maxX < a.minX || b.minY > a.maxY || b.maxY < a.minY) continue
                if (!tested.add(pair(ia, ib))) continue
                val d1 = cross(b.x1, b.y1, b.x2, b.y2, a.x1, a.y1)
                val d2 = cross(b.x1, b.y1, b.x2, b.y2, a.x2, a.y2)
                val d3 = cross(a.x1, a.y1, a.x2, a.y2, b.x1, b.y1)
                val d4 = cross(a.x1, a.y1, a.x2, a.y2, b.x2, b.y2)
                // Proper crossing: each segment's ends lie strictly on opposite sides of the
                // other. Collinear overlaps and an end lying on the other segment fail this test.
                if (((d1 > eps && d2 < -eps) || (d1 < -eps && d2 > eps)) &&
                    ((d3 > eps && d4 < -eps) || (d3 < -eps && d4 > eps))) {
                    val t = d1 / (d1 - d2)
                    val px = a.x1 + t * (a.x2 - a.x1); val py = a.y1 + t * (a.y2 - a.y1)
                    // a crossing next to end points of both segments is a touch, not a crossing
                    val near = 1e-2
                    val touch = listOf(a.x1 to a.y1, a.x2 to a.y2).any { (qx, qy) -> hypot(qx - px, qy - py) <= near } &&
                        listOf(b.x1 to b.y1, b.x2 to b.y2).any { (qx, qy) -> hypot(qx - px, qy - py) <= near }
                    if (!touch) points.add(key(a, b, px, py))
                } else {
                    // Otherwise, a polyline vertex lying inside the other segment still counts
                    // when the polyline passes through it.
                    val t = if (throughCorner(eps, segs, a, b)) a else if (throughCorner(eps, segs, b, a)) b else null
                    if (t != null) points.add(key(a, b, t.x2, t.y2))
                }
            }
        }
        return points.size
    }

    /**
     * Polygon approximation of an arc with a chord error of at most 0.002 mm
     * and at most 10 degrees per step; quarter-turn angles are always vertices.
     */
    fun arcPoints(arc: Arc): List<Pt> {
        val sweep = Math.toRadians(arc.sweepDeg)
        // The sagitta r*(1 - cos(step/2)) is held at 0.002 mm. For r = 10 this gives step ≈
        // 2*acos(0.9998) ≈ 0.04 rad ≈ 2.3 degrees.
        val stepByError = if (arc.r > 0.002)
            2.0 * acos((1.0 - 0.002 / arc.r).coerceIn(-1.0, 1.0)) else PI / 2
        val step = min(stepByError, Math.toRadians(10.0)).coerceAtLeast(1e-4)
        val a0 = Math.toRadians(arc.startDeg)
        val stops = ArrayList<Double>()   // offsets against the start, 0..sweep
        stops.add(0.0)
        var k = Math.ceil((a0 + 1e-9) / (PI / 2)) * (PI / 2)
        // Stops at multiples of 90 degrees strictly inside the sweep. Extreme x and y points are
        // then exact vertices, so the loop bounds are exact.
        while (k < a0 + sweep - 1e-9) { stops.add(k - a0); k += PI / 2 }
        stops.add(sweep)
        val pieces = stops.zipWithNext()
        val out = ArrayList<Pt>()
        out.add(Pt(arc.cx + arc.r * cos(a0), arc.cy + arc.r * sin(a0)))
        pieces.forEach { (s0, s1) ->
            val span = s1 - s0
            // a single piece gets at least two facets; at most 20000 per piece
            val n = max(if (pieces.size == 1) 2 else 1, Math.ceil(span / step).toInt()).coerceAtMost(20000)
            for (i in 1..n) {
                val t = a0 + s0 + span * i / n
                out.add(Pt(arc.cx + arc.r * cos(t), arc.cy + arc.r * sin(t)))
            }
        }
        return out
    }

    /**
     * A point inside the loop: the center for a circle, otherwise the first
     * edge midpoint, shifted slightly to its left, that lies inside the
     * outline; falls back to the first outline point.
     */
    private fun interiorPoint(loop: Loop): Pt {
        if (loop.isCircle) {
            val cx = (loop.minX + loop.maxX) / 2; val cy = (loop.minY + loop.maxY) / 2
            return Pt(cx, cy)
        }
        val pts = loop.outline
        // At most 0.02 mm, smaller for small loops: an area of 100 gives 0.01.
        val off = min(0.02, sqrt(loop.areaMm2) * 0.001).coerceAtLeast(1e-6)
        for (i in pts.indices) {
            val a = pts[i]; val b = pts[(i + 1) % pts.size]
            val len = hypot(b.x - a.x, b.y - a.y)
            if (len < 1e-6) continue
            // Shifted along the left normal (-dy, dx), which is the inside for counter-clockwise
            // outlines.
            val mx = (a.x + b.x) / 2 - (b.y - a.y) / len * off
            val my = (a.y + b.y) / 2 + (b.x - a.x) / len * off
            val candidate = Pt(mx, my)
            if (contains(pts, candidate)) return candidate
        }
        return pts.first()
    }

    /**
     * Even-odd ray test; the polygon closes from its last point back to the first.
     */
    private fun contains(polygon: List<Pt>, p: Pt): Boolean {
        var inside = false
        var j = polygon.size - 1
        for (i in polygon.indices) {
            val a = polygon[i]; val b = polygon[j]
            // The y test rules out a.y == b.y, so the division never divides by zero.
            if ((a.y > p.y) != (b.y > p.y) && p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x)
                inside = !inside
            j = i
        }
        return inside
    }

    /**
     * Simplifies a polyline: between the fixed points (first, last and the
     * extreme points in x and y) a point is only kept where a longer chord
     * would leave a skipped point more than [tolerance] millimeters away.
     */
    fun thin(points: List<Pt>, tolerance: Double): List<Pt> {
        // Three or fewer points are returned unchanged.
        if (points.size <= 3) return points
        fun dist(p: Pt, a: Pt, b: Pt): Double {
            val dx = b.x - a.x; val dy = b.y - a.y
            val len2 = dx * dx + dy * dy
            val t = if (len2 < 1e-18) 0.0 else (((p.x - a.x) * dx + (p.y - a.y) * dy) / len2).coerceIn(0.0, 1.0)
            return hypot(p.x - (a.x + t * dx), p.y - (a.y + t * dy))
        }
        // Duplicate fixed indices collapse in the set, and sorting keeps the pieces in order.
        val fixed = sortedSetOf(0, points.lastIndex,
            points.indices.minByOrNull { points[it].x }!!, points.indices.maxByOrNull { points[it].x }!!,
            points.indices.minByOrNull { points[it].y }!!, points.indices.maxByOrNull { points[it].y }!!)
            .toList()
        val out = ArrayList<Pt>()
        out.add(points.first())
        fixed.zipWithNext().forEach { (from, to) ->
            var anchor = from
            for (i in (from + 2)..to) {
                // When a chord anchor→i would leave any skipped point more than tolerance away,
                // i-1 becomes the new anchor and is kept.
                if ((anchor + 1 until i).any { dist(points[it], points[anchor], points[i]) > tolerance }) {
                    anchor = i - 1
                    out.add(points[anchor])
                }
            }
            out.add(points[to])
        }
        return out
    }
}
