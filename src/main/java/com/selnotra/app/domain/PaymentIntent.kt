/*
 * Holds one order's payment data and renders it as a text receipt whose IBAN, checkout and
 * not-charged lines appear only when they apply.
 */
package com.selnotra.app.domain

/** Zahlungsvorgang zu einem Auftrag; [receipt] fasst ihn als Text zusammen. */
data class PaymentIntent(
    val orderId: String,
    val grossCents: Long,
    val method: String,
    val iban: String,
    val checkoutUrl: String,
    val statusLabel: String,
    val charged: Boolean,
    val slot: NextLayerSlot,
) {
    fun receipt(): String = buildString {
        appendLine("Zahlung: $statusLabel")
        appendLine("Weg: $method")
        appendLine("Betrag: ${QuoteCalculator.euro(grossCents)}")
        if (iban.isNotBlank()) appendLine("IBAN: $iban")
        if (checkoutUrl.isNotBlank()) appendLine("Checkout vorbereitet: $checkoutUrl")
        // The trimEnd after the builder drops the newline left by the last appendLine.
        if (!charged) appendLine("Nicht eingezogen. Adapter lokal bis Freischaltung.")
    }.trimEnd()
}
