/*
 * Samples a DXF SPLINE entity, given as group-code/value pairs, into a polyline of x/y points.
 * points gathers the control points, fit points, degree, flags, knots and weights, and replaces
 * knots or weights whose counts don't match. It then evaluates deBoor at evenly spaced parameters
 * across each non-empty knot span. deBoor works in homogeneous coordinates, so the weights give a
 * rational curve.
 */
package com.selnotra.app.data

import kotlin.math.abs

/**
 * DXF SPLINE (nurbs) sampling via De Boor algorithm.
 *
 * Reads control points (10/20), optional fit points (11/21), flags (70),
 * degree (71), knots (40) and control-point weights (41).
 */
object DxfSpline {
    fun points(fields: List<Pair<Int, String>>, samplesPerSpan: Int = 256): List<Pair<Double, Double>> {
        val cx = fields.pointsNumbers(10)
        val cy = fields.pointsNumbers(20)
        val ctrl = cx.zip(cy)
        val fitX = fields.pointsNumbers(11)
        val fitY = fields.pointsNumbers(21)
        val fit = fitX.zip(fitY)
        val degree = fields.firstOrNull { it.first == 71 }?.second?.trim()?.toIntOrNull() ?: 3
        val flags = fields.firstOrNull { it.first == 70 }?.second?.trim()?.toIntOrNull() ?: 0
        val closed = (flags and 1) == 1
        // With under two control points only fit points are used, closed by repeating the first
        // point when flag bit 1 is set; otherwise the result is empty.
        if (ctrl.size < 2) {
            return if (fit.size >= 2) {
                if (closed && fit.first() != fit.last()) fit + fit.first() else fit
            } else emptyList()
        }
        // Degree is clamped so there are at least p+1 control points; e.g. 3 control points force
        // degree 2.
        val p = degree.coerceIn(1, ctrl.size - 1)
        var knots = fields.pointsNumbers(40)
        val expected = ctrl.size + p + 1
        if (knots.size != expected) {
            // Clamped uniform knot vector when the file's knots don't fit
            val interior = ctrl.size - p - 1
            // For 5 control points and degree 3, interior is 1, giving knots 0,0,0,0,1,2,2,2,2:
            // nine values, as expected requires.
            knots = List(p + 1) { 0.0 } +
                List(interior.coerceAtLeast(0)) { (it + 1).toDouble() } +
                List(p + 1) { (interior + 1).toDouble() }
        }
        var weights = fields.pointsNumbers(41)
        if (weights.size != ctrl.size) weights = List(ctrl.size) { 1.0 }
        val u0 = knots[p]
        val u1 = knots[ctrl.size]
        // A zero-length or reversed domain returns the raw control points.
        if (!(u1 > u0)) return ctrl
        val out = mutableListOf<Pair<Double, Double>>()
        for (span in p until ctrl.size) {
            val a = knots[span]; val b = knots[span + 1]
            if (b - a < 1e-12) continue
            // Each span yields samplesPerSpan points over [a, b), and the end parameter is added
            // once after the loop, so the example above gives 2*256+1 = 513 points.
            for (i in 0 until samplesPerSpan) {
                out += deBoor(span, a + (b - a) * i / samplesPerSpan, p, knots, ctrl, weights)
            }
        }
        out += deBoor(ctrl.size - 1, u1, p, knots, ctrl, weights)
        return out
    }

    private fun deBoor(
        span: Int,
        u: Double,
        p: Int,
        knots: List<Double>,
        ctrl: List<Pair<Double, Double>>,
        weights: List<Double>,
    ): Pair<Double, Double> {
        // Homogeneous coordinates: weighted x, y and the weight itself
        val x = DoubleArray(p + 1) { ctrl[span - p + it].first * weights[span - p + it] }
        val y = DoubleArray(p + 1) { ctrl[span - p + it].second * weights[span - p + it] }
        val w = DoubleArray(p + 1) { weights[span - p + it] }
        for (r in 1..p) {
            for (j in p downTo r) {
                val idx = span - p + j
                val den = knots[idx + p - r + 1] - knots[idx]
                // Coinciding knots give alpha 0, keeping the left value instead of dividing by
                // zero.
                val alpha = if (den < 1e-12) 0.0 else (u - knots[idx]) / den
                x[j] = (1 - alpha) * x[j - 1] + alpha * x[j]
                y[j] = (1 - alpha) * y[j - 1] + alpha * y[j]
                w[j] = (1 - alpha) * w[j - 1] + alpha * w[j]
            }
        }
        // Weighted sums are divided back by the blended weight unless that weight is near zero.
        return if (abs(w[p]) < 1e-12) x[p] to y[p]
        else (x[p] / w[p]) to (y[p] / w[p])
    }

}

private fun List<Pair<Int, String>>.pointsNumbers(code: Int): List<Double> =
    filter { it.first == code }.mapNotNull {
        // Commas are read as decimal points; values that still fail to parse are dropped.
        it.second.replace(',', '.').toDoubleOrNull()
    }
