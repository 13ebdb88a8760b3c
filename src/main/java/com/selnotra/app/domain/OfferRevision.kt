/*
 * Checks whether an order may get a new offer version and lists the technical areas a quote draft
 * changes. It also sends the order back to technical review with the draft's values and writes the
 * price note for a revision. blocker and canRevise control whether a revision is allowed. The area
 * names from technicalChanges suit the {0} placeholder in RECHECK.
 */
package com.selnotra.app.domain

object OfferRevision {
    /**
     * These are the statuses in which a new offer version is possible at all; canRevise narrows
     * this to RELEASED.
     */
    val OPEN_STATUSES: Set<OrderStatus> = setOf(
        OrderStatus.REQUESTED,
        OrderStatus.REVIEW,
        OrderStatus.RELEASED,
    )

    /**
     * Server acceptance is checked first, so an accepted order gets the acceptance text even when
     * its status is also closed. The two texts match ACCEPTED_BLOCK and STATUS_BLOCK.
     */
    fun blocker(order: LocalOrder, acceptedOnServer: Boolean): String? = when {
        acceptedOnServer -> "Angenommenes Angebot: Änderungen nur über einen eigenen Änderungsprozess, nicht über eine neue Angebotsversion."
        order.status !in OPEN_STATUSES -> "Für diesen Auftragsstatus ist keine neue Angebotsversion möglich."
        else -> null
    }

    fun canRevise(order: LocalOrder, acceptedOnServer: Boolean): Boolean =
        order.status == OrderStatus.RELEASED &&
            order.technicallyApproved &&
            blocker(order, acceptedOnServer) == null

    /** Liefert die Bereiche mit technisch relevanten Änderungen; leer, solange keine technische Freigabe vorliegt. */
    fun technicalChanges(order: LocalOrder, draft: QuoteDraft, currentFileSha256: String): List<String> {
        if (!order.technicallyApproved) return emptyList()
        return buildList {
            if (!draft.material.trim().equals(order.material.trim(), ignoreCase = true)) add("Material")
            // Thickness is compared through MaterialRates.thicknessKey, so two values that map to
            // the same key do not count as a change.
            if (MaterialRates.thicknessKey(draft.thicknessMm) != MaterialRates.thicknessKey(order.thicknessMm)) add("Materialstärke")
            // Geometry is compared only when an approved hash exists, and the comparison ignores
            // case.
            if (order.approvedFileSha256.isNotBlank() && !currentFileSha256.equals(order.approvedFileSha256, ignoreCase = true)) add("Geometrie")
            if (QuotePipeline.parsePieceCount(draft.quantity) != QuotePipeline.parsePieceCount(order.quantity)) add("Stückzahl")
            if (operations(draft.addOns) != operations(order.addOns)) add("Bearbeitungen")
            if (draft.requestedDeliveryDate.trim() != order.requestedDeliveryDate.trim() || draft.deliveryTier != order.deliveryTier || draft.handover != order.handover) add("Termin")
        }
    }

    /**
     * Schickt den Auftrag zurück in die technische Prüfung und übernimmt die Werte aus dem Entwurf.
     * Ohne frisch berechnete Vergleichsgrundlage bleibt ausdrücklich der alte Auftragsbetrag erhalten.
     */
    fun backToTechnik(
        order: LocalOrder,
        draft: QuoteDraft? = null,
        grossCents: Long? = null,
        actor: String = "",
        now: Long = System.currentTimeMillis(),
    ): LocalOrder {
        val back = OrderFlow.releaseWithdrawn(
            before = order,
            withdrawn = order.copy(technicallyApproved = false, status = OrderStatus.REVIEW),
            now = now,
            actor = actor,
        )
        if (draft == null) return back
        // Each draft value is used only when it is usable: blank material, unparseable or
        // non-positive thickness, unparseable quantity and a missing or non-positive gross fall
        // back to the order. Date, tier and handover are always copied. Example: thickness "1,5"
        // parses to 1.5 and is stored as "1,5".
        return back.copy(
            material = draft.material.trim().ifBlank { order.material },
            thicknessMm = draft.thicknessMm.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }?.let { draft.thicknessMm } ?: order.thicknessMm,
            quantity = if (QuotePipeline.parsePieceCount(draft.quantity) != null) draft.quantity else order.quantity,
            requestedDeliveryDate = draft.requestedDeliveryDate,
            deliveryTier = draft.deliveryTier,
            handover = draft.handover,
            grossCents = grossCents?.takeIf { it > 0L } ?: order.grossCents,
        )
    }

    const val RECHECK =
        "Technische Prüfung erneut nötig: {0}. Der Auftrag geht zurück an die Technik; die veröffentlichten Versionen bleiben unverändert."

    /**
     * Returns an empty string when there is no previous version. Otherwise it compares that
     * version's calculated gross with the new one and formats both amounts through
     * QuoteCalculator.euro when they differ.
     */
    fun note(previous: QuoteOfferVersion?, newGrossCents: Long): String {
        previous ?: return ""
        val old = previous.calculationEvidence.grossCents
        return if (old == newGrossCents) {
            "Überarbeitung von ${previous.offerNumber} (Version ${previous.version}): Preis unverändert"
        } else {
            "Überarbeitung von ${previous.offerNumber} (Version ${previous.version}): Preis ${QuoteCalculator.euro(old)} → ${QuoteCalculator.euro(newGrossCents)}"
        }
    }

    const val ACCEPTED_BLOCK =
        "Angenommenes Angebot: Änderungen nur über einen eigenen Änderungsprozess, nicht über eine neue Angebotsversion."
    const val STATUS_BLOCK =
        "Für diesen Auftragsstatus ist keine neue Angebotsversion möglich."

    /**
     * Builds one canonical string per add-on so that the order of selections, option keys and
     * values, blank values and hash case cause no false differences. Example: options b="y,x" and
     * a="" give "a=;b=x,y".
     */
    private fun operations(addOns: AddOnOrder): List<String> =
        addOns.selections.sortedBy { it.serviceId }.map { selection ->
            val options = selection.options.toSortedMap().entries.joinToString(";") { (key, value) ->
                "$key=${value.split(',').filter { it.isNotBlank() }.sorted().joinToString(",")}"
            }
            "${selection.serviceId}|$options|${selection.amount.trim()}|${selection.drawingSha256.lowercase()}"
        }
}
