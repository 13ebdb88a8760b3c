package com.selnotra.app.domain

/** Eine ausgestellte Rechnung oder Stornorechnung. */
data class InvoiceRecord(
    val number: String,
    val kind: InvoiceKind = InvoiceKind.INVOICE,
    val orderId: String,
    val requestNumber: String = "",
    val offerReference: String = "",
    val issuedAtEpochMs: Long,
    val issueDate: String,
    val serviceDate: String,
    val seller: InvoiceParty,
    val buyer: InvoiceParty,
    val reference: String = "",
    val vatCode: String,
    val legalNote: String = "",
    val amounts: Amounts,
    // Nur STORNO: welche Rechnung (inkl. Rechnungsdatum) wird storniert.
    val cancelsNumber: String = "",
    val cancelsIssueDate: String = "",
    val reason: String = "",
    // Nur bei Originalen: Nummer der Stornorechnung; ist sie gesetzt, gilt der
    // Beleg als „storniert“.
    val cancelledByNumber: String = "",
    val createdBy: String = "",
    val language: String = "",
) {
    /**
     * Checked in order: a cancellation record always reports CANCELLATION, even when
     * cancelledByNumber is set, so only other kinds can become CANCELLED.
     */
    val status: InvoiceStatus
        get() = when {
            kind == InvoiceKind.CANCELLATION -> InvoiceStatus.CANCELLATION
            // A blank or whitespace-only number counts as not cancelled, and the record stays
            // ISSUED.
            cancelledByNumber.isNotBlank() -> InvoiceStatus.CANCELLED
            else -> InvoiceStatus.ISSUED
        }

    /** Summen in Cent, aus [amounts] übernommen. */
    val netCents: Long
        get() = amounts.netCents

    val vatCents: Long
        get() = amounts.vatCents

    val grossCents: Long
        get() = amounts.grossCents
}
