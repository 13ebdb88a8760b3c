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
        // Throws IllegalArgumentException unless parts are supplied and at least one service is
        // chosen; isAddOnOnly tests the same condition, so every order created here is recognised
        // later.
        require(addOns.customerParts && !addOns.isEmpty) {
            "Eine reine Zusatzbearbeitung braucht angelieferte Teile und mindestens eine Leistung."
        }
        // Throws IllegalStateException when the add-ons were never calculated.
        val quote = checkNotNull(addOns.quote) { "Die Zusatzbearbeitungen sind nicht kalkuliert." }
        // Die erste Auswahl mit Zeichnung liefert die primäre Zeichnung des Auftrags.
        val firstDrawing = addOns.selections.firstOrNull { it.drawingPath.isNotBlank() }
        // The first two amounts are zero, so the totals come only from the add-on quote and the
        // VAT rate.
        val totals = AddOnTotals.of(
            0L,
            0L,
            quote,
            vatPercent,
        )
        // A blank company becomes "Direktanfrage"; the public id is kept only for "BS-" plus
        // exactly five digits, so "BS-00042" stays and "BS-42" gives an empty string.
        val order = LocalOrder(
            id = requestId,
            customerCompany = customerCompany.ifBlank { "Direktanfrage" },
            customerEmail = customerEmail,
            reference = reference,
            drawingName = firstDrawing?.drawingName ?: "",
            drawingPath = firstDrawing?.drawingPath ?: "",
            drawingMimeType = if (firstDrawing != null) "application/pdf" else "",
            drawingSizeBytes = firstDrawing?.drawingSizeBytes ?: 0L,
            material = addOns.partMaterial,
            thicknessMm = addOns.partThicknessMm,
            quantity = addOns.partPieces,
            requestedDeliveryDate = requestedDeliveryDate,
            deliveryTier = DeliveryTier.STANDARD,
            handover = handover,
            priceNetCents = totals.grossCents,
            addOns = addOns,
            customerNote = customerNote,
            ownerUserId = ownerUserId,
            status = OrderStatus.REQUESTED,
            createdAtEpochMs = now,
            publicId = requestId.takeIf { Regex("^BS-[0-9]{5}$").matches(it) }.orEmpty(),
        )
        return order
    }

    /** Erkennt die reine Zusatzbearbeitung eines bereits gespeicherten Auftrags verläßlich. */
    fun isAddOnOnly(order: LocalOrder): Boolean =
        order.addOns.customerParts && !order.addOns.isEmpty

    /** Lesbarer Text für eine Leistung aus Name, Optionen, Menge und Stückzahl. */
    fun describe(line: AddOnLine): String =
        buildList {
            // Example: name "X", options ["a", "b"], pieces 3 gives "X · a, b · 3 Stk.".
            add(line.name)
            if (line.optionLabels.isNotEmpty()) add(line.optionLabels.joinToString(", "))
            // The amount is shown only for units other than flat, hour and piece.
            if (line.amount.isNotBlank() && line.unit !in setOf(
                    AddOnUnit.FLAT,
                    AddOnUnit.HOUR,
                    AddOnUnit.PIECE
                )
            ) {
                add("${line.amount} ${line.unit.symbol}")
            }
            line.pieces?.let { add("$it Stk.") }
        }.joinToString(" · ")

    /** Lesbarer Berechnungsnachweis für eine reine Zusatzbearbeitung. Es gibt bewusst
     *  keinen Biegeplan. */
    fun evidence(order: LocalOrder, offered: AddOnQuote, vatPercent: Double, now: Long): QuoteCalculationEvidence {
        val totals = AddOnTotals.of(0, 0, offered, vatPercent)
        // Null unless the quantity parses as a positive integer; gross 10000 over "4" gives 2500.0
        // cents, unrounded.
        val perUnit = order.quantity.toIntOrNull()
            ?.takeIf { it > 0 }
            ?.let { totals.grossCents.toDouble() / it }
        return QuoteCalculationEvidence(
            generatedAtEpochMs = now,
            material = order.material,
            thicknessMm = order.thicknessMm,
            bendPoints = null,
            bendPlanStatus = "NOT_APPLICABLE_ADD_ONS_ONLY",
            feasibility = "NOT_APPLICABLE",
            pieces = order.quantity.toIntOrNull(),
            costBreakdown =
                com.selnotra.app.domain.QuoteCostBreakdown(
                    netCents = totals.netCents,
                    vatPercent = vatPercent,
                ),
            weightKg = null,
            areaM2 = null,
            cutLengthM = null,
            machineMinutes = null,
            priceAnchor = "",
            priceBasis = "",
            deliveryTier = order.deliveryTier.name,
            priceIsBinding = true,
            estimatedNetCents = totals.netCents,
            estimatedVatCents = totals.vatCents,
            estimatedGrossCents = totals.grossCents,
            perPieceGrossCents = perUnit,
            certificateRequested = true,
            certificatePriceSource = "BINDING",
            certificatePriceIssues = emptyList(),
            currencyCurve = "",
            generatorVersion = "ADD_ON_RULES_V${offered.catalogVersion}",
            calculationMode = "ADD_ONS_ONLY",
            quoteMode = "ADD_ONS",
            processSteps =
                offered.lines.map { line ->
                    QuoteProcessStepEvidence(
                        key = "ADDON_${line.serviceId.uppercase()}",
                        labelDe = describe(line),
                        state = QuoteProcessStepState.REQUIRED_AND_COSTED,
                        netCents = line.netCents.toDouble(),
                    )
                },
        )
    }

    /**
     * Angebot aus den angebotenen Leistungen. Der Netzplan wird für diese Leistungen neu
     * berechnet; ohne Netzplan zählen die Zusatztage der einzelnen Leistungen.
     */
    fun offered(order: AddOnOrder): AddOnQuote? {
        // Null when there is no quote or no line is offered.
        val quote = order.quote ?: return null
        val offered = AddOnGate.offeredLines(order, quote)
        if (offered.isEmpty()) return null
        // If replanning returns null, extra days are summed per line with missing values as 0 (2
        // and null give 2), and the steps are left empty.
        val network = AddOnNetwork.replan(
            liveSteps = quote.steps,
            serviceIds = offered.map { it.serviceId }.toSet(),
            partDays = quote.partDays,
        )
        // Net cents are summed again from the offered lines only.
        return quote.copy(
            lines = offered,
            addOnNetCents = offered.sumOf { it.netCents },
            extraWorkingDays = network?.extraWorkingDays ?: offered.sumOf { it.extraWorkingDays ?: 0 },
            offered = true,
            steps = network?.steps ?: emptyList(),
        )
    }
}
