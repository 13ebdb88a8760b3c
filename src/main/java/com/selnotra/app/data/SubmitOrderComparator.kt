/*
 * Sorts the file at the order's local path, compared by canonical path, before all other files,
 * which compare as equal to each other.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.LocalOrder

import java.io.File
import java.util.Comparator

private class SubmitOrderComparator(
    private val order: LocalOrder,
) : Comparator<File> {
    override fun compare(a: File, b: File): Int {
        val aTarget = if (a.canonicalPath == File(order.localFilePath).canonicalPath) 0 else 1
        val bTarget = if (b.canonicalPath == File(order.localFilePath).canonicalPath) 0 else 1
        return aTarget.compareTo(bTarget)
    }
}
