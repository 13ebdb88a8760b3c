/*
 * Turns a quote draft plus optional geometry analysis and manufacturability result into an
 * employee decision: a fixed field table, a check level, open items, release blockers, a German
 * customer query and a summary. build first derives the fields through assembleFields, then
 * collects blockers from the bend, countersink, machining-side and product gates and raises the
 * level step by step. The level only rises, either through escalate or by being set to FAIL
 * directly. Open items, customer query, summary and release blockers are all built from the same
 * field list and clarification list, so they stay consistent. assembleFields is public as well and
 * reuses the draft's earlier decisionFields, so user decisions survive a rebuild.
 */
package com.selnotra.app.domain

/**
 * Leitet das Mitarbeiterformular aus Entwurf + Analyse ab und erzwingt zusätzliche
 * manuelle Prüfung bei Widersprüchen oder unbekannten Kerndaten.
 */
object EmployeeDecisionBuilder {

    /** Feste Feldliste: Feld-ID und deutsche Beschriftung, in Ausgabereihenfolge. */
    val fieldOrder: List<Pair<String, String>> = listOf(
        "material" to "Material",
        "thicknessMm" to "Blechdicke (mm)",
        "quantity" to "Stückzahl",
        "bendLengthMm" to "Biegelänge (mm)",
        "flangeLengthMm" to "Flansch / Schenkel (mm)",
        "flanges" to "Flanschkette",
        "bendCount" to "Anzahl Biegungen",
        "bendAnglesDeg" to "Biegewinkel (°)",
        "bendRadiusMm" to "Biegeradius (mm)",
        "kFactor" to "k-Faktor",
        "holes" to "Rundlöcher",
        "slots" to "Langlöcher",
        "cutouts" to "Ausschnitte",
        "notches" to "Ausklinkungen",
        "cutLengthMm" to "Schnittlänge (mm)",
        "areaMm2" to "Fläche (mm²)",
        "weightKg" to "Gewicht (kg)",
        "partNumber" to "Teilenummer",
        "revision" to "Revision"
    )

    /**
     * Maps a field ID to the key the geometry evidence may use instead. For example, "thicknessMm"
     * is looked up as "thickness". IDs without an alias map to themselves.
     */
    private fun aliasEvidenceKey(id: String): String = when (id) {
        "thicknessMm" -> "thickness"
        "bendRadiusMm" -> "bend_radius"
        "kFactor" -> "k_factor"
        "areaMm2" -> "area"
        "cutLengthMm" -> "cut_length"
        "bendLengthMm" -> "bend_length"
        else -> id
    }

    /**
     * Only delegates to FieldOriginStatus.fromEvidence, so evidence states are translated in one
     * place for both the status and the material check.
     */
    fun mapEvidence(state: EvidenceState): FieldOriginStatus = FieldOriginStatus.fromEvidence(state)

    /**
     * With every default argument left in place, the start level is REVIEW and there are no
     * external blockers, so the decision can never reach PASS.
     */
    fun build(
        draft: QuoteDraft,
        preview: GeometryAnalysis? = null,
        manufacturability: ManufacturabilityResult? = null,
        checkBlockers: List<String> = emptyList()
    ): EmployeeDecision {
        // Fields are assembled first because the conflict, unknown-commercial and customer-query
        // steps below all read them.
        val fields = assembleFields(draft, preview)
        // A missing manufacturability result starts at REVIEW. Every later step either escalates
        // or forces FAIL, so the level never drops below its starting value.
        var level = manufacturability?.level ?: CheckLevel.REVIEW

        val bendFlatBlock = ProductGates.cadCoreBlocker(preview, draft.fileName)
        val flatExtentReleaseBlock = ProductGates.flatExtentReleaseBlocker(draft)
        // Bend blockers are hard stops. Unlike the gate blockers, they set FAIL directly instead
        // of only escalating to REVIEW.
        val bendBlockers = buildList {
            if (BendRecords.exportLooksBlocked(draft)) {
                add("BLOCKED_GEOMETRY_LOSS: Rekonstruktion erhält die erkannten Biegungen nicht. NON_MANUFACTURING NON_BINDING")
            }
            // A k-factor that is still estimated cannot back a flat extent marked CONFIRMED or
            // MANUFACTURING_READY. The source check ignores case.
            if (BendRecords.kIsEstimate(draft) && (
                    draft.flatExtentSource.equals("CONFIRMED", true) ||
                        draft.flatExtentSource.equals("MANUFACTURING_READY", true))) {
                add("INTERNAL_CONTRADICTION: kStatus ESTIMATED aber flatStatus CONFIRMED")
            }
        }
        if (bendBlockers.isNotEmpty()) level = CheckLevel.FAIL
        if (flatExtentReleaseBlock != null) level = escalate(level, CheckLevel.REVIEW)

        if (bendFlatBlock != null) level = escalate(level, CheckLevel.REVIEW)
        if (BendRecords.uncertain(draft).isNotEmpty()) level = escalate(level, CheckLevel.REVIEW)

        // Bestätigte Senkungen zählen nicht zur Prüfung der Bearbeitungsseite.
        val confirmedCountersinkIds = draft.modelFeatures
            .filter { CountersinkProduction.isConfirmed(it, draft.countersinkConfirmations) }
            .map { it.featureId }.toSet()
        // Features whose countersink is confirmed are removed before the side check. A confirmed
        // countersink alone therefore cannot leave the A/B side open.
        val countersinkUnknownBlocker =
            if (MachiningSide.sideUncertain(draft.modelFeatures
                    .filterNot { it.featureId in confirmedCountersinkIds }))
                "Bearbeitungsseite UNKNOWN — A/B ist nicht bestätigt." else null
        if (countersinkUnknownBlocker != null) level = escalate(level, CheckLevel.REVIEW)

        // CountersinkLink checks the features together with the countersink confirmations. A
        // non-null text is both a blocker entry and a reason to escalate.
        val featureOperationBlocker = CountersinkLink.releaseBlocker(
            draft.modelFeatures, draft.countersinkConfirmations)
        if (featureOperationBlocker != null) level = escalate(level, CheckLevel.REVIEW)

        // Order is caller blockers, then gate blockers, then bend blockers. distinct drops only
        // exact duplicates and keeps the first occurrence, so the caller's wording wins.
        val mergedBlockers = (checkBlockers +
            listOfNotNull(bendFlatBlock, countersinkUnknownBlocker, featureOperationBlocker, flatExtentReleaseBlock) +
            bendBlockers).distinct()
        if (bendFlatBlock != null) level = escalate(level, CheckLevel.REVIEW)
        // A blank or whitespace-only file name alone is enough to require review.
        if (draft.fileName.trim().isEmpty()) level = escalate(level, CheckLevel.REVIEW)

        // Questions the geometry already answers (ClarificationReconciler) and those whose key the
        // user has already confirmed are no longer open. A null preview yields no questions.
        val openClarifications = preview?.let { ClarificationReconciler.reconcile(it, it.clarificationQuestions) }.orEmpty()
            .filter { it.key !in draft.confirmedEvidenceKeys }
        // Even one open clarification after reconciliation keeps the decision at REVIEW or above.
        if (openClarifications.isNotEmpty()) level = escalate(level, CheckLevel.REVIEW)

        if (fields.any { it.status == FieldOriginStatus.CONFLICT }) level = escalate(level, CheckLevel.REVIEW)
        // A required commercial field counts as missing if its status is UNKNOWN or if its current
        // value is blank after trimming, whatever the status is.
        if (fields.any {
                it.isRequiredCommercial &&
                    (it.status == FieldOriginStatus.UNKNOWN || it.currentValue.trim().isEmpty())
            }
        ) level = escalate(level, CheckLevel.REVIEW)
        // Any single failed check forces FAIL, even when manufacturability.level reports something
        // milder. This runs last, so nothing below can lower it.
        if (manufacturability?.checks?.any { it.level == CheckLevel.FAIL } == true) level = CheckLevel.FAIL

        // Bend uncertainty lines and bend process lines are appended after buildOpenItems. That
        // means they are listed after all field, clarification, check and blocker items.
        val openItems = buildOpenItems(fields, openClarifications, manufacturability, mergedBlockers)
            .plus(
                if (BendRecords.uncertain(draft).isNotEmpty()) {
                    // Two lines are added: the overall bend line and the per-bend lines from
                    // BendRecords.
                    listOf(BendRecords.employeeLine(draft), BendRecords.employeeBendLines(draft))
                } else {
                    emptyList<String>()
                }
            )
            .plus(if (BendProcess.cardMark(draft) == "REVIEW") BendProcess.quoteLines(draft) else emptyList<String>())

        // The customer query and the summary both receive the complete open-item list, including
        // the appended bend lines.
        val customerQuery = buildCustomerQuery(fields, openClarifications, openItems)
        val summary = buildSummary(level, draft, fields, openItems)
        // Release blockers are computed from the final level, so they reflect every escalation
        // above.
        val releaseBlockers = ProductGates.releaseBlockers(level, fields, openClarifications, openItems, mergedBlockers)

        return EmployeeDecision(
            level,
            summary,
            fields,
            openItems,
            releaseBlockers,
            customerQuery
        )
    }

    /**
     * Returns the more severe of the two levels, with FAIL above REVIEW above anything else. For
     * example, escalate(PASS, REVIEW) gives REVIEW, and escalate(FAIL, REVIEW) stays FAIL. A
     * target below REVIEW never changes the current level.
     */
    private fun escalate(current: CheckLevel, target: CheckLevel): CheckLevel = when {
        current == CheckLevel.FAIL || target == CheckLevel.FAIL -> CheckLevel.FAIL
        current == CheckLevel.REVIEW || target == CheckLevel.REVIEW -> CheckLevel.REVIEW
        else -> current
    }

    /**
     * Builds one DecisionField per fieldOrder entry, in that order. Precedence per field is: the
     * k-factor rules, then preserved earlier statuses, then geometry evidence, then the live draft
     * value, and finally UNKNOWN.
     */
    fun assembleFields(draft: QuoteDraft, preview: GeometryAnalysis?): List<DecisionField> {
        val evidence = preview?.evidence.orEmpty()
        val evidenceByKey = evidence.associateBy { it.key }
        // Earlier fields keyed by ID. This is how user confirmations and corrections from a
        // previous round are carried over.
        val existing = draft.decisionFields.associateBy { it.id }
        val mass = QuoteCalculator.sheetMass(draft)

        val bendCount = BendInputs.bendCount(draft)
        val angles = BendAngles.displayed(draft).joinToString("; ")
        // The flange chain is preferred. The single flange length is only used when the chain is
        // empty.
        val flanges = draft.flangeChainMm.ifEmpty { draft.flangeLengthMm }

        val holeCount = CutFeatureCounts.holes(draft).toString()
        val slotCount = CutFeatureCounts.slots(draft).toString()
        val cutoutCount = CutFeatureCounts.cutouts(draft).toString()
        val notchCount = CutFeatureCounts.notches(draft).toString()
        // Zero or negative mass gives an empty weight. Otherwise the mass gets three decimals with
        // a comma, so 2.5 kg becomes "2,500".
        val weight = if (mass.kilograms > 0.0) "%.3f".format(mass.kilograms).replace('.', ',') else ""

        // Every value here is a string, and an empty string means "not known from the draft". The
        // bend count falls back in order: counted bends first, then detected bend lines, then
        // empty. For example, 0 counted bends and 3 detected lines gives "3".
        val live = mapOf(
            "material" to draft.material,
            "thicknessMm" to draft.thicknessMm,
            "quantity" to draft.quantity,
            "bendLengthMm" to draft.bendLengthMm,
            "flangeLengthMm" to draft.flangeLengthMm,
            "flanges" to flanges,
            "bendCount" to if (bendCount > 0) bendCount.toString() else if (draft.detectedBendLines > 0) draft.detectedBendLines.toString() else "",
            "bendAnglesDeg" to angles.ifEmpty { draft.bendAngleDeg },
            "bendRadiusMm" to draft.bendRadiusMm,
            "kFactor" to draft.kFactor,
            "holes" to holeCount,
            "slots" to slotCount,
            "cutouts" to cutoutCount,
            "notches" to notchCount,
            "cutLengthMm" to draft.cutLengthMm.ifBlank { preview?.let { GeometryFormat.mm(it.cutLengthMm) }.orEmpty() },
            "areaMm2" to draft.areaMm2.ifBlank { preview?.let { GeometryFormat.mm(it.areaMm2) }.orEmpty() },
            "weightKg" to weight,
            "partNumber" to draft.partNumber,
            "revision" to draft.revision
        )

        return fieldOrder.map { (id, label) ->
            // Standard-k-Faktor, solange der Nutzer den Wert nicht bestätigt oder korrigiert hat.
            val currentField = existing[id]
            // While the source is STANDARD_RT1 and the user has neither confirmed nor corrected
            // the k-factor, the standard text is shown with status STANDARD. The draft value is
            // used only if it is not blank.
            if (id == "kFactor" && draft.kFactorSource == "STANDARD_RT1" &&
                (currentField?.status != FieldOriginStatus.USER_CONFIRMED &&
                    currentField?.status != FieldOriginStatus.USER_CORRECTED)
            ) {
                return@map DecisionField(
                    id = id,
                    label = label,
                    autoValue = KFactorRule.STANDARD_TEXT,
                    currentValue = draft.kFactor.ifBlank { KFactorRule.STANDARD_TEXT },
                    status = FieldOriginStatus.STANDARD,
                    note = "Standard ${KFactorRule.STANDARD_TEXT} in der Kantung (kein k-Faktor angegeben). " +
                        "Für den Angebotsversand freigegeben. Nicht aus einer Abwicklung gemessen."
                )
            }
            // A user-confirmed source counts only if KFactorRule can parse the value. An
            // unparsable entry falls through to the general rules.
            if (id == "kFactor" && draft.kFactorSource == "USER_CONFIRMED" &&
                KFactorRule.parse(draft.kFactor) != null
            ) {
                return@map DecisionField(
                    id = id,
                    label = label,
                    autoValue = draft.kFactor,
                    currentValue = draft.kFactor,
                    status = FieldOriginStatus.USER_CONFIRMED,
                    note = "Für dieses Bauteil eingegeben (Betriebsregel ${KFactorRule.STANDARD_TEXT})"
                )
            }
            val current = existing[id]
            // liveNow is filled only for material. An earlier UNKNOWN field therefore stays as it
            // is for every other ID, while for material it stays only until the draft contains a
            // material.
            val liveNow = if (id == "material") live[id].orEmpty().trim() else ""
            // Once a field has one of these statuses, it is returned unchanged and is not
            // re-derived from evidence or draft. Only an empty label is filled in.
            if (current != null && (current.status == FieldOriginStatus.USER_CONFIRMED ||
                    current.status == FieldOriginStatus.USER_CORRECTED ||
                    (current.status == FieldOriginStatus.UNKNOWN && liveNow.isEmpty()) ||
                    current.status == FieldOriginStatus.CONFLICT ||
                    current.status == FieldOriginStatus.ESTIMATED ||
                    current.status == FieldOriginStatus.LEGACY_UNVERIFIED)
            ) {
                // Nutzer-, Konflikt-, Schätz- und Legacy-Werte bleiben erhalten.
                return@map current.copy(label = current.label.ifBlank { label })
            }
            val key = aliasEvidenceKey(id)
            // Evidence stored under the field ID takes priority over evidence stored under the
            // alias key.
            val fromEvidence = evidenceByKey[id] ?: evidenceByKey[key]
            val liveValue = live[id].orEmpty().trim()
            var status: FieldOriginStatus
            var auto = ""
            var note = ""

            // Evidence wins, with one exception: material evidence that maps to UNKNOWN is ignored
            // when the draft has a material. That case falls through to the live branch and
            // becomes AUTO_DETECTED.
            if (fromEvidence != null && !(id == "material" &&
                    mapEvidence(fromEvidence.state) == FieldOriginStatus.UNKNOWN &&
                    liveValue.isNotEmpty())
            ) {
                status = mapEvidence(fromEvidence.state)
                auto = fromEvidence.value
                note = fromEvidence.source
            } else if (liveValue.isNotEmpty()) {
                // A live k-factor counts as detected only when it was measured. Any other live
                // k-factor is marked ESTIMATED.
                val measuredKFactor = id == "kFactor" && draft.kFactorSource == "MEASURED"
                status = if (id == "kFactor" && !measuredKFactor) {
                    FieldOriginStatus.ESTIMATED
                } else {
                    FieldOriginStatus.AUTO_DETECTED
                }
                auto = liveValue
                note = when {
                    measuredKFactor -> "Gemessen aus der Abwicklung der Begleit-DXF"
                    id == "kFactor" && draft.kFactorSource == "STANDARD_RT1" ->
                        "Standard ${KFactorRule.STANDARD_TEXT} in der Kantung (kein k-Faktor angegeben). " +
                            "Nicht gemessen."
                    id == "kFactor" -> "Kein gemessener k-Faktor"
                    else -> ""
                }
            } else {
                status = FieldOriginStatus.UNKNOWN
            }

            // The user confirms by field ID, not by alias key. Only detected or estimated values
            // are upgraded, so UNKNOWN and CONFLICT stay as they are.
            if (draft.confirmedEvidenceKeys.contains(id) &&
                (status == FieldOriginStatus.AUTO_DETECTED || status == FieldOriginStatus.ESTIMATED)
            ) {
                status = FieldOriginStatus.USER_CONFIRMED
            }

            if (id == "material" && liveValue.isEmpty()) note = note.ifEmpty { "Material fehlt" }
            if (id == "thicknessMm") {
                // Thickness is checked on the live draft value, with a comma read as a decimal
                // point. "1,5" passes, while an empty or non-numeric value counts as 0.0 and makes
                // the field UNKNOWN even if evidence supplied a value. A CONFLICT status is kept.
                val t = liveValue.replace(',', '.').toDoubleOrNull() ?: 0.0
                if (t <= 0.0) {
                    status = if (status == FieldOriginStatus.CONFLICT) FieldOriginStatus.CONFLICT else FieldOriginStatus.UNKNOWN
                    note = note.ifEmpty { "Dicke unklar oder fehlt" }
                }
            }

            // The shown value prefers the live draft value over the evidence value. For example, a
            // draft thickness "2" beats evidence "2.0".
            val normalizedCurrent = when {
                existing[id]?.status == FieldOriginStatus.USER_CORRECTED ->
                    existing[id]?.currentValue ?: liveValue
                liveValue.isNotEmpty() -> liveValue
                else -> auto
            }

            DecisionField(
                id = id,
                label = label,
                autoValue = existing[id]?.autoValue?.takeIf { it.isNotEmpty() } ?: auto.ifEmpty { liveValue },
                currentValue = normalizedCurrent,
                status = when {
                    existing[id]?.status == FieldOriginStatus.USER_CORRECTED -> FieldOriginStatus.USER_CORRECTED
                    else -> status
                },
                note = note
            )
        }
    }

    /**
     * Items are added in a fixed order: conflicts, then missing required fields, then missing bend
     * length or radius, then clarification questions, then failed checks, then blockers.
     */
    private fun buildOpenItems(
        fields: List<DecisionField>,
        clarifications: List<ClarificationQuestion>,
        manufacturability: ManufacturabilityResult?,
        checkBlockers: List<String>
    ): List<String> {
        val items = mutableListOf<String>()
        // The note explains the conflict. Only when the note is empty does the displayed value
        // stand in for it.
        fields.filter { it.status == FieldOriginStatus.CONFLICT }.forEach { f ->
            items.add("${f.label}: Widerspruch (${f.note.ifEmpty { f.displayValue }})")
        }
        fields.filter { f -> f.status == FieldOriginStatus.UNKNOWN && f.isRequiredCommercial }.forEach { f ->
            items.add("${f.label} ist unbekannt oder fehlt.")
        }
        // Optional unknown fields become items only when they are empty and are bend length or
        // bend radius. Other optional gaps do not appear.
        fields.filter { f -> f.status == FieldOriginStatus.UNKNOWN && !f.isRequiredCommercial && f.currentValue.isEmpty() }.forEach { f ->
            if (f.id in listOf("bendLengthMm", "bendRadiusMm")) items.add("${f.label} fehlt noch.")
        }
        clarifications.forEach { items.add(it.question) }
        manufacturability?.checks.orEmpty().filter { it.level == CheckLevel.FAIL }.forEach { items.add("${it.title}: ${it.detail}") }
        // A blocker is skipped only if exactly the same text is already present, for example when
        // a failed check produced the same string.
        checkBlockers.forEach { if (it !in items) items.add(it) }
        return items
    }

    /**
     * Builds a German customer letter with one bullet per distinct open point. Greeting and
     * closing are fixed, and the lines are joined with "\n".
     */
    private fun buildCustomerQuery(
        fields: List<DecisionField>,
        clarifications: List<ClarificationQuestion>,
        openItems: List<String>
    ): String {
        val lines = mutableListOf(
            "Guten Tag,",
            "",
            "vielen Dank für Ihre Anfrage. Für ein verbindliches Angebot benötigen wir noch folgende Angaben bzw. Klarstellungen:"
        )
        val bullets = mutableListOf<String>()
        // Material and thickness are checked again here on the final fields, so a blank value is
        // reported even when its status is not UNKNOWN.
        if (fields.any { it.id == "material" && (it.status == FieldOriginStatus.UNKNOWN || it.currentValue.trim().isEmpty()) }) {
            bullets.add("Material fehlt.")
        }
        if (fields.any {
                it.id == "thicknessMm" && (it.status == FieldOriginStatus.UNKNOWN ||
                    (it.currentValue.replace(',', '.').toDoubleOrNull() ?: 0.0) <= 0.0)
            }
        ) {
            bullets.add("Blechdicke fehlt oder ist unklar.")
        }
        if (fields.any { it.status == FieldOriginStatus.CONFLICT }) {
            bullets.add("STEP und PDF (oder andere Quellen) weichen voneinander ab – bitte die gültige Angabe bestätigen.")
        }
        clarifications.forEach { q ->
            val text = q.question.trim()
            if (text.isNotEmpty() && text !in bullets) bullets.add(text)
        }
        openItems.forEach { item ->
            val trimmed = item.trim()
            if (trimmed.isEmpty()) return@forEach
            // Skips an item if it contains an existing bullet or is contained in one, ignoring
            // case. For example, a clarification question that is already a bullet is not repeated
            // when it shows up again as an open item.
            if (bullets.any { it.contains(trimmed, ignoreCase = true) || trimmed.contains(it, ignoreCase = true) }) return@forEach
            // Items longer than 120 characters are left out of the letter. They remain in
            // openItems for the employee.
            if (trimmed.length > 120) return@forEach
            bullets.add(trimmed)
        }
        // If nothing is open, a generic request to confirm material, thickness and quantity still
        // gives the letter content.
        if (bullets.isEmpty()) bullets.add("Bitte bestätigen Sie Material, Dicke und Stückzahl.")
        bullets.forEach { lines.add("• $it") }
        lines.add("")
        lines.add("Vielen Dank und freundliche Grüße")
        return lines.joinToString("\n")
    }

    /**
     * Builds the summary text from the final level. Values come from the assembled fields and fall
     * back to the raw draft only if a field is absent.
     */
    private fun buildSummary(
        level: CheckLevel,
        draft: QuoteDraft,
        fields: List<DecisionField>,
        openItems: List<String>
    ): String {
        val material = fields.firstOrNull { it.id == "material" }?.displayValue ?: draft.material
        val thickness = fields.firstOrNull { it.id == "thicknessMm" }?.displayValue ?: draft.thicknessMm
        val qty = fields.firstOrNull { it.id == "quantity" }?.displayValue ?: draft.quantity
        // Unlike the other values, the bend count has no draft fallback. A missing field is shown
        // as "—".
        val bends = fields.firstOrNull { it.id == "bendCount" }?.displayValue ?: "—"
        return when (level) {
            CheckLevel.PASS -> "Das Teil ($material, $thickness mm, $qty Stück, $bends Biegung(en)) ist nach aktueller Prüfung freigabefähig. Die erkannten Werte können für Angebot und Kalkulation verwendet werden."
            CheckLevel.FAIL -> {
                // Only the first three open items, joined with " · ", are named as reasons for
                // FAIL. Any further items are left out of the summary.
                val reason = openItems.take(3).joinToString(" · ")
                "Das Teil ist derzeit nicht sicher fertigbar. Offene Sperren: $reason. Bitte Maschine, Geometrie oder Sonderverfahren klären, bevor ein finales Angebot geht."
            }
            CheckLevel.REVIEW -> {
                // Without open items, REVIEW gets a generic confirmation request. Otherwise the
                // first two items, joined with a space, lead the text.
                if (openItems.isEmpty()) {
                    "Das Teil ($material, $thickness mm) braucht noch eine kurze Mitarbeiterprüfung. Bitte kritische Felder bestätigen oder korrigieren, bevor freigegeben wird."
                } else {
                    "Prüfung nötig: ${openItems.take(2).joinToString(" ")}. Material $material, Dicke $thickness mm, Menge $qty."
                }
            }
        }
    }
}
