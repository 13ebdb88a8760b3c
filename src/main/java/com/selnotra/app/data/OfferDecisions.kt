package com.selnotra.app.data

/** Labels and the decision gate for a customer's decision on a published offer version. */
object OfferDecisions {

    /** German label of a server decision status; the UI translates it. */
    fun statusLabel(decisionStatus: String): String = when (decisionStatus) {
        "OPEN" -> "Offen"
        "ACCEPTED" -> "Angenommen"
        "REJECTED" -> "Abgelehnt"
        "REVISION_REQUESTED" -> "Überarbeitung angefordert"
        "EXPIRED" -> "Abgelaufen"
        else -> "Unbekannt"
    }

    /**
     * Only an approved, published version that is still open can be decided, only where decisions
     * are enabled, and only while no decision for it waits in the queue.
     */
    fun canDecide(remote: PortalOffer, pending: PendingOfferDecision?, decisionsEnabled: Boolean): Boolean =
        decisionsEnabled && pending == null && remote.approvalStatus == "APPROVED" &&
            remote.status == "PUBLISHED" && remote.decisionStatus == "OPEN"

    /** Shown while a queued decision (ACCEPTED, REJECTED, REVISION_REQUESTED) waits to be sent. */
    fun pendingNotice(decision: String): String = when (decision) {
        "ACCEPTED" -> "Ihre Freigabe wird an den Betrieb übertragen."
        "REJECTED" -> "Ihre Ablehnung wird an den Betrieb übertragen."
        "REVISION_REQUESTED" -> "Ihr Änderungswunsch wird an den Betrieb übertragen."
        else -> "Ihre Entscheidung wird an den Betrieb übertragen."
    }
}
