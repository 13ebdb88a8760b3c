package com.selnotra.app.data

import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.requiresSeparateStepDxfReview
import com.selnotra.app.domain.stepDxfBasisConfirmationKey
import kotlin.math.abs

/** Decides whether a separate STEP/DXF basis may be confirmed for a quote draft. */
object SeparateDxfReleasePolicy {
    /** True when the unconfirmed separate DXF basis has positive dimensions, at
     *  least one closed contour, an outer contour with non-degenerate area and
     *  valid cut and folded features. */
    fun canConfirmBasis(
        draft: QuoteDraft,
        foldedFeatures: List<FoldedFeaturePosition>,
        cutFeaturesValid: Boolean,
    ): Boolean {
        // Only drafts that need review and whose flat extent is still the unconfirmed separate DXF
        // can be confirmed.
        if (!draft.requiresSeparateStepDxfReview() ||
            draft.flatExtentSource != "SEPARATE_DXF_UNCONFIRMED"
        ) return false

        // Decimal commas are accepted ("12,5" → 12.5); unparsable text becomes 0.0 and fails the >
        // 1.0 check.
        val imported = draft.measuredFlatLengthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val importedWidth = draft.measuredFlatWidthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val outline = UnfoldFlanges.parse(draft.outerContourPolyline)
        // Repeated points must not count toward the three vertices an area needs.
        val outerVertices = outline.distinctBy { (x, y) -> "$x:$y" }
        val outerArea = if (outline.size < 3 || outerVertices.size < 3) {
            0.0
        } else {
            // Shoelace sum over the contour as stored
            var twiceArea = 0.0
            for (i in outline.indices) {
                val (x1, y1) = outline[i]
                val (x2, y2) = outline[(i + 1) % outline.size]
                // The square (0,0),(10,0),(10,10),(0,10) sums to 200; abs makes either winding
                // positive.
                twiceArea += x1 * y2 - x2 * y1
            }
            abs(twiceArea)
        }

        // outerArea is twice the area, so the 1e-6 threshold applies to the doubled value.
        return imported > 1.0 &&
            importedWidth > 1.0 &&
            draft.closedContours > 0 &&
            outerArea > 1e-6 &&
            cutFeaturesValid &&
            foldedFeatures.all { it.valid }
    }

    /** Returns a user-facing blocker, or null when the draft may proceed. */
    fun blocker(
        draft: QuoteDraft,
        foldedFeatures: List<FoldedFeaturePosition>,
        cutFeaturesValid: Boolean,
    ): String? {
        // Only drafts that require a separate STEP/DXF review are constrained.
        if (!draft.requiresSeparateStepDxfReview()) return null
        if (!canConfirmBasis(draft, foldedFeatures, cutFeaturesValid)) {
            return "Separate DXF ist keine bestätigbare Fertigungsgrundlage: " +
                "geschlossene Außenkontur, Maße oder Schnittmerkmale sind nicht verifiziert"
        }
        if (!draft.confirmedEvidenceKeys.contains(draft.stepDxfBasisConfirmationKey())) {
            return "Separate DXF-Fertigungsgrundlage muss durch einen Mitarbeiter bestätigt werden"
        }
        return null
    }
}
