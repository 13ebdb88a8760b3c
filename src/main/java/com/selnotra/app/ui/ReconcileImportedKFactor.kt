/*
 * Brings an imported draft in line with the K-factor that KFactorRule reports as effective, when
 * it differs from the stored flat K-factor. A local STEP file is analysed again off the main
 * thread, the draft is rebuilt through QuotePipeline.applyImport, and the result is persisted
 * through the offline store.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.KFactorRule
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.QuotePipeline
import java.io.File
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reconcileImportedKFactor(offlineStore: OfflineStore, draft: MutableState<QuoteDraft>) {
    val current = draft.value
    // Comma decimals are accepted, so "0,44" parses as 0.44; a value that can't be parsed ends the
    // function with no change.
    val stored = current.flatKFactor.replace(',', '.').toDoubleOrNull() ?: return
    // Without an effective value there is nothing to reconcile against.
    val effective = KFactorRule.effective(current) ?: return
    // Values within 1e-5 count as equal, so 0.44 against 0.440001 is left alone; a draft whose
    // source is MEASURED is never reanalysed.
    if (abs(stored - effective) < 1e-5 || current.kFactorSource == "MEASURED") return
    // Only local STEP files can be analysed again with the effective K-factor.
    val file = File(current.localFilePath)
        .takeIf { it.isFile && it.extension.lowercase(Locale.ROOT) in setOf("step", "stp", "ste") } ?: return
    // A null analysis result leaves the draft untouched.
    val geometry = withContext(Dispatchers.IO) { analyzeGeometry(file, effective) } ?: return
    // The new analysis is only kept when it was made with the effective K-factor.
    if (!geometry.coreKFactor.isFinite() || abs(geometry.coreKFactor - effective) > 1e-5) return
    // Reads draft.value again rather than current, so edits made during the suspended analysis
    // form the base. The draft's own kFactor is kept, and the source becomes USER_CONFIRMED unless
    // effective equals KFactorRule.STANDARD within 1e-9.
    draft.value = QuotePipeline.applyImport(
        draft.value,
        ImportedAsset(
            name = draft.value.fileName,
            localPath = draft.value.localFilePath,
            mimeType = draft.value.fileMimeType,
            sizeBytes = draft.value.fileSizeBytes,
            geometry = geometry,
        ),
    ).copy(
        kFactor = draft.value.kFactor,
        kFactorSource = if (abs(effective - KFactorRule.STANDARD) > 1e-9) "USER_CONFIRMED" else draft.value.kFactorSource,
    )
    // Saved after the state update, so the stored draft matches the new state.
    offlineStore.saveDraft(draft.value)
}
