/*
 * Turns the stored bend records of a QuoteDraft into a cautious view and derives the shop-floor
 * checks from it: flat status, export blocking, bend sequence, employee text, length and
 * press-force verdicts, and a list of internal contradictions. No state is held here. Every query
 * calls stored(draft), which normalizes draft.manufacturingBends again on each call, and relevant
 * and uncertain filter that list by manufacturing class. When no usable records exist, the checks
 * fall back to draft-level fields such as detectedBendLines, bendLengthMm and flangeChainMm.
 * pressForce works out tonnage per bend through bendForce, and both of its result paths then pass
 * through withholdUnconfirmedV, which can downgrade any report to REVIEW.
 */
package com.selnotra.app.domain

/**
 * Bereinigte Sicht auf die gespeicherten Biegungen.
 *
 * Diese Klasse macht aus den gespeicherten Daten eine konservative Darstellung,
 * ohne etwas zu erfinden.
 */
object BendRecords {

    /**
     * Manufacturing classes. normalize keeps a stored class only if it equals one of these five
     * exactly; any other value is re-derived.
     */
    const val CONFIRMED = "CONFIRMED_MANUFACTURING_BEND"
    const val LIKELY = "LIKELY_MANUFACTURING_BEND"
    const val UNCERTAIN = "UNCERTAIN"
    const val SHARP_FOLD = "SHARP_FOLD"
    const val NOT_A_BEND = "NOT_A_BEND"

    /**
     * Radius statuses. After normalize, only MEASURED_RADIUS and EXPLICIT_ZERO_RADIUS records
     * carry finite radii; the others carry NaN.
     */
    const val MEASURED_RADIUS = "MEASURED_RADIUS"
    const val EXPLICIT_ZERO_RADIUS = "EXPLICIT_ZERO_RADIUS"
    const val SHARP_FOLD_RADIUS_NOT_MODELLED = "SHARP_FOLD_RADIUS_NOT_MODELLED"
    const val UNKNOWN_RADIUS = "UNKNOWN_RADIUS"

    /**
     * Result values of sequenceStatus.
     */
    const val SEQUENCE_UNKNOWN = "UNKNOWN"
    const val SEQUENCE_USER = "USER_SPECIFIED"
    const val SEQUENCE_FROM_CHAIN = "PLANNED_FROM_EXPLICIT_DIRECTIONS"

    /** Ordnet fehlende oder unbekannte Radius- und Klassenangaben konservativ ein. */
    fun normalize(bend: DetectedBend): DetectedBend {
        val evidence = bend.evidence
        // A bend counts as a sharp fold if its type is SHARP_BEND (case-insensitive) or if its
        // evidence text contains one of the two phrases.
        val sharpFold = bend.bendType.equals("SHARP_BEND", true) ||
            evidence.contains("was not estimated", true) ||
            evidence.contains("No cylindrical face", true)
        val explicitZero =
            bend.radiusStatus == EXPLICIT_ZERO_RADIUS ||
            evidence.contains(EXPLICIT_ZERO_RADIUS, true)
        // A recognized status is kept unchanged, even MEASURED_RADIUS with a NaN radius. Otherwise
        // the status is derived in the order zero, sharp fold, positive radius. Example: an empty
        // status with innerRadiusMm 2.0 and no sharp-fold evidence becomes MEASURED_RADIUS.
        val status = when {
            bend.radiusStatus == MEASURED_RADIUS ||
                bend.radiusStatus == EXPLICIT_ZERO_RADIUS ||
                bend.radiusStatus == SHARP_FOLD_RADIUS_NOT_MODELLED ||
                bend.radiusStatus == UNKNOWN_RADIUS -> bend.radiusStatus
            explicitZero -> EXPLICIT_ZERO_RADIUS
            sharpFold -> SHARP_FOLD_RADIUS_NOT_MODELLED
            bend.innerRadiusMm.isFinite() && bend.innerRadiusMm > 0.0 -> MEASURED_RADIUS
            else -> UNKNOWN_RADIUS
        }
        // Every status other than zero or measured gets NaN radii, so a stored 0.0 can't pass
        // downstream as a real radius.
        val inner = when (status) {
            EXPLICIT_ZERO_RADIUS -> 0.0
            MEASURED_RADIUS -> bend.innerRadiusMm
            else -> Double.NaN
        }
        val outer = when (status) {
            EXPLICIT_ZERO_RADIUS -> 0.0
            MEASURED_RADIUS -> bend.outerRadiusMm
            else -> Double.NaN
        }
        // CONFIRMED is never derived here; it survives only if it was stored. LIKELY needs both a
        // measured radius and a positive length, and everything else unrecognized becomes
        // UNCERTAIN.
        val klass = when {
            bend.manufacturingClass == CONFIRMED ||
                bend.manufacturingClass == LIKELY ||
                bend.manufacturingClass == UNCERTAIN ||
                bend.manufacturingClass == SHARP_FOLD ||
                bend.manufacturingClass == NOT_A_BEND -> bend.manufacturingClass
            bend.bendType.equals(NOT_A_BEND, true) -> NOT_A_BEND
            sharpFold -> SHARP_FOLD
            status == MEASURED_RADIUS && bend.lengthMm > 0.0 -> LIKELY
            else -> UNCERTAIN
        }
        // Rotation aus bendRotationAngleDeg, sonst aus angleDeg, jeweils nur im
        // Bereich 1..179,9°; sonst unbekannt.
        val preservedRotation =
            if (bend.bendRotationAngleDeg.isFinite() &&
                bend.bendRotationAngleDeg >= 1.0 &&
                bend.bendRotationAngleDeg <= 179.9
            ) {
                bend.bendRotationAngleDeg
            } else if (bend.angleDeg.isFinite() &&
                bend.angleDeg >= 1.0 &&
                bend.angleDeg <= 179.9
            ) {
                bend.angleDeg
            } else {
                Double.NaN
            }
        // angleDeg is overwritten with the accepted rotation. If neither angle was in range, the
        // original angleDeg stays as it was. Example: rotation NaN and angleDeg 90 gives 90 for
        // both; rotation 180 and angleDeg 200 gives rotation NaN and angleDeg 200.
        return bend.copy(
            innerRadiusMm = inner,
            bendRotationAngleDeg = preservedRotation,
            outerRadiusMm = outer,
            radiusStatus = status,
            manufacturingClass = klass,
            angleDeg = if (preservedRotation.isFinite()) preservedRotation else bend.angleDeg
        )
    }

    /**
     * Returns normalized copies made with copy, so the draft's own list keeps its raw values.
     */
    fun stored(draft: QuoteDraft): List<DetectedBend> =
        draft.manufacturingBends.map(::normalize)

    /**
     * Only CONFIRMED and LIKELY records count as manufacturing-relevant.
     */
    fun relevant(draft: QuoteDraft): List<DetectedBend> =
        stored(draft).filter {
            it.manufacturingClass == CONFIRMED ||
                it.manufacturingClass == LIKELY
        }

    /**
     * UNCERTAIN and SHARP_FOLD records need review; NOT_A_BEND records belong to neither this list
     * nor relevant.
     */
    fun uncertain(draft: QuoteDraft): List<DetectedBend> =
        stored(draft).filter {
            it.manufacturingClass == UNCERTAIN ||
                it.manufacturingClass == SHARP_FOLD
        }

    fun kIsEstimate(draft: QuoteDraft): Boolean {
        // The source is trimmed and checked for the substring ESTIMATE in any case.
        val source = draft.kFactorSource.trim()
        return source.contains("ESTIMATE", true) ||
            source.equals("ESTIMATED", true)
    }

    /**
     * Konservativer Gesamtstatus. CALCULATED nur bei gueltiger Kette, ohne unsichere
     * Biegungen und mit wirksamem K-Faktor.
     */
    fun flatStatus(draft: QuoteDraft): String {
        // An estimated K-factor returns before the missing-development check and the chain
        // calculation run.
        if (kIsEstimate(draft)) return "CALCULATED_ESTIMATE"
        if (BendEvidence.missingDevelopment(draft)) return "REVIEW_REQUIRED"
        // CALCULATED needs a valid chain, no uncertain or sharp-fold records and a non-null
        // effective K-factor; every other outcome is REVIEW_REQUIRED.
        val chain = BendDevelopmentCalculator.calculateChain(draft)
        return when {
            chain.valid &&
                uncertain(draft).isEmpty() &&
                KFactorRule.effective(draft) != null -> "CALCULATED"
            else -> "REVIEW_REQUIRED"
        }
    }

    /**
     * Blockiert den Export, wenn die Flanschkette weniger Biegungen abbildet als die
     * Geometrie oder die gerundeten Biegelaengen voneinander abweichen.
     */
    fun exportLooksBlocked(draft: QuoteDraft): Boolean {
        // Counts records that aren't NOT_A_BEND. A count of zero falls back to detectedBendLines,
        // and if that is also zero or less, nothing is blocked.
        val geometry = stored(draft).count {
            it.manufacturingClass != NOT_A_BEND
        }.takeIf { it > 0 } ?: draft.detectedBendLines
        if (geometry <= 0) return false
        // Entries are split on semicolons, and a decimal comma is accepted. Entries that don't
        // parse or aren't positive are dropped. Example: "10;20,5;x;0" gives [10.0, 20.5].
        val chainLengths = draft.flangeChainMm.split(';')
            .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull() }
            .filter { it > 0.0 }
        // n flanges give n−1 bends; an empty chain gives 0 rather than −1.
        val chainBends = (chainLengths.size - 1).coerceAtLeast(0)
        if (chainBends < geometry) return true
        // Only finite positive lengths are compared. Example: 100.4 and 100.6 round to 100 and
        // 101, so export is blocked; 100.2 and 100.4 both round to 100, so it isn't.
        val bendLengths = stored(draft).map { it.lengthMm }
            .filter { it.isFinite() && it > 0.0 }
        // Mehr als eine gerundete Biegelaenge blockiert.
        return bendLengths.map { kotlin.math.round(it) }.distinct().size > 1
    }

    fun sequenceStatus(draft: QuoteDraft): String {
        // The chain is parsed the same way as in exportLooksBlocked, and fewer than two flanges
        // means zero bends.
        val chain = draft.flangeChainMm.split(';')
            .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull() }
            .filter { it > 0.0 }
        val bendCount = if (chain.size >= 2) chain.size - 1 else 0
        val order = draft.bendSequenceOrder.split(';')
            .mapNotNull { it.trim().toIntOrNull() }
        // A user sequence must be a permutation of 1..bendCount. Example: with 4 flanges there are
        // 3 bends, so "2;1;3" is valid, but "1;1;3" fails because its set is {1,3}.
        val userValid = draft.bendSequenceSource == SEQUENCE_USER &&
            bendCount >= 1 &&
            order.size == bendCount &&
            order.toSet() == (1..bendCount).toSet()
        if (userValid) return SEQUENCE_USER
        // CLOSED_SHEET in the geometry message rules out a planned sequence, but not a valid user
        // sequence, which has already returned.
        if (draft.geometryMessage.contains("CLOSED_SHEET", true)) return SEQUENCE_UNKNOWN
        val directions = directionsFor(draft, bendCount)
        // A sequence from the chain needs exactly one explicit direction per bend.
        return if (bendCount >= 1 && directions.size == bendCount) {
            SEQUENCE_FROM_CHAIN
        } else {
            SEQUENCE_UNKNOWN
        }
    }

    fun directionsFor(draft: QuoteDraft, bendCount: Int): List<String> {
        // Only exact "+" and "-" tokens are kept. Tokens are not trimmed, so " +" is dropped.
        val explicit = draft.bendDirections.split(';')
            .filter { it == "+" || it == "-" }
        // A single bend with no given direction defaults to "+".
        return if (bendCount == 1 && explicit.isEmpty()) listOf("+") else explicit
    }

    /** Mitarbeitertext wird aus denselben berechneten Objekten erzeugt wie die Pruefungen. */
    fun employeeLine(draft: QuoteDraft): String {
        val records = stored(draft)
        // Without records, the text is the detectedBendLines count, or "0" when that count is zero
        // or negative.
        if (records.isEmpty()) {
            return if (draft.detectedBendLines > 0) {
                draft.detectedBendLines.toString()
            } else {
                "0"
            }
        }
        val confirmed = records.count {
            it.manufacturingClass == CONFIRMED || it.manufacturingClass == LIKELY
        }
        val review = records.count {
            it.manufacturingClass == UNCERTAIN || it.manufacturingClass == SHARP_FOLD
        }
        val rejected = records.count {
            it.manufacturingClass == NOT_A_BEND
        }
        // Example: 2 LIKELY, 1 UNCERTAIN and no NOT_A_BEND records give "2 fertigungsrelevant · 1
        // zur Prüfung"; the rejected part appears only when its count is above zero.
        return "$confirmed fertigungsrelevant · $review zur Prüfung" +
            if (rejected > 0) " · $rejected keine Biegung" else ""
    }

    /**
     * One line per stored bend. It reads the normalized rotation, shows the inside angle only
     * within 1..179.9°, shows a blank sign or direction as UNKNOWN, and adds the BA and BD parts
     * only when their status is set.
     */
    fun employeeBendLines(draft: QuoteDraft): String =
        stored(draft).joinToString("\n") { bend ->
            val angle = if (bend.bendRotationAngleDeg.isFinite()) {
                "Rotation ${formatAngle(bend.bendRotationAngleDeg)}°"
            } else {
                "Winkel unbekannt"
            }
            val inside = if (
                bend.includedInsideAngleDeg.isFinite() &&
                bend.includedInsideAngleDeg >= 1.0 &&
                bend.includedInsideAngleDeg <= 179.9
            ) {
                " · Innen ${formatAngle(bend.includedInsideAngleDeg)}°"
            } else {
                ""
            }
            val sign = bend.geometricRotationSign.ifBlank { "UNKNOWN" }
            val manufacture = bend.manufacturingBendDirection.ifBlank { "UNKNOWN" }
            val allowance = if (bend.allowanceStatus.isBlank()) "" else " · BA ${bend.allowanceStatus}"
            val deduction = if (bend.deductionStatus.isBlank()) "" else " · BD ${bend.deductionStatus}"
            "B${bend.number} · $angle$inside · ${radiusLabel(bend)} · ${lengthLabel(bend)} · ${bend.manufacturingClass} · geom $sign · Fertigungsrichtung $manufacture$allowance$deduction"
        }

    // --- Pruefkonsequenzen ----------------------------------------------------

    data class LengthVerdict(
        val level: CheckLevel,
        val detail: String,
        val maxCheckedMm: Double
    )

    /**
     * releasing is false in every REVIEW report built in this object.
     */
    data class ForceReport(
        val level: CheckLevel,
        val detail: String,
        val maxTons: Double,
        /** Nur ein numerisch berechneter Lastfall ist freigebend. */
        val releasing: Boolean
    )

    fun lengthVerdict(draft: QuoteDraft, limitMm: Double, what: String): LengthVerdict {
        /**
         * When relevant records exist, their lengths decide the verdict and the draft-level
         * bendLengthMm is ignored.
         */
        val relevant = relevant(draft)
        if (relevant.isNotEmpty()) {
            val unknown = relevant.filterNot { it.lengthMm.isFinite() && it.lengthMm > 0.0 }
            val over = relevant.filter {
                it.lengthMm.isFinite() && it.lengthMm > limitMm
            }
            val maxChecked = relevant.map { it.lengthMm }
                .filter { it.isFinite() && it > 0.0 }
                .maxOrNull() ?: 0.0
            // FAIL outranks REVIEW: one over-limit bend fails even if another length is unknown.
            // maxChecked comes from known lengths only. Example: limit 3000 with lengths 2500 and
            // NaN gives REVIEW with 2500.
            return when {
                over.isNotEmpty() -> LengthVerdict(
                    CheckLevel.FAIL,
                    "$what: B${over.first().number} ${formatMm(over.first().lengthMm)} mm überschreitet ${formatMm(limitMm)} mm",
                    maxChecked
                )
                unknown.isNotEmpty() -> LengthVerdict(
                    CheckLevel.REVIEW,
                    "$what: Biegelänge von B${unknown.first().number} ist unbekannt — kein PASS",
                    maxChecked
                )
                else -> LengthVerdict(
                    CheckLevel.PASS,
                    "$what: alle ${relevant.size} relevanten Biegungen passen, längste ${formatMm(maxChecked)} mm von ${formatMm(limitMm)} mm",
                    maxChecked
                )
            }
        }
        /**
         * Records that are all uncertain or sharp folds give REVIEW. If the records are only
         * NOT_A_BEND, the draft-level fallback below runs instead.
         */
        if (draft.manufacturingBends.isNotEmpty() && uncertain(draft).isNotEmpty()) {
            return LengthVerdict(
                CheckLevel.REVIEW,
                "$what: nur unsichere Biegungen, keine sichere Freigabe",
                0.0
            )
        }
        // Fallback ohne relevante Records: eine Laenge <= 0 gilt als unbekannt.
        val length = draft.bendLengthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        /**
         * A length that doesn't parse counts as 0. No detected lines and no length give PASS;
         * detected lines without a length give REVIEW.
         */
        return when {
            draft.detectedBendLines <= 0 && length <= 0.0 -> LengthVerdict(
                CheckLevel.PASS,
                "$what: keine Biegung",
                0.0
            )
            length <= 0.0 -> LengthVerdict(
                CheckLevel.REVIEW,
                "$what: Biegelänge unbekannt — kein PASS",
                0.0
            )
            // A length exactly equal to the limit passes.
            length <= limitMm -> LengthVerdict(
                CheckLevel.PASS,
                "$what: ${formatMm(length)} mm von ${formatMm(limitMm)} mm",
                length
            )
            else -> LengthVerdict(
                CheckLevel.FAIL,
                "$what: ${formatMm(length)} mm überschreitet ${formatMm(limitMm)} mm",
                length
            )
        }
    }

    /** Presskraft je relevanter Biegung mit Werkstoff-, Radius-, Winkel- und Laengenpruefung. */
    fun pressForce(draft: QuoteDraft, tool: ToolSetup, machineTons: Int): ForceReport {
        // A V-opening that is zero, negative or NaN fails the > 0.0 test, so the method returns
        // REVIEW before any tonnage is calculated.
        val toolFreigabeMoeglich = tool.dieOpeningMm > 0.0

        // Ohne V-Oeffnung wird keine Biegung freigegeben.
        if (!toolFreigabeMoeglich) return ForceReport(
            level = CheckLevel.REVIEW,
            detail = "Presskraft: V-Öffnung fehlt — keine Biegung freigegeben",
            maxTons = 0.0,
            releasing = false
        )

        val relevant = relevant(draft)
        if (relevant.isEmpty()) {
            // Without relevant records, the whole draft is rated at once; a result of zero or less
            // is treated as incomplete input.
            val tons = PressForceCalculator.calculateTons(draft, tool)
            val report = when {
                tons <= 0.0 -> ForceReport(
                    CheckLevel.REVIEW,
                    "Presskraft: Eingaben unvollständig",
                    0.0,
                    false
                )
                // A tonnage exactly equal to machineTons passes.
                tons <= machineTons -> ForceReport(
                    CheckLevel.PASS,
                    "Presskraft: ${formatTons(tons)} t von $machineTons t",
                    tons,
                    true
                )
                else -> ForceReport(
                    CheckLevel.FAIL,
                    "Presskraft: ${formatTons(tons)} t überschreitet $machineTons t",
                    tons,
                    true
                )
            }
            return withholdUnconfirmedV(tool, report)
        }
        // Each relevant bend is rated on its own. A bend whose tonnage can't be worked out turns
        // the result into REVIEW even if another bend is over the limit. maxTons comes from
        // computable bends only.
        val checks = relevant.map { bendForce(draft, tool, it) }
        val unknown = checks.filter { it.tons == null }
        val known = checks.mapNotNull { it.tons }
        val maxTons = known.maxOrNull() ?: 0.0
        // Over-limit uses a strict comparison, so a bend at exactly machineTons isn't counted.
        val over = checks.filter { (it.tons ?: 0.0) > machineTons }
        val report = when {
            unknown.isNotEmpty() -> ForceReport(
                CheckLevel.REVIEW,
                "Presskraft: B${unknown.first().number} UNKNOWN — ein berechenbarer Bend hebt das nicht auf",
                maxTons,
                false
            )
            over.isNotEmpty() -> ForceReport(
                CheckLevel.FAIL,
                "Presskraft: B${over.first().number} ${formatTons(over.first().tons ?: 0.0)} t überschreitet $machineTons t",
                maxTons,
                true
            )
            else -> ForceReport(
                CheckLevel.PASS,
                "Presskraft: höchste relevante Biegung ${formatTons(maxTons)} t von $machineTons t (${relevant.size} Biegungen)",
                maxTons,
                true
            )
        }
        // Like the record-less path, this result passes through the tool-origin check, which can
        // turn a PASS or a FAIL into REVIEW.
        return withholdUnconfirmedV(tool, report)
    }

    /**
     * Ohne bestaetigte Werkzeugherkunft wird der Bericht zu REVIEW ohne Freigabe;
     * nur die Hoechstlast bleibt erhalten.
     */
    private fun withholdUnconfirmedV(tool: ToolSetup, report: ForceReport): ForceReport {
        // A confirmed origin returns the report unchanged. Otherwise level, detail and releasing
        // are replaced, and maxTons is kept.
        if (EquipmentTrust.confirmedTool(tool.equipmentOrigin)) return report
        return report.copy(
            level = CheckLevel.REVIEW,
            detail = "Presskraft: V-Öffnung nicht bestätigt — kein Freigabewert.",
            releasing = false
        )
    }

    /**
     * tons is null when the bend's force can't be calculated.
     */
    private data class BendTons(val number: Int, val tons: Double?)

    private fun bendForce(draft: QuoteDraft, tool: ToolSetup, bend: DetectedBend): BendTons {
        /**
         * Thickness accepts a decimal comma; text that doesn't parse gives null and makes the
         * reference invalid.
         */
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull()
        /**
         * Requires a parsed thickness that isn't ≤ 0, a finite positive bend length and a rotation
         * in 1..179.9°.
         */
        val hasFiniteReference =
            thickness != null &&
            !(thickness <= 0.0) &&
            bend.lengthMm.isFinite() &&
            bend.lengthMm > 0.0 &&
            bend.bendRotationAngleDeg.isFinite() &&
            bend.bendRotationAngleDeg >= 1.0 &&
            bend.bendRotationAngleDeg <= 179.9
        /**
         * Only a measured or an explicit zero radius counts as known.
         */
        val hasRadius = bend.radiusStatus == MEASURED_RADIUS ||
            bend.radiusStatus == EXPLICIT_ZERO_RADIUS
        // Ohne bekanntes Werkstoff-Mapping bleibt die Presskraft UNKNOWN.
        val materialKnown = MaterialLibrary
            .knownName(draft.material).isNotBlank()
        /**
         * All three conditions must hold; the tonnage is then calculated for this bend's own
         * length.
         */
        if (hasFiniteReference && hasRadius && materialKnown) {
            return BendTons(
                bend.number,
                PressForceCalculator.calculateTonsForLength(
                    draft,
                    tool,
                    bend.lengthMm
                )
            )
        }
        return BendTons(bend.number, null)
    }

    /**
     * Interne Widersprueche werden aufgezaehlt, nie still behoben.
     */
    fun contradictions(
        draft: QuoteDraft,
        usedBendCount: Int,
        checkedLengthMm: Double,
        flatStatus: String,
        sequencePresented: Boolean,
        downstreamRadiusZero: Boolean
    ): List<String> {
        // Each check below adds its own entry independently, so an empty list means none of them
        // matched.
        val found = mutableListOf<String>()
        // Uses the same geometry count as exportLooksBlocked, including the fallback to
        // detectedBendLines.
        val geometryCount = stored(draft).count {
            it.manufacturingClass != NOT_A_BEND
        }.takeIf { it > 0 } ?: draft.detectedBendLines
        // Example: 3 geometry bends while the check used 1 adds an entry.
        if (geometryCount > 1 && usedBendCount <= 1) {
            found += "INTERNAL_CONTRADICTION: geometryBendCount=$geometryCount aber die Prüfung verwendet $usedBendCount Biegung"
        }
        // Any finite stored length is considered, with a tolerance of 0.05 mm. Example: 1200.04
        // against a checked 1200 adds nothing; 1200.1 adds an entry.
        val maxLength = stored(draft).map { it.lengthMm }
            .filter { it.isFinite() }
            .maxOrNull() ?: 0.0
        if (
            maxLength > 0.0 &&
            checkedLengthMm > 0.0 &&
            maxLength > checkedLengthMm + 0.05
        ) {
            found += "INTERNAL_CONTRADICTION: maxGeometryBendLength=${formatMm(maxLength)} mm > geprüfte Länge ${formatMm(checkedLengthMm)} mm"
        }
        val zeroRadiusUnknown = stored(draft).any {
            (it.radiusStatus == UNKNOWN_RADIUS ||
                it.radiusStatus == SHARP_FOLD_RADIUS_NOT_MODELLED) &&
                it.innerRadiusMm == 0.0
        }
        // The caller's downstreamRadiusZero flag is enough on its own to add this entry.
        if (zeroRadiusUnknown || downstreamRadiusZero) {
            found += "INTERNAL_CONTRADICTION: radiusStatus UNKNOWN aber downstream Radius 0"
        }
        // Status and source are compared case-insensitively; either one being CONFIRMED or
        // MANUFACTURING_READY while the K-factor is an estimate adds an entry.
        val statusesConfirmed = flatStatus.equals("CONFIRMED", true) ||
            flatStatus.equals("MANUFACTURING_READY", true)
        val sourceConfirmed = draft.flatExtentSource.equals("CONFIRMED", true) ||
            draft.flatExtentSource.equals("MANUFACTURING_READY", true)
        if (kIsEstimate(draft) && (statusesConfirmed || sourceConfirmed)) {
            found += "INTERNAL_CONTRADICTION: kStatus ESTIMATED aber flatStatus CONFIRMED"
        }
        // Recomputes the sequence status from the draft and compares it with what the caller says
        // is shown.
        if (sequenceStatus(draft) == SEQUENCE_UNKNOWN && sequencePresented) {
            found += "INTERNAL_CONTRADICTION: manufacturingSequence UNKNOWN aber eine bestätigte Sequenz wird gezeigt"
        }
        return found
    }

    /**
     * Any status outside the three named ones is labelled UNKNOWN_RADIUS.
     */
    private fun radiusLabel(bend: DetectedBend): String = when (bend.radiusStatus) {
        SHARP_FOLD_RADIUS_NOT_MODELLED -> "Ri UNKNOWN ($SHARP_FOLD_RADIUS_NOT_MODELLED)"
        EXPLICIT_ZERO_RADIUS -> "Ri 0 mm ($EXPLICIT_ZERO_RADIUS)"
        MEASURED_RADIUS -> "Ri ${formatMm(bend.innerRadiusMm)} mm ($MEASURED_RADIUS)"
        else -> "Ri UNKNOWN ($UNKNOWN_RADIUS)"
    }

    private fun lengthLabel(bend: DetectedBend): String =
        if (bend.lengthMm.isFinite() && bend.lengthMm > 0.0) {
            "${formatMm(bend.lengthMm)} mm"
        } else {
            "Länge UNKNOWN"
        }

    /**
     * Formats with the default locale and then swaps '.' for ','. Example: 12.5 becomes "12,50".
     */
    private fun formatMm(value: Double): String = String.format("%.2f", value).replace('.', ',')

    /**
     * Angles get four decimals, so 90.0 becomes "90,0000".
     */
    private fun formatAngle(value: Double): String =
        String.format("%.4f", value).replace('.', ',')

    /**
     * Tons get one decimal, so 12.34 becomes "12,3".
     */
    private fun formatTons(value: Double): String = String.format("%.1f", value).replace('.', ',')
}
