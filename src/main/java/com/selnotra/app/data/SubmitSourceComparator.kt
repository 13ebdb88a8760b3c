/*
 * Sorts the given source file, matched by canonical path, first, and leaves all other files equal
 * to each other.
 */
package com.selnotra.app.data

import java.io.File
import java.util.Comparator

private class SubmitSourceComparator(
    private val source: File,
) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val aSource = if (a.canonicalPath == source.canonicalPath) 0 else 1
        val bSource = if (b.canonicalPath == source.canonicalPath) 0 else 1
        return aSource.compareTo(bSource)
    }
}
