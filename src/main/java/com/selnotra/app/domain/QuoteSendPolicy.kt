package com.selnotra.app.domain

/**
 * Single policy for which send actions exist, which gates they need, and which
 * messages they may use.
 */
object QuoteSendPolicy {

    /** True only for flows that may present themselves as an order / final quote. */
    fun isBinding(kind: QuoteSendKind): Boolean = when (kind) {
        // There is no else branch, so a new kind fails compilation until it is classed here.
        QuoteSendKind.CUSTOMER_ORDER,
        QuoteSendKind.OFFICE_ORDER,
        QuoteSendKind.EMPLOYEE_FINAL_QUOTE,
        QuoteSendKind.SHOP_RELEASE -> true
        QuoteSendKind.CUSTOMER_INQUIRY,
        QuoteSendKind.OFFICE_INQUIRY,
        QuoteSendKind.OWNER_INQUIRY -> false
    }

    /** Customer actions are order-class ONLY when final quoting unlocks AND the client price is binding; no price is no binding price. */
    fun customerKind(decision: EmployeeDecision, price: QuoteResult? = null): QuoteSendKind =
        if (ProductGates.canSendFinalQuote(decision) && price?.binding == true) QuoteSendKind.CUSTOMER_ORDER
        else QuoteSendKind.CUSTOMER_INQUIRY

    /** Office sends release an order only when final quoting is unlocked. */
    fun officeKind(decision: EmployeeDecision): QuoteSendKind =
        if (ProductGates.canSendFinalQuote(decision)) QuoteSendKind.OFFICE_ORDER else QuoteSendKind.OFFICE_INQUIRY

    /**
     * All German blocker messages for [kind], in order and without duplicates.
     * Order-class kinds additionally require the final-quote gate.
     */
    fun blockers(
        kind: QuoteSendKind,
        draft: QuoteDraft,
        decision: EmployeeDecision,
        shopOpen: Boolean = true,
        deliveryValid: Boolean = true,
        deliveryMessage: String = "",
        priceResult: QuoteResult? = null
    ): List<String> {
        // Checks append in priority order: shop state, identity fields, confirmation, quantity,
        // date, then the binding-only checks.
        val out = mutableListOf<String>()
        // Closed shop blocks binding orders AND ordinary quote requests;
        // owner technical questions (no order intent) stay allowed.
        if ((isBinding(kind) || kind == QuoteSendKind.CUSTOMER_INQUIRY || kind == QuoteSendKind.OFFICE_INQUIRY) && !shopOpen) {
            // Only OWNER_INQUIRY is exempt from this check.
            out += "Der Betrieb nimmt derzeit keine Bestellungen an."
        }
        if (draft.fileName.isBlank()) out += "Bitte eine Datei wählen oder ein Foto machen."
        if (draft.customerCompany.isBlank()) out += "Bitte Firma oder Namen eintragen."
        if (!isPlausibleEmail(draft.customerEmail)) out += "Bitte eine gültige E-Mail-Adresse eintragen."
        // Owner technical questions and employee final quotes need no
        // confirmation checkbox; every other flow keeps it.
        val ownerTechnicalQuestion =
            kind == QuoteSendKind.OWNER_INQUIRY || kind == QuoteSendKind.EMPLOYEE_FINAL_QUOTE
        // SHOP_RELEASE passes this test but is not listed below, so it gets no confirmation
        // message.
        if (!ownerTechnicalQuestion && !draft.customerConfirmed) {
            // Bestätigung auch für nicht bindende Anfragen.
            if (kind == QuoteSendKind.CUSTOMER_ORDER || kind == QuoteSendKind.CUSTOMER_INQUIRY ||
                kind == QuoteSendKind.OFFICE_ORDER || kind == QuoteSendKind.OFFICE_INQUIRY
            ) {
                out += "Bitte bestätigen, dass alle Angaben stimmen."
            }
        }
        if (QuotePipeline.parsePieceCount(draft.quantity) == null) {
            val q = draft.quantity.trim()
            // The separator decides the text: "10,5" gets the whole-number hint, while "" or
            // "zehn" get the enter-a-count hint.
            out += if (!q.contains(',') && !q.contains('.')) {
                "Bitte die Stückzahl eintragen."
            } else {
                "Stückzahl muss eine ganze Zahl sein (z. B. 10, nicht 10,5)."
            }
        }
        // A same-day date is accepted for a non-binding customer inquiry;
        // all other kinds still require a valid delivery date.
        val sameDayNonBindingRequest = kind == QuoteSendKind.CUSTOMER_INQUIRY &&
            DeliveryDatePlanner.isToday(draft.requestedDeliveryDate)
        if (!deliveryValid && !sameDayNonBindingRequest) {
            // A typed but unsupported date reports the caller's message instead
            // of the generic "no date chosen" message.
            out += when {
                // A blank date wins over the caller's message, even when one is supplied.
                draft.requestedDeliveryDate.isBlank() -> "Bitte einen Wunschtermin (TT.MM.JJJJ) eingeben " +
                    "oder Standard, Schnell oder Express wählen."
                deliveryMessage.isNotBlank() -> deliveryMessage
                else -> "Bitte einen gültigen Termin wählen."
            }
        }

        // Only order-class kinds get the price, material, thickness, tool and k-factor checks;
        // inquiries report just a FAIL decision.
        if (isBinding(kind)) {
            // A missing price result fails closed; otherwise reuse the result's own reason.
            if (priceResult == null) out += "Kalkulation nicht zur verbindlichen Freigabe geprüft."
            else if (!priceResult.binding) {
                out += priceResult.reason.ifBlank { "Kalkulationsparameter nicht betrieblich bestätigt — kein verbindliches Angebot." }
            }
            ProductGates.flatExtentReleaseBlocker(draft)?.let { out += it }
            if (draft.material.isBlank()) out += "Bitte das Material wählen."
            // A decimal comma is accepted, so "1,5" reads as 1.5; zero, negative or unparsable
            // values block.
            val th = draft.thicknessMm.replace(',', '.').toDoubleOrNull()
            if (th == null || th <= 0.0) out += "Bitte die Blechdicke eintragen."
            if (!QuoteCalculator.isBindingComputable(draft)) out += "Technische Basis unvollständig — kein verbindlicher Fertigungspreis."
            // Bend lines need an explicitly confirmed tool, never a suggestion.
            if (draft.detectedBendLines > 0 &&
                !setOf("USER_SELECTED", "SHOP_CONFIGURED").contains(draft.toolOrigin)
            ) {
                out += "Bitte das Werkzeug bestätigen — ein Vorschlag gilt nicht als Einrichtung."
            }
            // A material outside the catalog must be confirmed explicitly
            // before an employee final quote.
            if (kind == QuoteSendKind.EMPLOYEE_FINAL_QUOTE &&
                MaterialLibrary.knownName(draft.material).isEmpty() &&
                "material" !in draft.confirmedEvidenceKeys
            ) {
                out += "Bitte den Werkstoff bestätigen — er steht nicht im Katalog."
            }
            // An unusable k-factor blocks an employee final quote for bent parts.
            if (kind == QuoteSendKind.EMPLOYEE_FINAL_QUOTE &&
                draft.detectedBendLines > 0 &&
                KFactorRule.effective(draft) == null
            ) {
                out += "Bitte einen gültigen k-Faktor zwischen 0 und 0,5 eintragen."
            }
            when {
                // FAIL is tested first so it keeps its own fallback text; the second branch covers
                // the remaining levels the gate rejects.
                decision.level == CheckLevel.FAIL ->
                    out += ProductGates.blockMessage(decision).ifBlank { "Fertigung ist nicht möglich (FAIL)." }
                !ProductGates.canSendFinalQuote(decision) ->
                    // REVIEW / UNKNOWN — order-class send blocked.
                    out += ProductGates.blockMessage(decision)
                        .ifBlank { "Technisch ungeklärt (REVIEW/UNKNOWN) — kein verbindliches Angebot oder Auftrag." }
            }
        } else if (decision.level == CheckLevel.FAIL) {
            out += ProductGates.blockMessage(decision).ifBlank { "Fertigung ist nicht möglich (FAIL)." }
        }

        // Duplicates are dropped and the first occurrence is kept, so the append order stays the
        // priority that firstError reports.
        return out.distinct()
    }

    /** German label for non-binding request kinds. */
    fun inquiryLabel(kind: QuoteSendKind): String = when (kind) {
        // Binding kinds get an empty label.
        QuoteSendKind.CUSTOMER_INQUIRY,
        QuoteSendKind.OFFICE_INQUIRY -> "Unverbindliche Anfrage"
        QuoteSendKind.OWNER_INQUIRY -> "Unverbindliche Technik-Anfrage"
        else -> ""
    }

    /** First blocker message, or empty when sendable. */
    fun firstError(
        kind: QuoteSendKind,
        draft: QuoteDraft,
        decision: EmployeeDecision,
        shopOpen: Boolean = true,
        deliveryValid: Boolean = true,
        deliveryMessage: String = "",
        priceResult: QuoteResult? = null
    ): String = blockers(kind, draft, decision, shopOpen, deliveryValid, deliveryMessage, priceResult).firstOrNull().orEmpty()
}
