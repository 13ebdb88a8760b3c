package com.selnotra.app.domain

/**
 * A general amount line. The cent amounts are stored; the unit-net is derived from them.
 */
data class AmountLine(
    val description: String,
    /** Order metadata; blank when not set. */
    val fileName: String = "",
    val fileSha256: String = "",
    val material: String = "",
    val thicknessMm: String = "",
    val operations: List<String> = emptyList(),
    val quantity: Int,
    val unit: String = "Stk",
    val netCents: Long,
    val vatCents: Long,
) {
    /**
     * Both parts are stored, so no VAT rate is applied here.
     */
    val grossCents: Long get() = netCents + vatCents

    /** Net per unit, derived from the stored total. */
    val unitNetCents: Long get() = OrderAmounts.unitCents(netCents, quantity)

    /** Whether the unit net times the quantity gives back the stored total exactly. */
    val unitExact: Boolean get() = quantity != 0 && unitNetCents * quantity == netCents
}
