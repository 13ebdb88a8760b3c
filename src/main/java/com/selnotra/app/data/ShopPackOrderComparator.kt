/*
 * Sorts local orders by createdAt with the arguments swapped, which gives descending creation
 * order.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.LocalOrder
import kotlin.comparisons.compareValues

// Newest orders first
class ShopPackOrderComparator : Comparator<LocalOrder> {
    override fun compare(
        a: LocalOrder,
        b: LocalOrder,
    ): Int = compareValues(b.createdAt, a.createdAt)
}
