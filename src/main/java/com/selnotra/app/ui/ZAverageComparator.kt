/*
 * Orders pairs by the mean z of their point lists, lowest first; an empty list averages to NaN.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.Vec3

class ZAverageComparator : Comparator<Pair<List<Vec3>, Any>> {
    override fun compare(a: Pair<List<Vec3>, Any>, b: Pair<List<Vec3>, Any>): Int =
        compareValues(a.first.map { it.z }.average(), b.first.map { it.z }.average())
}
