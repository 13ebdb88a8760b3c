package com.selnotra.app.data

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Восстановление длин полок из развёртки детали.
 *
 * Здесь: понять, где в полилинии сгибы, и распилить её на полки.
 */
object UnfoldFlanges {

    /** Длины полок из ориентированной полилинии (`orientedPolyline`). [] — восстановить не вышло. */
    fun fromOriented(polyline: String): List<Double> {
        val pts = parse(polyline)
        // Fewer than four points returns the same [] used for failure.
        if (pts.size < 4) return emptyList()
        val spanX = pts.maxOf { it.first } - pts.minOf { it.first }
        val spanY = pts.maxOf { it.second } - pts.minOf { it.second }
        // Only y is cut into flanges; the x span still feeds the plausibility gate.
        val across = pts.map { it.second }
        return plausiblePdfFlanges(fromAcross(across), spanX, spanY)
    }

    /** Длины полок из контура с габаритом [boxW]×[boxH]. [] если не вышло. */
    fun fromLoop(loop: List<Pair<Double, Double>>, boxW: Double, boxH: Double): List<Double> {
        if (loop.size < 4 || boxW < 3.0 || boxH < 3.0) return emptyList()
        // For a wide box the across coordinate is y, for a tall one x; a square counts as wide.
        val horizontalAxis = boxW >= boxH
        val across = loop.map { if (horizontalAxis) it.second else it.first }
        return plausiblePdfFlanges(fromAcross(across), boxW, boxH)
    }

    /**
     * Жесткий sanity-gate: отбрасывает набор полок, если он неправдоподобен для габарита —
     * слишком мелкие полки, сумма много больше длинной стороны или сумма почти равна короткой
     * стороне вытянутого габарита.
     */
    fun plausiblePdfFlanges(flanges: List<Double>, boxW: Double, boxH: Double): List<Double> {
        if (flanges.size < 2) return emptyList()
        val mid = max(boxW, boxH)
        val small = min(boxW, boxH)
        if (flanges.size >= 5 && (flanges.maxOrNull() ?: 0.0) < 20.0) return emptyList()
        if (mid > 80.0 && flanges.all { it < 15.0 }) return emptyList()
        if (mid > 8.0 && flanges.sum() > mid * 1.85) return emptyList()
        // Example: for a 200×50 box, flanges summing to between 47.5 and 52.5 are rejected.
        if (small > 8.0 && mid / small >= 1.8 && abs(flanges.sum() - small) / small < 0.05) return emptyList()
        return flanges
    }

    /** Компоненты оси сгиба развёртки → широкие полосы = полки. [] если не вышло. */
    private fun fromAcross(across: List<Double>): List<Double> {
        if (across.size < 4) return emptyList()
        val minA = across.min()
        val maxA = across.max()
        val aRange = maxA - minA
        if (aRange < 6.0) return emptyList()
        // Близкие координаты сгибов сливаются в один кластер.
        val tol = max(2.0, aRange * 0.015)
        // Bend coordinates within 1.5 of either edge are dropped, so the edges do not produce
        // sliver flanges.
        val cuts = listOf(minA) + cluster(across, tol).filter { it > minA + 1.5 && it < maxA - 1.5 }.sorted() + listOf(maxA)
        // Gaps of 2.5 or less are discarded, not merged into neighbours.
        val widths = cuts.zipWithNext { a, b -> b - a }.filter { it > 2.5 }
        // Нужно ≥2 полки, и ни одна полка не должна занимать почти весь размах.
        if (widths.size < 2 || widths.any { it / aRange > 0.92 }) return emptyList()
        return widths.map { round(it * 10.0) / 10.0 }
    }

    /** Разбор полилинии вида `x,y;x,y;…` в пары координат. */
    fun parse(polyline: String): List<Pair<Double, Double>> =
        if (polyline.isBlank()) emptyList()
        else polyline.split(';').mapNotNull { tok ->
            val p = tok.trim().split(',').mapNotNull { it.trim().replace(',', '.').toDoubleOrNull() }
            if (p.size >= 2) p[0] to p[1] else null
        }

    private fun cluster(values: List<Double>, tol: Double): List<Double> {
        val sorted = values.sorted()
        val groups = mutableListOf<MutableList<Double>>()
        for (v in sorted) {
            val g = groups.lastOrNull()
            // Each value is compared with the group's last value, so a chain of small steps can
            // make one group wider than tol.
            if (g != null && abs(v - g.last()) <= tol) g.add(v) else groups.add(mutableListOf(v))
        }
        return groups.map { it.average() }
    }
}
