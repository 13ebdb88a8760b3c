/*
 * Builds and describes customer-parts-only add-on orders. create turns a calculated AddOnOrder
 * into a REQUESTED LocalOrder, and offered narrows a quote to the lines AddOnGate lets through,
 * replanning its steps. evidence turns such an offered quote into calculation evidence with no
 * sheet, machine or minute data. describe formats one service line and supplies the process-step
 * labels in evidence. isAddOnOnly applies the same test that create requires, so orders created
 * here are recognised again once stored.
 */
package com.selnotra.app.domain

/** Factory and classification for CUSTOMER-PARTS order requests. */
object AddOnRequests {

    /**
     * Neue reine Zusatzbearbeitung. [requestId] wird nur dann als öffentliche Nummer
     * übernommen, wenn sie die Form BS-NNNNN hat.
     */
    fun create(
        requestId: String,
        addOns: AddOnOrder,
        customerCompany: String,
        customerEmail: String,
        ownerUserId: String,
        reference: String,
        customerNote: String,
        requestedDeliveryDate: String,
        vatPercent: Double?,
        now: Long,
        handover: Handover = Handover.DELIVERY,
    ): LocalOrder {
        // Throws IllegalArgumentException unless the customer supplies the parts and at least one
        // service is selected, matching isAddOnOnly.
        require(addOns.customerParts && !addOns.isEmpty) {
            "Eine reine Zusatzbearbeitung braucht angelieferte Teile und mindestens eine Leistung."
        }
        // The add-ons must already be priced; a missing quote throws IllegalStateException instead
        // of producing an order without a price.
        val quote = checkNotNull(addOns.quote) { "Die Zusatzbearbeitungen sind nicht kalkuliert." }
        // Die erste Auswahl mit Zeichnung liefert die primäre Zeichnung des Auftrags.
        val firstDrawing = addOns.selections.firstOrNull { it.drawingPath.isNotBlank() }
        val totals = AddOnTotals.of(
            0L,
            0L,
            quote,
            vatPercent,
        )
        // Without a drawing the file fields stay empty with size 0, and the PDF type is set only
        // when one exists. The request number keeps only ids like "BS-00042"; "BS-42" becomes an
        // empty string.
        return LocalOrder(
            id = requestId,
            company = customerCompany.ifBlank { "Direktanfrage" },
            email = customerEmail,
            reference = reference,
            fileName = firstDrawing?.drawingName ?: "",
            localFilePath = firstDrawing?.drawingPath ?: "",
            fileMimeType = if (firstDrawing != null) "application/pdf" else "",
            fileSizeBytes = firstDrawing?.drawingSizeBytes ?: 0L,
            material = addOns.partMaterial,
            thicknessMm = addOns.partThicknessMm,
            quantity = addOns.partPieces,
            requestedDeliveryDate = requestedDeliveryDate,
            deliveryTier = DeliveryTier.STANDARD,
            handover = handover,
            grossCents = totals.grossCents,
            addOns = addOns,
            customerNote = customerNote,
            ownerUserId = ownerUserId,
            status = OrderStatus.REQUESTED,
            createdAt = now,
            requestNumber = requestId.takeIf { Regex("^BS-[0-9]{5}$").matches(it) }.orEmpty(),
        )
    }

    /** Erkennt die reine Zusatzbearbeitung eines bereits gespeicherten Auftrags verläßlich. */
    fun isAddOnOnly(order: LocalOrder): Boolean =
        order.addOns.customerParts && !order.addOns.isEmpty

    /** Lesbarer Text für eine Leistung aus Name, Optionen, Menge und Stückzahl. */
    fun describe(line: AddOnLine): String =
        buildList {
            add(line.name)
            if (line.optionLabels.isNotEmpty()) add(line.optionLabels.joinToString(", "))
            // The amount is shown only when it is not blank and the unit is not flat, hour or
            // piece.
            if (line.amount.isNotBlank() && line.unit !in setOf(
                    AddOnUnit.FLAT,
                    AddOnUnit.HOUR,
                    AddOnUnit.PIECE
                )
            ) {
                // For example, name, one option, amount 12 and 5 pieces join as "name · option ·
                // 12 <symbol> · 5 Stk.".
                add("${line.amount} ${line.unit.symbol}")
            }
            // Null pieces add nothing.
            line.pieces?.let { add("$it Stk.") }
        }.joinToString(" · ")

    /** Lesbarer Berechnungsnachweis für eine reine Zusatzbearbeitung. Es gibt bewusst
     *  keinen Biegeplan. */
    fun evidence(order: LocalOrder, offered: AddOnQuote, vatPercent: Double, now: Long): QuoteCalculationEvidence {
        // Uses the same argument pattern as create, so the totals depend only on the offered quote
        // and the VAT rate.
        val totals = AddOnTotals.of(0, 0, offered, vatPercent)
        // A per-piece gross exists only for a positive numeric quantity, for example 12000 cents
        // over "4" gives 3000.0, while "0", "" or "abc" give null.
        val perUnit = order.quantity.toIntOrNull()
            ?.takeIf { it > 0 }
            ?.let { totals.grossCents.toDouble() / it }
        // No sheet is cut or bent here: area, machines and minutes stay empty, the price comes
        // from the add-on rules of the catalog version.
        return QuoteCalculationEvidence(
            calculatedAtEpochMs = now,
            material = order.material,
            thicknessMm = order.thicknessMm,
            flatAreaMm2 = null,
            flatSource = "",
            materialRateSource = "",
            quantity = order.quantity.toIntOrNull(),
            costBreakdown = QuoteCostBreakdown(
                deliveredNetCents = totals.netCents,
                vatPercent = vatPercent,
            ),
            cutMinutes = null,
            bendMinutes = null,
            setupMinutes = null,
            countersinkMinutes = null,
            laserMachine = "",
            brakeMachine = "",
            deliveryTier = order.deliveryTier.name,
            parametersConfirmed = true,
            netCents = totals.netCents,
            vatCents = totals.vatCents,
            grossCents = totals.grossCents,
            grossCentsPerPiece = perUnit,
            binding = true,
            status = "NOT_APPLICABLE_ADD_ONS_ONLY",
            missingInputs = emptyList(),
            reason = "",
            priceSource = "ADD_ON_RULES_V${offered.catalogVersion}",
            manufacturingProcess = "ADD_ONS_ONLY",
            processSteps =
                offered.lines.map { line ->
                    QuoteProcessStepEvidence(
                        code = "ADDON_${line.serviceId.uppercase()}",
                        label = describe(line),
                        state = QuoteProcessStepState.REQUIRED_AND_COSTED,
                        costCents = line.netCents.toDouble(),
                    )
                },
        )
    }

    /**
     * Angebot aus den angebotenen Leistungen. Der Netzplan wird für diese Leistungen neu
     * berechnet; ohne Netzplan zählen die Zusatztage der einzelnen Leistungen.
     */
    fun offered(order: AddOnOrder): AddOnQuote? {
        // An order without a quote has nothing to offer.
        val quote = order.quote ?: return null
        val offered = AddOnGate.offeredLines(order, quote)
        // Returning null here means callers never receive a quote with no lines.
        if (offered.isEmpty()) return null
        // Recomputes the step network from the quote's steps, keeping only the offered services;
        // it may return null.
        val network = AddOnNetwork.replan(
            steps = quote.steps,
            keep = offered.map { it.serviceId }.toSet(),
            partDays = quote.partDays,
        )
        // Net is the sum of the offered lines, for example 2000 and 3500 cents give 5500. Without
        // a network, the extra days are the per-line days with null counted as 0, and the steps
        // are cleared.
        return quote.copy(
            lines = offered,
            netCents = offered.sumOf { it.netCents },
            extraWorkingDays = network?.extraWorkingDays ?: offered.sumOf { it.extraWorkingDays ?: 0 },
            steps = network?.steps ?: emptyList(),
        )
    }
}
