package com.selnotra.app.domain

import java.util.Comparator

/** Orders indices by their value in [ext], largest first. */
class DescendingIndexComparator(private val ext: List<Double>) : Comparator<Int> {
    /**
     * The swapped arguments give descending order. Double.compareTo ranks NaN largest, so NaN
     * values sort first.
     */
    override fun compare(a: Int, b: Int): Int = ext[b].compareTo(ext[a])
}
