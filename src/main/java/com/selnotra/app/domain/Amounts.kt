package com.selnotra.app.domain

/**
 * A document's amount lines with the VAT rate in basis points; the totals are the sums over the lines.
 */
data class Amounts(val lines: List<AmountLine>, val vatBasisPoints: Int) {
    val netCents: Long get() = lines.sumOf { it.netCents }
    val vatCents: Long get() = lines.sumOf { it.vatCents }
    val grossCents: Long get() = lines.sumOf { it.grossCents }

    /** The VAT rate in percent. */
    val vatPercent: Double get() = vatBasisPoints / 100.0

    /** These amounts with every line's quantity and cents negated. */
    fun negated(): Amounts = copy(lines = lines.map {
        // Every document total flips sign too, because each is a sum over these line cents.
        it.copy(quantity = -it.quantity, netCents = -it.netCents, vatCents = -it.vatCents)
    })
}
