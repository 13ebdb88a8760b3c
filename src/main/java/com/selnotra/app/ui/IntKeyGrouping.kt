package com.selnotra.app.ui

/** Groups integers by their own value. */
class IntKeyGrouping(private val source: Iterable<Int>) : Grouping<Int, Int> {
    /**
     * Each value is its own key, so eachCount() tallies how often each integer occurs.
     */
    override fun keyOf(element: Int): Int = element
    override fun sourceIterator(): Iterator<Int> = source.iterator()
}
