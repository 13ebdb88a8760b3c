package com.selnotra.app.domain

/**
 * Extracted chargeable engraving/marking work for a [QuoteDraft].
 *
 * Everything here is a **technical quantity** – element counts, path
 * length, area, stroke count – never money.
 *
 * Whatever cannot be measured exactly is counted in [unmeasured].
 *
 * [encode] renders the canonical token-structured string that lands in
 * `QuoteDraft.fileEngravingWork`:
 * `LINE~2~480.00^CONTOUR~1~42.50^MARK~6~102.00^AREA~1~310.00^TEXT~1~7^UNMEASURED~4`
 */
data class EngravingWork(
    val lineCount: Int = 0,
    val lineMm: Double = 0.0,
    val contourCount: Int = 0,
    val contourMm: Double = 0.0,
    val markCount: Int = 0,
    val markMm: Double = 0.0,
    val areaCount: Int = 0,
    val areaMm2: Double = 0.0,
    /** Texts; [textChars] sums their characters. */
    val textCount: Int = 0,
    val textChars: Int = 0,
    /** Work that is counted but not measured in detail. */
    val unmeasured: Int = 0,
) {
    /**
     * Unmeasured work counts as an element, so a draft with only unmeasured work is not empty.
     */
    val elements: Int get() = lineCount + contourCount + markCount + areaCount + textCount + unmeasured

    /** Total path length in mm (lines + contours + marks). */
    val pathMm: Double get() = lineMm + contourMm + markMm

    /**
     * Only counts are checked: a value with zero counts but nonzero mm totals still reports empty.
     */
    val isEmpty: Boolean get() = elements == 0

    /**
     * Tokens with a zero count are dropped together with their length or area, and the token order
     * is fixed.
     */
    fun encode(): String = buildList {
        if (lineCount > 0) add("LINE~$lineCount~${formatMm(lineMm)}")
        if (contourCount > 0) add("CONTOUR~$contourCount~${formatMm(contourMm)}")
        if (markCount > 0) add("MARK~$markCount~${formatMm(markMm)}")
        if (areaCount > 0) add("AREA~$areaCount~${formatMm(areaMm2)}")
        if (textCount > 0) add("TEXT~$textCount~$textChars")
        if (unmeasured > 0) add("UNMEASURED~$unmeasured")
    }.joinToString("^")

    companion object {
        /** Parses the canonical token string back into its quantities. Unknown tokens are ignored. */
        fun decode(raw: String): EngravingWork {
            var work = EngravingWork()
            // A blank string yields one empty token, which is skipped, so decoding "" gives all
            // zeros.
            raw.split("^").forEach { token ->
                val parts = token.split("~")
                // Tokens without a parsable integer count are skipped entirely. A repeated token
                // type replaces the earlier one instead of adding to it.
                val count = parts.getOrNull(1)?.toIntOrNull() ?: return@forEach
                // A missing or unparsable quantity becomes 0.0. For TEXT it is truncated to an Int
                // character count.
                val quantity = parts.getOrNull(2)?.toDoubleOrNull() ?: 0.0
                work = when (parts[0]) {
                    "LINE" -> work.copy(lineCount = count, lineMm = quantity)
                    "CONTOUR" -> work.copy(contourCount = count, contourMm = quantity)
                    "MARK" -> work.copy(markCount = count, markMm = quantity)
                    "AREA" -> work.copy(areaCount = count, areaMm2 = quantity)
                    "TEXT" -> work.copy(textCount = count, textChars = quantity.toInt())
                    "UNMEASURED" -> work.copy(unmeasured = count)
                    else -> work
                }
            }
            return work
        }

        /**
         * Draft-level engraving quantities: the draft's
         * `fileEngravingWork` combined with countersink marks.
         */
        fun of(draft: QuoteDraft): EngravingWork {
            val fromDxf = decode(draft.fileEngravingWork)
            val countersinks = CountersinkMarks.markedHoles(draft)
            // Engrave specifications only count as unmeasured while no
            // file engraving work is present.
            val unmeasuredSpecs = if (draft.fileEngravingWork.isBlank()) {
                // Once file work exists, the specifications are assumed to be represented in it
                // and are not counted again.
                CutFeatureCounts.specCount(draft.engraveSpecifications)
            } else {
                0
            }
            // Holes without a finite, positive ø are counted as unmeasured.
            val measured = countersinks.count { it.diameterOrWidth.isFinite() && it.diameterOrWidth > 0.0 }
            // Countersink marks add to the mark totals; holes without a usable ø add only to
            // unmeasured.
            return fromDxf.copy(
                markCount = fromDxf.markCount + measured,
                markMm = fromDxf.markMm + CountersinkMarks.cutReductionMm(draft),
                unmeasured = fromDxf.unmeasured + unmeasuredSpecs + (countersinks.size - measured),
            )
        }

        /**
         * Adds the `ENGRAVING_CANDIDATE` surface features to [existing] as
         * areas; candidates without a finite, positive boundary area are
         * counted as unmeasured. Returns [existing] unchanged when there are
         * no candidates.
         */
        fun withSurfaceRecesses(
            existing: String,
            countedSpecs: Int,
            features: List<SurfaceFeature>,
        ): String {
            // The type match is exact and case-sensitive.
            val recesses = features.filter { it.type == "ENGRAVING_CANDIDATE" }
            if (recesses.isEmpty()) return existing
            val measured = recesses.filter { it.boundaryAreaMm2.isFinite() && it.boundaryAreaMm2 > 0.0 }
            // countedSpecs is used only when existing is blank; otherwise the decoded unmeasured
            // count is kept.
            val base = decode(existing)
                .let { work ->
                    // Without existing work the counted specs become the unmeasured count.
                    if (existing.isBlank()) work.copy(unmeasured = countedSpecs) else work
                }
            // Example: existing "AREA~1~310.00" with candidates of 50.0 and NaN mm² gives
            // "AREA~2~360.00^UNMEASURED~1".
            return base.copy(
                areaCount = base.areaCount + measured.size,
                areaMm2 = base.areaMm2 + measured.sumOf { it.boundaryAreaMm2 },
                unmeasured = base.unmeasured + (recesses.size - measured.size),
            ).encode()
        }

        private fun formatMm(value: Double): String = String.format(java.util.Locale.US, "%.2f", value)
    }
}
