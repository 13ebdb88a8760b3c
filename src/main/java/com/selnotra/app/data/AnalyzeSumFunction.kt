/*
 * Function object that returns the sum of two doubles.
 */
package com.selnotra.app.data

private object AnalyzeSumFunction : (Double, Double) -> Double {
    override fun invoke(p1: Double, p2: Double): Double = p1 + p2
}
