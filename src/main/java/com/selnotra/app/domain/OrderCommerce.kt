package com.selnotra.app.domain

/** Kaufmännische Angaben eines Auftrags: Beauftragung, Preise, Storno und Statuslog. */
data class OrderCommerce(
    /** Fachliche Auftragsabsicht, nicht die technische Kanalquelle. */
    val intent: String = "",
    /** Bestätigung bzw. manuelle Aufnahme des Kunden. 0 = noch offen. */
    val commissionedAt: Long = 0L,
    val channel: String = "",
    val commissionedBy: String = "",
    /** Offen erfasster Prüfbeleg der Beauftragung. */
    val evidence: String = "",
    /** Beauftragter Bruttobetrag in Cent. */
    val commissionedGrossCents: Long = 0L,
    val commissionedPriceBinding: Boolean = false,
    /** Brutto-Snapshot in Cent bei Produktionsfreigabe. */
    val releasedGrossCents: Long = 0L,
    /** Freigegebener Preis in Cent. */
    val approvedPriceCents: Long = 0L,
    val priceApprovalEvidence: String = "",
    val offerDecision: String = "",
    val offerDecisionRef: String = "",
    val cancelledAt: Long = 0L,
    val cancelReason: String = "",
    val log: List<StatusLogEntry> = emptyList(),
    /** Jede erzeugte Bestätigung. */
    val confirmations: List<ConfirmationRecord> = emptyList(),
    /** Versionsstand des Serverbestands. */
    val serverVersion: Int = 0,
)
