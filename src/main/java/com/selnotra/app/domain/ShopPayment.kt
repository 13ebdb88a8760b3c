package com.selnotra.app.domain

/** Zahlung/Beleg. Echte Zahlung sitzt hinter der Next-Layer-Grenze (NextLayerKind.PAYMENT). */
object ShopPayment {
    /**
     * bereitet den Zahlungs-Eintrag für einen Auftrag vor.
     * Ohne scharf geschaltete Schnittstelle bleibt der Beleg manuell (Überweisung bzw. auf Rechnung
     * per IBAN aus den Geschäftsdaten).
     */
    fun prepare(orderId: String, grossCents: Long, company: CompanyProfile,
        config: NextLayerConfig = NextLayerConfig()): PaymentIntent {
        val slot = NextLayer.slot(NextLayerKind.PAYMENT, config.paymentUrl,
            localReady = company.iban.isNotBlank() && grossCents > 0)
        val checkout = if (slot.endpoint.isNotBlank() && orderId.isNotBlank())
            // Appends the order as the first or a further query parameter: "pay" becomes
            // "pay?order=A1", "pay?s=1" becomes "pay?s=1&order=A1".
            slot.endpoint + (if (slot.endpoint.contains('?')) "&" else "?") + "order=$orderId" else ""
        return PaymentIntent(
            orderId = orderId,
            grossCents = grossCents,
            method = if (slot.remoteArmed) "CHECKOUT" else "UEBERWEISUNG",
            iban = company.iban,
            checkoutUrl = checkout,
            statusLabel = when {
                // An armed remote checkout takes precedence over the IBAN-based invoice status.
                slot.remoteArmed -> "VORBEREITET"
                company.iban.isNotBlank() -> "AUF RECHNUNG"
                else -> "OFFEN"
            },
            charged = false,
            slot = slot,
        )
    }
}
