/*
 * Sorts CutTopology curves longest first by swapping the arguments to compareValues.
 */
package com.selnotra.app.data

private class CurveLengthDescendingComparator : Comparator<CutTopology.Curve> {
    override fun compare(a: CutTopology.Curve, b: CutTopology.Curve): Int = compareValues(b.length, a.length)
}
