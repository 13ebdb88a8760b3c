/*
 * Prices a selection of add-on services for one part and gathers the lines into a quote with
 * totals and a schedule. quote prices each selection through line, sums the priced lines and
 * passes the services and their working days to AddOnNetwork.plan. line checks options, delivery
 * tier, lead time and part data, and collects findings in three lists. The lists decide the line
 * state, and only a line with no findings and a computed work amount gets prices. Priced model 2
 * lines are itemised by priceModel2. Model 1 lines are totalled inline.
 */
package com.selnotra.app.domain

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Pricing of add-on services for a part, pricing models 1 and 2.
 * Money exists only as integer cents and `BigDecimal`.
 *
 * Missing or invalid data withholds pricing instead of inventing a number:
 * such a line is reported as missing input, not available or review
 * required, and carries no cents.
 */
object AddOnPricing {

    /** Pricing model version of this release. */
    const val CURRENT_MODEL = 2

    /** Prices the complete selection plus the part master data. */
    fun quote(
        catalog: AddOnCatalog,
        order: AddOnOrder,
        part: AddOnPart,
        partDays: Int = 0
    ): AddOnQuote {
        // Lines keep the order of order.selections, and each selection is priced on its own
        // against the same order and part.
        val lines = order.selections.map { selection ->
            line(catalog, selection, order, part)
        }
        // Customer-parts orders add no part days; otherwise the part's own
        // days count, limited to 0..60.
        val addedDays = if (order.customerParts) 0 else partDays.coerceIn(0, 60)
        // An empty selection skips planning and yields no steps and zero extra working days.
        val network = if (lines.isEmpty()) {
            AddOnNetwork.Result(emptyList(), 0)
        } else {
            // Service ids go in selection order. associate keeps the later line's days if one
            // service id appears twice.
            AddOnNetwork.plan(
                catalog.services,
                lines.map { it.serviceId },
                lines.associate { it.serviceId to it.extraWorkingDays },
                addedDays
            )
        }
        // netCents counts only PRICED lines, so a quote with some lines on review shows a partial
        // net. complete is true for an empty selection, since all() on an empty list is true.
        return AddOnQuote(
            catalogVersion = catalog.version,
            catalogFingerprint = catalog.fingerprint,
            lines = lines,
            netCents = lines.filter { it.state == AddOnLineState.PRICED }
                .sumOf { it.netCents },
            extraWorkingDays = network.extraWorkingDays,
            complete = lines.all { it.state == AddOnLineState.PRICED },
            steps = network.steps,
            scheduleProblem = network.problem,
            partDays = addedDays
        )
    }

    /** Prices one selected service for the given order and part. */
    fun line(
        catalog: AddOnCatalog,
        selection: AddOnSelection,
        order: AddOnOrder,
        part: AddOnPart
    ): AddOnLine {
        // A missing or disabled service gives a NOT_AVAILABLE line with zero cents. Kind, name and
        // unit fall back to CUSTOM, the raw id and PIECE.
        val service = catalog.service(selection.serviceId)
        if (service == null || !service.enabled) {
            return AddOnLine(
                selection.serviceId,
                service?.kind ?: AddOnKind.CUSTOM,
                service?.name ?: selection.serviceId,
                emptyList(),
                service?.unit ?: AddOnUnit.PIECE,
                "",
                null,
                0, 0, 0, 0, 0, 0,
                null,
                AddOnLineState.NOT_AVAILABLE,
                listOf("Diese Leistung wird vom Betrieb nicht angeboten.")
            )
        }

        // Any pricingModel of 2 or above takes the model 2 path, including base choice by material
        // and itemised components.
        val model2 = service.pricingModel >= 2
        // Findings block pricing in this order of weight: not available, then missing input, then
        // review.
        val missing = mutableListOf<String>()
        val notAvailable = mutableListOf<String>()
        val review = mutableListOf<String>()

        // --- options ---
        // The picks of a group are a comma-separated list of option ids.
        val chosenOptions = mutableListOf<Pair<String, AddOnOption>>()
        for (group in service.optionGroups) {
            val enabled = group.enabledOptions
            // For example " a, b,,a " becomes [a, b]: blanks are dropped and repeated ids
            // collapse.
            val picks = (selection.options[group.id] ?: "")
                .split(',')
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
            // A required "ral" group with no enabled colour is reported as not available, not as
            // missing input, because the customer cannot pick anything.
            if (picks.isEmpty() && group.id == "ral" && group.required && enabled.isEmpty()) {
                notAvailable += "Derzeit ist keine RAL-Farbe freigegeben. " +
                    "Bitte wenden Sie sich an den Betrieb."
                continue
            }
            // An empty pick is missing input only when the group is required and has something to
            // choose. Optional or empty groups pass silently.
            if (picks.isEmpty()) {
                if (group.required && enabled.isNotEmpty()) {
                    missing += "Bitte ${group.label} wählen."
                }
                continue
            }
            // Several picks in a single-choice group reject the whole group, so none of its picks
            // reach chosenOptions.
            if (picks.size > 1 && !group.multiple) {
                notAvailable += "${group.label}: Diese Variante wird nicht angeboten."
                continue
            }
            for (pick in picks) {
                // Only enabled options match. Each unknown or disabled id adds the same finding,
                // and repeats are removed by distinct() at the end.
                val option = enabled.firstOrNull { it.id == pick }
                if (option == null) {
                    notAvailable += "${group.label}: Diese Variante wird nicht angeboten."
                } else {
                    chosenOptions += group.id to option
                }
            }
        }

        // Pairwise exclusions: a chosen option excluding another chosen one
        // names the pair instead of pricing through.
        for (i in chosenOptions.indices) {
            // Exclusions are written as "groupId:optionId" and checked in both directions. Each
            // conflicting pair adds one finding.
            for (j in i + 1 until chosenOptions.size) {
                val (groupA, a) = chosenOptions[i]
                val (groupB, b) = chosenOptions[j]
                if (a.excludes.contains("$groupB:${b.id}") ||
                    b.excludes.contains("$groupA:${a.id}")) {
                    notAvailable +=
                        "Nicht kombinierbar: ${a.displayLabel} + ${b.displayLabel}."
                }
            }
        }

        var fastDays: Int? = null
        var fastPercent: BigDecimal? = null
        // FAST and EXPRESS replace the processing time with the tier's days. Their surcharge
        // percent is null if it does not parse, and only priceModel2 receives it.
        when (order.tier) {
            DeliveryTier.STANDARD -> Unit
            DeliveryTier.FAST -> {
                fastDays = AddOnNumbers.days(service.fastDays)
                if (fastDays != null) {
                    fastPercent = AddOnNumbers.parse(service.fastSurchargePercent)
                } else {
                    notAvailable += "Schnellbearbeitung ist für diese " +
                        "Leistung nicht freigegeben."
                }
            }
            DeliveryTier.EXPRESS -> {
                fastDays = AddOnNumbers.days(service.expressDays)
                if (fastDays != null) {
                    fastPercent = AddOnNumbers.parse(service.expressSurchargePercent)
                } else {
                    notAvailable += "Expressbearbeitung ist für diese " +
                        "Leistung nicht freigegeben."
                }
            }
        }

        // Lead time: the tier's days, or the own processing time, plus the
        // waiting period. An unparsable value (-1) leaves the lead time open.
        val processingDays = fastDays
            ?: (if (service.processingDays.isNotBlank())
                (AddOnNumbers.days(service.processingDays) ?: -1) else null)
        // Example: processing "5" and blank waiting gives 5. Processing "x" gives -1 and leaves
        // the lead time open. Both blank also leaves it open.
        val waitingDays = if (service.waitingDays.isNotBlank())
            (AddOnNumbers.days(service.waitingDays) ?: -1) else null
        val lineDays: Int? = when {
            processingDays == -1 || waitingDays == -1 -> null
            processingDays == null && waitingDays == null -> null
            else -> (processingDays ?: 0) + (waitingDays ?: 0)
        }
        // An open lead time is a review finding, so such a line can never be PRICED.
        if (lineDays == null) {
            review += "Bearbeitungszeit ist nicht hinterlegt; der Termin " +
                "wird bei der technischen Prüfung bestätigt."
        }

        // --- part data ---
        val pieces = AddOnNumbers.pieces(part.pieces)
        // Unparsable pieces block pricing and also take PIECE units and the per-piece parts of the
        // range checks out of play.
        if (pieces == null) {
            missing += "Stückzahl angeben."
        }
        // Customer-supplied parts are refused per service, independent of the part days rule in
        // quote.
        if (order.customerParts && !service.acceptsCustomerParts) {
            notAvailable += "Für diese Leistung werden keine angelieferten " +
                "Teile angenommen."
        }

        // The part's material text is matched case-insensitively, after trimming, against the
        // library names.
        val catalogMaterial = MaterialLibrary.all.firstOrNull {
            it.name.equals(part.material.trim(), ignoreCase = true)
        }
        // A material price exists only for model 2 and a known material. An entry whose price does
        // not parse counts as none.
        val materialPrice = if (model2 && catalogMaterial != null) {
            service.materialPrices.firstOrNull {
                it.group.equals(catalogMaterial.group, ignoreCase = true)
            }?.let { entry ->
                AddOnNumbers.parse(entry.unitPriceCents)?.let { entry to it }
            }
        } else null
        // Material suitability is checked only when the service lists material groups.
        if (service.materialGroups.isNotEmpty()) {
            when {
                part.material.isBlank() -> missing += "Werkstoff angeben."
                catalogMaterial == null -> review += "Werkstoff ist nicht " +
                    "im Katalog; Eignung wird bei der technischen Prüfung geprüft."
                service.materialGroups.none {
                    it.equals(catalogMaterial.group, ignoreCase = true)
                } -> notAvailable += "Der Werkstoff wird für diese " +
                    "Leistung nicht angeboten."
            }
        }

        val minThickness = AddOnNumbers.parse(service.minThicknessMm)
        val maxThickness = AddOnNumbers.parse(service.maxThicknessMm)
        // Thickness is required only when at least one bound parses. Both bounds are inclusive.
        if (minThickness != null || maxThickness != null) {
            val thickness = AddOnNumbers.parse(part.thicknessMm)
            when {
                thickness == null -> missing += "Materialstärke angeben."
                (minThickness != null && thickness < minThickness) ||
                    (maxThickness != null && thickness > maxThickness) ->
                    notAvailable += "Die Materialstärke liegt außerhalb des " +
                        "zulässigen Bereichs."
            }
        }

        if (pieces != null) {
            // Pieces against the service's quantity range.
            val minPieces = AddOnNumbers.parse(service.minPieces)
            val maxPieces = AddOnNumbers.parse(service.maxPieces)
            val count = BigDecimal(pieces)
            // The piece range is inclusive at both ends, and an unparsable bound is no limit.
            if ((minPieces != null && count < minPieces) ||
                (maxPieces != null && count > maxPieces)) {
                notAvailable += "Die Menge liegt außerhalb des zulässigen Bereichs."
            }
        }

        // Dimension limit: the part's dimensions, sorted descending, against
        // the service's limits, sorted descending; an unset limit is
        // treated as unlimited.
        val limitValues = listOf(service.maxLengthMm, service.maxWidthMm, service.maxHeightMm)
            .map { AddOnNumbers.parse(it) }
        // The dimension check runs only when at least one limit parses. Then all three part
        // dimensions are required.
        if (limitValues.any { it != null }) {
            val dims = listOf(part.lengthMm, part.widthMm, part.heightMm)
                .map { AddOnNumbers.parse(it) }
            if (dims.any { it == null }) {
                missing += "Abmessungen des Teils angeben (Länge, Breite, Höhe)."
            } else {
                // Sorting both sides lets a part be turned. For example, 300×50×800 against limits
                // 1000, 400 and unset compares 800≤1E12, 300≤1000 and 50≤400, so it fits.
                val sorted = dims.filterNotNull().sortedDescending()
                // An unset limit becomes the largest bound and so takes the part's longest side.
                val bounds = limitValues.map { it ?: BigDecimal("1E12") }.sortedDescending()
                if (sorted.zip(bounds).any { (dimension, bound) -> dimension > bound }) {
                    notAvailable += "Das Teil ist für diese Bearbeitung zu groß."
                }
            }
        }

        // A drawing counts as present when its SHA-256 text is non-blank.
        if (service.requiresDrawing && selection.drawingSha256.isBlank()) {
            missing += "PDF-Zeichnung hochladen."
        }
        if (service.requiresDetails && selection.note.isBlank()) {
            missing += "Angaben zur Bearbeitung eintragen."
        }

        // --- base price determination ---
        var amountText = ""
        var amount: BigDecimal? = null
        // The amount is the quantity the base price is multiplied by. HOUR leaves it null, because
        // its work comes from time below.
        when (service.unit) {
            AddOnUnit.PIECE -> amount = pieces?.let { BigDecimal(it) }
            AddOnUnit.FLAT -> amount = BigDecimal.ONE
            AddOnUnit.METER, AddOnUnit.SQUARE_METER, AddOnUnit.KILOGRAM -> {
                // Zero or negative quantities count as not entered.
                amount = AddOnNumbers.parse(selection.amount)?.takeIf { it.signum() > 0 }
                if (amount == null) {
                    missing += "Menge in ${service.unit.label} angeben."
                }
            }
            AddOnUnit.HOUR -> Unit // the worked time is determined below
        }

        val options = chosenOptions.map { it.second }
        // Replacement prices are chosen options whose unitPriceCents parses.
        val replacements = options.filter { AddOnNumbers.parse(it.unitPriceCents) != null }
        // Model 2 does not choose between several replacement prices.
        val ambiguous = model2 && replacements.size > 1
        if (ambiguous) {
            review += "Mehrere Ersatzpreise gewählt; der Preis wird bei der " +
                "technischen Prüfung festgelegt."
        }
        var baseLine = AddOnComponentType.BASE
        var baseLabel = ""
        // HOUR services take the hourly rate as their own base. All other units take the unit
        // price.
        val ownBase = AddOnNumbers.parse(
            if (service.unit == AddOnUnit.HOUR) service.hourlyRateCents else service.unitPriceCents
        )
        // Model 1: the most expensive replacement price, else the own base
        // price. Model 2: a single replacement price, else the material
        // price, else the own base price.
        val baseCents: BigDecimal? = when {
            // Model 1 example: replacements 1200 and 1500 give 1500. With no replacement, the own
            // base applies, even if it is null.
            !model2 -> replacements.mapNotNull { AddOnNumbers.parse(it.unitPriceCents) }
                .maxOrNull() ?: ownBase
            // Several replacement prices in model 2 leave the base open, and the review finding is
            // already recorded above.
            ambiguous -> null
            replacements.size == 1 -> {
                baseLine = AddOnComponentType.VARIANT_BASE
                baseLabel = replacements[0].displayLabel
                AddOnNumbers.parse(replacements[0].unitPriceCents)
            }
            materialPrice != null -> {
                baseLine = AddOnComponentType.MATERIAL_BASE
                baseLabel = materialPrice.first.group
                materialPrice.second
            }
            else -> ownBase
        }

        var work: Long? = null
        var hourMinutes: BigDecimal? = null
        var hourStaff: BigDecimal? = null
        if (service.unit == AddOnUnit.HOUR) {
            // Minutes per piece must be positive to count.
            val taktziel = AddOnNumbers.parse(service.minutesPerPiece)
                ?.takeIf { it.signum() > 0 }
            // HOUR: minutes per piece times pieces take precedence over the
            // entered staff hours.
            val hours = AddOnNumbers.parse(selection.staffHours)
                ?.takeIf { it.signum() > 0 }
            when {
                // The "no price" finding is skipped when ambiguity already explains the missing
                // base.
                baseCents == null -> {
                    if (!ambiguous) {
                        review += "Für diese Leistung ist noch kein Preis " +
                            "hinterlegt; der Preis folgt nach der technischen Prüfung."
                    }
                }
                // Example: 6000 cents per hour, 3 minutes per piece and 50 pieces give
                // 6000×3×50/60 = 15000 cents, and the amount text is 150/60 = 2.50 hours.
                taktziel != null && pieces != null -> {
                    work = AddOnNumbers.cents(
                        baseCents.multiply(taktziel)
                            .multiply(BigDecimal(pieces))
                            .divide(SIXTY, 20, RoundingMode.HALF_UP)
                    )
                    amountText = AddOnNumbers.text(
                        taktziel.multiply(BigDecimal(pieces))
                            .divide(SIXTY, 2, RoundingMode.HALF_UP)
                    )
                    hourMinutes = taktziel
                }
                // Without minutes per piece or pieces, the entered staff hours times the hourly
                // rate give the work.
                hours != null -> {
                    work = AddOnNumbers.cents(baseCents.multiply(hours))
                    amountText = AddOnNumbers.text(hours)
                    hourStaff = hours
                }
                else -> review += "Die Arbeitszeit wird bei der technischen Prüfung festgelegt."
            }
        } else {
            // As in the HOUR branch, a missing base is reported unless ambiguity already covers
            // it.
            if (baseCents == null && !ambiguous) {
                review += "Für diese Leistung ist noch kein Preis hinterlegt; " +
                    "der Preis folgt nach der technischen Prüfung."
            }
            if (amount != null) {
                amountText = AddOnNumbers.text(amount)
            }
            // Work exists only when both the base and the amount are known. Otherwise the line
            // falls to review or missing input.
            if (baseCents != null && amount != null) {
                work = AddOnNumbers.cents(baseCents.multiply(amount))
            }
        }

        val optionLabels = options.map { it.displayLabel }
        // Not available outranks missing input, which outranks review. PRICED needs no finding at
        // all and a computed work amount.
        val state = when {
            notAvailable.isNotEmpty() -> AddOnLineState.NOT_AVAILABLE
            missing.isNotEmpty() -> AddOnLineState.MISSING_INPUT
            review.isEmpty() && work != null -> AddOnLineState.PRICED
            else -> AddOnLineState.REVIEW_REQUIRED
        }
        // Findings keep this order in the line, most serious first.
        val findings = notAvailable + missing + review

        // Only PRICED lines reach here, so work is set and baseCents was non-null when work was
        // computed.
        if (state == AddOnLineState.PRICED && work != null) {
            // Volume tiers: the largest reached tier counts; discounts over
            // 100% are ignored.
            val tierBasis = when (service.unit) {
                // FLAT and HOUR tiers count pieces, or 0 without them. Other units count the
                // entered amount.
                AddOnUnit.FLAT, AddOnUnit.HOUR -> BigDecimal(pieces ?: 0)
                else -> amount ?: BigDecimal.ZERO
            }
            // Example: tiers from 10 at 5% and from 50 at 10% give 10% for a basis of 60 and 5%
            // for 30. Tiers whose values do not parse are ignored.
            val discountPercent = service.tiers
                .mapNotNull { tier ->
                    AddOnNumbers.parse(tier.fromAmount)?.let { from ->
                        AddOnNumbers.parse(tier.discountPercent)?.let { from to it }
                    }
                }
                .filter { (from, percent) -> from <= tierBasis && percent <= HUNDRED }
                .maxByOrNull { it.first }?.second ?: BigDecimal.ZERO

            if (model2) {
                // baseCents is non-null here, because work is only computed from a non-null base.
                return priceModel2(
                    service, work, baseCents!!, baseLine, baseLabel, amountText,
                    amount, pieces ?: 0, hourMinutes, hourStaff,
                    chosenOptions.map { it.second }, discountPercent, order.tier,
                    fastPercent, optionLabels, lineDays
                )
            }

            // Model 1 takes the discount off the base work only.
            val discount = AddOnNumbers.cents(
                BigDecimal(work).multiply(discountPercent).divide(HUNDRED)
            )
            // Model 1 adds all option and service percentages and applies the sum once to the
            // discounted work.
            val percent = options.mapNotNull { AddOnNumbers.parse(it.surchargePercent) }
                .fold(BigDecimal.ZERO, BigDecimal::add)
                .add(
                    service.surcharges.mapNotNull { AddOnNumbers.parse(it.percent) }
                        .fold(BigDecimal.ZERO, BigDecimal::add)
                )
            // Example: work 10000 with 10% discount leaves 9000, and a 5% sum adds 450.
            val percentSurcharge = AddOnNumbers.cents(
                BigDecimal(work - discount).multiply(percent).divide(HUNDRED)
            )
            // For HOUR, the per-unit surcharge base is the hours text read back as a number, or
            // zero if it cannot be read.
            val unitBasis = if (service.unit == AddOnUnit.HOUR) {
                AddOnNumbers.parse(amountText.replace(',', '.')) ?: BigDecimal.ZERO
            } else {
                amount ?: BigDecimal.ZERO
            }
            val perUnit = AddOnNumbers.cents(
                service.surcharges.mapNotNull { AddOnNumbers.parse(it.perUnitCents) }
                    .fold(BigDecimal.ZERO, BigDecimal::add)
                    .multiply(unitBasis)
            )
            val flat = AddOnNumbers.cents(
                options.mapNotNull { AddOnNumbers.parse(it.flatSurchargeCents) }
                    .fold(BigDecimal.ZERO, BigDecimal::add)
                    .add(
                        service.surcharges.mapNotNull { AddOnNumbers.parse(it.perOrderCents) }
                            .fold(BigDecimal.ZERO, BigDecimal::add)
                    )
            )
            // A setup value that does not parse counts as zero.
            val setup = AddOnNumbers.parse(service.setupCents)?.let(AddOnNumbers::cents) ?: 0L
            val subtotal = work - discount + percentSurcharge + perUnit + flat + setup
            val minimum = AddOnNumbers.parse(service.minimumCents)?.let(AddOnNumbers::cents) ?: 0L
            // Example: a subtotal of 9500 against a minimum of 12000 adds a 2500 top-up. A
            // subtotal above the minimum adds nothing.
            val topUp = (minimum - subtotal).coerceAtLeast(0L)
            return AddOnLine(
                service.id, service.kind, service.name, optionLabels, service.unit,
                amountText, pieces, work, discount, percentSurcharge + perUnit + flat,
                setup, topUp, subtotal + topUp, lineDays, AddOnLineState.PRICED, emptyList()
            )
        }
        // A line that is not priced carries zero cents but keeps its amount text, pieces, lead
        // time and the findings without repeats.
        return AddOnLine(
            service.id, service.kind, service.name, optionLabels, service.unit,
            amountText, pieces, 0, 0, 0, 0, 0, 0, lineDays, state,
            findings.distinct()
        )
    }

    /**
     * Itemises a priced model 2 line as price components in a fixed order: base, option quantity
     * and piece prices, discount, percentages, per-unit and per-piece surcharges, order
     * surcharges, setup and minimum top-up. The line totals come from these components.
     */
    private fun priceModel2(
        service: AddOnService,
        baseWork: Long,
        baseCents: BigDecimal,
        baseLine: AddOnComponentType,
        baseLabel: String,
        amountText: String,
        amount: BigDecimal?,
        pieces: Int,
        taktziel: BigDecimal?,
        hours: BigDecimal?,
        options: List<AddOnOption>,
        discountPercent: BigDecimal,
        tier: DeliveryTier,
        rushPercent: BigDecimal?,
        optionLabels: List<String>,
        days: Int?
    ): AddOnLine {
        // A line without pieces arrives here with 0, so per-piece components come to zero.
        val quantity = BigDecimal(pieces)
        // A per-unit rate applies to the worked time (minutes per piece or
        // staff hours) or else to the amount.
        fun perQuantity(rate: BigDecimal): Long = AddOnNumbers.cents(
            if (taktziel != null) rate.multiply(taktziel).multiply(BigDecimal(pieces))
                .divide(SIXTY, 20, RoundingMode.HALF_UP)
            else if (hours != null) rate.multiply(hours)
            else rate.multiply(amount ?: BigDecimal.ZERO)
        )
        // The base component carries the work already computed in line, with the base price as its
        // rate text.
        val components = mutableListOf(
            AddOnPriceComponent(
                baseLine, baseLabel, baseWork, amountText, AddOnNumbers.text(baseCents)
            )
        )

        // Option add-ons: option-by-option per quantity, then
        // option-by-option per piece.
        for (option in options) {
            // Options whose per-unit add-on does not parse are skipped. The same holds for each
            // parse-and-continue loop below.
            val perUnit = AddOnNumbers.parse(option.addPerUnitCents) ?: continue
            components += AddOnPriceComponent(
                AddOnComponentType.VARIANT_UNIT, option.displayLabel,
                perQuantity(perUnit), amountText, AddOnNumbers.text(perUnit)
            )
        }
        for (option in options) {
            val perPiece = AddOnNumbers.parse(option.perPieceCents) ?: continue
            components += AddOnPriceComponent(
                AddOnComponentType.VARIANT_PIECE, option.displayLabel,
                AddOnNumbers.cents(perPiece.multiply(quantity)), pieces.toString(),
                AddOnNumbers.text(perPiece)
            )
        }
        // The discountable work is the base plus option quantity and piece prices, before any
        // surcharge.
        val work = components.sumOf { it.cents }

        // Discount on base plus options.
        val discountCents = AddOnNumbers.cents(
            BigDecimal(work).multiply(discountPercent).divide(HUNDRED)
        )
        // The discount is shown only when positive. It enters as a negative amount so that summing
        // the components nets it out.
        if (discountPercent.signum() > 0) {
            components += AddOnPriceComponent(
                AddOnComponentType.DISCOUNT, "", -discountCents, "",
                AddOnNumbers.text(discountPercent)
            )
        }
        // Every percentage is taken from this one discounted amount, so surcharges do not compound
        // on each other.
        val afterDiscount = BigDecimal(work - discountCents)
        fun percentOf(percent: BigDecimal): Long =
            AddOnNumbers.cents(afterDiscount.multiply(percent).divide(HUNDRED))

        // Percentages on the discounted work: options, surcharges, rush.
        for (option in options) {
            val percent = AddOnNumbers.parse(option.surchargePercent) ?: continue
            components += AddOnPriceComponent(
                AddOnComponentType.VARIANT_PERCENT, option.displayLabel,
                percentOf(percent), "", AddOnNumbers.text(percent)
            )
        }
        for (surcharge in service.surcharges) {
            val percent = AddOnNumbers.parse(surcharge.percent) ?: continue
            components += AddOnPriceComponent(
                AddOnComponentType.SURCHARGE_PERCENT, surcharge.label,
                percentOf(percent), "", AddOnNumbers.text(percent)
            )
        }
        // The rush component is labelled with the tier name and appears only when the tier's
        // percent parsed.
        if (rushPercent != null) {
            components += AddOnPriceComponent(
                AddOnComponentType.RUSH, tier.name, percentOf(rushPercent), "",
                AddOnNumbers.text(rushPercent)
            )
        }

        // Per-unit surcharges: perUnit x quantity, then perPiece x pieces.
        for (surcharge in service.surcharges) {
            // Per-unit surcharges use the same time-or-amount basis as the option quantity prices.
            val perUnit = AddOnNumbers.parse(surcharge.perUnitCents) ?: continue
            components += AddOnPriceComponent(
                AddOnComponentType.SURCHARGE_UNIT, surcharge.label,
                perQuantity(perUnit), amountText, AddOnNumbers.text(perUnit)
            )
        }
        for (surcharge in service.surcharges) {
            val perPiece = AddOnNumbers.parse(surcharge.perPieceCents) ?: continue
            components += AddOnPriceComponent(
                AddOnComponentType.SURCHARGE_PIECE, surcharge.label,
                AddOnNumbers.cents(perPiece.multiply(quantity)), pieces.toString(),
                AddOnNumbers.text(perPiece)
            )
        }

        // Order surcharges: once per order, options first.
        for (option in options) {
            val flat = AddOnNumbers.parse(option.flatSurchargeCents) ?: continue
            components += AddOnPriceComponent(
                AddOnComponentType.VARIANT_ORDER, option.displayLabel,
                AddOnNumbers.cents(flat), "", AddOnNumbers.text(flat)
            )
        }
        for (surcharge in service.surcharges) {
            val flat = AddOnNumbers.parse(surcharge.perOrderCents) ?: continue
            components += AddOnPriceComponent(
                AddOnComponentType.SURCHARGE_ORDER, surcharge.label,
                AddOnNumbers.cents(flat), "", AddOnNumbers.text(flat)
            )
        }
        // Setup is listed whenever it parses, even at zero.
        val setup = AddOnNumbers.parse(service.setupCents)?.let(AddOnNumbers::cents)
        if (setup != null) {
            components += AddOnPriceComponent(
                AddOnComponentType.SETUP, "", setup, "",
                AddOnNumbers.text(AddOnNumbers.parse(service.setupCents)!!)
            )
        }

        // openWork already includes the negative discount and the setup.
        val openWork = components.sumOf { it.cents }
        // Minimum top-up: the highest minimum of the service and the chosen
        // options applies.
        var minimumLabel = ""
        // The service minimum is the starting value. An option replaces it only if strictly
        // higher, and the label stays empty when the service minimum wins.
        var minimumValue = AddOnNumbers.parse(service.minimumCents)
        for (option in options) {
            val value = AddOnNumbers.parse(option.minimumCents)
            if (value != null && (minimumValue == null || value > minimumValue)) {
                minimumValue = value
                minimumLabel = option.displayLabel
            }
        }
        val minimum = minimumValue?.let(AddOnNumbers::cents) ?: 0L
        // Example: openWork 8000 against a highest minimum of 10000 adds a 2000 MINIMUM component.
        // minimumValue is non-null whenever topUp is positive.
        val topUp = (minimum - openWork).coerceAtLeast(0L)
        if (topUp > 0L) {
            components += AddOnPriceComponent(
                AddOnComponentType.MINIMUM, minimumLabel, topUp, "",
                AddOnNumbers.text(minimumValue!!)
            )
        }
        // The surcharge total covers option and service percentages, rush, per-unit and per-piece
        // surcharges, and order surcharges.
        val surcharges = components.filter {
            it.type !in setOf(
                AddOnComponentType.BASE,
                AddOnComponentType.MATERIAL_BASE,
                AddOnComponentType.VARIANT_BASE,
                AddOnComponentType.VARIANT_UNIT,
                AddOnComponentType.VARIANT_PIECE,
                AddOnComponentType.DISCOUNT,
                AddOnComponentType.SETUP,
                AddOnComponentType.MINIMUM
            )
        }.sumOf { it.cents }
        // The line total is openWork plus the top-up, and the components list is returned with the
        // line.
        return AddOnLine(
            service.id, service.kind, service.name, optionLabels, service.unit,
            amountText, pieces, work, discountCents, surcharges, setup ?: 0L,
            topUp, openWork + topUp, days, AddOnLineState.PRICED, emptyList(),
            components
        )
    }

    /** VAT in cents for a net amount; the rate is rounded to basis points
     *  and the result half-up. Missing, non-finite or out-of-range rates
     *  yield 0. */
    fun vatCents(netCents: Long, vatPercent: Double?): Long {
        // A rate outside 0..100, NaN, infinite or null yields 0 cents.
        if (vatPercent != null && vatPercent.isFinite() && vatPercent in 0.0..100.0) {
            val basisPoints = Math.rint(vatPercent * 100.0).toLong()
            // Example: 1250 cents at 19% gives basis points 1900, and (2375000+5000)/10000 = 238,
            // so 237.5 rounds up.
            return (netCents * basisPoints + 5000L) / 10000L
        }
        return 0L
    }

    /**
     * These constants are the divisors for percentages and for minutes to hours.
     */
    private val HUNDRED = BigDecimal("100")
    private val SIXTY = BigDecimal("60")
}
