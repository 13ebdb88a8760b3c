/*
 * Sorts CutTopology loops largest area first by reversing the area comparison.
 */
package com.selnotra.app.data

private class LoopAreaDescendingComparator : Comparator<CutTopology.Loop> {
    override fun compare(a: CutTopology.Loop, b: CutTopology.Loop): Int = compareValues(b.areaMm2, a.areaMm2)
}
