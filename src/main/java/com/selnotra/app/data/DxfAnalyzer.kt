package com.selnotra.app.data

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.sin

object DxfAnalyzer {
    // Signed area of a closed ring by the shoelace formula (positive when counter-clockwise)
    private fun ringArea(ring: List<Pair<Double, Double>>): Double {
        var a = 0.0
        for (i in ring.indices) {
            // Modulo closes the ring back to the first vertex.
            val p = ring[i]; val q = ring[(i + 1) % ring.size]
            a += p.first * q.second - q.first * p.second
        }
        return a / 2.0
    }

    // 標準 ray casting（水平線を右へ飛ばして交点数の奇偶）
    private fun inRing(x: Double, y: Double, ring: List<Pair<Double, Double>>): Boolean {
        var inside = false
        var j = ring.size - 1
        for (i in ring.indices) {
            val (xi, yi) = ring[i]
            val (xj, yj) = ring[j]
            // The straddle test ensures yi != yj, so the division never divides by zero.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    // Approximates an arc by points; the angular step keeps the chord deviation near 0.001
    private fun arcRing(cx: Double, cy: Double, r: Double,
                        fromDeg: Double, sweepDeg: Double): List<Pair<Double, Double>> {
        val step = if (r > 0.001)
            // Solves the sagitta r(1-cos(step/2)) = 0.001 for step; e.g. r = 10 gives about 0.0283
            // rad, so a 90° sweep takes 56 segments.
            2.0 * acos((1.0 - 0.001 / r).coerceIn(-1.0, 1.0))
        else 0.2
        val n = (ceil(abs(Math.toRadians(sweepDeg)) /
                 step.coerceAtLeast(0.001)).toInt())
            .coerceIn(2, 4000)
        // Emits n+1 points, so both arc ends are included.
        return (0..n).map { i ->
            val a = Math.toRadians(fromDeg + sweepDeg * i / n)
            cx + r * cos(a) to cy + r * sin(a)
        }
    }

}
