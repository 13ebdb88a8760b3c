package com.selnotra.app.domain

/** Explizite DXF/CAD-Einheiten-Logik: nie blind annehmen, nie blind umrechnen. */
object DxfUnits {
    const val CONFIRMED_DXF = "CONFIRMED_FROM_DXF"
    const val CONFIRMED_USER = "CONFIRMED_BY_USER"
    const val CONFIRMED_META = "CONFIRMED_BY_METADATA"
    const val LIKELY = "LIKELY_MATCH_FROM_CROSS_FORMAT"
    const val CONFIRMED_CROSS = "CONFIRMED_BY_CROSS_FORMAT"
    const val UNKNOWN = "UNKNOWN"
    const val CONFLICT = "CONFLICT"

    /**
     * LIKELY is not counted as confirmed, so a likely match alone never unblocks binding or stops
     * later cross-checks.
     */
    fun confirmed(status: String): Boolean =
        status == CONFIRMED_DXF || status == CONFIRMED_USER || status == CONFIRMED_META || status == CONFIRMED_CROSS

    /**
     * Kreuzprüfung: vergleicht die geschätzte Abwicklung aus STEP mit den Außenmaßen
     * (ersatzweise der vermessenen Abwicklung) der Zeichnung. Beide Seiten müssen
     * größer als 1 mm sein und innerhalb von max. 2 mm bzw. 1 % übereinstimmen.
     */
    fun flatsMatch(step: GeometryAnalysis, drawing: GeometryAnalysis): Boolean {
        // Both sides are sorted into long and short edge, so a drawing rotated by 90° still
        // matches.
        val sf = maxOf(step.estimatedFlatLengthMm, step.estimatedFlatWidthMm)
        val sw = minOf(step.estimatedFlatLengthMm, step.estimatedFlatWidthMm)
        val (df, dw) = when {
            // Outer dimensions win over the measured flat extent; the measured extent is used only
            // when the outer dimensions are 1 mm or less.
            drawing.widthMm > 1.0 && drawing.heightMm > 1.0 ->
                maxOf(drawing.widthMm, drawing.heightMm) to minOf(drawing.widthMm, drawing.heightMm)
            drawing.measuredFlatLengthMm > 1.0 && drawing.measuredFlatWidthMm > 1.0 ->
                maxOf(drawing.measuredFlatLengthMm, drawing.measuredFlatWidthMm) to
                    minOf(drawing.measuredFlatLengthMm, drawing.measuredFlatWidthMm)
            else -> 0.0 to 0.0
        }
        if (sf <= 1.0 || sw <= 1.0 || df <= 1.0 || dw <= 1.0) return false
        // Tolerance is the larger of 2 mm and 1 %. Example: 300 vs 303 gives a limit of 3.03 and
        // matches; below 200 mm the 2 mm floor applies.
        fun close(a: Double, b: Double) = kotlin.math.abs(a - b) <= maxOf(2.0, 0.01 * maxOf(a, b))
        return close(sf, df) && close(sw, dw)
    }

    /**
     * Confirmed and CONFLICT statuses are never overwritten; only other statuses can be raised to
     * CONFIRMED_BY_CROSS_FORMAT.
     */
    fun crossChecked(status: String, step: GeometryAnalysis, drawing: GeometryAnalysis): String =
        if (confirmed(status) || status == CONFLICT) status
        else if (flatsMatch(step, drawing)) CONFIRMED_CROSS else status

    /**
     * Vergleicht STEP (mm) mit DXF grob. Konservativ: ein Verhältnis im Bereich des
     * Zoll-Faktors oder weit außerhalb von 0,5..2 gilt als CONFLICT, nur nahe 1 als
     * wahrscheinlicher Treffer; alles Unklare → UNKNOWN (Operator fragen).
     */
    fun compare(stepSpan: Double, drawingSpan: Double, explicit: String): String {
        if (confirmed(explicit)) return explicit
        if (explicit == CONFLICT) return CONFLICT
        // Spans under 1 mm cannot be compared, so the given status is kept, or UNKNOWN if it is
        // blank.
        if (stepSpan < 1.0 || drawingSpan < 1.0) return explicit.ifBlank { UNKNOWN }
        val r = drawingSpan / stepSpan
        // Bands around the inch factor in both directions. Example: step 100, drawing 2540 gives r
        // = 25.4 and CONFLICT.
        val conflict = r in 22.0..29.0 || r in (1.0 / 29.0)..(1.0 / 22.0)
        return when {
            conflict -> CONFLICT
            r in 0.85..1.18 -> LIKELY
            // Ratios in 0.5..0.85 or 1.18..2.0 fall through to UNKNOWN.
            r < 0.5 || r > 2.0 -> CONFLICT
            else -> UNKNOWN
        }
    }

    /**
     * „mm ist richtig": übernimmt die vermessene Abwicklung (ersatzweise die Außenmaße),
     * setzt den Einheitenstatus auf CONFIRMED_BY_USER und löscht die dxf_units-Rückfrage.
     */
    fun applyUserMillimetres(geometry: GeometryAnalysis): GeometryAnalysis {
        val measuredLength = geometry.measuredFlatLengthMm.takeIf { it > 1.0 }
            ?: maxOf(geometry.widthMm, geometry.heightMm).takeIf { it > 1.0 } ?: 0.0
        // The width fallback applies only if a length was found.
        val measuredWidth = geometry.measuredFlatWidthMm.takeIf { it > 1.0 }
            ?: minOf(geometry.widthMm, geometry.heightMm).takeIf { it > 1.0 && measuredLength > 1.0 } ?: 0.0
        // Extents of 1 mm or less keep the old values, but the status is still set to
        // CONFIRMED_BY_USER.
        return geometry.copy(
            clarificationQuestions = geometry.clarificationQuestions.filterNot { it.key == "dxf_units" },
            measuredFlatLengthMm = if (measuredLength > 1.0) measuredLength else geometry.measuredFlatLengthMm,
            measuredFlatWidthMm = if (measuredWidth > 1.0) measuredWidth else geometry.measuredFlatWidthMm,
            flatExtentSource = if (measuredLength > 1.0) "MEASURED_FLAT_EXTENT"
                else geometry.flatExtentSource,
            dxfUnitStatus = CONFIRMED_USER,
        )
    }

    /** Blockiert nur einen Entwurf mit unsicherer DXF-Einheit, der bereits Maße trägt —
     *  ohne DXF-Status (blank) ist das Binden immer erlaubt. */
    fun allowsBinding(draft: QuoteDraft): Boolean {
        if (draft.dxfUnitStatus.isBlank()) return true
        if (confirmed(draft.dxfUnitStatus)) return true
        // A decimal comma is accepted; unparsable text counts as 0 and so does not block.
        fun num(s: String) = s.replace(',', '.').toDoubleOrNull() ?: 0.0
        return num(draft.cutLengthMm) <= 0.0 && num(draft.areaMm2) <= 0.0 && num(draft.measuredFlatLengthMm) <= 0.0
    }
}
