/*
 * Carries a quote's net, VAT and gross amounts in cents, with times, a binding flag, a reason and
 * a cost breakdown.
 */
package com.selnotra.app.domain

data class QuoteResult(
    val netCents:   Long,
    val vatCents:   Long,
    val grossCents: Long,
    val times:      JobTimes     = JobTimes(),
    val binding:    Boolean      = false,
    val reason:     String       = "",

    val costBreakdown: QuoteCostBreakdown = QuoteCostBreakdown()
)
