/*
 * Orders integer keys by their mapped angle; keys missing from the map sort first.
 */
package com.selnotra.app.data

private class AngleComparator(private val angle: HashMap<Int, Double>) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = compareValues(angle[a], angle[b])
}
