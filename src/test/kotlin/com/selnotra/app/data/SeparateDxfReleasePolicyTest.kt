/*
 * Checks SeparateDxfReleasePolicy.blocker for a STEP file whose unfold failed and whose flat size
 * comes from a separate, unconfirmed DXF. The blocker returns a text while the staff confirmation
 * key for that DXF extent is missing from confirmedEvidenceKeys, and null once it is present. The
 * case applies only to STEP files, and an open outline is refused with a different text. Every
 * call passes the same empty list and true.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.stepDxfBasisConfirmationKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SeparateDxfReleasePolicyTest {
    /**
     * The geometryMessage marks the failed unfold, and the closed 300×120 outline is the DXF
     * extent that the confirmation key is derived from.
     */
    private val stepWithDxf = QuoteDraft(
        fileName = "bracket.step",
        geometryMessage = "STEP-Abwicklung UNSUPPORTED_TOPOLOGY · DXF 300×120 mm als separate, ungeprüfte Quelle",
        flatExtentSource = "SEPARATE_DXF_UNCONFIRMED",
        measuredFlatLengthMm = "300",
        measuredFlatWidthMm = "120",
        closedContours = 1,
        outerContourPolyline = "0,0;300,0;300,120;0,120",
    )

    @Test
    fun separateDxfOfFailedStepUnfoldNeedsStaffConfirmation() {
        assertEquals(
            "Separate DXF-Fertigungsgrundlage muss durch einen Mitarbeiter bestätigt werden",
            SeparateDxfReleasePolicy.blocker(stepWithDxf, emptyList(), true),
        )
        // The key is computed from the draft itself, so it reflects the current measured extent.
        val confirmed = stepWithDxf.copy(confirmedEvidenceKeys = setOf(stepWithDxf.stepDxfBasisConfirmationKey()))
        assertNull(SeparateDxfReleasePolicy.blocker(confirmed, emptyList(), true))
        // The confirmation belongs to that DXF extent: another DXF needs its own.
        val otherDxf = confirmed.copy(measuredFlatLengthMm = "310")
        assertTrue(SeparateDxfReleasePolicy.blocker(otherDxf, emptyList(), true)!!.contains("bestätigt werden"))
    }

    @Test
    fun reviewAppliesOnlyToStepFilesWhoseUnfoldFailed() {
        // A STEP that unfolded, or a DXF itself, never needs the separate review.
        assertNull(SeparateDxfReleasePolicy.blocker(stepWithDxf.copy(geometryMessage = "STEP ok"), emptyList(), true))
        // A file named .dxf is not a STEP, so no separate review applies even with everything else
        // unchanged.
        assertNull(SeparateDxfReleasePolicy.blocker(stepWithDxf.copy(fileName = "bracket.dxf"), emptyList(), true))
        // An open outline cannot be confirmed as the basis.
        val open = stepWithDxf.copy(closedContours = 0)
        assertTrue(SeparateDxfReleasePolicy.blocker(open, emptyList(), true)!!.startsWith("Separate DXF ist keine"))
    }
}
