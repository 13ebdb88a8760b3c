/*
 * Builds a PDF ImportedAsset from the analyzed target file and stores it in Compose state, guarded
 * by a generation counter.
 */
package com.selnotra.desktop

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.ImportedAsset
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * PDF-tiedoston analysointi suoritetaan IO-dispatcherillä. Tulos hylätään, jos uusi import
 * on alkanut sillä välin.
 */
internal suspend fun importPdfAsset(
    generation: Long,
    target: File,
    importGeneration: MutableState<Long>,
    importedAsset: MutableState<ImportedAsset?>,
) {
    val analysis = withContext(Dispatchers.IO) {
        analyzeImportTarget(target)
    }
    // The check runs after the IO suspension, so a caller holding generation 3 when
    // importGeneration is already 4 leaves importedAsset untouched.
    if (generation != importGeneration.value) return
    // The name is fixed whatever target is called.
    importedAsset.value =
        ImportedAsset(
            name = "SelnoTra_L_Kantung.pdf",
            localPath = target.absolutePath,
            mimeType = "application/pdf",
            sizeBytes = target.length(),
            geometry = analysis,
        )
}
