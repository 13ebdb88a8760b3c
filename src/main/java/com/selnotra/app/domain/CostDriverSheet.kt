/*
 * Builds a German cost-driver summary for a sheet-metal QuoteDraft: labelled value rows, a list of
 * open points, source status lines for STEP files and a semicolon-separated export. A row stays
 * blank when its value is not measured or cannot be derived. glance, headline and csv all draw on
 * openReasons and the private formatters, so changing one check changes every output.
 * applyToGeometry is the only function that returns a changed draft: it writes the standard
 * k-factor into stored bends and recomputes allowance and deduction. File type comes from the
 * lowercased text after the last dot, and blocked or closed states come from text in
 * geometryMessage.
 */
package com.selnotra.app.domain

import java.util.Locale

object CostDriverSheet {
    /**
     * One labelled row; csv prints a blank value as a dash.
     */
    data class Glance(val label: String, val value: String)

    const val STANDARD_SOURCE = "STANDARD_RT1"
    /**
     * The getter reads KFactorRule on every access.
     */
    val STANDARD_TEXT get() = KFactorRule.STANDARD_TEXT

    /**
     * Eleven rows in fixed order; csv writes them in this same order.
     */
    fun glance(draft: QuoteDraft): List<Glance> = listOf(
        Glance("Datei", draft.fileName),
        Glance("Material", MaterialLibrary.knownName(draft.material)),
        Glance("Dicke", thickness(draft)),
        Glance("Außenmaß", extent(draft)),
        Glance("Biegungen", bends(draft)),
        Glance("k-Faktor", kFactor(draft)),
        Glance("Bohrungen", holes(draft)),
        Glance("Konturen", contours(draft)),
        Glance("Schnittlänge", cut(draft)),
        Glance("Fläche", area(draft)),
        Glance("Masse", mass(draft))
    )

    /**
     * The order of the checks matters, because headline shows only the first reason.
     */
    fun openReasons(draft: QuoteDraft): List<String> {
        // A missing file yields this single reason and skips every other check.
        if (draft.fileName.isBlank()) return listOf("Keine Datei geladen.")
        val reasons = mutableListOf<String>()
        val extension = ext(draft.fileName)
        val step = extension in setOf("stp", "step", "ste")
        val drawing = extension == "dxf" || extension == "dwg"

        // A blocked DWG also suppresses the missing-STEP and material reasons below.
        if (blocked(draft)) reasons += "Diese DWG liefert keine sichere Geometrie. Bitte die DXF oder die STEP öffnen."
        if (closed(draft)) reasons += "Geschlossenes Blech. Keine eindeutige Abwicklung."
        if (drawing && !blocked(draft)) reasons += "Für den gefalteten Körper liegt keine STEP daneben."
        // Missing thickness is listed only for STEP files or drafts with bends, so a flat DXF
        // without thickness raises no reason.
        if (thickness(draft).isBlank() && (step || draft.detectedBendLines > 0)) reasons += "Blechdicke ist nicht gemessen."
        if (draft.fileName.isNotBlank() && MaterialLibrary.knownName(draft.material).isBlank() && !blocked(draft)) {
            reasons += "Material ist nicht als Werkstoff erkannt."
        }
        // Ein Standardfaktor gilt nicht als offener Punkt.
        if (draft.detectedBendLines > 0 && !kConfirmed(draft) &&
            draft.kFactorSource != STANDARD_SOURCE && !KFactorRule.isStandard(draft)
        ) {
            reasons += "k-Faktor ist nicht gemessen."
        }
        if (draft.detectedBendLines > 0 && !toolConfirmed(draft)) {
            reasons += "Werkzeug ist nicht bestätigt. V-Öffnung und Presskraft bleiben offen."
        }
        // The bend sequence counts as open unless sequence() finds a flange chain with matching
        // bend directions.
        if (draft.detectedBendLines > 0 && !sequence(draft)) reasons += "Kantfolge ist offen."
        return reasons
    }

    /**
     * Returns nothing unless the file is STEP and requiresSeparateStepDxfReview holds; otherwise
     * the list starts and ends with fixed lines.
     */
    fun sourceStatuses(draft: QuoteDraft): List<String> {
        if (draft.fileName.isBlank()) return emptyList()
        val step = ext(draft.fileName) in setOf("stp", "step", "ste")
        if (!step || !requiresSeparateStepDxfReview(draft)) return emptyList()
        val result = mutableListOf("STEP-Abwicklung: nicht unterstützt")
        // Only this extent source adds the DXF detail lines; any other value reports the DXF basis
        // as absent.
        if (draft.flatExtentSource == "SEPARATE_DXF_UNCONFIRMED") {
            result += "DXF: separate Datenquelle, nicht als STEP-Abwicklung berechnet"
            if (draft.closedContours <= 0) {
                result += "DXF-Außenkontur: nicht geschlossen erkannt; Kontur- und Lochzuordnung bleibt offen"
            }
            // Fachliche Bestätigung wird als "dokumentiert" ausgewiesen, nicht als "gemessen".
            val confirmed = draft.confirmedEvidenceKeys.contains(stepDxfBasisConfirmationKey(draft))
            // The confirmation key comes from stepDxfBasisConfirmationKey and must appear in
            // confirmedEvidenceKeys.
            result += if (confirmed) {
                "Fachliche DXF-Bestätigung: dokumentiert; technische Fertigungsfreigabe separat prüfen"
            } else {
                "Fachliche DXF-Bestätigung: ausstehend"
            }
        } else {
            result += "DXF-Fertigungsgrundlage: nicht vorhanden oder nicht zugeordnet"
        }
        // Appended to every non-empty result.
        result += "Tatsächliche Fertigungsfreigabe: Status im Prüfschritt 6"
        return result
    }

    /**
     * Falls back to the no-open-point text only when openReasons is empty.
     */
    fun headline(draft: QuoteDraft): String =
        openReasons(draft).firstOrNull() ?: "Gemessene Werte. Kein offener Punkt an dieser Datei."

    fun kDisplay(draft: QuoteDraft): String {
        // Gemessen oder vom Nutzer eingegeben -> echter Wert, nichts dazuerfinden.
        val standard = draft.kFactorSource == STANDARD_SOURCE || KFactorRule.isStandard(draft)
        // Branch order decides the text: a user entry with a value wins over a measured one, and
        // the radius and default texts are reached only for a standard factor under the default
        // shop rule.
        return when {
            draft.kFactorSource == "USER_CONFIRMED" && draft.kFactor.isNotBlank() ->
                "${draft.kFactor} eingegeben"
            kConfirmed(draft) ->
                "${draft.kFactor} gemessen"
            // Ohne Standard bleibt der Faktor offen, sobald Kanten erkannt sind.
            !standard -> if (draft.detectedBendLines > 0) "nicht gemessen" else ""
            // Werkstattregel statt des voreingestellten Standards.
            !KFactorRule.shopRuleIsDefault -> "$STANDARD_TEXT Betriebsregel"
            // Reached only when the standard applies, the shop rule is default and every measured
            // radius matches the thickness.
            radiusEqualsThickness(draft) ->
                "0,27324 in der Kantung, Innenradius gleich Blechdicke"
            else -> "0,27324 Standard (kein k-Faktor angegeben)"
        }
    }

    // Schreibt den Standard-k-Faktor in jede gespeicherte Biegung.
    // Ein gemessener oder vom Nutzer bestätigter Wert wird nie
    // überschrieben.
    fun applyToGeometry(draft: QuoteDraft): QuoteDraft {
        if (draft.kFactorSource == "MEASURED" || draft.kFactorSource == "USER_CONFIRMED") return draft
        // Ein anderer eingetragener Faktor bleibt unverändert.
        if (!draft.kFactor.isNullOrBlank() && draft.kFactorSource != STANDARD_SOURCE) return draft
        // Bends count as present if either the detected count or the stored records show any.
        val hasBends = draft.detectedBendLines > 0 || BendRecords.stored(draft).isNotEmpty()
        if (!hasBends) {
            // Ohne Biegung wird ein gesetzter Standard wieder entfernt.
            if (draft.kFactorSource == STANDARD_SOURCE) {
                return draft.copy(
                    kFactor = "",
                    kFactorSource = ""
                )
            }
            return draft
        }

        // Accepts a decimal comma; zero, negative or unparsable thickness leaves every record
        // unchanged, yet the draft below still receives the standard factor fields.
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }
        val updated = BendRecords.stored(draft).map { record ->
            val rotation = record.bendRotationAngleDeg.takeIf { it.isFinite() && it in 1.0..179.9 }
            val legacy = record.angleDeg.takeIf { it.isFinite() && it in 1.0..179.9 }
            val angle = rotation ?: legacy
            // Records without a measured, finite, non-negative radius keep their old values.
            if (thickness == null || record.radiusStatus != "MEASURED_RADIUS" || angle == null || !record.innerRadiusMm.isFinite() || record.innerRadiusMm < 0.0) {
                record
            } else {
                // Biegezugabe und Biegeverkürzung aus Winkel, Innenradius und Dicke.
                val angleRad = Math.toRadians(angle)
                // Example at 90°, inner radius 2 and thickness 2: setback is tan(45°)·4 = 4,
                // allowance is π/2·(2 + 2K) with K the standard, and the deduction is 8 minus that
                // allowance.
                val bendAllowance = angleRad *
                    (record.innerRadiusMm + KFactorRule.STANDARD * thickness)
                val setback = kotlin.math.tan(angleRad / 2.0) *
                    (record.innerRadiusMm + thickness)
                record.copy(
                    bendKFactor = KFactorRule.STANDARD,
                    allowanceStatus = STANDARD_SOURCE,
                    bendAllowanceMm = bendAllowance,
                    bendDeductionMm = 2.0 * setback - bendAllowance,
                    deductionStatus = STANDARD_SOURCE
                )
            }
        }
        // The recomputed records land only in manufacturingBends, and only when that list already
        // has entries.
        return draft.copy(
            kFactor = STANDARD_TEXT,
            kFactorSource = STANDARD_SOURCE,
            // Eine vorhandene Fertigungsliste übernimmt dieselben Biegungen.
            manufacturingBends = if (draft.manufacturingBends.isEmpty()) draft.manufacturingBends
                else updated
        )
    }

    /**
     * Layout: two header lines, one label;value line per row, an "Offen" line, then each reason or
     * "Keine".
     */
    fun csv(draft: QuoteDraft): String = buildString {
        appendLine("SelnoTra Kostentreiber")
        appendLine("Nur gemessene Werte. Kein Preis.")
        glance(draft).forEach { append(it.label).append(';').append(shown(it.value)).append('\n') }
        append("Offen").append('\n')

        val reasons = openReasons(draft)
        if (reasons.isEmpty()) append("Keine").append('\n') else reasons.forEach { append(it).append('\n') }
    }

    /**
     * Blank values become an em dash so that no CSV cell is empty.
     */
    private fun shown(value: String) = value.ifBlank { "—" }
    /**
     * A name without a dot is judged by its whole lowercased name.
     */
    private fun ext(name: String) = name.substringAfterLast('.').lowercase()
    /**
     * Both markers are matched case-insensitively anywhere in the message.
     */
    private fun blocked(draft: QuoteDraft) = draft.geometryMessage.contains("nicht als Geometrie", true)
    private fun closed(draft: QuoteDraft) = draft.geometryMessage.contains("CLOSED_SHEET", true)
    private fun kConfirmed(draft: QuoteDraft) =
        (draft.kFactorSource == "MEASURED" || draft.kFactorSource == "USER_CONFIRMED") &&
            draft.kFactor.isNotBlank()
    private fun toolConfirmed(draft: QuoteDraft) =
        draft.toolOrigin == "USER_SELECTED" || draft.toolOrigin == "SHOP_CONFIGURED"
    /**
     * Example: chain "100;50;80" has three legs and needs exactly two direction entries, such as
     * "+;-". Tokens other than + or - are not counted.
     */
    private fun sequence(draft: QuoteDraft) =
        draft.flangeChainMm.split(';').count { it.isNotBlank() }.let { legs ->
            legs >= 2 && draft.bendDirections.split(';').count { it == "+" || it == "-" } == legs - 1
        }

    /**
     * DXF and DWG files are usable whenever they are neither blocked nor closed. Other files also
     * need a positive area, plus either a flat plate or a confirmed k-factor.
     */
    private fun flatUsable(draft: QuoteDraft): Boolean {
        if (draft.fileName.isBlank() || blocked(draft) || closed(draft)) return false
        val extension = ext(draft.fileName)
        if (extension == "dxf" || extension == "dwg") return true
        if (positive(draft.areaMm2) == null) return false
        return flatStep(draft) || kConfirmed(draft)
    }

    /**
     * A flat STEP has no bends, at most one chain leg and a plate or measured flat extent source.
     */
    private fun flatStep(draft: QuoteDraft) =
        draft.detectedBendLines <= 0 &&
            draft.flangeChainMm.split(';').count { it.isNotBlank() } <= 1 &&
            draft.flatExtentSource in setOf("PLATE_EXTENT", "MEASURED_FLAT_EXTENT")

    /**
     * Returns the user's own trimmed text, so "1,5" shows as "1,5 mm".
     */
    private fun thickness(draft: QuoteDraft): String {
        val value = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: return ""
        return if (value <= 0.0) "" else "${draft.thicknessMm.trim()} mm"
    }

    /**
     * STEP needs all three axes. Drawings show length × width, with the height added only for a
     * valid thickness. Other types stay blank.
     */
    private fun extent(draft: QuoteDraft): String {
        val extension = ext(draft.fileName)
        if (extension in setOf("stp", "step", "ste")) {
            val width = draft.geometryWidthMm
            val height = draft.geometryHeightMm
            val depth = draft.geometryDepthMm
            return if (width.isBlank() || height.isBlank() || depth.isBlank()) "" else "X $width, Y $height, Z $depth mm"
        }
        if (extension != "dxf" && extension != "dwg") return ""
        if (draft.geometryWidthMm.isBlank() || draft.geometryHeightMm.isBlank()) return ""
        return buildList {
            add("L ${draft.geometryWidthMm}")
            add("B ${draft.geometryHeightMm}")
            if (thickness(draft).isNotBlank()) add("H ${draft.thicknessMm.trim()}")
        }.joinToString(" × ") + " mm"
    }

    private fun bends(draft: QuoteDraft) =
        if (draft.detectedBendLines > 0) BendRecords.employeeLine(draft) else ""

    private fun kFactor(draft: QuoteDraft) = kDisplay(draft)

    /**
     * Stored bends take precedence, and only their measured positive radii are compared. Without
     * stored bends, the entered radius is used.
     */
    private fun radiusEqualsThickness(draft: QuoteDraft): Boolean {
        if (draft.detectedBendLines <= 0) return false
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: return false
        if (thickness <= 0.0) return false
        val stored = BendRecords.stored(draft)
        // Gespeicherte Biegungen haben Vorrang vor dem eingetragenen Biegeradius.
        val radii = if (stored.isNotEmpty()) {
            stored.mapNotNull {
                it.innerRadiusMm.takeIf { radius ->
                    it.radiusStatus == "MEASURED_RADIUS" && radius.isFinite() && radius > 0.0
                }
            }
        } else {
            listOfNotNull(
                draft.bendRadiusMm.replace(',', '.').toDoubleOrNull()
                    ?.takeIf { value -> value > 0.0 }
            )
        }
        if (radii.isEmpty()) return false
        // Example: thickness 2 gives a tolerance of max(0.05, 0.04) = 0.05. Thickness 5 gives 0.1,
        // so a radius of 4.92 still matches.
        val tolerance = maxOf(0.05, thickness * 0.02)
        return radii.all { kotlin.math.abs(it - thickness) <= tolerance }
    }

    private fun holes(draft: QuoteDraft): String {
        val total = HoleSummary.total(draft.holeSpecifications, draft.holeCount)
        return if (total <= 0) "" else HoleSummary.sentence(draft.holeSpecifications, total)
    }

    private fun contours(draft: QuoteDraft): String {
        val extension = ext(draft.fileName)
        // Contours are shown only for drawings or a flat STEP that is usable and has at least one
        // closed contour.
        if ((extension != "dxf" && extension != "dwg" && !flatStep(draft)) || !flatUsable(draft) || draft.closedContours <= 0) return ""
        return draft.closedContours.toString()
    }

    private fun cut(draft: QuoteDraft): String {
        if (!flatUsable(draft)) return ""
        return positive(draft.cutLengthMm)?.let { "${plain(it)} mm" }.orEmpty()
    }

    /**
     * Mass sources in priority order: direct area × thickness × density, then
     * QuoteCalculator.sheetMass, then the estimate, which is the only one flagged true.
     */
    private fun shownMass(draft: QuoteDraft): Pair<QuoteCalculator.SheetMass, Boolean>? {
        if (draft.fileName.isBlank() || blocked(draft) || closed(draft)) return null
        if (flatUsable(draft)) {
            val area = positive(draft.areaMm2)
            val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull()
            val metadata = MaterialLibrary.resolveOrNull(draft.material)
            if (area != null && thickness != null && thickness > 0.0 && metadata != null) {
                // mm² / 1e6 gives m², and m² × mm equals dm³. Example: 500,000 mm² at 2 mm and
                // 7.85 kg/dm³ gives 0.5 × 2 × 7.85 = 7.85 kg.
                val actual = QuoteCalculator.SheetMass(area, area / 1_000_000.0 * thickness * metadata.densityKgDm3)
                return Pair(actual, false)
            }
        }
        val real = QuoteCalculator.sheetMass(draft)
        if (real.areaMm2 > 0.0) return Pair(real, false)
        val estimated = QuoteCalculator.estimatedSheetMass(draft)
        return if (estimated.areaMm2 > 0.0) Pair(estimated, true) else null
    }

    private fun area(draft: QuoteDraft): String {
        val (mass, estimated) = shownMass(draft) ?: return ""
        return "${plain(mass.areaMm2 / 1_000_000.0, 3)} m²" + if (estimated) " (Schätzung)" else ""
    }

    private fun mass(draft: QuoteDraft): String {
        val (mass, estimated) = shownMass(draft) ?: return ""
        // A zero mass hides this row, while the area row can still show.
        if (mass.kilograms <= 0.0) return ""
        return "${plain(mass.kilograms, 2)} kg" + if (estimated) " (Schätzung)" else ""
    }

    private fun positive(raw: String): Double? = raw.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }

    /**
     * Locale.US fixes the dot before it becomes a comma, and no grouping is applied. With zero
     * digits, both branches round: plain(1234.5) gives "1235", and plain(0.4567, 3) gives "0,457".
     */
    private fun plain(value: Double, digits: Int = 0): String =
        (if (digits == 0 && value % 1.0 == 0.0) "%.0f".format(Locale.US, value)
        else "%.${digits}f".format(Locale.US, value)).replace('.', ',')
}
