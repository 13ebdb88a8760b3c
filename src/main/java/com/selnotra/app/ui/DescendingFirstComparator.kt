/*
 * Orders pairs by their first value, largest first.
 */
package com.selnotra.app.ui

class DescendingFirstComparator : Comparator<Pair<Double, Any>> {
    override fun compare(a: Pair<Double, Any>, b: Pair<Double, Any>): Int {
        // descending by first
        return compareValues(b.first, a.first)
    }
}
