/*
 * Orders integer keys by the size of their mapped lists; getValue throws for missing keys.
 */
package com.selnotra.app.data

private class ListSizeComparator(private val at: HashMap<Int, ArrayList<*>>) : Comparator<Int> {
    override fun compare(a: Int, b: Int): Int = compareValues(at.getValue(a).size, at.getValue(b).size)
}
