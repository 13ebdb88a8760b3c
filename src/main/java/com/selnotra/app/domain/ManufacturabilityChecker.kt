/*
 * Rates one quote draft against one press brake and tool, and surveys every catalog and shop press
 * brake with a single shared bend sequence. check parses the draft's text fields, accepting comma
 * decimals, and derives guideline limits mostly from sheet thickness. It then builds a fixed,
 * ordered list of TechnicalCheck rows rated PASS, REVIEW or FAIL, adding consistency rows only
 * when uncertain bends or contradictions exist. The list goes through PartKind.adjust and
 * EquipmentTrust.capSampleFailures before it is returned. surveyAllBrakes plans the sequence once
 * and passes it into check for every machine, so all machines are rated against the same steps.
 */
package com.selnotra.app.domain

import kotlin.math.tan

object ManufacturabilityChecker {

    /**
     * When plannedSequence is null, the sequence is planned here from this machine and tool. A
     * caller that passes one gets sequence-dependent rows based on that plan instead.
     */
    fun check(
        draft: QuoteDraft,
        machine: MachineProfile,
        tool: ToolSetup,
        plannedSequence: List<BendSequenceStep>? = null,
    ): ManufacturabilityResult {
        fun Double.mmText() = GeometryFormat.mm(this)
        // A blank or unparseable value becomes 0.0. Thickness 0 does not fail anything by itself:
        // the radius, flange length and die opening rows fall back to REVIEW.
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val radius = draft.bendRadiusMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        // Entries are split on ';', and non-numeric and non-positive ones are dropped. For example
        // "40;0;25,5;x" gives [40.0, 25.5].
        val chainFlanges = draft.flangeChainMm
            .split(';')
            .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull() }
            .filter { it > 0.0 }
        val smallestChainFlange = chainFlanges.minOrNull()
        // The explicit flange length is used only when it is positive. Otherwise the smallest
        // chain flange is used, then 0.0. With a blank flangeLengthMm and the chain above, flange
        // is 25.5.
        val flange = draft.flangeLengthMm.replace(',', '.').toDoubleOrNull()
            ?.takeIf { it > 0.0 }
            ?: smallestChainFlange
            ?: 0.0
        val bendLength = draft.bendLengthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        // Both length rows use the same verdict helper with different limits.
        // workingLength.maxCheckedMm is also passed to the contradiction check further down.
        val workingLength = BendRecords.lengthVerdict(draft, machine.workingLengthMm.toDouble(), "Arbeitslänge")
        val toolLength = BendRecords.lengthVerdict(draft, tool.availableLengthMm.toDouble(), "Werkzeuglänge")
        val forceReport = BendRecords.pressForce(draft, tool, machine.forceTons)
        val manualForce = draft.estimatedForceTons.replace(',', '.').toDoubleOrNull()
        // A manual force estimate always overrides the calculated maximum, both in the Presskraft
        // row and in the returned estimatedForceTons.
        val force = manualForce ?: forceReport.maxTons
        // Minimum flange guideline is 5×t, so t = 2 mm requires at least 10 mm.
        val minimumFlange = thickness * 5.0
        val material = MaterialLibrary.resolveOrNull(draft.material)
        // Unknown material or non-positive thickness gives 0.0. A NaN factor carries through to
        // NaN, and the radius row treats that as "no minimum stored".
        val minimumRadius = if (material != null && thickness > 0) {
            thickness * material.minimumRadiusFactor
        } else {
            0.0
        }
        // Rates the tonnage for a 1000 mm bend, i.e. tons per metre.
        val perMeterFromRates = PressForceCalculator.calculateTonsForLength(draft, tool, 1000.0)
        // The first usable source wins. A manual force is divided by the bend length in metres
        // when that length is positive. Otherwise the per-metre rate is used if positive, else
        // total force over the bend length, else 0. Example: manual 30 t over 1500 mm gives 20
        // t/m.
        val forcePerMeter = manualForce
            ?.takeIf { bendLength > 0.0 }
            ?.div(bendLength / 1000.0)
            ?: perMeterFromRates
                .takeIf { it > 0.0 }
            ?: if (bendLength > 0.0) force / (bendLength / 1000.0) else 0.0
        // Die opening guideline band is 6×t to 10×t; t = 2 mm gives V12–V20.
        val recommendedVMin = thickness * 6.0
        val recommendedVMax = thickness * 10.0
        val foldedProfile = FoldedProfileChecker.check(draft)
        val allChainFlanges = draft.flangeChainMm.split(';')
            .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull() }
        val maximumFlange = allChainFlanges.maxOrNull() ?: flange
        // Anschlagflansch: größter der jeweils kleineren Schenkel an einer Biegung.
        val anschlagKandidat = if (chainFlanges.size >= 2) {
            // Each adjacent pair of flanges meets at one bend, and the shorter leg of each pair is
            // taken; the largest of these is the gauging flange. Example: [50, 20, 80, 30] gives
            // pair minima 20, 20, 30, so the result is 30. With fewer than two flanges it is 0.0.
            chainFlanges.zipWithNext { a, b -> minOf(a, b) }.maxOrNull() ?: 0.0
        } else 0.0
        // Uses the smaller of profile width and height when both are positive, otherwise the
        // height alone.
        val zinkenBreite = if (foldedProfile.profileWidthMm > 0.0 && foldedProfile.profileHeightMm > 0.0) {
            minOf(foldedProfile.profileWidthMm, foldedProfile.profileHeightMm)
        } else foldedProfile.profileHeightMm
        // Vorstehender Schenkel: ein Nachbar, der länger ist als ein innerer Schenkel.
        val vorstehendLaenge = if (chainFlanges.size < 3) {
            0.0
        } else {
            (1 until chainFlanges.size - 1)
                .flatMap { index ->
                    listOf(chainFlanges[index - 1], chainFlanges[index + 1])
                        .filter { it > chainFlanges[index] }
                }
                .maxOrNull() ?: 0.0
        }
        val vorstand = vorstehendLaenge > 0.0
        // A protruding leg defines the standing height when one exists; otherwise the folded
        // profile's tine width is used.
        val projectedStandingHeight = if (vorstand) {
            vorstehendLaenge
        } else {
            zinkenBreite
        }
        val bendSequence = plannedSequence
            ?: BendSequencePlanner.plan(draft, machine, tool)
        val intermediateChecks = FoldedProfileChecker.checkSequence(draft, bendSequence, machine, tool)
        // A null K-factor adds nothing, so the neutral radius equals the inner radius.
        val parsedK = KFactorRule.effective(draft)
        // Angles outside 1–179.9° become null. This leaves the tangent length at 0, so the
        // Radiusgeometrie row becomes REVIEW.
        val parsedAngle = draft.bendAngleDeg.replace(',', '.').toDoubleOrNull()
            ?.takeIf { it in 1.0..179.9 }
        val neutralRadius = radius + (parsedK ?: 0.0) * thickness
        val tangentLength = parsedAngle?.let {
            // Tangent length is the neutral radius × tan((180 − angle) / 2). Example: r = 2, K =
            // 0.5, t = 2 gives a neutral radius of 3, and at 90° tan 45° = 1, so the tangent is 3
            // mm.
            neutralRadius * tan(Math.toRadians((180.0 - it) / 2.0))
        } ?: 0.0
        val baseChecks = buildList {
            add(
                TechnicalCheck(
                    title = "Werkzeugaufnahme",
                    detail = "Maschine ${machine.toolingSystem} · Werkzeug ${tool.toolingSystem}",
                    level = if (isToolCompatible(machine, tool)) CheckLevel.PASS else CheckLevel.FAIL,
                )
            )
            add(TechnicalCheck("Arbeitslänge", workingLength.detail, workingLength.level))
            // With a manual force, the level is decided here: non-positive is REVIEW, within
            // machine tonnage is PASS, above it is FAIL. Without one, the report's detail and
            // level pass through unchanged.
            add(
                TechnicalCheck(
                    title = "Presskraft",
                    detail = if (manualForce != null) {
                        "${"%.1f".format(force)} t benötigt · ${machine.forceTons} t verfügbar · manuell"
                    } else forceReport.detail,
                    level = if (manualForce != null) {
                        when {
                            force <= 0.0 -> CheckLevel.REVIEW
                            force <= machine.forceTons -> CheckLevel.PASS
                            else -> CheckLevel.FAIL
                        }
                    } else forceReport.level,
                )
            )
            add(
                TechnicalCheck(
                    title = "Biegeradius",
                    detail = if (material == null) {
                        "Werkstoff unbekannt — kein Radiusrichtwert"
                    } else if (minimumRadius.isNaN()) {
                        "${material.name}: kein Mindestbiegeradius hinterlegt (eigene Angabe des Betriebs) — bitte prüfen"
                    } else {
                        "Radius ${draft.bendRadiusMm} mm · ${material.name} benötigt " +
                            "mindestens ${"%.1f".format(minimumRadius)} mm als Richtwert" +
                            if (material.radiusBasis == ValueBasis.OWN) " (eigene Angabe des Betriebs)" else ""
                    },
                    level = when {
                        // An undersized radius is only REVIEW, never FAIL. Example: t = 2 with
                        // factor 1.0 gives a 2 mm minimum, so radius 1.5 is REVIEW.
                        material == null || radius <= 0.0 || thickness <= 0.0 ->
                            CheckLevel.REVIEW

                        minimumRadius.isNaN() -> CheckLevel.REVIEW
                        radius >= minimumRadius -> CheckLevel.PASS
                        else -> CheckLevel.REVIEW
                    },
                )
            )
            // This row exists only for a known, non-bendable material and is always FAIL.
            if (material != null && !material.bendable) {
                add(
                    TechnicalCheck(
                        title = "Werkstoff",
                        detail = "${material.name} (${material.group}) ist nicht zum Biegen vorgesehen",
                        level = CheckLevel.FAIL,
                    )
                )
            }
            add(
                TechnicalCheck(
                    title = "Werkzeugherkunft",
                    detail = when (draft.toolOrigin) {
                        "USER_SELECTED" -> "Vom Benutzer gewählt"
                        "SUGGESTED" -> "Nur Vorschlag — nicht als Einrichtung bestätigt"
                        "SHOP_CONFIGURED" -> "Aus dem Betriebspark"
                        else -> "Werkzeug nicht bestätigt"
                    },
                    level = when {
                        // With no detected bend lines, the tool origin does not matter. Otherwise
                        // only user-selected or shop-configured tools pass, while SUGGESTED and
                        // any other origin need review.
                        draft.detectedBendLines <= 0 -> CheckLevel.PASS
                        draft.toolOrigin == "USER_SELECTED" || draft.toolOrigin == "SHOP_CONFIGURED" -> CheckLevel.PASS
                        else -> CheckLevel.REVIEW
                    },
                )
            )
            add(
                TechnicalCheck(
                    title = "Radiusgeometrie",
                    detail = if (smallestChainFlange == null) {
                        "Flanschkette für Radiusübergang noch nicht vollständig"
                    } else {
                        "Tangentenbedarf ${"%.1f".format(tangentLength)} mm · kleinster Flansch ${"%.1f".format(smallestChainFlange)} mm"
                    },
                    level = when {
                        smallestChainFlange == null || tangentLength <= 0.0 -> CheckLevel.REVIEW
                        // The tangent must stay below 49% of the smallest flange. Example: a 3 mm
                        // tangent passes against a 10 mm flange (limit 4.9) but fails against 6 mm
                        // (limit 2.94).
                        tangentLength < smallestChainFlange * 0.49 -> CheckLevel.PASS
                        else -> CheckLevel.FAIL
                    },
                )
            )
            add(
                TechnicalCheck(
                    title = "Schenkellänge",
                    detail = "${flange.mmText()} mm · Richtwert mindestens ${"%.1f".format(minimumFlange)} mm",
                    level = when {
                        // Example: t = 2 with flange 8 is below the 10 mm guideline and fails; a
                        // missing flange or thickness is REVIEW instead.
                        flange <= 0.0 || thickness <= 0.0 -> CheckLevel.REVIEW
                        flange >= minimumFlange -> CheckLevel.PASS
                        else -> CheckLevel.FAIL
                    },
                )
            )
            add(TechnicalCheck("Werkzeuglänge", toolLength.detail, toolLength.level))
            add(
                TechnicalCheck(
                    title = "Matrizenöffnung",
                    detail = "V${tool.dieOpeningMm} · Richtwert ${"%.0f".format(recommendedVMin)}–${"%.0f".format(recommendedVMax)} mm",
                    level = when {
                        // An opening outside the 6–10×t band is REVIEW, never FAIL.
                        thickness <= 0.0 -> CheckLevel.REVIEW
                        tool.dieOpeningMm in recommendedVMin..recommendedVMax -> CheckLevel.PASS
                        else -> CheckLevel.REVIEW
                    },
                )
            )
            add(
                TechnicalCheck(
                    title = "Werkzeugbelastung",
                    detail = "${"%.1f".format(forcePerMeter)} t/m benötigt · ${tool.maxForceTonsPerMeter} t/m zulässig",
                    level = when {
                        // An unvalidated tool is always REVIEW, whatever the load.
                        !tool.validated || forcePerMeter <= 0.0 -> CheckLevel.REVIEW
                        forcePerMeter <= tool.maxForceTonsPerMeter -> CheckLevel.PASS
                        else -> CheckLevel.FAIL
                    },
                )
            )
            // Estimated stack height, example: punch radius 1, V16 and t = 2 give 80 + 6 + 16 + 2
            // = 104 mm, compared against the machine daylight.
            val toolingStack = 80.0 + tool.punchRadiusMm * 6.0 + tool.dieOpeningMm + thickness
            add(
                TechnicalCheck(
                    title = "Stößel / Öffnung",
                    detail = if (machine.daylightMm > 0.0) {
                        "Werkzeugstapel ${"%.0f".format(toolingStack)} mm · Öffnung ${machine.daylightMm.toInt()} mm"
                    } else {
                        "Einbauhöhe noch nicht hinterlegt"
                    },
                    level = when {
                        machine.daylightMm <= 0.0 -> CheckLevel.REVIEW
                        toolingStack <= machine.daylightMm -> CheckLevel.PASS
                        else -> CheckLevel.FAIL
                    },
                )
            )
            add(
                TechnicalCheck(
                    title = "Einbauhöhe",
                    detail = when {
                        machine.daylightMm <= 0.0 -> "Maschinenöffnung noch nicht im Betriebsprofil hinterlegt"
                        // Detail and level follow the same order. An incomplete profile still
                        // shows the height text but is rated REVIEW.
                        !foldedProfile.complete || projectedStandingHeight + thickness <= machine.daylightMm ->
                            "Stehende Höhe ${"%.1f".format(projectedStandingHeight)} mm · ${machine.daylightMm.toInt()} mm Maschinenöffnung"
                        vorstand -> "Stehender Schenkel ${"%.1f".format(projectedStandingHeight)} mm ragt über die Stempelachse · ${machine.daylightMm.toInt()} mm Maschinenöffnung"
                        chainFlanges.size < 2 ->
                            "Stehende Höhe ${"%.1f".format(projectedStandingHeight)} mm > ${machine.daylightMm.toInt()} mm Maschinenöffnung · Flanschkette fehlt — Lage zur Oberwange nicht bestimmbar"
                        else ->
                            "Stehende Höhe ${"%.1f".format(projectedStandingHeight)} mm > ${machine.daylightMm.toInt()} mm Maschinenöffnung · kein Schenkel ragt über die Stempelachse — Freigang zur Oberwange prüfen"
                    },
                    level = when {
                        machine.daylightMm <= 0.0 -> CheckLevel.REVIEW
                        !foldedProfile.complete -> CheckLevel.REVIEW
                        // Thickness is added to the standing height. Exceeding the daylight is
                        // FAIL only when a leg protrudes; otherwise it is REVIEW. Example: 80 + 2
                        // against 70 mm daylight with a protruding leg is FAIL.
                        projectedStandingHeight + thickness <= machine.daylightMm -> CheckLevel.PASS
                        vorstand -> CheckLevel.FAIL
                        else -> CheckLevel.REVIEW
                    },
                )
            )
            add(
                TechnicalCheck(
                    title = "Hinteranschlag / Ausladung",
                    detail = when {
                        machine.throatDepthMm <= 0.0 -> "Maschinenausladung noch nicht im Betriebsprofil hinterlegt"
                        anschlagKandidat <= 0.0 -> "Flanschkette fehlt — Anschlagflansch nicht bestimmbar"
                        anschlagKandidat <= machine.throatDepthMm -> "Anschlagflansch ${"%.1f".format(anschlagKandidat)} mm · ${machine.throatDepthMm.toInt()} mm Ausladung"
                        // A gauging flange deeper than the throat still passes when a side-frame
                        // gap is stored and the bend length lies between 0.1 mm and that gap,
                        // because the part can pass between the frames.
                        machine.sideFrameGapMm > 0.0 && bendLength in 0.1..machine.sideFrameGapMm -> "Anschlagflansch ${"%.1f".format(anschlagKandidat)} mm geht zwischen den Ständern durch (${machine.sideFrameGapMm.toInt()} mm)"
                        machine.sideFrameGapMm <= 0.0 -> "Anschlagflansch ${"%.1f".format(anschlagKandidat)} mm > ${machine.throatDepthMm.toInt()} mm Ausladung · Ständerdurchgang nicht hinterlegt"
                        else -> "Anschlagflansch ${"%.1f".format(anschlagKandidat)} mm > ${machine.throatDepthMm.toInt()} mm Ausladung bei ${"%.0f".format(bendLength)} mm Biegelänge"
                    },
                    level = when {
                        machine.throatDepthMm <= 0.0 -> CheckLevel.REVIEW
                        anschlagKandidat <= 0.0 -> CheckLevel.REVIEW
                        anschlagKandidat <= machine.throatDepthMm -> CheckLevel.PASS
                        // Example: gauging flange 450, throat 400, gap 3100 gives PASS at a 3000
                        // mm bend length and FAIL at 3200. Without a stored gap the row is REVIEW.
                        machine.sideFrameGapMm > 0.0 && bendLength in 0.1..machine.sideFrameGapMm -> CheckLevel.PASS
                        machine.sideFrameGapMm > 0.0 -> CheckLevel.FAIL
                        else -> CheckLevel.REVIEW
                    },
                )
            )
            add(
                TechnicalCheck(
                    title = "Biegereihenfolge",
                    detail = when {
                        draft.detectedBendLines <= 0 -> "Keine Biegung erkannt"
                        bendSequence.isEmpty() -> "Flanschkette oder Biegerichtungen sind noch unvollständig"
                        else -> bendSequence.joinToString(" → ") { step ->
                            val hit = step.toolingLabel().ifBlank {
                                // A step without its own tooling label borrows the label of the
                                // first intermediate check with the same operation.
                                intermediateChecks
                                    .firstOrNull { it.operation == step.operation }
                                    ?.toolingLabel()
                                    .orEmpty()
                            }
                            "STEP ${step.operation} W${step.bendNumber} ${step.direction}" +
                                if (hit.isNotBlank()) " ($hit)" else ""
                        }
                    },
                    level = when {
                        draft.detectedBendLines <= 0 || bendSequence.isEmpty() -> CheckLevel.REVIEW
                        // Either an unsafe intermediate state or a step flagged toolingHit fails
                        // the sequence.
                        intermediateChecks.any { !it.safe } -> CheckLevel.FAIL
                        bendSequence.any { it.toolingHit } -> CheckLevel.FAIL
                        else -> CheckLevel.PASS
                    },
                )
            )
            // A geometric clearance result, when available, replaces the hole-gap fallback below
            // entirely.
            val geometricClearance = BendEvidence.clearance(draft, thickness)
            val (clearanceDetail, clearanceLevel) = if (geometricClearance != null) {
                geometricClearance.detail to geometricClearance.level
            } else {
                val gap = draft.holeBendGap()
                val ignored = "cut_clearance" in draft.confirmedEvidenceKeys

                val detail = when {
                    gap == null -> "Keine Bohrungen angegeben"
                    // Holes that are counted but have no specification get their own message,
                    // distinct from an incomplete flange chain.
                    gap.minGapMm == null && draft.holeSpecifications.isBlank() && draft.holeCount > 0 ->
                        "Bohrungen ohne Lage — Abstand zur Biegung nicht prüfbar"
                    gap.minGapMm == null -> "Bohrungen da, Flanschkette für den Abstand noch unvollständig"
                    else ->
                        "Kleinster Abstand Bohrung–Biegelinie ${"%.1f".format(gap.minGapMm)} mm · Richtwert ≥ ${"%.1f".format(thickness * 2.5 + 2.0)} mm${if (ignored) " · ignoriert" else ""}"
                }

                val level = when {
                    gap == null -> CheckLevel.PASS
                    gap.minGapMm == null || thickness <= 0.0 -> CheckLevel.REVIEW
                    // Guideline gap is 2.5×t + 2, so t = 2 needs 7 mm. Below it, a confirmed
                    // cut_clearance key turns FAIL into REVIEW.
                    gap.minGapMm >= thickness * 2.5 + 2.0 -> CheckLevel.PASS
                    "cut_clearance" in draft.confirmedEvidenceKeys -> CheckLevel.REVIEW
                    else -> CheckLevel.FAIL
                }
                detail to level
            }
            add(TechnicalCheck("Bohrung zur Biegung", clearanceDetail, clearanceLevel))
            // Mostly informational. Only galvanised material with a positive radius below 1.5×t is
            // REVIEW (t = 2 and radius 2.5 against 3.0), and unknown material is REVIEW.
            // Everything else passes.
            add(
                TechnicalCheck(
                    title = "Oberfläche / Werkstoff",
                    detail = when {
                        material == null -> "Werkstoff unbekannt — keine Oberflächenrichtwerte"
                        material.group == "Corten" -> "Corten nach dem Kanten unbeschichtet lassen, sonst keine Patina"
                        material.group == "Inox geschliffen" -> "Schliff und Schutzfolie: Folie vor dem Kanten im Radius entfernen"
                        material.group == "Verzinkt" -> "Zink kann bei engem Radius reißen · Richtwert R ≥ 1,5×t"
                        material.group == "Kaltband" -> "Walzrichtung möglichst quer zur Biegung"
                        else -> material.group
                    },
                    level = when {
                        material == null -> CheckLevel.REVIEW
                        material.group == "Corten" || material.group == "Inox geschliffen" -> CheckLevel.PASS
                        material.group == "Verzinkt" && radius > 0.0 && radius < thickness * 1.5 -> CheckLevel.REVIEW
                        else -> CheckLevel.PASS
                    },
                )
            )
            add(
                TechnicalCheck(
                    title = "Zwischenzustände",
                    detail = when {
                        // Unsafe steps are listed by operation together with the tooling they hit,
                        // with "Profil" used when no label is given.
                        intermediateChecks.isEmpty() -> "Schrittweise Prognose nicht möglich"
                        intermediateChecks.none { !it.safe } ->
                            "Alle ${intermediateChecks.size} Kantbank-Schritte ohne Kollision an Stempel, Messer oder Gehäuse"
                        else -> intermediateChecks.filterNot { it.safe }.joinToString(" · ") {
                            "STEP ${it.operation} trifft ${it.toolingLabel().ifBlank { "Profil" }}"
                        }
                    },
                    level = when {
                        intermediateChecks.isEmpty() -> CheckLevel.REVIEW
                        intermediateChecks.none { !it.safe } -> CheckLevel.PASS
                        else -> CheckLevel.FAIL
                    },
                )
            )
        }
        // Radius 0 mit gespeicherten Biegungen ohne bekannten bzw. modellierten Radius.
        val radiusMissing = draft.bendRadiusMm.replace(',', '.').toDoubleOrNull() == 0.0 &&
            BendRecords.stored(draft).any {
                // Only a radius that parses to exactly 0.0 can set the flag; a blank or
                // unparseable radius gives null and never does.
                it.radiusStatus == "UNKNOWN_RADIUS" || it.radiusStatus == "SHARP_FOLD_RADIUS_NOT_MODELLED"
            }
        // Contradictions are looked for only when manufacturing bends are stored. The flag passed
        // in is set when a sequence was planned while the stored sequence status is still UNKNOWN.
        val contradictions = if (draft.manufacturingBends.isEmpty()) emptyList()
            else BendRecords.contradictions(
                draft,
                BendRecords.relevant(draft).size,
                workingLength.maxCheckedMm,
                BendRecords.flatStatus(draft),
                bendSequence.isNotEmpty() && BendRecords.sequenceStatus(draft) == "UNKNOWN",
                radiusMissing,
            )
        val uncertainBendCount = BendRecords.uncertain(draft).size
        // Consistency rows always come after the base rows, and each appears only when it has
        // something to report.
        val consistencyChecks = buildList {
            if (uncertainBendCount > 0) add(
                TechnicalCheck(
                    title = "Unsichere Biegungen",
                    detail = "$uncertainBendCount unsichere Biegung(en) — nicht als bestätigte " +
                        "Fertigung gezählt. " + BendRecords.employeeBendLines(draft),
                    level = CheckLevel.REVIEW,
                )
            )
            if (contradictions.isNotEmpty()) add(
                TechnicalCheck(
                    title = "Interne Konsistenz",
                    detail = contradictions.joinToString(" · "),
                    level = CheckLevel.FAIL,
                )
            )
        }
        val fullChecks = baseChecks + consistencyChecks

        val finalChecks = PartKind.adjust(
            draft,
            if (consistencyChecks.isEmpty()) baseChecks else fullChecks,
        )

        // forceWasOverridden lets callers tell that estimatedForceTons came from the draft rather than
        // the calculation.
        return ManufacturabilityResult(
            machine = machine,
            tool = tool,
            checks = EquipmentTrust.capSampleFailures(machine, tool, finalChecks),
            requiredForceTons = force,
            forceWasOverridden = manualForce != null,
        )
    }

    /**
     * Prüft den Auftrag gegen jede hinterlegte Marke — Katalog UND Betriebspark.
     *
     * Eine Biegefolge wird **einmal** geplant und für alle Geräte gemeinsam bewertet.
     */
    fun surveyAllBrakes(
        draft: QuoteDraft,
        shopMachines: List<MachineProfile>,
        tools: List<ToolSetup>,
    ): List<BrakeMakerSurvey> {
        // Catalog press brakes and active shop press brakes with a positive quantity are merged.
        // associateBy keeps the last value per key, so a shop machine with the same key replaces
        // the catalog entry while keeping that entry's position.
        val candidates = (machineCatalog
            .filter { it.kind == MachineKind.PRESS_BRAKE }
            .map { withTypicalEnvelope(it) }
            + shopMachines
            .filter { it.kind == MachineKind.PRESS_BRAKE && it.quantity > 0 && it.active }
            .map { withTypicalEnvelope(it) })
            .associateBy { brakeKey(it) }
            .values
            .toList()
        if (candidates.isEmpty()) return emptyList()

        // Only tools in stock are used. If there are none, a single suggested tool stands in for
        // all machines.
        val availableTools = tools.filter { it.quantity > 0 }.ifEmpty { listOf(CatalogFit.suggestedTool(draft)) }
        // Die Biegefolge wird mit der ersten Maschine geplant und für alle Geräte verwendet.
        val reference = candidates.first()
        // The first compatible tool is preferred; if none fits, the first available tool is used
        // anyway.
        val referenceTool = availableTools.firstOrNull { isToolCompatible(reference, it) }
            ?: availableTools.first()
        // Planned once with the first candidate. Every machine's sequence and intermediate-state
        // rows are therefore judged against this reference plan.
        val sharedSequence = BendSequencePlanner.plan(draft, reference, referenceTool)

        // Makers are sorted by name. Within a maker, machines are ordered by working length, then
        // force, then model.
        return candidates
            .groupBy { it.maker }
            .toSortedMap()
            .map { (maker, machinesOfMaker) ->
                val rows = machinesOfMaker
                    .sortedWith(compareBy({ it.workingLengthMm }, { it.forceTons }, { it.model }))
                    .map { machine ->
                        val tool = availableTools.firstOrNull { isToolCompatible(machine, it) }
                            ?: availableTools.first()
                        BrakeFitResult(machine, tool, check(draft, machine, tool, sharedSequence))
                    }
                BrakeMakerSurvey(maker, rows)
            }
    }

    /**
     * Machines that match on maker, model, working length and force count as one candidate.
     */
    private fun brakeKey(machine: MachineProfile): String =
        "${machine.maker}|${machine.model}|${machine.workingLengthMm}|${machine.forceTons}"
}
