/*
 * Orders stationed recesses by ascending station; ties return zero, so stable sorts keep input
 * order.
 */
package com.selnotra.app.domain

private class StationComparator : Comparator<SurfaceRecess.Stationed> {
    override fun compare(a: SurfaceRecess.Stationed, b: SurfaceRecess.Stationed): Int =
        compareValues(a.station, b.station)
}
