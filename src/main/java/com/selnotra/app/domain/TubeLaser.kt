/*
 * Prices tube laser cutting jobs by decoding the draft's tube spec, choosing a fitting tube laser,
 * estimating times and turning them into a net and VAT quote with a cost breakdown. Data flows
 * pick → plan → times → quote: times wraps the ProcessPlan into JobTimes, and quote combines those
 * JobTimes with PricingRules. quote collects every missing rate, unknown input and unconfirmed
 * parameter as a reason, and any reason makes the quote non-binding. massKgPerPiece and massText
 * reuse the same decoding and density lookup to report part weight.
 */
package com.selnotra.app.domain

import kotlin.math.max

object TubeLaser {

    /**
     * Only tube lasers that are active and have a quantity above zero count as the park.
     */
    fun machines(machines: List<MachineProfile>): List<MachineProfile> =
        machines.filter { it.kind == MachineKind.TUBE_LASER && it.quantity > 0 && it.active }

    fun pick(
        profile: TubeProfile,
        machines: List<MachineProfile>,
        material: String = "",
    ): Pair<MachineProfile?, String> {
        val park = machines(machines)
        if (park.isEmpty()) return null to "Kein Rohrlaser im Maschinenpark."
        // The larger side of the cross-section is checked, so an 80×40 tube is compared as 80
        // against maxProfileMm. Any limit of zero or less means unlimited, and the 0.01 mm and 0.5
        // mm margins absorb rounding.
        val size = max(profile.widthMm, profile.heightMm)
        val fits = park.filter { m ->
            (m.maxProfileMm <= 0.0 || size <= m.maxProfileMm + 0.01) &&
                (m.maxThicknessFor(material).let { t ->
                    t <= 0.0 || profile.wallMm <= t + 0.01
                }) &&
                (m.workingLengthMm <= 0 || profile.lengthMm <= m.workingLengthMm + 0.5)
        }
        // Smallest fitting machine wins; machines without a profile limit come last.
        val chosen = fits.minByOrNull { if (it.maxProfileMm > 0) it.maxProfileMm else Double.MAX_VALUE }
        return if (chosen != null) {
            // An empty reason means no problem, because plan only adds non-blank reasons to the
            // review note.
            chosen to ""
        } else {
            null to
                "Kein Rohrlaser im Park für ${profile.label}, Länge ${TubeProfile.mm(profile.lengthMm)} mm " +
                "(Profilgröße, Wand oder Länge zu groß)."
        }
    }

    fun plan(draft: QuoteDraft, machines: List<MachineProfile>, rules: PricingRules): ProcessPlan? {
        val profile = TubeProfile.decode(draft.tubeSpec) ?: return null
        // An unparseable or zero piece count falls back to 1, so times are never scaled by zero.
        val qty = (QuotePipeline.parsePieceCount(draft.quantity) ?: 1).coerceAtLeast(1)
        val (machine, why) = pick(profile, machines, draft.material)

        // Speed comes from the first source above zero: the machine's cut speed, then the rules'
        // tube speed. Otherwise it is derived from laser power, using 3.0 when no machine was
        // found or its power is zero or less.
        val speed = machine?.cutSpeedMmMin?.let { ShopMoney.parseNumber(it, 0.0) }?.takeIf { it > 0 }
            ?: ShopMoney.parseNumber(rules.tubeCutSpeedMmMin, 0.0).takeIf { it > 0 }
            ?: ShopTimeCalculator.cutSpeedMmPerMin(
                machine?.laserPowerKw?.takeIf { it > 0 } ?: 3.0,
                profile.wallMm,
            )
        // Pierce time grows with wall thickness; a 2 mm wall gives 1.2 + 0.7 = 1.9 s per pierce.
        val pierceSec = 1.2 + profile.wallMm * 0.35
        val handlingSec = ShopMoney.parseNumber(rules.tubeHandlingSec, 30.0)
        // Example: 600 mm cut at 3000 mm/min is 0.2 min, 4 pierces of 1.9 s add about 0.127 min
        // and 30 s handling adds 0.5 min, for about 0.83 min per part.
        val perPartMin = profile.cutLengthMm / speed +
            profile.pierces * pierceSec / 60.0 +
            handlingSec / 60.0
        // The machine's setup time wins only when it is above zero; otherwise the rules' value is
        // used, defaulting to 10 minutes.
        val setupMin = machine?.setupTimeMin?.let { ShopMoney.parseNumber(it, 0.0) }?.takeIf { it > 0 }
            ?: ShopMoney.parseNumber(rules.tubeSetupMin, 10.0)

        // Run time scales with quantity, while setup is counted once per job.
        return ProcessPlan(
            runMin = perPartMin * qty,
            setupMin = setupMin,
            machine = machine,
            lines = listOf(
                profile.label,
                "Länge ${TubeProfile.mm(profile.lengthMm)} mm · ${profile.endText()}",
                profile.holeText(),
                "Schnittlänge ${TubeProfile.mm(profile.cutLengthMm)} mm je Teil " +
                    "(Enden ${TubeProfile.mm(profile.endCutMm)} mm) · ${profile.pierces} Einstiche",
                "Vorschub ${TubeProfile.mm(speed)} mm/min · ${formatMinutes(perPartMin)} je Teil",
            ) + listOfNotNull(
                "Gewinde, Flowdrill und Senkungen stehen nur in der Zeichnung — im STEP sind sie Bohrungen.".takeIf {
                    // The thread and flowdrill hint appears only when the profile has holes.
                    profile.holeCount > 0
                },
            ),
            reviewNote = buildList {
                // A non-blank review note makes times() non-binding, so both the fit failure and
                // uncounted cutouts force a manual check.
                why.takeIf { it.isNotBlank() }?.let(::add)
                if (profile.otherCutFaces > 0) {
                    add("${profile.otherCutFaces} weitere Ausschnittflächen (Fenster/Ausklinkungen) erkannt — nicht in der Schnittlänge, bitte prüfen.")
                }
            }.joinToString(" "),
        )
    }

    fun times(draft: QuoteDraft, machines: List<MachineProfile>, rules: PricingRules): JobTimes {
        // An undecodable spec still returns JobTimes, so quote can run and explain the problem.
        val plan = plan(draft, machines, rules) ?: return JobTimes(
            binding = false,
            reviewNote = "Rohrprofil nicht erkannt — bitte Fertigungsart prüfen.",
        )
        // Binding needs both a found machine and an empty review note. The rate source reflects
        // whether the machine's hourly rate parses.
        return JobTimes(
            cutMin = plan.runMin,
            setupMin = plan.setupMin,
            laserLabel = plan.machine?.let { "${it.maker} ${it.model}" } ?: "",
            binding = plan.machine != null && plan.reviewNote.isBlank(),
            reviewNote = plan.reviewNote,
            laserRateSource = if (enteredCents(plan.machine?.hourlyRateCents ?: "") != null) "MASCHINENSATZ" else "BETRIEBSSTANDARD",
            machineLaserRateCentsPerHour = enteredCents(plan.machine?.hourlyRateCents ?: ""),
        )
    }

    /**
     * A laser rate counts as present if either the machine or the rules supply one. The waste
     * percent must parse, with a decimal comma allowed, as a finite value of zero or more.
     */
    fun missingRates(rules: PricingRules, times: JobTimes): List<String> = buildList {
        if (times.machineLaserRateCentsPerHour == null && enteredCents(rules.tubeHourCents) == null) {
            add("Rohrlaser-Stundensatz fehlt")
        }
        if (enteredCents(rules.setupHourCents) == null) add("Rüst-Stundensatz fehlt")
        if (rules.materialWastePercent.trim().replace(',', '.').toDoubleOrNull()
                ?.takeIf { it.isFinite() && it >= 0.0 } == null
        ) {
            add("Verschnittzuschlag fehlt; Materialverbrauch basiert sonst nur auf Fertigteilgewicht")
        }
    }

    fun quote(draft: QuoteDraft, rules: PricingRules, times: JobTimes): QuoteResult {
        val profile = TubeProfile.decode(draft.tubeSpec)
            ?: return QuoteResult(
                netCents = 0,
                vatCents = 0,
                grossCents = 0,
                times = times,
                binding = false,
                reason = "Rohrprofil nicht erkannt. Bitte Fertigungsart prüfen oder Preis selbst eintragen.",
            )

        val exactCount = QuotePipeline.parsePieceCount(draft.quantity)
        val qty = (exactCount ?: 1).coerceAtLeast(1)
        val grade = MaterialLibrary.resolveOrNull(draft.material)
        val thickness = TubeProfile.mm(profile.wallMm)
        val rate = MaterialRates.centsPerKg(rules, draft.material, thickness)
        // An unknown material gives zero mass and so zero material cost; the reasons list then
        // records it.
        val massKg = grade?.let { profile.massKg(it.densityKgDm3) } ?: 0.0
        val wastePercent = rules.materialWastePercent.trim().replace(',', '.').toDoubleOrNull()
            ?.takeIf { it.isFinite() && it >= 0.0 }
        // Waste is added on top of the finished weight: 2 kg with 10 % becomes 2.2 kg per part.
        val materialKgPerPart = massKg * (1.0 + (wastePercent ?: 0.0) / 100.0)
        val material = materialKgPerPart * qty * rate
        // The machine's hourly rate takes precedence over the rules' tube rate; with neither,
        // laser time costs nothing.
        val laserRate = times.machineLaserRateCentsPerHour ?: enteredCents(rules.tubeHourCents) ?: 0.0
        val laser = times.cutMin / 60.0 * laserRate
        val setupRate = enteredCents(rules.setupHourCents)
        val timedSetup = if (setupRate != null && times.setupMin > 0) times.setupMin / 60.0 * setupRate else 0.0
        // Setup is the larger of the fixed charge and the timed one. 15 min at 6000 cents/h gives
        // 1500, so the 3000 default wins.
        val setup = maxOf(ShopMoney.parseNumber(rules.setupCents, 3000.0), timedSetup)
        val logistics = ShopMoney.parseNumber(rules.logisticsCentsFor(draft.handover), 2400.0)
        val raw = (material + laser + setup + logistics).coerceAtLeast(0.0)
        val multiplier = rules.multiplier(draft.deliveryTier)
        val net = kotlin.math.round(raw * multiplier).toLong()
        // VAT applies only if it parses within 0 to 100 percent; otherwise it is zero.
        val vatPct = rules.vatPercent.replace(',', '.').toDoubleOrNull()
            ?.takeIf { it.isFinite() && it in 0.0..100.0 }
        val vat = vatPct?.let { kotlin.math.round(net * (it / 100.0)).toLong() } ?: 0L

        val missing = missingRates(rules, times) +
            listOfNotNull("Materialpreis für eigenen Werkstoff fehlt".takeIf { MaterialRates.ownPriceMissing(rules, draft.material, thickness) })
        val reasons = buildList {
            if (exactCount == null) add("Stückzahl fehlt. Gezeigt ist der Satz für 1 Stück")
            if (grade == null) add("Werkstoff unbekannt — Material nicht im Preis")
            addAll(missing)
            // The trailing period is trimmed because the reasons are later joined with ". ".
            if (!times.binding && times.reviewNote.isNotBlank()) add(times.reviewNote.trimEnd('.'))
            if (!ShopParameterApproval.isConfirmed(rules, times)) {
                add("Kalkulationsparameter sind für den aktuellen Wert- und Maschinenstand nicht betrieblich bestätigt")
            }
        }
        // A quote is binding only with no reasons at all and a positive net.
        val binding = reasons.isEmpty() && net > 0
        val reviewNote = if (binding) "" else reasons.joinToString(". ") + ". Unverbindlich."

        // Fields stay null where they carry no meaning, such as the material rate when the grade
        // is unknown.
        val breakdown = QuoteCostBreakdown(
            materialRateCentsPerKg = rate.takeIf { grade != null },
            materialWeightKgPerPiece = massKg.takeIf { it > 0 },
            materialConsumptionKgPerPiece = materialKgPerPart.takeIf { it > 0 },
            materialWastePercent = wastePercent,
            materialCostCents = material.takeIf { grade != null && massKg > 0 },
            laserHourlyRateCents = laserRate.takeIf { times.cutMin > 0 && it > 0 },
            laserCostCents = laser,
            setupHourlyRateCents = setupRate,
            setupCostCents = setup,
            fixedSetupCents = ShopMoney.parseNumber(rules.setupCents, 3000.0),
            logisticsCents = logistics,
            preDeliveryNetCents = raw,
            deliveryMultiplier = multiplier,
            deliveredNetCents = net,
            vatPercent = vatPct,
            laserRateSource = times.laserRateSource.ifBlank { "BETRIEBSSTANDARD" },
        )

        return QuoteResult(net, vat, net + vat, times, binding, reviewNote, breakdown)
    }

    /**
     * Returns null when the spec or material is unknown or the mass is not positive.
     */
    fun massKgPerPiece(draft: QuoteDraft): Double? {
        val profile = TubeProfile.decode(draft.tubeSpec) ?: return null
        val grade = MaterialLibrary.resolveOrNull(draft.material) ?: return null
        return profile.massKg(grade.densityKgDm3).takeIf { it > 0 }
    }

    /**
     * Unlike massKgPerPiece, a zero mass is still shown; only unknown inputs give an empty string.
     */
    fun massText(draft: QuoteDraft): String {
        val profile = TubeProfile.decode(draft.tubeSpec) ?: return ""
        val grade = MaterialLibrary.resolveOrNull(draft.material) ?: return ""
        return TubeProfile.mm(profile.massKg(grade.densityKgDm3)) + " kg"
    }
}
