package com.selnotra.desktop

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.ImportedAsset
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * STEP-geometrian analysointi suoritetaan IO-dispatcherillä, jotta tiedoston käsittely ei
 * jäädytä käyttöliittymää. Tulos kirjoitetaan tilaan vain, jos import-sukupolvi on yhä sama.
 */
internal suspend fun importStepAsset(
    generation: Long,
    target: File,
    importGeneration: MutableState<Long>,
    importedAsset: MutableState<ImportedAsset?>,
) {
    // STEP-geometria luetaan IO-dispatcherillä, jotta suuri CAD ei jäädytä käyttöliittymää.
    val analysis = withContext(Dispatchers.IO) {
        analyzeImportTarget(target)
    }
    // A newer import may have started during analysis, so a stale result is dropped rather than
    // overwriting the newer asset.
    if (generation != importGeneration.value) return
    importedAsset.value =
        ImportedAsset(
            name = "SelnoTra_U_Profil.step",
            localPath = target.absolutePath,
            mimeType = "model/step",
            sizeBytes = target.length(),
            geometry = analysis,
        )
}
