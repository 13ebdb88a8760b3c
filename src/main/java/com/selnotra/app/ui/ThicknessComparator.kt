/*
 * Sorts thickness strings by number and accepts a comma as the decimal mark, so "1,5" comes before
 * "2"; text that does not parse sorts last.
 */
package com.selnotra.app.ui

class ThicknessComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val na = a.replace(',', '.').toDoubleOrNull() ?: Double.MAX_VALUE
        val nb = b.replace(',', '.').toDoubleOrNull() ?: Double.MAX_VALUE
        return na.compareTo(nb)
    }
}
