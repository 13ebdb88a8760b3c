package com.selnotra.app.domain

/**
 * Pure, testable hard gates before a quote may be released or sent as final.
 */
object ProductGates {

    /** Fields that must be present with a known, non-blank value. */
    val requiredFieldIds = listOf("material", "thicknessMm", "quantity")

    /**
     * Why flat extent must not be used as manufacturing truth (blocking list entry), if anything.
     */
    fun flatExtentReleaseBlocker(draft: QuoteDraft): String? = when {
        // A recognised status is never accepted here: ESTIMATED blocks, and CONFIRMED or
        // MANUFACTURING_READY block too. Only other values pass with null.
        draft.flatExtentSource.equals("ESTIMATED", ignoreCase = true) ->
            "Abwicklung ist ESTIMATED und nicht als Fertigungsgrundlage bestätigt."
        draft.flatExtentSource.equals("CONFIRMED", ignoreCase = true) ||
            draft.flatExtentSource.equals("MANUFACTURING_READY", ignoreCase = true) ->
            "Abwicklungsstatus beansprucht eine Freigabe ohne unterstützten Geometrienachweis."
        else -> null
    }

    /**
     * CAD CORE availability gate for STEP B-Rep paths.
     * Returns a blocker message when the STEP core binding is not available, else null.
     * [fileName] may be blank when unknown; preview format is used as secondary signal.
     */
    fun cadCoreBlocker(preview: GeometryAnalysis?, fileName: String = ""): String? {
        // A blank name gives an empty extension, which leaves the decision to the preview format.
        val ext = fileName.substringAfterLast('.').lowercase()
        val isStepByName = ext in setOf("stp", "step", "ste")
        val isStepByPreview = preview?.format?.equals("STEP", ignoreCase = true) == true
        if (!isStepByName && !isStepByPreview) return null

        val engine = preview?.cadEngine?.trim().orEmpty()
        // A STEP file without a preview is always blocked. The engine must be "cadcore" and the
        // preview must report both a binding solid and support.
        val available = preview != null &&
            engine.equals("cadcore", ignoreCase = true) &&
            preview.bindingSolid &&
            preview.supported
        return if (available) null else "CAD CORE NICHT VERFÜGBAR – STEP-B-Rep ist nicht verbindlich."
    }

    /**
     * Collects all reasons the current employee decision still blocks release / finalization,
     * without duplicates and in first-seen order.
     */
    fun releaseBlockers(
        level: CheckLevel,
        fields: List<DecisionField>,
        openClarifications: List<ClarificationQuestion>,
        openItems: List<String>,
        checkBlockers: List<String>,
    ): List<String> {
        val blockers = mutableListOf<String>()
        if (level == CheckLevel.FAIL) {
            blockers += "Fertigungsprüfung ist nicht bestanden (FAIL) – Freigabe und finales Angebot gesperrt."
        }
        for (id in requiredFieldIds) {
            val field = fields.firstOrNull { it.id == id }
            // A missing field gets a single entry and skips the value checks below.
            if (field == null) {
                blockers += "Pflichtfeld fehlt: $id"
                continue
            }
            // A field with a known status still blocks when its value is blank.
            val blank = field.currentValue.trim().isEmpty()
            if (field.status == FieldOriginStatus.UNKNOWN ||
                field.status == FieldOriginStatus.LEGACY_UNVERIFIED ||
                blank
            ) {
                blockers += "${field.label} ist unbekannt und muss bestätigt oder nachgetragen werden."
            }
            if (id == "thicknessMm") {
                // A comma is read as the decimal point, so "1,5" gives 1.5. Unparseable text
                // becomes 0.0 and blocks, which means a blank thickness yields two entries.
                val mm = field.currentValue.replace(',', '.').toDoubleOrNull() ?: 0.0
                if (mm <= 0.0) blockers += "Blechdicke muss als positiver Wert bestätigt sein."
            }
            if (id == "quantity") {
                // Unparseable counts become 0, so they also fail the minimum of 1.
                val qty = QuotePipeline.parsePieceCount(field.currentValue) ?: 0
                if (qty < 1) blockers += "Stückzahl muss mindestens 1 betragen."
            }
        }

        // k-factor: mandatory when the part actually bends.
        val kField = fields.firstOrNull { it.id == "kFactor" }
        // Truncation means "0,9" bends count as 0, which skips the k-factor check. A missing
        // bendCount also counts as 0.
        val bendCount = fields.firstOrNull { it.id == "bendCount" }?.currentValue
            ?.replace(',', '.')?.toDoubleOrNull()?.toInt() ?: 0
        if (bendCount > 0) {
            val kValue = kField?.currentValue?.trim()
            // Unlike the required fields, an ESTIMATED k-factor blocks as well. A missing kFactor
            // field blocks through its null value.
            if (kValue.isNullOrEmpty() ||
                kField?.status == FieldOriginStatus.ESTIMATED ||
                kField?.status == FieldOriginStatus.LEGACY_UNVERIFIED ||
                kField?.status == FieldOriginStatus.UNKNOWN
            ) {
                blockers += "k-Faktor fehlt oder ist nur geschätzt und muss bestätigt werden."
            }
        }

        for (q in openClarifications) {
            blockers += "Offene Rückfrage: ${q.question}"
        }
        for (item in checkBlockers) {
            // The final distinct() also collapses repeated clarification questions, and the first
            // occurrence keeps its position.
            if (item !in blockers) blockers += item
        }
        return blockers.distinct()
    }

    /** Whether release is permitted from the current employee snapshot. */
    fun canRelease(decision: EmployeeDecision): Boolean =
        decision.releaseBlockers.isEmpty() && decision.level == CheckLevel.PASS

    /** Whether the final customer quote may be sent. */
    fun canSendFinalQuote(decision: EmployeeDecision): Boolean =
        decision.releaseBlockers.isEmpty() && decision.level == CheckLevel.PASS

    /** Human-readable disable reason for UI buttons (up to three blockers or a level-based message). */
    fun blockMessage(decision: EmployeeDecision): String = when {
        // Blockers take precedence over the level message. At most three are shown.
        decision.releaseBlockers.isNotEmpty() ->
            decision.releaseBlockers.take(3).joinToString(" · ")
        decision.level == CheckLevel.REVIEW ->
            "Fertigungsprüfung ist noch REVIEW – bitte offene Punkte klären, bevor ein finales Angebot geht."
        decision.level == CheckLevel.FAIL ->
            "Fertigungsprüfung ist nicht bestanden (FAIL) – finales Angebot gesperrt."
        else -> ""
    }
}
