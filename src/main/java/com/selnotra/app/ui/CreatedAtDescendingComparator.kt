/*
 * Sorts LocalOrder values newest first by comparing b.createdAt against a.createdAt, reversing
 * natural order.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.LocalOrder

/** [LocalOrder.createdAt] の降順 */
internal class CreatedAtDescendingComparator : Comparator<LocalOrder> {
    override fun compare(
        a: LocalOrder,
        b: LocalOrder,
    ): Int = compareValues(b.createdAt, a.createdAt)
}
