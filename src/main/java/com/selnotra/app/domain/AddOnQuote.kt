package com.selnotra.app.domain

/**
 * A quote for add-ons: the catalog it was priced against, its lines, the net in cents and
 * the extra working days, which may be null.
 */
data class AddOnQuote(
    val catalogVersion: Int,
    val catalogFingerprint: String,
    val lines: List<AddOnLine>,
    val netCents: Long,
    val extraWorkingDays: Int?,
    val complete: Boolean,
    val steps: List<AddOnStep> = emptyList(),
    /** Describes a scheduling problem; empty by default. */
    val scheduleProblem: String = "",
    val partDays: Int = 0,
) {
    /** Priced lines only. */
    val priced: List<AddOnLine> get() = lines.filter { it.state == AddOnLineState.PRICED }
}
