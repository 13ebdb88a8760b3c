/*
 * Groups cut curves into chains by joining endpoints that lie within a small distance, using a
 * union-find over curve indices and a hash grid of endpoints. Each chain is then marked closed or
 * open and tagged as marking by its layer. work feeds the chain list, together with area and text
 * inputs, into one EngravingWork summary.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.CadAci
import com.selnotra.app.domain.EngravingWork
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.hypot

/** Расчёт объёма работы гравировщика. */
object EngravingChains {
    /**
     * The join distance is also the grid cell size, so any endpoint within reach lies in the same
     * cell or an adjacent one.
     */
    private const val JOIN_MM = 0.02

    /** Обобщённый чейн для подсчёта. */
    data class Chain(
        val lengthMm: Double,
        val closed: Boolean,
        val marking: Boolean,
    )

    /**
     * Full circles and 360° arcs return no endpoints, so they can't join others and always form a
     * closed chain of their own.
     */
    private fun ends(c: CutTopology.Curve): List<CutTopology.Pt> = when (c) {
        is CutTopology.Line -> listOf(CutTopology.Pt(c.x1, c.y1), CutTopology.Pt(c.x2, c.y2))
        is CutTopology.Arc ->
            if (c.sweepDeg >= 360.0 - 1e-9) listOf()
            else listOf(c.at(c.startDeg), c.at(c.startDeg + c.sweepDeg))

        is CutTopology.Circle -> listOf()
    }

    fun chains(curves: List<CutTopology.Curve>): List<Chain> {
        if (curves.isEmpty()) return emptyList()
        val n = curves.size
        val p = IntArray(n) { it }
        // Union-find root lookup with path compression: a second pass points every node on the
        // path straight at the root.
        fun find(x: Int): Int {
            var r = x
            while (p[r] != r) r = p[r]
            var c = x
            while (p[c] != r) {
                val nx = p[c]
                p[c] = r
                c = nx
            }
            return r
        }
        fun union(a: Int, b: Int) {
            val ra = find(a)
            val rb = find(b)
            if (ra != rb) p[ra] = rb
        }

        data class End(val curve: Int, val x: Double, val y: Double)

        val all = curves.flatMapIndexed { i, c -> ends(c).map { End(i, it.x, it.y) } }
        fun cell(v: Double) = floor(v / JOIN_MM).toLong()
        fun key(cx: Long, cy: Long) = cx * 4_000_003L + cy
        val grid = HashMap<Long, MutableList<Int>>()
        all.forEachIndexed { i, e -> grid.getOrPut(key(cell(e.x), cell(e.y))) { mutableListOf() }.add(i) }
        val degree = IntArray(all.size)
        all.forEachIndexed { i, e ->
            val cx = cell(e.x); val cy = cell(e.y)
            // A 3×3 block of cells covers every endpoint within JOIN_MM, since a cell is exactly
            // that wide.
            for (dx in -1L..1L) for (dy in -1L..1L) grid[key(cx + dx, cy + dy)]?.forEach { j ->
                if (j != i && hypot(all[j].x - e.x, all[j].y - e.y) <= JOIN_MM) {
                    degree[i]++; union(e.curve, all[j].curve)
                }
            }
        }
        val openDeg = HashMap<Int, Int>()
        // An endpoint with no partner makes its chain open. For example, a lone line has two
        // unmatched ends, so openDeg is 2 and closed is false.
        all.forEachIndexed { i, e -> if (degree[i] == 0) openDeg.merge(find(e.curve), 1, Int::plus) }
        val groups = LinkedHashMap<Int, MutableList<Int>>()
        for (i in curves.indices) groups.getOrPut(find(i)) { mutableListOf() }.add(i)

        return groups.map { (root, g) ->
            val len = g.sumOf { curves[it].length }
            val closed = (openDeg[root] ?: 0) == 0
            // The first curve's layer decides marking for the whole chain.
            val marking = CadAci.isMarkLayer(curves[g.first()].layer)
            Chain(len, closed, marking)
        }
    }

    fun work(
        curves: List<CutTopology.Curve>,
        areaCount: Int,
        areaMm2: Double,
        texts: List<String>,
    ): EngravingWork {
        // Curves shorter than 1e-6 mm are dropped before chaining.
        val ch = chains(curves.filter { it.length > 1e-6 })
        val mark = ch.filter { it.marking }
        val open = ch.filter { !it.marking && !it.closed }
        val closed = ch.filter { !it.marking && it.closed }
        // The area count is reported only when the area is nonzero.
        val areaCnt = if (abs(areaMm2) > 1e-9) areaCount else 0
        val textList = texts.filter { it.isNotBlank() }
        return EngravingWork(
            lineCount = open.size, lineMm = open.sumOf { it.lengthMm },
            contourCount = closed.size, contourMm = closed.sumOf { it.lengthMm },
            markCount = mark.size, markMm = mark.sumOf { it.lengthMm },
            areaCount = areaCnt, areaMm2 = areaMm2,
            textCount = textList.size,
            textChars = textList.sumOf { s -> s.count { !it.isWhitespace() } },
        )
    }
}
