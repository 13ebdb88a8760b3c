/*
 * Parses semicolon-separated flange lengths, accepting comma decimals and dropping unparseable or
 * non-positive entries, then counts bends from them.
 */
package com.selnotra.app.domain

object BendInputs {
    fun lengths(draft: QuoteDraft): List<Double> = draft.flangeChainMm
        .split(';')
        .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull()?.takeIf { value -> value > 0 } }

    /**
     * Bends sit between flanges: "50;30,5;40" gives three lengths and 2 bends, while one length
     * gives 0.
     */
    fun bendCount(draft: QuoteDraft): Int = lengths(draft).size.let { if (it >= 2) it - 1 else 0 }
}
