/*
 * Turns a quote draft's text fields into bend figures: bend allowance, outside setback, bend
 * deduction and flat length. calculate handles one symmetric bend. calculateChain sums a flange
 * chain and subtracts one deduction per bend. For the chain, developmentTerms supplies each bend's
 * radius and angle, preferring stored bend records, and calculateRaw applies the formulas.
 * bendDeductions and bendLinePositions reuse these results to place bend lines on the flat.
 */
package com.selnotra.app.domain

import kotlin.math.tan

object BendDevelopmentCalculator {
    fun calculate(draft: QuoteDraft): BendDevelopmentResult {
        val t = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val r = draft.bendRadiusMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        // An inside angle outside 1 to 179.9 degrees, or one that cannot be parsed, gives an
        // all-zero result.
        val inside = draft.bendAngleDeg.replace(',', '.').toDoubleOrNull()
            ?.takeIf { it in 1.0..179.9 }
            ?: return BendDevelopmentResult(0.0, 0.0, 0.0, 0.0)
        val alpha = BendAngles.rotationFromInside(inside)
        // A blank K uses the standard value. A typed K is clamped to 0..0.5, and text that cannot
        // be parsed gives all zeros.
        val k = if (draft.kFactor.isBlank()) {
            KFactorRule.STANDARD
        } else {
            draft.kFactor.replace(',', '.').toDoubleOrNull()?.coerceIn(0.0, 0.5)
        } ?: return BendDevelopmentResult(0.0, 0.0, 0.0, 0.0)
        val flange = draft.flangeLengthMm.replace(',', '.').toDoubleOrNull() ?: 0.0

        if (t <= 0.0 || r < 0.0 || alpha <= 0.0) return BendDevelopmentResult(0.0, 0.0, 0.0, 0.0)
        val alphaRad = Math.toRadians(alpha)
        // Example for a 90 degree rotation with r = 1, t = 2 and k = 0.5: allowance = 1.5708 × 2 =
        // 3.142 and setback = tan 45° × 3 = 3. The deduction is 2 × 3 − 3.142 = 2.858, and a 20 mm
        // flange gives 40 − 2.858 = 37.14.
        val ba = alphaRad * (r + k * t)
        val msb = tan(alphaRad / 2.0) * (r + t)
        val bd = 2.0 * msb - ba
        return BendDevelopmentResult(ba, msb, bd, (2.0 * flange - bd).coerceAtLeast(0.0))
    }

    private data class DevTerm(val radiusMm: Double, val angleDeg: Double)

    fun calculateChain(draft: QuoteDraft): FlangeChainResult {
        val bendCount = draft.detectedBendLines.coerceAtLeast(0)
        val expected = bendCount + 1
        /**
         * Entries that are blank, unparseable or not positive are dropped. Any dropped entry makes
         * the count miss the bends + 1 expected, so the chain is invalid.
         */
        val flanges = draft.flangeChainMm.split(';').mapNotNull { entry ->
            entry.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }
        }
        if (bendCount <= 0 || flanges.size != expected) return FlangeChainResult(flanges, expected, 0.0, false)
        if (BendRecords.kIsEstimate(draft)) return FlangeChainResult(flanges, expected, 0.0, false)

        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull()
        val k = KFactorRule.effective(draft); val terms = developmentTerms(draft, bendCount)
        if (terms == null || thickness == null || thickness <= 0.0 || k == null || k !in 0.0..0.5) return FlangeChainResult(flanges, expected, 0.0, false)
        /**
         * Example: flanges 20;30;20 with two bends of deduction 2.858 each develop to 70 − 5.717 =
         * 64.28 mm.
         */
        val deduction = terms.sumOf { calculateRaw(thickness, it.radiusMm, it.angleDeg, k).bendDeductionMm}
        val developed = (flanges.sum() - deduction).coerceAtLeast(0.0)
        return FlangeChainResult(flanges, expected, developed, true)
    }

    /**
     * Returns one deduction per bend in term order. Returns null whenever calculateChain finds the
     * chain invalid.
     */
    fun bendDeductions(draft: QuoteDraft): List<Double>? {
        val chain = calculateChain(draft)
        if (!chain.valid) return null
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: return null
        val k = KFactorRule.effective(draft) ?: return null
        val terms = developmentTerms(draft, draft.detectedBendLines.coerceAtLeast(0)) ?: return null
        return terms.map { calculateRaw(thickness, it.radiusMm, it.angleDeg, k).bendDeductionMm }
    }

    fun bendTerms(draft: QuoteDraft): List<Pair<Double, Double>>? =
        developmentTerms(draft, draft.detectedBendLines.coerceAtLeast(0))?.map { it.radiusMm to it.angleDeg }

    fun bendLinePositions(lengths: List<Double>, deductions: List<Double>): List<Double> {
        if (deductions.isEmpty() || lengths.size < deductions.size + 1) return emptyList()
        // Each bend line sits at the middle of its deduction. Example: lengths 20,30,20 with
        // deductions 2.858,2.858 give 20 − 1.429 = 18.571, then 18.571 + 30 − 1.429 − 1.429 =
        // 45.713.
        val positions = mutableListOf(lengths[0] - deductions[0] / 2.0)
        for (index in 1 until deductions.size) positions += positions.last() + lengths[index] - deductions[index - 1] / 2.0 - deductions[index] / 2.0
        return positions
    }

    // Stored bend records take precedence over the draft's single radius and angle list.
    private fun developmentTerms(draft: QuoteDraft, bendCount: Int): List<DevTerm>? {
        val accepted = BendRecords.stored(draft); if (accepted.isNotEmpty()) {
            // Any uncertain record blocks the whole chain. The relevant records must match the
            // bend count, and each needs a measured or explicit-zero radius and a finite angle.
            if (BendRecords.uncertain(draft).isNotEmpty()) return null
            val relevant = BendRecords.relevant(draft); if (relevant.size != bendCount || relevant.any { (it.radiusStatus != "MEASURED_RADIUS" && it.radiusStatus != "EXPLICIT_ZERO_RADIUS") || !it.bendRotationAngleDeg.isFinite() }) return null
            val radii = relevant.map { it.innerRadiusMm }
            val radiiEqual = radii.distinctBy { Math.rint(it * 1000.0) }.size <= 1
            if (!radiiEqual && relevant.any { it.radiusStatus != "MEASURED_RADIUS" && it.radiusStatus != "EXPLICIT_ZERO_RADIUS" }) return null
            return relevant.map { DevTerm(it.innerRadiusMm, it.bendRotationAngleDeg) }
        }
        // Without stored records, one draft radius applies to every bend, and the angle list must
        // hold exactly one entry per bend.
        if (draft.bendRadiusMm.isBlank()) return null
        val radius = draft.bendRadiusMm.replace(',', '.').toDoubleOrNull() ?: return null
        val angles = BendAngles.list(draft, bendCount); if (angles.size != bendCount) return null
        return angles.map { DevTerm(radius, BendAngles.rotationFromInside(it)) }
    }

    private fun calculateRaw(thickness: Double, radius: Double, alpha: Double, k: Double): BendDevelopmentResult {
        // Uses the same formulas as calculate, but leaves the symmetric flat length at zero.
        if (thickness <= 0.0 || radius < 0.0 || alpha <= 0.0 || k !in 0.0..0.5) return BendDevelopmentResult(0.0,0.0,0.0,0.0)
        val a = Math.toRadians(alpha); val ba = a * (radius + k * thickness); val setback = tan(a / 2.0) * (radius + thickness)
        return BendDevelopmentResult(ba, setback, 2.0 * setback - ba, 0.0)
    }
}
