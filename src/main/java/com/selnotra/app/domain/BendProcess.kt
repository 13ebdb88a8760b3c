/*
 * Turns the stored bend records of a quote draft into BendFeature values and derives status
 * strings and German display text from them. User corrections of angle and radius are layered over
 * the measured values without overwriting them. Corrections live in the draft as one encoded
 * string keyed by logical bend ID, and features() decodes it and merges it with each bend on every
 * call. correctAngle and correctRadius both go through correct(), which rewrites the bend and its
 * correction record in a single draft copy. assess joins five checks into one Assessment, and the
 * collision check reaches the sequence planner and machine envelope only after machine and tool
 * pass every confirmation and dimension test.
 */
package com.selnotra.app.domain

import java.util.Locale

/**
 * Bend features, manufacturing state and process checks.
 *
 * Automatic values stay intact. Corrections are stored separately with their
 * own provenance. Missing, ambiguous or merely estimated data remains
 * UNKNOWN/REVIEW or ESTIMATED.
 */
object BendProcess {

    /**
     * Provenance labels, used for angle, radius, length and direction values.
     */
    const val AUTO_DETECTED = "AUTO_DETECTED"
    const val CALCULATED = "CALCULATED"
    const val IMPORTED = "IMPORTED"
    const val ESTIMATED = "ESTIMATED"
    const val USER_CONFIRMED = "USER_CONFIRMED"
    const val UNKNOWN = "UNKNOWN"

    /**
     * Sequence kinds returned by sequenceKind.
     */
    const val KNOWN_SEQUENCE = "KNOWN_SEQUENCE"
    const val CALCULATED_CANDIDATE = "CALCULATED_CANDIDATE"
    const val USER_DEFINED = "USER_DEFINED"
    const val NOT_AVAILABLE = "NOT_AVAILABLE"

    /**
     * Check levels and details used in Assessment and card marks.
     */
    const val OK = "OK"
    const val REVIEW = "REVIEW"
    const val FAIL = "FAIL"
    const val NOT_CHECKED = "NOT_CHECKED"
    const val HIT = "HIT"
    const val PARTIAL = "PARTIAL"
    const val TOOL_DATA_REQUIRED = "TOOL_DATA_REQUIRED"

    /**
     * automatic is the value before any correction and effective is the value that checks and text
     * use; NaN in either field means unknown.
     */
    data class NumberValue(
        val automatic: Double,
        val effective: Double,
        val provenance: String,
        val corrected: Boolean,
    ) {
        /**
         * Only the effective value is tested, so a corrected value counts as known even when its
         * automatic value is NaN.
         */
        val known: Boolean get() = effective.isFinite()
    }

    /**
     * allowanceMm and deductionMm are NaN unless the source value is finite and its status is
     * present and not estimated.
     */
    data class BendFeature(
        val id: String,
        val number: Int,
        val angle: NumberValue,
        val insideRadius: NumberValue,
        val length: NumberValue,
        val direction: String,
        val directionProvenance: String,
        val allowanceMm: Double,
        val deductionMm: Double,
        val allowanceStatus: String,
        val deductionStatus: String,
        val source: String,
        val confidence: String,
        val status: String,
        val manufacturingClass: String,
    )

    /**
     * The five check fields hold levels such as OK, REVIEW, FAIL, NOT_CHECKED, HIT or PARTIAL, and
     * each has a matching detail text.
     */
    data class Assessment(
        val geometry: String,
        val process: String,
        val machine: String,
        val tooling: String,
        val collision: String,
        val geometryDetail: String,
        val processDetail: String,
        val machineDetail: String,
        val toolingDetail: String,
        val collisionDetail: String,
        val sequenceKind: String,
        val sequenceDetail: String,
    )

    /**
     * Nothing is cached, so every caller rebuilds the list from the draft. Bends without a logical
     * ID get a null key and never pick up a correction.
     */
    fun features(draft: QuoteDraft): List<BendFeature> {
        val corrections = decode(draft.bendValueCorrections)
        return BendRecords.stored(draft).filter { it.manufacturingClass != "NOT_A_BEND" }
            .map { bend -> featureOf(bend, corrections[correctionKey(bend)]) }
    }

    /**
     * Returns null when the number is absent or belongs to a bend classed NOT_A_BEND.
     */
    fun feature(draft: QuoteDraft, number: Int): BendFeature? =
        features(draft).firstOrNull { it.number == number }

    /**
     * Angles outside 1.0..179.9 or non-finite values return the draft unchanged, which is the same
     * range finiteAngle accepts.
     */
    fun correctAngle(draft: QuoteDraft, number: Int, angleDeg: Double): QuoteDraft {
        if (!angleDeg.isFinite() || angleDeg !in 1.0..179.9) return draft
        return correct(draft, number) { bend, existing ->
            val automatic =
                existing?.takeIf { it.effectiveAngle.isFinite() }?.automaticAngle
                    ?: bend.bendRotationAngleDeg?.takeIf(Double::isFinite)
                    ?: Double.NaN
            // Both angle fields are set because finiteAngle reads bendRotationAngleDeg.
            bend.copy(angleDeg = angleDeg, bendRotationAngleDeg = angleDeg) to
                (existing ?: blank(idOf(bend))).copy(
                    automaticAngle = automatic,
                    effectiveAngle = angleDeg,
                )
        }
    }

    /** A radius of zero is stored as an explicit zero radius. */
    fun correctRadius(draft: QuoteDraft, number: Int, radiusMm: Double): QuoteDraft {
        // Negative and non-finite radii are rejected, but zero is accepted.
        if (!radiusMm.isFinite() || radiusMm < 0.0) return draft
        // As with the angle, the first automatic radius survives repeated corrections.
        return correct(draft, number) { bend, existing ->
            val automatic =
                existing?.takeIf { it.effectiveRadius.isFinite() }?.automaticRadius
                    ?: measuredRadius(bend)
            // The status is chosen so that measuredRadius reads the corrected value back: zero
            // maps to EXPLICIT_ZERO_RADIUS, which yields 0.0, and a positive radius maps to
            // MEASURED_RADIUS.
            val status =
                if (radiusMm == 0.0) "EXPLICIT_ZERO_RADIUS" else "MEASURED_RADIUS"
            bend.copy(
                innerRadiusMm = radiusMm,
                radiusStatus = status,
            ) to
                (existing ?: blank(idOf(bend))).copy(
                    automaticRadius = automatic,
                    effectiveRadius = radiusMm,
                )
        }
    }

    /**
     * Only the two listed record statuses produce a sequence; every other status, including an
     * unplanned one, gives NOT_AVAILABLE.
     */
    fun sequenceKind(draft: QuoteDraft): String = when (BendRecords.sequenceStatus(draft)) {
        "USER_SPECIFIED" -> USER_DEFINED
        "PLANNED_FROM_EXPLICIT_DIRECTIONS" -> CALCULATED_CANDIDATE
        else -> NOT_AVAILABLE
    }

    /**
     * Shows one of two fixed texts, depending only on whether any feature exists.
     */
    fun identityNote(draft: QuoteDraft): String =
        if (features(draft).isEmpty()) "Keine BendFeature-IDs"
        else "Abwicklung UNMAPPED. Keine erzwungene Paarung."

    fun assess(
        draft: QuoteDraft,
        machine: MachineProfile?,
        tool: ToolSetup?,
        profileHit: Boolean,
    ): Assessment {
        // The helpers below read the draft independently, and collisionOf rebuilds the feature
        // list a second time.
        val features = features(draft)
        val geometry = geometryOf(draft, features)
        val process = processOf(draft, features)
        val machineCheck = machineOf(draft, machine, tool)
        val toolCheck = toolingOf(tool)
        val collision = collisionOf(draft, machine, tool, profileHit)
        val sequence = sequenceKind(draft)
        val sequenceDetail = when (sequence) {
            USER_DEFINED -> "Reihenfolge vom Benutzer. Kollision nicht vollständig geprüft."
            CALCULATED_CANDIDATE ->
                "Vorgeschlagene Biegefolge. Werkzeug- und Maschinenkollision nicht vollständig geprüft."
            else -> "Biegefolge nicht verfügbar"
        }
        // Arguments are positional: first the five levels in order, then the five details in the
        // same order.
        return Assessment(
            geometry.first,
            process.first,
            machineCheck.first,
            toolCheck.first,
            collision.first,
            geometry.second,
            process.second,
            machineCheck.second,
            toolCheck.second,
            collision.second,
            sequence,
            sequenceDetail,
        )
    }

    fun cardBody(draft: QuoteDraft): String {
        val features = features(draft)
        if (features.isEmpty()) {
            // With no feature records, a positive bend-line count is still reported, together with
            // UNKNOWN angle and radius.
            return if (draft.detectedBendLines > 0) {
                "${draft.detectedBendLines} Biegungen ohne Einzeldatensatz. Winkel und Radius bleiben UNKNOWN."
            } else {
                "Keine Biegung belegt"
            }
        }
        // One line per feature, followed by the identity note as the last line.
        return features.joinToString("\n") { lineOf(it) } + "\n" + identityNote(draft)
    }

    /**
     * Shares its empty-case logic with geometryOf: no features and no detected lines give UNKNOWN,
     * while detected lines without records give REVIEW.
     */
    fun cardMark(draft: QuoteDraft): String {
        val features = features(draft)
        return when {
            features.isEmpty() -> if (draft.detectedBendLines > 0) REVIEW else "UNKNOWN"
            features.any { it.status != OK } -> REVIEW
            else -> OK
        }
    }

    /**
     * Maps the profile hit to a German display mark.
     */
    fun profileMark(profileHit: Boolean): String =
        if (profileHit) "TREFFER" else "NICHT GEPRÜFT"

    fun profileBody(profileHit: Boolean, hitWhat: String): String =
        if (profileHit) {
            // A blank hit description falls back to the generic word Profil.
            val source = hitWhat.ifBlank { "Profil" }
            "Profilprüfung: Treffer an $source. Kollisionsprüfung nicht verfügbar."
        } else {
            "Profilprüfung ohne Treffer. Kollisionsprüfung nicht verfügbar."
        }

    fun quoteLines(draft: QuoteDraft): List<String> {
        val features = features(draft)
        // A total is printed only when every feature has a finite positive effective length.
        // Example: lengths 100, 250 and NaN leave two values for three features, so the total
        // becomes REVIEW.
        val total = features
            .map { it.length.effective }
            .filter { it.isFinite() && it > 0.0 }
            .let { values ->
                if (values.size == features.size && features.isNotEmpty()) {
                    "${GeometryFormat.mm(values.sum())} mm"
                } else if (features.isEmpty()) {
                    "UNKNOWN"
                } else {
                    REVIEW
                }
            }
        // Blank material or thickness text is shown as UNKNOWN.
        val material = draft.material.ifBlank { "UNKNOWN" }
        val thickness = draft.thicknessMm.ifBlank { "UNKNOWN" }
        return listOf(
            "Biegungen ${features.size}",
            "Gesamtbiegelänge $total",
            "Material $material",
            "Dicke $thickness",
            "Status ${cardMark(draft)}",
        )
    }

    /**
     * One record per logical bend ID, where NaN fields mean not set. The shown correction paths
     * fill only the angle and radius pairs, so the length fields only carry values that came in
     * through decode.
     */
    private data class Correction(
        val id: String,
        val automaticAngle: Double,
        val effectiveAngle: Double,
        val automaticRadius: Double,
        val effectiveRadius: Double,
        val automaticLength: Double,
        val effectiveLength: Double,
    )

    private fun featureOf(bend: DetectedBend, correction: Correction?): BendFeature {
        /**
         * A correction field overrides the bend only when it is finite. A NaN field falls back to
         * the bend's own value, except a NaN automatic angle or radius whose effective value is
         * corrected, which stays NaN.
         */
        val automaticAngle =
            correction?.takeIf { it.effectiveAngle.isFinite() }?.automaticAngle ?: finiteAngle(bend)
        /**
         * Unlike the automatic values, the effective values fall back to the bend whenever the
         * correction field is NaN.
         */
        val effectiveAngle =
            correction?.effectiveAngle?.takeIf(Double::isFinite) ?: finiteAngle(bend)
        val automaticRadius =
            correction?.takeIf { it.effectiveRadius.isFinite() }?.automaticRadius ?: measuredRadius(bend)
        val effectiveRadius =
            correction?.effectiveRadius?.takeIf(Double::isFinite) ?: measuredRadius(bend)
        /**
         * The automatic length is not gated on the effective length, unlike the automatic angle
         * and radius.
         */
        val automaticLength =
            correction?.automaticLength?.takeIf(Double::isFinite) ?: measuredLength(bend)
        val effectiveLength =
            correction?.effectiveLength?.takeIf(Double::isFinite) ?: measuredLength(bend)
        val direction = bend.manufacturingBendDirection
            .takeIf { it.isNotBlank() && !it.equals("UNKNOWN", ignoreCase = true) }
            .orEmpty()
        /**
         * A detected direction wins, a usable geometric rotation sign comes next, and otherwise
         * the direction is UNKNOWN.
         */
        val directionProvenance = when {
            direction.isNotEmpty() -> AUTO_DETECTED
            bend.geometricRotationSign.isNotBlank() &&
                !bend.geometricRotationSign.equals("UNKNOWN", ignoreCase = true) -> CALCULATED
            else -> UNKNOWN
        }
        /**
         * Any status containing estimat, in any letter case, makes the value unusable here and is
         * reported as ESTIMATED below.
         */
        val allowance = bend.bendAllowanceMm.isFinite() &&
            bend.allowanceStatus.isNotBlank() &&
            !bend.allowanceStatus.contains("ESTIMAT", ignoreCase = true)
        val deduction = bend.bendDeductionMm.isFinite() &&
            bend.deductionStatus.isNotBlank() &&
            !bend.deductionStatus.contains("ESTIMAT", ignoreCase = true)
        /**
         * The feature is incomplete if any one of the effective angle, radius or length is NaN.
         */
        val incomplete = !effectiveAngle.isFinite() || !effectiveRadius.isFinite() ||
            !effectiveLength.isFinite()
        val ambiguous = bend.provenanceEvidence.contains("IDENTITY_AMBIGUOUS")
        /**
         * Order matters: ambiguity and uncertain classes give REVIEW even when the geometry is
         * complete. A complete bend whose class is neither of the two manufacturing classes gives
         * UNKNOWN rather than OK.
         */
        val status = when {
            ambiguous -> REVIEW
            bend.manufacturingClass == "UNCERTAIN" ||
                bend.manufacturingClass == "SHARP_FOLD" -> REVIEW
            incomplete -> REVIEW
            bend.manufacturingClass == "CONFIRMED_MANUFACTURING_BEND" ||
                bend.manufacturingClass == "LIKELY_MANUFACTURING_BEND" -> OK
            else -> "UNKNOWN"
        }

        /**
         * A value counts as corrected only when the correction holds a finite effective value.
         * Such a value gets USER_CONFIRMED; otherwise it is AUTO_DETECTED when known and UNKNOWN
         * when not.
         */
        return BendFeature(
            id = idOf(bend),
            number = bend.number,
            angle = NumberValue(
                automatic = automaticAngle,
                effective = effectiveAngle,
                provenance = provenance(
                    corrected = correction?.effectiveAngle?.isFinite() == true,
                    known = effectiveAngle.isFinite(),
                    detected = AUTO_DETECTED,
                ),
                corrected = correction?.effectiveAngle?.isFinite() == true,
            ),
            insideRadius = NumberValue(
                automatic = automaticRadius,
                effective = effectiveRadius,
                provenance = provenance(
                    corrected = correction?.effectiveRadius?.isFinite() == true,
                    known = effectiveRadius.isFinite(),
                    detected = AUTO_DETECTED,
                ),
                corrected = correction?.effectiveRadius?.isFinite() == true,
            ),
            length = NumberValue(
                automatic = automaticLength,
                effective = effectiveLength,
                provenance = provenance(
                    corrected = correction?.effectiveLength?.isFinite() == true,
                    known = effectiveLength.isFinite(),
                    detected = AUTO_DETECTED,
                ),
                corrected = correction?.effectiveLength?.isFinite() == true,
            ),
            direction = direction.ifEmpty {
                // For a calculated direction, the raw geometric rotation sign is shown as the
                // direction.
                if (directionProvenance == CALCULATED) bend.geometricRotationSign else UNKNOWN
            },
            directionProvenance = directionProvenance,
            allowanceMm = if (allowance) bend.bendAllowanceMm else Double.NaN,
            deductionMm = if (deduction) bend.bendDeductionMm else Double.NaN,
            allowanceStatus = if (allowance) {
                bend.allowanceStatus
            } else if (bend.allowanceStatus.contains("ESTIMAT", ignoreCase = true)) {
                ESTIMATED
            } else {
                UNKNOWN
            },
            deductionStatus = if (deduction) {
                bend.deductionStatus
            } else if (bend.deductionStatus.contains("ESTIMAT", ignoreCase = true)) {
                ESTIMATED
            } else {
                UNKNOWN
            },
            source = when {
                // Logical IDs or face IDs mark a STEP source, and they take precedence over
                // evidence text.
                bend.logicalBendId.isNotBlank() || bend.sourceFaceIds.isNotEmpty() -> "STEP"
                bend.evidence.isNotBlank() -> "GEOMETRY"
                else -> UNKNOWN
            },
            confidence = if (bend.confidencePercent > 0) {
                bend.confidencePercent.toString()
            } else {
                UNKNOWN
            },
            status = status,
            manufacturingClass = bend.manufacturingClass,
        )
    }

    private fun geometryOf(
        draft: QuoteDraft,
        features: List<BendFeature>,
    ): Pair<String, String> = when {
        // A draft with no records and no detected lines passes, because nothing needs to be
        // checked.
        features.isEmpty() && draft.detectedBendLines <= 0 -> OK to "Keine Biegung"
        features.isEmpty() -> REVIEW to "Biegungsanzahl ohne Einzelgeometrie"
        // Status is REVIEW for ambiguity or an uncertain class as well, so this branch is not
        // limited to missing geometry.
        features.any { it.status != OK } ->
            REVIEW to "Mindestens eine Biegung ohne vollständige Geometrie"
        else -> OK to "${features.size} Biegungen mit Winkel, Radius und Länge"
    }

    private fun processOf(
        draft: QuoteDraft,
        features: List<BendFeature>,
    ): Pair<String, String> {
        // Skipped entirely when the process scope leaves out bending.
        if (!draft.processScope.includesBend) {
            return NOT_CHECKED to "Kantvorgang nicht gewählt"
        }
        // A comma decimal is accepted, so 1,5 is read as 1.5; unparsable or non-positive values
        // give REVIEW.
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull()
        if (thickness == null || thickness <= 0.0 ||
            MaterialLibrary.knownName(draft.material).isBlank()
        ) {
            return REVIEW to "Material oder Blechstärke fehlt"
        }
        if (features.isEmpty()) return REVIEW to "Keine belegte Biegung"
        // The check requires a direction of some provenance and a known angle; radius and length
        // are not checked here.
        val unknown = features.any {
            it.directionProvenance == UNKNOWN || !it.angle.known
        }
        return if (unknown) {
            REVIEW to "Richtung oder Winkel nicht für jede Biegung belegt"
        } else {
            OK to "Winkel, Richtung, Material und Dicke vorhanden"
        }
    }

    private fun machineOf(
        draft: QuoteDraft,
        machine: MachineProfile?,
        tool: ToolSetup?,
    ): Pair<String, String> {
        // The checks run in order (machine kind, machine confirmation, then tool) and stop at the
        // first failure.
        if (machine == null || machine.kind != MachineKind.PRESS_BRAKE) {
            return REVIEW to "Keine Kantbank gewählt"
        }
        if (!EquipmentTrust.confirmedMachine(machine.equipmentOrigin)) {
            return REVIEW to "Maschine nicht bestätigt"
        }
        if (tool == null) return REVIEW to "Presskraft ohne Werkzeug nicht bewertet"
        // The draft, tool and machine tonnage are passed to BendRecords.pressForce, and its three
        // levels map directly to the check levels.
        val force = BendRecords.pressForce(draft, tool, machine.forceTons)
        return when (force.level) {
            CheckLevel.FAIL -> FAIL to force.detail
            CheckLevel.PASS -> OK to force.detail
            CheckLevel.REVIEW -> REVIEW to force.detail
        }
    }

    private fun toolingOf(tool: ToolSetup?): Pair<String, String> {
        // A punch radius of zero passes, but a die opening of zero does not.
        if (tool == null || tool.dieOpeningMm <= 0.0 || tool.punchRadiusMm < 0.0 ||
            !EquipmentTrust.confirmedTool(tool.equipmentOrigin)
        ) {
            return REVIEW to TOOL_DATA_REQUIRED
        }
        // The detail is the tool name, or a fixed text when the name is blank.
        return OK to tool.name.ifBlank { "Werkzeug bestätigt" }
    }

    private fun collisionOf(
        draft: QuoteDraft,
        machine: MachineProfile?,
        tool: ToolSetup?,
        profileHit: Boolean,
    ): Pair<String, String> {
        // A profile hit returns HIT before any machine or tool condition is tested.
        if (profileHit) {
            return HIT to
                "Profilprüfung meldet einen Treffer. Werkstück gegen Stempel, Matrize, " +
                "Maschine und Hinteranschlag ist nicht geprüft."
        }
        // Uses the same no-bend test as geometryOf.
        if (features(draft).isEmpty() && draft.detectedBendLines <= 0) {
            return NOT_CHECKED to "Kollisionsprüfung nicht verfügbar"
        }
        val validMachine = machine?.takeIf { it.kind == MachineKind.PRESS_BRAKE } ?: return NOT_CHECKED to
            "Kollisionsprüfung nicht verfügbar. Maschine oder Werkzeug ist nicht bestätigt."
        val origin = validMachine.equipmentOrigin
        val validTool = tool ?: return NOT_CHECKED to
            "Kollisionsprüfung nicht verfügbar. Maschine oder Werkzeug ist nicht bestätigt."
        // Besides confirmed origins, the test requires positive daylight, throat depth, die
        // opening and available length, and a punch radius of zero or more.
        val confirmed = EquipmentTrust.confirmedMachine(origin) &&
            EquipmentTrust.confirmedTool(validTool.equipmentOrigin) &&
            validMachine.daylightMm > 0.0 && validMachine.throatDepthMm > 0.0 &&
            validTool.dieOpeningMm > 0.0 && validTool.punchRadiusMm >= 0.0 &&
            validTool.availableLengthMm > 0
        if (!confirmed) {
            return NOT_CHECKED to
                "Kollisionsprüfung nicht verfügbar. Maschine oder Werkzeug ist nicht bestätigt."
        }
        // The planner and envelope run only once every condition above holds; an empty plan still
        // ends as NOT_CHECKED.
        val steps = BendSequencePlanner.plan(draft, validMachine, validTool)
        if (steps.isEmpty()) {
            return NOT_CHECKED to
                "Kollisionsprüfung nicht verfügbar. Keine belegte Biegefolge."
        }
        val envelope = MachineEnvelope.assess(draft, validMachine, steps)
        val tooling = steps.filter { it.toolingHit }
        // Tooling hits are listed first, with the envelope detail appended. PARTIAL means no hit
        // was found, which is different from a full pass.
        return if (tooling.isNotEmpty()) {
            val detail = tooling.joinToString(" · ") {
                "STEP ${it.operation} ${it.toolingLabel()}"
            }
            HIT to "$detail. ${envelope.detail}"
        } else if (envelope.hit) {
            HIT to envelope.detail
        } else {
            PARTIAL to
                "Stempel, Matrize und bestätigtes Öffnungsprofil ohne Treffer in dieser " +
                "Folge. ${envelope.detail}"
        }
    }

    private fun lineOf(feature: BendFeature): String {
        // Each unknown value is spelled out in place of a number, so the line format stays fixed.
        val angle = if (feature.angle.known) "${formatAngle(feature.angle.effective)}°" else "Winkel UNKNOWN"
        val radius = if (feature.insideRadius.known) {
            "R${formatMm(feature.insideRadius.effective)}"
        } else {
            "Radius UNKNOWN"
        }
        val length = if (feature.length.known) {
            "${formatMm(feature.length.effective)} mm"
        } else {
            "Länge UNKNOWN"
        }
        // Only the allowance is shown; when no value is usable, its status such as ESTIMATED or
        // UNKNOWN is printed after BA.
        val allowance = if (feature.allowanceMm.isFinite()) {
            "BA ${formatMm(feature.allowanceMm)}"
        } else {
            "BA ${feature.allowanceStatus}"
        }
        return "B${feature.number} ${feature.id} · $angle · $radius · $length · " +
            "${feature.direction} · $allowance · ${feature.source} · ${feature.status}"
    }

    /**
     * Falls back to B plus the number when there is no logical ID; such IDs never serve as
     * correction keys.
     */
    private fun idOf(bend: DetectedBend): String =
        bend.logicalBendId.ifBlank { "B${bend.number}" }

    /**
     * Returns null for a blank logical ID, which makes the bend uncorrectable in correct().
     */
    private fun correctionKey(bend: DetectedBend): String? =
        bend.logicalBendId.takeIf { it.isNotBlank() }

    private fun correct(
        draft: QuoteDraft,
        number: Int,
        change: (DetectedBend, Correction?) -> Pair<DetectedBend, Correction>,
    ): QuoteDraft {
        val list = draft.manufacturingBends
        val index = list.indexOfFirst { it.number == number }
        // An unknown bend number, or a bend without a logical ID, leaves the draft unchanged.
        if (index < 0) return draft
        val current = list[index]
        val key = correctionKey(current) ?: return draft
        val map = decode(draft.bendValueCorrections).toMutableMap()
        // The change function gets the existing correction looked up by the logical ID, or null if
        // there is none.
        val (updated, correction) = change(current, map[key])
        // The correction ID is either the existing record's ID or idOf(bend); both equal the key
        // here, so the record replaces itself.
        map[correction.id] = correction
        val next = list.toMutableList()
        next[index] = updated
        // Bend and correction are written in one copy, so features() sees the new bend value and
        // the new correction together.
        return draft.copy(
            bendValueCorrections = encode(map.values),
            manufacturingBends = next,
        )
    }

    /**
     * Angles outside 1.0..179.9 become NaN; for example, 180 is treated as unknown.
     */
    private fun finiteAngle(bend: DetectedBend): Double =
        bend.bendRotationAngleDeg?.takeIf { it.isFinite() && it in 1.0..179.9 } ?: Double.NaN

    /**
     * Only a positive measured radius or an explicit zero is accepted; any other status gives NaN.
     */
    private fun measuredRadius(bend: DetectedBend): Double = when (bend.radiusStatus) {
        "MEASURED_RADIUS" -> bend.innerRadiusMm
            ?.takeIf { it.isFinite() && it > 0.0 }
            ?: Double.NaN
        "EXPLICIT_ZERO_RADIUS" -> 0.0
        else -> Double.NaN
    }

    /**
     * A missing, non-finite or non-positive length becomes NaN.
     */
    private fun measuredLength(bend: DetectedBend): Double =
        bend.lengthMm?.takeIf { it.isFinite() && it > 0.0 } ?: Double.NaN

    /**
     * The starting record for a bend that has no correction yet, with every value unset.
     */
    private fun blank(id: String): Correction = Correction(
        id,
        Double.NaN,
        Double.NaN,
        Double.NaN,
        Double.NaN,
        Double.NaN,
        Double.NaN,
    )

    /**
     * The format is records separated by ; with seven fields separated by |. Records with a
     * different field count or a blank ID are dropped, so an empty string yields an empty map. For
     * duplicate IDs, associateBy keeps the last record.
     */
    private fun decode(raw: String): Map<String, Correction> =
        raw.split(';').mapNotNull { item ->
            val parts = item.split('|')
            if (parts.size != 7 || parts[0].isBlank()) {
                null
            } else {
                Correction(
                    id = parts[0],
                    automaticAngle = num(parts[1]),
                    effectiveAngle = num(parts[2]),
                    automaticRadius = num(parts[3]),
                    effectiveRadius = num(parts[4]),
                    automaticLength = num(parts[5]),
                    effectiveLength = num(parts[6]),
                )
            }
        }.associateBy { it.id }

    /**
     * Records are sorted by ID, so the same corrections always encode to the same string.
     */
    private fun encode(records: Collection<Correction>): String =
        records.sortedBy { it.id }.joinToString(";") { record ->
            listOf(
                record.id,
                text(record.automaticAngle),
                text(record.effectiveAngle),
                text(record.automaticRadius),
                text(record.effectiveRadius),
                text(record.automaticLength),
                text(record.effectiveLength),
            ).joinToString("|")
        }

    /**
     * Empty or unparsable fields read as NaN, matching the empty text written for NaN.
     */
    private fun num(raw: String): Double = raw.replace(',', '.').toDoubleOrNull() ?: Double.NaN

    /**
     * Five decimals with trailing zeros and the dot trimmed: 90.0 gives 90.00000, then 90., then
     * 90; 1.25 stays 1.25; 100.0 gives 100, because the dot stops the zero trim.
     */
    private fun text(value: Double): String =
        if (value.isFinite()) {
            String.format(Locale.US, "%.5f", value).trimEnd('0').trimEnd('.')
        } else {
            ""
        }

    /**
     * A correction outranks detection, and detection counts only when the value is known.
     */
    private fun provenance(corrected: Boolean, known: Boolean, detected: String): String =
        when {
            corrected -> USER_CONFIRMED
            known -> detected
            else -> UNKNOWN
        }

    private fun formatMm(value: Double): String = GeometryFormat.mm(value)

    private fun formatAngle(value: Double): String = GeometryFormat.mm(value)
}
