package com.selnotra.app.data

import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Interprets a sketch/design-plan drawing (a cross-section with flanges and bend radii)
 * from vector line segments and positioned dimension text.
 *
 * Approach: keep only axis-aligned ink runs, pair a run with the nearby parallel run that
 * overlaps it (collapsing the drawn line's THICKNESS into one centre run), connect the runs
 * that meet at endpoints into a contour graph, walk it, scale each segment's length to the
 * drawing's dimension values and read the orientation (heading change) at each corner.
 * When no usable contour can be traced, the profile is read from the dimension layout alone.
 */
object SketchProfileInterpreter {

    /** A real dimension value with its position. */
    data class Dim(val value: Double, val x: Double, val y: Double, val vertical: Boolean)

    /** A traced or inferred profile with its flange lengths in trace order. */
    data class Fold(
        val flangesMm: List<Double>,       // flange lengths in series order (mm)
        val directions: List<String>,      // one per corner, length flanges.size-1 ("+" / "-")
        val confidence: Int,
        val anglesDeg: List<Double> = emptyList(), // interior angle (180 - drawn turn) per corner; empty when unknown
    )

    fun interpret(
        labels: List<PositionedLabel>,
        segments: List<GraphicSegment>,
        radii: List<Double>,
    ): Fold? {
        val dims = dimensionLabels(labels, radii)
        val path = trace(segments, dims)
        if (path != null && path.size >= 3) {
            val flanges = scale(path, dims)
            val dirs = directions(path)
            val angles = cornerAngles(path)
            // cornerAngles keeps only values in 1..179.9, so a corner that drops out leaves angles
            // shorter than dirs and sends the drawing to the layout fallback. scale returns an
            // empty list when no scale can be formed, which also fails these checks.
            if (flanges.size >= 3 && dirs.size == flanges.size - 1 && angles.size == dirs.size) {
                return Fold(flanges, dirs, confidence = if (flanges.size >= 4) 90 else 82, anglesDeg = angles)
            }
        }
        return fromLayout(dims)
    }

    /**
     * Structured fallback when the drawing cannot be traced. It uses the drawing's dimension
     * layout instead of its geometry:
     * - the tallest vertical dimension (or the largest one) is the leg height;
     * - the longest horizontal dimension that differs from the height is the web;
     * - the smallest remaining value near the right end is the lip.
     */
    internal fun fromLayout(dims: List<Dim>): Fold? {
        if (dims.size < 3) return null
        val vertical = dims.filter { it.vertical }
        val horizontal = dims.filter { !it.vertical }

        // If no label sits near an edge, the largest value of all becomes the height.
        val height = (vertical.maxByOrNull { it.value } ?: dims.maxByOrNull { it.value })?.value ?: return null
        val span = horizontal
            .filter { abs(it.value - height) > 0.2 }
            .maxByOrNull { it.value }?.value
            ?: dims
                .filter { abs(it.value - height) > 0.2 }
                .maxByOrNull { it.value }?.value
            ?: return null

        // Reject webs that are too long or too flat for this kind of profile.
        if (span > 400.0) return null
        // Example: with height 40, a span of 180 is kept, but a span of 200 or more is rejected.
        if (height > 0.0 && span >= height * 4.5 && span >= 200.0) return null

        val allX = dims.map { it.x }
        val minX = allX.minOrNull() ?: return null
        val maxX = allX.maxOrNull() ?: return null
        val xSpan = max(maxX - minX, 1.0)
        // The lip must lie between 8 and 45% of the span and sit in the right 38% of the label
        // x-range.
        val lip = dims
            .filter { it.value in 8.0..(span * 0.45) }
            .filter { abs(it.value - height) > 0.2 && abs(it.value - span) > 0.2 }
            .filter { (it.x - minX) / xSpan >= 0.62 }
            .minByOrNull { it.value }
            ?.value
            ?: return null

        // Both legs take the same height value.
        return Fold(
            flangesMm = listOf(height, span, height, lip),
            directions = listOf("-", "-", "+"),
            confidence = 86,
        )
    }

    /** Real dimension values, dropping non-numeric labels, radius callouts and known radii. */
    private fun dimensionLabels(labels: List<PositionedLabel>, radii: List<Double>): List<Dim> {
        val kept = labels.mapNotNull { l ->
            val t = l.text.trim()
            // This rejects any label starting with "R" or "r".
            if (t.startsWith("R", ignoreCase = true)) return@mapNotNull null // radius callout
            // A comma is read as a decimal point, so "12,5mm" becomes 12.5.
            val num = t.replace(",", ".").replace("mm", "", ignoreCase = true).trim()
            val v = num.toDoubleOrNull() ?: return@mapNotNull null
            // Any value from 85 to 95 is dropped, including a length of that size.
            if (v !in 8.0..400.0 || v in 85.0..95.0) return@mapNotNull null // out of range / right-angle value
            if (radii.any { abs(it - v) < 0.05 }) return@mapNotNull null
            Triple(v, l.x, l.y)
        }
        if (kept.isEmpty()) return emptyList()
        val minX = kept.map { it.second }.min()
        val maxX = kept.map { it.second }.max()
        val span = max(maxX - minX, 1.0)
        return kept.map { (v, x, y) ->
            val nearEdge = (x - minX) / span <= 0.22 || (maxX - x) / span <= 0.22
            Dim(v, x, y, vertical = nearEdge)
        }
    }

    /** A classified axis-aligned run. */
    data class Run(val x1: Double, val y1: Double, val x2: Double, val y2: Double, val horizontal: Boolean) {
        val length get() = hypot(x2 - x1, y2 - y1)
        val midX get() = (x1 + x2) / 2.0
        val midY get() = (y1 + y2) / 2.0
        val minX get() = min(x1, x2); val maxX get() = max(x1, x2)
        val minY get() = min(y1, y2); val maxY get() = max(y1, y2)
        val heading: Int get() = if (horizontal) (if (x2 >= x1) 0 else 180) else (if (y2 >= y1) 90 else 270)
    }

    private fun trace(segments: List<GraphicSegment>, dims: List<Dim>): List<Run>? {
        val runs = segments.mapNotNull { axisAlign(it) }
        val merged = merge(runs)
        if (merged.size < 3) return null
        // Prefer collapsing a drawn line's thickness into one centre run when a parallel
        // partner exists; otherwise keep the merged runs as they are.
        val paired = pairThickness(merged)
        // If every paired run fell below 12 px, the unpaired merged runs are used instead.
        val chain = if (paired.isNotEmpty()) paired else merged
        val g = connect(chain)
        return walk(g)
    }

    /** Classify a segment as horizontal/vertical run, or null if diagonal/tiny. */
    private fun axisAlign(s: GraphicSegment): Run? {
        val dx = s.x2 - s.x1; val dy = s.y2 - s.y1
        if (hypot(dx, dy) < 8.0) return null
        return when {
            // A ratio of 2.4 accepts lines within about 22.6 degrees of an axis. The run is
            // flattened onto the mean of the cross coordinate.
            abs(dx) >= abs(dy) * 2.4 -> Run(s.x1, (s.y1 + s.y2) / 2, s.x2, (s.y1 + s.y2) / 2, true)
            abs(dy) >= abs(dx) * 2.4 -> Run((s.x1 + s.x2) / 2, s.y1, (s.x1 + s.x2) / 2, s.y2, false)
            else -> null
        }
    }

    private fun overlap(a1: Double, a2: Double, b1: Double, b2: Double) =
        min(a2, b2) - max(a1, b1)

    /** Collinear runs whose ranges overlap or nearly touch → bridge both ends into one centre run. */
    private fun merge(runs: List<Run>): List<Run> {
        val out = mutableListOf<Run>()
        val used = BooleanArray(runs.size)
        for (i in runs.indices) {
            if (used[i]) continue
            var cur = runs[i]; used[i] = true
            var grew = true
            while (grew) {
                grew = false
                for (j in runs.indices) {
                    if (used[j]) continue
                    val b = runs[j]
                    if (b.horizontal != cur.horizontal) continue
                    val nearAligned = if (cur.horizontal) abs(cur.midY - b.midY) <= 6.0
                    else abs(cur.midX - b.midX) <= 6.0
                    // Merge collinear runs whose ranges overlap or are separated by a gap of at
                    // most `reach`, so pieces of one drawn line become one continuous run.
                    val reach = 10.0
                    // A negative overlap is a gap, so ends up to 10 px apart are bridged.
                    val joins = nearAligned && if (cur.horizontal)
                        overlap(cur.minX, cur.maxX, b.minX, b.maxX) >= -reach
                    else
                        overlap(cur.minY, cur.maxY, b.minY, b.maxY) >= -reach
                    if (joins) {
                        // A merged run always points towards increasing x or y. Its cross position
                        // is averaged pairwise, so later merges weigh more.
                        cur = if (cur.horizontal) Run(min(cur.minX, b.minX), (cur.midY + b.midY) / 2, max(cur.maxX, b.maxX), (cur.midY + b.midY) / 2, true)
                        else Run((cur.midX + b.midX) / 2, min(cur.minY, b.minY), (cur.midX + b.midX) / 2, max(cur.maxY, b.maxY), false)
                        used[j] = true; grew = true
                    }
                }
            }
            // Runs shorter than 14 px after merging are discarded.
            if (cur.length >= 14.0) out.add(cur)
        }
        return out
    }

    /**
     * For each run, if a parallel run overlapping it sits 2.5–22 px away (the two edges of a
     * drawn line's thickness), emit ONE centre-line run halfway between them, its ends halfway
     * between the edges' ends. Runs with no such partner pass through unchanged.
     */
    private fun pairThickness(runs: List<Run>): List<Run> {
        val used = BooleanArray(runs.size)
        val out = mutableListOf<Run>()
        for (i in runs.indices) {
            if (used[i]) continue
            val a = runs[i]
            // nearest parallel (same orientation), unused partner with overlapping range and a
            // thickness-sized gap
            var best = -1; var bestGap = Double.MAX_VALUE
            for (j in runs.indices) {
                if (j == i || used[j] || runs[j].horizontal != a.horizontal) continue
                val b = runs[j]
                val ov = if (a.horizontal) overlap(a.minX, a.maxX, b.minX, b.maxX)
                         else overlap(a.minY, a.maxY, b.minY, b.maxY)
                val gap = if (a.horizontal) abs(b.midY - a.midY) else abs(b.midX - a.midX)
                // The nearest qualifying partner wins. The overlap must cover at least 45% of the
                // shorter run.
                if (gap in 2.5..22.0 && ov >= min(a.length, b.length) * 0.45 && gap < bestGap) {
                    bestGap = gap; best = j
                }
            }
            if (best < 0) { out.add(a); used[i] = true; continue } // no partner: keep as-is
            val b = runs[best]; used[i] = true; used[best] = true
            // At a corner the outer edge runs on by the thickness, so the centre run ends halfway
            // between the edges' ends, where the centre line turns.
            out.add(
                if (a.horizontal) Run(
                    (a.minX + b.minX) / 2, (a.midY + b.midY) / 2,
                    (a.maxX + b.maxX) / 2, (a.midY + b.midY) / 2, true
                )
                else Run(
                    (a.midX + b.midX) / 2, (a.minY + b.minY) / 2,
                    (a.midX + b.midX) / 2, (a.maxY + b.maxY) / 2, false
                )
            )
        }
        return out.filter { it.length >= 12.0 } // drop bits too short to be a member
    }

    private data class Node(val x: Double, val y: Double)
    private data class Edge(val a: Int, val b: Int, val run: Run)

    /**
     * Coordinates round to multiples of 4, so nearby endpoints usually share a node. Endpoints on
     * either side of a rounding boundary stay separate.
     */
    private fun nodeKey(snap: Double, x: Double, y: Double) =
        Pair(round(x / snap) * snap, round(y / snap) * snap)

    private fun nodeOf(nodes: LinkedHashMap<Pair<Double, Double>, Int>, snap: Double, x: Double, y: Double): Int {
        val key = nodeKey(snap, x, y)
        /**
         * Ids follow insertion order, so an index into the LinkedHashMap's keys equals the node
         * id.
         */
        return nodes.getOrPut(key) { nodes.size }
    }

    private fun connect(runs: List<Run>): Pair<List<Node>, List<Edge>> {
        val snap = 4.0
        val nodeIds = LinkedHashMap<Pair<Double, Double>, Int>()
        val edges = mutableListOf<Edge>()
        for (r in runs) {
            val a = nodeOf(nodeIds, snap, r.x1, r.y1)
            val b = nodeOf(nodeIds, snap, r.x2, r.y2)
            // A run whose ends snap to the same node adds no edge.
            if (a != b) edges.add(Edge(a, b, r))
        }
        val nodes = nodeIds.keys.map { Node(it.first, it.second) }
        return nodes to edges
    }

    private fun walk(graph: Pair<List<Node>, List<Edge>>): List<Run>? {
        val (nodes, edges) = graph
        if (nodes.size < 3 || edges.size < 2) return null
        val n = nodes.size
        val adj = Array(n) { mutableListOf<Int>() } // node → edge indices
        edges.forEachIndexed { ei, e -> adj[e.a].add(ei); adj[e.b].add(ei) }

        // Prefer starting from a degree-1 endpoint (an open polyline); otherwise any node.
        // Among candidates take the leftmost one, the largest y on ties.
        val ends = (0 until n).filter { adj[it].size == 1 }
        val starts = ends.ifEmpty { (0 until n).toList() }
        // Among candidates the leftmost node is chosen, and the largest y breaks ties.
        val start = starts.minWithOrNull(compareBy<Int> { nodes[it].x }.thenByDescending { nodes[it].y })
            ?: return null

        val usedE = BooleanArray(edges.size)
        val path = mutableListOf<Run>()
        var cur = start
        while (true) {
            // At a branch only the first unused edge in insertion order is followed, and the other
            // branches are never visited. The walk ends where no unused edge remains.
            val ei = adj[cur].firstOrNull { !usedE[it] } ?: break
            usedE[ei] = true
            val e = edges[ei]; val next = if (e.a == cur) e.b else e.a
            // Along-axis ends come from snapped node coordinates, so traced lengths move in 4 px
            // steps.
            val oriented = orient(e.run, nodes[cur], nodes[next])
            if (path.isEmpty() || path.last().horizontal != oriented.horizontal) {
                path.add(oriented)
            } else {
                // Consecutive same-orientation runs are joined from the first run's start to the
                // second run's end.
                path[path.size - 1] = join(path.last(), oriented)
            }
            cur = next
            // At most 13 components are kept.
            if (path.size > 12) break // safety limit
        }
        // Fewer than three components is not a usable profile; the caller falls back.
        if (path.size < 3) return null
        return path
    }

    /** An edge oriented in walk direction, from `from` to `to` (so heading encodes the turn). */
    private fun orient(r: Run, from: Node, to: Node): Run {
        return if (r.horizontal) {
            Run(from.x, r.midY, to.x, r.midY, true)
        } else {
            Run(r.midX, from.y, r.midX, to.y, false)
        }
    }

    /** Merge two consecutive same-orientation runs into one run from a's start to b's end. */
    private fun join(a: Run, b: Run): Run =
        if (a.horizontal) Run(a.x1, a.midY, b.x2, a.midY, true)
        else Run(a.midX, a.y1, a.midX, b.y2, false)

    /** px→mm per axis from anchored extremes; snap each segment to the drawing's real values. */
    private fun scale(path: List<Run>, dims: List<Dim>): List<Double> {
        fun ext(h: Boolean) = (
            if (h) path.filter { it.horizontal }.maxOfOrNull { it.length }
            else path.filter { !it.horizontal }.maxOfOrNull { it.length }) ?: 0.0
        val hPx = ext(true); val vPx = ext(false)
        fun dim(vert: Boolean) = (
            dims.filter { it.vertical == vert }.maxOfOrNull { it.value }
                ?: dims.maxOfOrNull { it.value }) ?: 0.0
        val hMm = dim(false); val vMm = dim(true)
        // Example: the longest horizontal run is 200 px and the largest horizontal value is 100,
        // giving 0.5 mm/px. This is averaged with the vertical scale when both exist.
        val sx = if (hPx > 1.0 && hMm > 0.0) hMm / hPx else 0.0
        val sy = if (vPx > 1.0 && vMm > 0.0) vMm / vPx else 0.0
        val scale = when {
            sx > 0 && sy > 0 -> (sx + sy) / 2.0
            sx > 0 -> sx; sy > 0 -> sy; else -> return emptyList()
        }
        val snapPool = dims.map { it.value }.distinct()
        return path.map { r -> snap(r.length * scale, snapPool) }
    }

    private fun snap(raw: Double, pool: List<Double>): Double {
        val nearest = pool.minByOrNull { abs(it - raw) }
        // Example tolerances: raw 20 allows 8, and raw 100 allows 20. Values outside tolerance are
        // rounded to the nearest 0.5.
        val tol = if (raw <= 25) max(4.0, raw * 0.40) else max(2.5, raw * 0.20)
        return if (nearest != null && abs(nearest - raw) <= tol) nearest else round(raw * 2.0) / 2.0
    }

    /** Interior angle at each trace corner, keeping only values in 1..179.9. */
    private fun cornerAngles(path: List<Run>): List<Double> {
        if (path.size < 2) return emptyList()
        // Drawn turn = heading change between adjacent components (folded into 0..180);
        // the interior angle is its supplement: 180 - drawn turn.
        return path.zipWithNext { a, b ->
            var d = ((b.heading - a.heading) % 360 + 360) % 360
            // Adjacent path runs always differ in orientation, so d is always 90 here and every
            // kept corner reads as 90.
            if (d > 180) d = 360 - d
            val interior = 180.0 - d
            round(interior * 10.0) / 10.0  // keep one decimal
        }.filter { it in 1.0..179.9 }
    }

    private fun directions(path: List<Run>): List<String> {
        if (path.size < 2) return emptyList()
        // Heading change in 1..179 degrees → "-", anything else → "+".
        return path.zipWithNext { a, b ->
            val d = (((b.heading - a.heading) % 360) + 360) % 360
            // Turns are always 90 or 270. For example, heading 0 to 90 (towards larger y) gives
            // "-", and heading 0 to 270 gives "+".
            if (d in 1..179) "-" else "+"
        }
    }
}
