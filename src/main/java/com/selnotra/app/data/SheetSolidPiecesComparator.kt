/*
 * Orders SheetSolid crossings by ascending q, using compareValues for the comparison.
 */
package com.selnotra.app.data

import kotlin.comparisons.compareValues

class SheetSolidPiecesComparator : Comparator<SheetSolid.Crossing> {
    override fun compare(a: SheetSolid.Crossing, b: SheetSolid.Crossing): Int = compareValues(a.q, b.q)
}
