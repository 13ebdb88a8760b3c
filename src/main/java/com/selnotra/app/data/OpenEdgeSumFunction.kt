/*
 * Function object that adds two doubles, usable as a fold or reduce operation.
 */
package com.selnotra.app.data

private object OpenEdgeSumFunction : (Double, Double) -> Double {
    override fun invoke(p1: Double, p2: Double): Double = p1 + p2
}
