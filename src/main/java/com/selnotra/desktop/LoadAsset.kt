/*
 * Analyzes the target on the IO dispatcher and publishes it as the imported asset. The result is
 * dropped if importGeneration no longer equals the generation the caller passed in.
 */
package com.selnotra.desktop

import androidx.compose.runtime.MutableState
import com.selnotra.app.data.CadAnalyzer
import com.selnotra.app.domain.ImportedAsset
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadAsset(
    generation: Long,
    target: File,
    importGeneration: MutableState<Long>,
    importedAsset: MutableState<ImportedAsset?>,
) {
    val analysis = withContext(Dispatchers.IO) { CadAnalyzer.analyzeAsync(target) }
    // A newer import started meanwhile; drop this stale result.
    if (generation != importGeneration.value) return
    // The name and MIME type are fixed values. Only the path, size and geometry come from the
    // target.
    importedAsset.value =
        ImportedAsset(
            name = "SelnoTra_U_Profil.dxf",
            localPath = target.absolutePath,
            mimeType = "application/dxf",
            sizeBytes = target.length(),
            geometry = analysis,
        )
}
