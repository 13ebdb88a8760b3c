/*
 * Bundles one submission; by default intent is QUOTE, unconfirmed, with no channel or shown texts.
 */
package com.selnotra.app.domain

data class OrderSubmission(
    val intent: String = "QUOTE",
    val channel: CommissionChannel? = null,
    val evidence: String = "",
    val confirmed: Boolean = false,
    val shown: OrderConfirmationTexts.Shown? = null,
)
