/*
 * Combines given part net and VAT amounts with the summed net and VAT of a quote's priced add-ons,
 * and derives combined net, VAT and gross sums.
 */
package com.selnotra.app.domain

/**
 * Combined order totals: the parts amount plus the priced add-ons of a quote.
 */
data class AddOnTotals(
    val partNetCents: Long,
    val partVatCents: Long,
    val addOnNetCents: Long,
    val addOnVatCents: Long,
) {
    val netCents: Long get() = partNetCents + addOnNetCents
    val vatCents: Long get() = partVatCents + addOnVatCents
    val grossCents: Long get() = netCents + vatCents

    companion object {
        fun of(partNetCents: Long, partVatCents: Long, quote: AddOnQuote?, vatPercent: Double?): AddOnTotals {
            // A null quote yields no add-ons, so all add-on sums are zero and the totals equal the
            // part amounts.
            val priced = quote?.priced.orEmpty()
            val addOnNet = priced.sumOf { it.netCents }
            val addOnVat = priced.sumOf { AddOnPricing.vatCents(it.netCents, vatPercent) }
            return AddOnTotals(partNetCents, partVatCents, addOnNet, addOnVat)
        }
    }
}
