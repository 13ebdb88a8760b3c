package com.selnotra.app.domain

/** Abgeleiteter Status einer Rechnung. */
enum class InvoiceStatus(
    val label: String,
) {
    /**
     * InvoiceRecord.status picks ISSUED when neither cancellation rule applies.
     */
    ISSUED("Ausgestellt"),
    CANCELLED("Storniert"),
    CANCELLATION("Stornorechnung"),
}
