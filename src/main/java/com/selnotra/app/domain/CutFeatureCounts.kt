package com.selnotra.app.domain

import kotlin.math.max

object CutFeatureCounts {

    /**
     * Blank entries are skipped: "a||b| " counts 2, and an empty string counts 0.
     */
    fun specCount(raw: String): Int = raw.split('|').count { it.isNotBlank() }

    /**
     * Holes marked as countersinks move to engraves, so they are subtracted here and the result is
     * floored at 0.
     */
    fun holes(draft: QuoteDraft): Int = (max(draft.holeCount, specCount(draft.holeSpecifications)) -
        CountersinkMarks.markedHoles(draft).size)
            .coerceAtLeast(0)

    fun slots(draft: QuoteDraft): Int = specCount(draft.slotSpecifications)

    fun cutouts(draft: QuoteDraft): Int = specCount(draft.cutoutSpecifications)

    fun notches(draft: QuoteDraft): Int = specCount(draft.notchSpecifications)

    fun pierces(draft: QuoteDraft): Int = holes(draft) + slots(draft) + cutouts(draft) + notches(draft) +
        ContourCheck.extraCutStarts(draft)

    fun engraves(draft: QuoteDraft): Int = specCount(draft.engraveSpecifications) +
        CountersinkMarks.markedHoles(draft).size

    /**
     * Importierte Schnittlänge abzüglich der Senkungswege aus
     * [CountersinkMarks], nicht unter null. Nicht positive oder ungültige
     * Werte werden unverändert bzw. als 0 zurückgegeben.
     */
    fun cutLengthMm(draft: QuoteDraft): Double {
        // Accepts a decimal comma: "12,5" reads as 12.5.
        val measured = draft.cutLengthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        if (measured <= 0.0) return measured
        return (measured - CountersinkMarks.cutReductionMm(draft)).coerceAtLeast(0.0)
    }

    /**
     * Zuschlag für Einstiche und Ausklinkungen je Teil, multipliziert mit der
     * Stückzahl. Nur wenn der Prozessumfang Schneiden enthält.
     */
    fun surchargeCents(draft: QuoteDraft, rules: PricingRules, quantity: Int): Double {
        if (!draft.processScope.includesCut) return 0.0
        val pierceCents = ShopMoney.parseNumber(rules.pierceCents, 35.0)
        val notchCents = ShopMoney.parseNumber(rules.notchCents, 80.0)
        // Notches are left out here because they are charged at notchCents. With 4 holes, 1 notch
        // and rates of 35 and 80, one part costs 220; quantity 3 gives 660.
        val p = holes(draft) + slots(draft) + cutouts(draft) + ContourCheck
            .extraCutStarts(
                draft,
            )
        val perPart = p * pierceCents + notches(draft) * notchCents
        return perPart * quantity
    }
}
