/*
 * Prices a quote draft through one private path. calc plans shop times with ShopTimeCalculator and
 * hands tube parts to TubeLaser and all other parts to sheet. sheet sums material, laser or punch,
 * bending, countersinking, engraving, setup and logistics, applies the delivery multiplier and
 * VAT, and collects the reasons that keep a price non-binding. calculate returns that result with
 * its fixed parts, while evidence wraps the same calculation into a record with rate sources and
 * process steps. The mass helpers turn flat area, thickness and catalog density into kilograms,
 * and isBindingComputable checks the draft's inputs without pricing it.
 */
package com.selnotra.app.domain

import kotlin.math.round

/**
 * Price of a quote draft, in whole cents: material from the sheet mass and MaterialRates, laser
 * (base, cut metres, pierces/notches, machine time), bends, countersinks, engraving, setup,
 * logistics, then the delivery-tier multiplier and VAT. Tube parts go through [TubeLaser.quote].
 * A price is binding only when no reason to doubt it remains and the shop parameters are
 * confirmed for the current equipment (ShopParameterApproval).
 */
object QuoteCalculator {

    /**
     * One-off parts of a position's net, before the delivery [multiplier]: logistics, and the
     * laser base per run that positions of the same material and thickness share (OrderQuote).
     */
    data class FixedParts(val logisticsCents: Double, val sharedPerRunCents: Double, val multiplier: Double)

    /** Flat sheet area per piece and its mass; both 0 when not known. */
    data class SheetMass(val areaMm2: Double, val kilograms: Double)

    /**
     * Internal bundle of one calculation run, so calculate and evidence read the same numbers;
     * flatAreaMm2 is null for tube parts and when no flat area is known, and flatSource is blank
     * in the latter case.
     */
    private class Calc(
        val result: QuoteResult,
        val fixed: FixedParts,
        val missing: List<String>,
        val steps: List<QuoteProcessStepEvidence>,
        val flatAreaMm2: Double?,
        val flatSource: String,
    )

    /** German money text: "1234,56 €", never grouped with '.' (exports turn '.' into ','). */
    fun euro(cents: Long): String = ShopMoney.centsToEuro(cents.toString()) + " €"

    /**
     * Shows the net price after the delivery multiplier, without VAT.
     */
    fun priceLabel(r: QuoteResult): String = euro(r.netCents)

    /** Prices [draft] with the shop's [rules], machines and tools. */
    fun calculate(
        draft: QuoteDraft,
        rules: PricingRules,
        machines: List<MachineProfile>,
        tools: List<ToolSetup> = emptyList(),
    ): Pair<QuoteResult, FixedParts> = calc(draft, rules, machines, tools).let { it.result to it.fixed }

    /** Record of the calculation for the offer and the order (what fed the price, and why it is (not) binding). */
    fun evidence(
        draft: QuoteDraft,
        rules: PricingRules,
        machines: List<MachineProfile>,
        tools: List<ToolSetup> = emptyList(),
        now: Long = System.currentTimeMillis(),
    ): QuoteCalculationEvidence {
        // Runs the full calculation once, so the record holds the same figures calculate would
        // return for these inputs.
        val c = calc(draft, rules, machines, tools)
        val r = c.result
        // Null when the quantity is no valid piece count; grossCentsPerPiece is then null too,
        // while the price itself was computed for one piece.
        val count = QuotePipeline.parsePieceCount(draft.quantity)
        // True when the stored material rates hold an entry whose name matches the catalog name of
        // the draft's material, ignoring case.
        val stored = MaterialRates.parse(rules.materialRatesJson).any { it.name.equals(MaterialLibrary.knownName(draft.material), true) }
        return QuoteCalculationEvidence(
            calculatedAtEpochMs = now,
            material = draft.material,
            thicknessMm = draft.thicknessMm,
            flatAreaMm2 = c.flatAreaMm2,
            flatSource = c.flatSource,
            materialRateSource = when {
                // An unknown material has no rate source; a known one reads as a shop setting when
                // stored, else as the catalog default.
                MaterialLibrary.resolveOrNull(draft.material) == null -> ""
                stored -> "BETRIEBSEINSTELLUNG"
                else -> "KATALOGSTANDARD"
            },
            quantity = count,
            costBreakdown = r.costBreakdown,
            cutMinutes = r.times.cutMin,
            bendMinutes = r.times.bendMin,
            setupMinutes = r.times.setupMin,
            countersinkMinutes = r.times.countersinkMin,
            laserMachine = r.times.laserLabel,
            brakeMachine = r.times.brakeLabel,
            deliveryTier = draft.deliveryTier.name,
            parametersConfirmed = ShopParameterApproval.isConfirmed(rules, r.times),
            netCents = r.netCents,
            vatCents = r.vatCents,
            grossCents = r.grossCents,
            grossCentsPerPiece = count?.let { r.grossCents.toDouble() / it },
            binding = r.binding,
            status = if (r.binding) "BINDING" else "NON_BINDING",
            missingInputs = c.missing,
            reason = r.reason,
            processScope = draft.processScope.name,
            manufacturingProcess = ManufacturingProcess.of(draft).name,
            processSteps = c.steps,
        )
    }

    /**
     * Chooses the tube path or the sheet path; both plan times on a draft whose quantity is the
     * parsed count or 1, while exactCount keeps the null for the reasons.
     */
    private fun calc(draft: QuoteDraft, rules: PricingRules, machines: List<MachineProfile>, tools: List<ToolSetup>): Calc {
        val process = ManufacturingProcess.of(draft)
        val exactCount = QuotePipeline.parsePieceCount(draft.quantity)
        // Without a piece count the rate for one piece is shown, never as binding.
        val counted = draft.copy(quantity = (exactCount ?: 1).toString())
        if (process == ManufacturingProcess.TUBE_LASER) {
            val times = ShopTimeCalculator.plan(counted, machines, tools, rules)
            val r = TubeLaser.quote(draft, rules, times)
            val b = r.costBreakdown
            val missing = TubeLaser.missingRates(rules, times)
            val step = QuoteProcessStepEvidence(
                "TUBE_LASER", "Rohrlaserschneiden",
                if (missing.isEmpty()) QuoteProcessStepState.REQUIRED_AND_COSTED else QuoteProcessStepState.REQUIRED_COST_MISSING,
                b.laserCostCents,
            )
            // Tube parts share no laser base here (0.0); missing logistics counts as 0 and a
            // missing multiplier as 1, and no flat area is recorded.
            return Calc(r, FixedParts(b.logisticsCents ?: 0.0, 0.0, b.deliveryMultiplier ?: 1.0), missing, listOf(step), null, "TUBE_PROFILE")
        }
        // An open process scope is priced as cutting, plus bending when the part has bends.
        val scopeOpen = draft.processScope == ProcessScope.UNKNOWN
        // Only the time plan and the sheet pricing see the filled-in scope; bendPossible is asked
        // of the original draft, so a part with two bend lines and an open scope is planned as
        // BOTH.
        val scoped = if (!scopeOpen) counted
        else counted.copy(processScope = if (bendPossible(draft)) ProcessScope.BOTH else ProcessScope.CUT)
        val times = ShopTimeCalculator.plan(scoped, machines, tools, rules)
        return sheet(scoped, exactCount, scopeOpen, process == ManufacturingProcess.PUNCH, rules, times)
    }

    /**
     * Sums every cost part in cents as doubles and rounds only once, at the net; a missing hourly
     * rate counts as 0 in the sum but is listed in missing, which keeps the price non-binding.
     */
    private fun sheet(
        draft: QuoteDraft,
        exactCount: Int?,
        scopeOpen: Boolean,
        punch: Boolean,
        rules: PricingRules,
        times: JobTimes,
    ): Calc {
        val qty = exactCount ?: 1
        val cut = draft.processScope.includesCut
        val bend = draft.processScope.includesBend
        val grade = MaterialLibrary.resolveOrNull(draft.material)
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }

        // Material: finished sheet mass plus waste, at the rate for material and thickness.
        val measured = sheetMass(draft)
        // The estimated flat pattern is used only when nothing was measured, and its use adds the
        // estimated-area reason.
        val estimated = if (measured.areaMm2 > 0.0) null else estimatedSheetMass(draft).takeIf { it.areaMm2 > 0.0 }
        val mass = estimated ?: measured
        val rate = MaterialRates.centsPerKg(rules, draft.material, draft.thicknessMm)
        val wastePercent = rules.materialWastePercent.trim().replace(',', '.').toDoubleOrNull()
            ?.takeIf { it.isFinite() && it >= 0.0 }
        // Worked example: 250 000 mm² at 1 mm and 7.85 kg/dm³ give 1.9625 kg; 10 % waste makes
        // that 2.15875 kg per piece, and 4 pieces at 200 cents/kg give 1727 cents. A blank,
        // unreadable or negative waste figure counts as 0 % and is reported missing.
        val kgPerPiece = mass.kilograms * (1.0 + (wastePercent ?: 0.0) / 100.0)
        val material = kgPerPiece * qty * rate

        // Laser (or punch): base per run, cut metres, pierce/notch surcharges and machine time.
        val laserRate = if (punch) enteredCents(rules.punchHourCents)
        else times.machineLaserRateCentsPerHour ?: enteredCents(rules.laserHourCents)
        // The base and the metre rate apply only to laser cutting, with 7250.0 and 180.0 passed to
        // parseNumber as fallbacks.
        val laserBase = if (cut && !punch) ShopMoney.parseNumber(rules.laserBaseCents, 7250.0) else 0.0
        val cutRate = if (cut && !punch) ShopMoney.parseNumber(rules.cutRateCentsPerMeter, 180.0) else null
        val cutMm = if (cut) CutFeatureCounts.cutLengthMm(draft).coerceAtLeast(0.0) else 0.0
        val features = if (punch) 0.0 else CutFeatureCounts.surchargeCents(draft, rules, qty)
        val laserTime = times.cutMin / 60.0 * (laserRate ?: 0.0)
        // E.g. a 1200 mm cut on 4 pieces at 180 cents/m gives 864 cents, and 6 cutting minutes at
        // 9000 cents/h add 900 cents, on top of the base and the feature surcharges.
        val laser = laserBase + cutMm / 1000.0 * qty * (cutRate ?: 0.0) + features + laserTime

        // Bending: a price per bend and piece plus the brake time.
        val bends = if (bend) bendCount(draft) else 0
        val bendPerOperation = ShopMoney.parseNumber(rules.bendPerPartCents, 500.0)
        val bendRate = times.machineBendRateCentsPerHour ?: enteredCents(rules.bendHourCents)
        // E.g. 2 bends on 4 pieces at 500 cents each give 4000 cents before brake time; bends is 0
        // when the scope excludes bending.
        val bendCost = bends * qty * bendPerOperation + times.bendMin / 60.0 * (bendRate ?: 0.0)

        val countersinkRate = enteredCents(rules.countersinkHourCents)
        val countersink = times.countersinkMin / 60.0 * (countersinkRate ?: 0.0)
        val engraving = EngravingCost.of(draft, rules, qty, laserRate)

        // The flat setup charge is the minimum, as in TubeLaser.
        val setupRate = enteredCents(rules.setupHourCents)
        val timedSetup = if (setupRate != null && times.setupMin > 0) times.setupMin / 60.0 * setupRate else 0.0
        val fixedSetup = ShopMoney.parseNumber(rules.setupCents, 3000.0)
        // Timed setup counts only with an entered rate and planned minutes: 45 min at 6000 cents/h
        // give 4500 cents, which beats a 3000 cents flat charge.
        val setup = maxOf(fixedSetup, timedSetup)
        val logistics = ShopMoney.parseNumber(rules.logisticsCentsFor(draft.handover), 2400.0)

        val raw = (material + laser + bendCost + countersink + (engraving?.costCents ?: 0.0) + setup + logistics)
            .coerceAtLeast(0.0)
        val multiplier = rules.multiplier(draft.deliveryTier)
        // Rounding happens once, at the delivered net: a raw 10000 cents with multiplier 1.2 give
        // 12000.
        val net = round(raw * multiplier).toLong()
        val vatPct = rules.vatPercent.replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it in 0.0..100.0 }
        // A VAT percentage that is unreadable or outside 0–100 is charged as 0 and stays null in
        // the breakdown; at 19 % a 12000 cents net gives 2280 VAT and 14280 gross.
        val vat = vatPct?.let { round(net * (it / 100.0)).toLong() } ?: 0L

        // A rate counts as missing only when its step has planned minutes, so a step with zero
        // minutes needs no rate.
        val laserMissing = cut && times.cutMin > 0.0 && laserRate == null
        val bendMissing = bends > 0 && times.bendMin > 0.0 && bendRate == null
        val countersinkMissing = times.countersinkMin > 0.0 && countersinkRate == null
        val missing = buildList {
            // Punching reports its own missing rates in place of the laser message.
            if (punch) addAll(Punching.missingRates(rules))
            else if (laserMissing) add("Laser-Stundensatz fehlt")
            if (bendMissing) add("Kant-Stundensatz fehlt")
            if (countersinkMissing) add("Senk-Stundensatz fehlt")
            // The setup rate is required even when no setup minutes are planned.
            if (setupRate == null) add("Rüst-Stundensatz fehlt")
            if (wastePercent == null) add("Verschnittzuschlag fehlt; Materialverbrauch basiert sonst nur auf Fertigteilgewicht")
            if (MaterialRates.ownPriceMissing(rules, draft.material, draft.thicknessMm)) add("Materialpreis für eigenen Werkstoff fehlt")
            engraving?.missing?.let(::addAll)
        }
        // Every missing entry is also a reason; distinct drops repeats, e.g. a review note with
        // the same text as another reason.
        val reasons = buildList {
            if (exactCount == null) add("Stückzahl fehlt. Gezeigt ist der Satz für 1 Stück")
            if (scopeOpen) add("Bearbeitungsumfang nicht festgelegt; gerechnet ist " + if (bend) "Schneiden und Kanten" else "Schneiden")
            if (QuotePipeline.dwgWithoutGeometry(draft)) add("DWG ohne verwendbare Geometrie")
            if (!DxfUnits.allowsBinding(draft)) add("DXF-Einheit nicht bestätigt")
            if (grade == null) add("Werkstoff unbekannt — Material nicht im Preis")
            if (thickness == null) add("Blechdicke fehlt")
            // Unknown material and missing thickness have their own reasons, so this one covers
            // only a known grade with a thickness but no flat area.
            if (grade != null && thickness != null && mass.areaMm2 <= 0.0) add("Blechfläche nicht gemessen — Material nicht im Preis")
            if (estimated != null) add("Blechfläche nur geschätzt")
            if (cut && cutMm <= 0.0) add("Schnittlänge nicht gemessen")
            if (cut && !punch && thickness != null && times.laserLabel.isBlank()) add("Kein passender Laser im Maschinenpark")
            if (bends > 0 && thickness != null && times.brakeLabel.isBlank()) add("Keine passende Abkantpresse im Maschinenpark")
            addAll(missing)
            // The trailing dot is trimmed because the reasons are later joined with ". ".
            if (!times.binding && times.reviewNote.isNotBlank()) add(times.reviewNote.trimEnd('.'))
            if (!ShopParameterApproval.isConfirmed(rules, times)) {
                add("Kalkulationsparameter sind für den aktuellen Wert- und Maschinenstand nicht betrieblich bestätigt")
            }
        }.distinct()
        // Binding needs no reason at all and a positive net; otherwise the reasons are joined and
        // marked as not binding.
        val binding = reasons.isEmpty() && net > 0
        val reason = if (binding) "" else reasons.joinToString(". ") + ". Unverbindlich."

        // Fields for steps outside the scope are null rather than 0; the material rate and cost
        // need a known grade, and without one massOf already yields 0 kg.
        val breakdown = QuoteCostBreakdown(
            materialRateCentsPerKg = rate.takeIf { grade != null },
            materialWeightKgPerPiece = mass.kilograms.takeIf { it > 0.0 },
            materialConsumptionKgPerPiece = kgPerPiece.takeIf { it > 0.0 },
            materialWastePercent = wastePercent,
            materialCostCents = material.takeIf { grade != null && mass.kilograms > 0.0 },
            cutLengthMm = cutMm.takeIf { cut },
            laserHourlyRateCents = laserRate.takeIf { cut },
            laserBaseCents = laserBase.takeIf { cut && !punch },
            cutRateCentsPerMeter = cutRate,
            featureSurchargeCents = features.takeIf { cut && !punch },
            laserCostCents = laser.takeIf { cut },
            bendCountPerPiece = bends.takeIf { bend },
            bendHourlyRateCents = bendRate.takeIf { bends > 0 },
            bendPerOperationCents = bendPerOperation.takeIf { bends > 0 },
            bendCostCents = bendCost.takeIf { bend },
            setupHourlyRateCents = setupRate,
            fixedSetupCents = fixedSetup,
            setupCostCents = setup,
            logisticsCents = logistics,
            countersinkHourlyRateCents = countersinkRate.takeIf { times.mechanicalCountersinks > 0 },
            countersinkCostCents = countersink.takeIf { times.mechanicalCountersinks > 0 },
            engraveElements = engraving?.work?.elements,
            engravePathMm = engraving?.work?.pathMm,
            engraveAreaMm2 = engraving?.work?.areaMm2,
            engraveTextChars = engraving?.work?.textChars,
            engraveMinutes = engraving?.minutesPerPiece?.let { it * qty },
            engraveElementCents = engraving?.elementCents,
            engraveHourlyRateCents = engraving?.hourlyRateCents,
            engraveCostCents = engraving?.costCents,
            preDeliveryNetCents = raw,
            deliveryMultiplier = multiplier,
            deliveredNetCents = net,
            vatPercent = vatPct,
            laserRateSource = when {
                // Rate sources are blank for steps that are not performed; a punch has a source
                // only when its rate is entered.
                !cut -> ""
                punch -> if (laserRate != null) "BETRIEBSSTANDARD" else ""
                else -> times.laserRateSource.ifBlank { "BETRIEBSSTANDARD" }
            },
            bendRateSource = if (bends > 0) times.bendRateSource.ifBlank { "BETRIEBSSTANDARD" } else "",
            setupRateSource = if (setupRate != null) "BETRIEBSSTANDARD" else "",
        )

        // An open scope marks every required step UNCLEAR before cost gaps are checked, and steps
        // that are not required carry no cost.
        fun step(code: String, label: String, required: Boolean, costMissing: Boolean, cost: Double?) = QuoteProcessStepEvidence(
            code, label,
            when {
                scopeOpen && required -> QuoteProcessStepState.UNCLEAR
                !required -> QuoteProcessStepState.NOT_REQUIRED
                costMissing -> QuoteProcessStepState.REQUIRED_COST_MISSING
                else -> QuoteProcessStepState.REQUIRED_AND_COSTED
            },
            cost.takeIf { required },
        )
        // Countersinking also counts as uncosted when its time status is UNKNOWN, even with a rate
        // entered.
        val steps = listOf(
            if (punch) step("PUNCH", "Stanzen", cut, laserRate == null, laser)
            else step("LASER_CUT", "Laserschneiden", cut, laserMissing, laser),
            step("BEND", "Kanten", bends > 0, bendMissing, bendCost),
            step("COUNTERSINK", "Senken", times.mechanicalCountersinks > 0, countersinkMissing || times.countersinkTimeStatus == "UNKNOWN", countersink),
            step("ENGRAVE", "Gravieren", engraving != null, engraving?.missing?.isNotEmpty() == true, engraving?.costCents),
        )
        val result = QuoteResult(net, vat, net + vat, times, binding, reason, breakdown)
        // The laser base is 0 for punching or when nothing is cut, so no run base is shared then.
        return Calc(
            result = result,
            fixed = FixedParts(logistics, laserBase, multiplier),
            missing = missing,
            steps = steps,
            flatAreaMm2 = mass.areaMm2.takeIf { it > 0.0 },
            flatSource = when {
                // A blank source on the draft falls back to ESTIMATED or MEASURED, depending on
                // which flat pattern fed the mass.
                estimated != null -> draft.estimatedFlatSource.ifBlank { "ESTIMATED" }
                mass.areaMm2 > 0.0 -> draft.flatExtentSource.ifBlank { "MEASURED" }
                else -> ""
            },
        )
    }

    /** Chargeable bends per piece: the per-part bend table when there is one, else the bend lines. */
    private fun bendCount(draft: QuoteDraft): Int =
        if (BendRecords.stored(draft).isNotEmpty()) BendRecords.relevant(draft).size
        else maxOf(draft.detectedBendLines, BendInputs.bendCount(draft)).coerceAtLeast(0)

    /** Measured flat sheet of one piece: the file's area, else the measured flat extent. */
    fun sheetMass(draft: QuoteDraft): SheetMass {
        // A DWG without usable geometry gives no mass, even when its area fields are filled.
        if (QuotePipeline.dwgWithoutGeometry(draft)) return SheetMass(0.0, 0.0)
        // The file's area takes precedence; the measured length times width is used only when the
        // area is blank or not positive.
        val area = positive(draft.areaMm2) ?: product(draft.measuredFlatLengthMm, draft.measuredFlatWidthMm) ?: 0.0
        return massOf(draft, area)
    }

    /** Estimated flat sheet of one piece (from the estimated flat pattern); 0 when there is none. */
    fun estimatedSheetMass(draft: QuoteDraft): SheetMass {
        val area = positive(draft.estimatedFlatAreaMm2)
            ?: product(draft.estimatedFlatLengthMm, draft.estimatedFlatWidthMm) ?: 0.0
        return massOf(draft, area)
    }

    /** "0,250 m² Abwicklung · 1,96 kg Material je Stück", the weight line of offers. */
    fun sheetLine(m: SheetMass): String {
        if (m.areaMm2 <= 0.0) return "Ohne gemessene Abwicklung ist kein Materialgewicht in der Kalkulation."
        return "%.3f m² Abwicklung · %.2f kg Material je Stück".format(java.util.Locale.GERMANY, m.areaMm2 / 1_000_000.0, m.kilograms)
    }

    /** Whether the draft carries what a binding manufacturing price needs: known material, thickness, measured flat and cut, usable bends. */
    fun isBindingComputable(draft: QuoteDraft): Boolean {
        // The checks run in order; a tube part needs only a known material and a decodable tube
        // specification.
        if (MaterialLibrary.resolveOrNull(draft.material) == null) return false
        if (ManufacturingProcess.of(draft) == ManufacturingProcess.TUBE_LASER) return TubeProfile.decode(draft.tubeSpec) != null
        if (positive(draft.thicknessMm) == null || QuotePipeline.dwgWithoutGeometry(draft)) return false
        // Only the measured flat counts here; an estimated flat alone does not make a draft
        // computable.
        if (sheetMass(draft).areaMm2 <= 0.0) return false
        // A bend-only scope needs no cut length, and any bend line needs an effective K-factor.
        if (draft.processScope != ProcessScope.BEND && CutFeatureCounts.cutLengthMm(draft) <= 0.0) return false
        return draft.detectedBendLines <= 0 || KFactorRule.effective(draft) != null
    }

    /** Whether the part has bends to be made on a brake (sheet parts with bend lines or a flange chain). */
    fun bendPossible(draft: QuoteDraft): Boolean =
        ManufacturingProcess.of(draft) != ManufacturingProcess.TUBE_LASER &&
            (draft.detectedBendLines > 0 || BendInputs.bendCount(draft) > 0)

    // mm² / 1,000,000 gives m², times thickness in mm gives dm³, times kg/dm³ gives kg.
    private fun massOf(draft: QuoteDraft, areaMm2: Double): SheetMass {
        val thickness = positive(draft.thicknessMm)
        val density = MaterialLibrary.resolveOrNull(draft.material)?.densityKgDm3
        // E.g. 250 000 mm² at 2 mm and 7.85 kg/dm³: 0.25 × 2 × 7.85 = 3.925 kg; a missing
        // thickness or unknown material gives 0 kg but keeps the area.
        val kg = if (areaMm2 > 0.0 && thickness != null && density != null) areaMm2 / 1_000_000.0 * thickness * density else 0.0
        return SheetMass(areaMm2, kg)
    }

    /**
     * Commas are read as decimal points; blank, unparsable, infinite, zero or negative input gives
     * null.
     */
    private fun positive(raw: String): Double? = raw.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }

    /**
     * Null when either side is missing or not positive, e.g. "500" and "" give null, not 0.
     */
    private fun product(a: String, b: String): Double? {
        val x = positive(a) ?: return null
        val y = positive(b) ?: return null
        return x * y
    }
}
