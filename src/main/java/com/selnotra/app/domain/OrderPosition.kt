/*
 * Pairs one BomLine and file with optional quote data. A position counts as priced only when a
 * result exists and its netCents is above zero.
 */
package com.selnotra.app.domain

data class OrderPosition(
    val line: BomLine,
    val fileName: String,
    val draft: QuoteDraft?,
    val result: QuoteResult?,
    val fixed: QuoteCalculator.FixedParts?,
    val notes: List<String>
) {
    val priced: Boolean get() = result != null && result.netCents > 0L
}
