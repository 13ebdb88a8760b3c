/*
 * Orders invoice records by ascending issue time, oldest first, by comparing issuedAtEpochMs with
 * compareValues.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.InvoiceRecord
import kotlin.comparisons.compareValues

class ShopPackInvoiceComparator : Comparator<InvoiceRecord> {
    override fun compare(a: InvoiceRecord, b: InvoiceRecord): Int =
        compareValues(a.issuedAtEpochMs, b.issuedAtEpochMs)
}
