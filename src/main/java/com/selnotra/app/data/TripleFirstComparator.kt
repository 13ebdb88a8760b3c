/*
 * Orders triples by their Double first element, ignoring the other two.
 */
package com.selnotra.app.data

private class TripleFirstComparator : Comparator<Triple<Double, *, *>> {
    override fun compare(a: Triple<Double, *, *>, b: Triple<Double, *, *>): Int =
        compareValues(a.first, b.first)
}
