/*
 * Orders pairs by their Double first value alone, and the second value never affects the order.
 */
package com.selnotra.app.data

import kotlin.comparisons.compareValues

internal class DxfAnalyzerByFirst<T> : Comparator<Pair<Double, T>> {
    override fun compare(a: Pair<Double, T>, b: Pair<Double, T>): Int =
        compareValues(a.first, b.first)
}
