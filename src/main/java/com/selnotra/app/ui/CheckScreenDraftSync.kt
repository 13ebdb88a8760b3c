package com.selnotra.app.ui

import androidx.compose.runtime.State
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.QuotePipeline

/**
 * Fills a blank flange chain and blank bend directions in the [draft] from a supported preview
 * analysis of the local file. Values already in the draft are kept. [onDraft] is only called
 * when the merged draft differs from the current one.
 */
internal fun checkScreenDraftSync(
    draft: QuoteDraft,
    onDraft: (QuoteDraft) -> Unit,
    previewAnalysis: State<GeometryAnalysis?>
) {
    val analysis = previewAnalysis.value
    // Nothing is merged unless the analysis is supported and a local file path is set.
    if (analysis?.supported == true && draft.localFilePath.isNotBlank()) {
        val safeFlanges = QuotePipeline.rejectBlankExtentFlanges(
            analysis.inferredFlangeLengthsMm,
            analysis.widthMm,
            analysis.heightMm,
            analysis.bendLines
        )
        val flangeFromFile = safeFlanges.joinToString(";") { formatMm(it) }
        // One direction per bend between flanges: 3 flanges need 2 directions; an empty chain
        // gives 0, not -1.
        val requiredAngles = (safeFlanges.size - 1).coerceAtLeast(0)
        // Inferred directions are used only when their count matches exactly; otherwise the file
        // supplies none.
        val directionFromFile = if (requiredAngles < 1) ""
        else analysis.inferredBendDirections.takeIf { it.size == requiredAngles }?.joinToString(";").orEmpty()
        val next = QuotePipeline.sanitizeBlankExtentFlanges(
            QuotePipeline.overlayDetectedGeometry(draft, analysis).copy(
                flangeChainMm = draft.flangeChainMm.ifBlank { flangeFromFile },
                bendDirections = draft.bendDirections.ifBlank { directionFromFile }
            )
        )
        // An unchanged merge never calls onDraft.
        if (next != draft) onDraft(next)
    }
}
