package com.selnotra.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.FrameWindowScope
import com.selnotra.app.domain.BatchEntry
import com.selnotra.app.domain.BomLine
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import java.io.File
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Copies the source file and the chosen companion files into the data root,
// then analyses the copy in the background and publishes it as the imported asset.
private fun loadFile(
    windowScope: FrameWindowScope,
    scope: CoroutineScope,
    awtWindow: ComposeWindow,
    dataRoot: File,
    importGenerationState: MutableState<Long>,
    orderLinesState: MutableState<Map<String, BomLine>>,
    importedAssetState: MutableState<ImportedAsset?>,
    source: File,
) {
    if (!source.isFile) return
    // Empty files are rejected before anything is copied, so no empty target is ever created in
    // the data root.
    if (source.length() <= 0) {
        // Dialogs are posted through invokeLater so they open on the Swing event thread.
        SwingUtilities.invokeLater {
            JOptionPane.showMessageDialog(
                awtWindow,
                L("Die Datei ist leer und enthält keine STEP-/CAD-Daten."), L("Datei öffnen"),
                JOptionPane.WARNING_MESSAGE,
            )
        }
        return
    }
    val target = importTarget(dataRoot, source.name)
    val copiedCompanions = mutableListOf<File>()
    val selectedCompanions = chooseCompanions(windowScope, awtWindow, source)
    // A failure in either the source copy or any companion copy aborts the whole import with one
    // warning.
    val copied = runCatching {
        source.copyTo(target, overwrite = true)
        selectedCompanions.forEach { companion ->
            val companionTarget = File(target.parentFile, safeName(companion.name))
            companion.copyTo(companionTarget, overwrite = true)
            copiedCompanions += companionTarget
        }
    }
    if (copied.isFailure) {
        SwingUtilities.invokeLater {
            val detail = copied.exceptionOrNull()?.message.orEmpty()
            JOptionPane.showMessageDialog(
                awtWindow,
                LF("Die Datei konnte nicht übernommen werden: {0}", detail), L("Datei öffnen"),
                JOptionPane.WARNING_MESSAGE,
            )
        }
        return
    }
    // The counter is bumped before launching, so any later import invalidates this analysis.
    importGenerationState.value += 1
    val generation = importGenerationState.value
    scope.launch {
        val analysis = withContext(Dispatchers.IO) { analyzeGeometry(target) }
        // A newer import has started meanwhile; drop this stale result.
        if (generation != importGenerationState.value) return@launch
        importedAssetState.value = ImportedAsset(
            name = source.name,
            localPath = target.absolutePath,
            mimeType = mimeFromName(source.name),
            sizeBytes = target.length(),
            geometry = analysis,
            bomLine = orderLinesState.value[source.absolutePath],
            originalAttachmentPaths = copiedCompanions.map { it.absolutePath },
        )
    }
}

private fun rememberBatch(
    scope: CoroutineScope,
    batchState: MutableState<List<BatchEntry>>,
    dataRoot: File,
    files: List<File>,
) {
    val candidates = files.filter { it.isFile && it.length() > 0 }
    // A batch needs at least two non-empty files; otherwise any earlier batch is cleared.
    if (candidates.size < 2) { batchState.value = emptyList(); return }
    scope.launch {
        val entries = withContext(Dispatchers.IO) { buildBatchEntries(candidates, dataRoot) }
        batchState.value = entries
    }
}
