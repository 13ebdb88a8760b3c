package com.selnotra.app.ui

import com.selnotra.app.data.CadAnalyzer
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.KFactorRule
import com.selnotra.app.domain.QuoteDraft
import java.io.File

/**
 * Chooses how the preview is analyzed:
 * - explicit line choices → [CadAnalyzer.analyzeWithLineChoices];
 * - else an effective K-factor not sourced from measurement → [CadAnalyzer.analyzeWithKFactor];
 * - else [CadAnalyzer.analyzeAsync].
 */
internal fun analyzePreview(draft: QuoteDraft, file: File): GeometryAnalysis {
    val entered = KFactorRule.effective(draft)
    return when {
        // Line choices take precedence over any entered K-factor.
        draft.fileLineChoices.isNotBlank() ->
            CadAnalyzer.analyzeWithLineChoices(file, draft.fileLineChoices)
        // A measured K-factor falls through to the default analysis.
        entered != null && draft.kFactorSource != "MEASURED" ->
            CadAnalyzer.analyzeWithKFactor(file, entered)
        else -> CadAnalyzer.analyzeAsync(file)
    }
}
