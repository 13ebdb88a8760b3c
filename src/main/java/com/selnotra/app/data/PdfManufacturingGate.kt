/*
 * Decides when an analysed PDF may not supply manufacturing geometry and rewrites such an analysis
 * into a blocked form. applyTextOnlyGate stamps the marker text into the message, and
 * isPdfOnlyBlocked looks for that same text, so a gated analysis is recognised again later.
 * Applying the gate twice adds neither a second prefix nor a second question. companionGeometry
 * only delegates the lookup of a matching STEP/DXF file to CadCompanionFiles.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.ClarificationQuestion
import com.selnotra.app.domain.GeometryAnalysis
import java.io.File

object PdfManufacturingGate {
    const val NEED_STEP_DXF_MESSAGE =
        "PDF allein reicht nicht für Fertigungsgeometrie (kein echtes B-Rep / keine Schnittkontur). " +
            "Bitte STEP oder DXF mit gleichem Dateinamen neben dem PDF ablegen."

    fun companionGeometry(pdf: File): File? = CadCompanionFiles.geometryFor(pdf)

    /**
     * True only for format PDF (any case) that is unsupported or whose message holds the marker
     * phrase or the first 40 characters of NEED_STEP_DXF_MESSAGE, compared without case.
     */
    fun isPdfOnlyBlocked(analysis: GeometryAnalysis): Boolean =
        analysis.format.equals("PDF", ignoreCase = true) &&
            (!analysis.supported ||
                analysis.message.contains("reicht nicht für Fertigungsgeometrie", ignoreCase = true) ||
                analysis.message.contains(NEED_STEP_DXF_MESSAGE.take(40), ignoreCase = true))

    fun applyTextOnlyGate(analysis: GeometryAnalysis): GeometryAnalysis {
        val questions = analysis.clarificationQuestions.toMutableList()
        // The question is keyed, so an existing "geometry_export" entry from an earlier run or
        // another source is kept and no duplicate is added.
        if (questions.none { it.key == "geometry_export" }) {
            questions.add(
                ClarificationQuestion(
                    key = "geometry_export",
                    question = "Bitte STEP oder DXF mit gleichem Dateinamen mitliefern.",
                    reason = NEED_STEP_DXF_MESSAGE,
                ),
            )
        }
        // All measured geometry is cleared, and confidence is capped at 40: 85 becomes 40, while
        // 30 stays 30.
        return analysis.copy(
            supported = false,
            cutLengthMm = 0.0,
            areaMm2 = 0.0,
            detectedBends = emptyList(),
            closedContours = 0,
            holes = 0,
            message = if (analysis.message.contains("reicht nicht für Fertigungsgeometrie")) {
                // A message that already carries the marker, matched case-sensitively here, is
                // kept unchanged so repeated gating does not stack the prefix.
                analysis.message
            } else {
                "$NEED_STEP_DXF_MESSAGE · ${analysis.message}"
            },
            automaticFoldConfidence = minOf(analysis.automaticFoldConfidence, 40),
            clarificationQuestions = questions,
        )
    }
}
