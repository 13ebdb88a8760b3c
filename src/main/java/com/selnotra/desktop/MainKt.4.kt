package com.selnotra.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.FrameWindowScope
import com.selnotra.app.data.GoldenDxf
import com.selnotra.app.data.GoldenPdf
import com.selnotra.app.data.GoldenStep
import com.selnotra.app.data.NativeFileDialogs
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.domain.BatchEntry
import com.selnotra.app.domain.BomLine
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.ui.LicenseTopBar
import com.selnotra.app.ui.LicenseUi
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.util.Locale
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun pickLogo(awtWindow: ComposeWindow, dataRoot: File, pickedLogo: MutableState<String>) {
    val chosen = NativeFileDialogs.open(awtWindow, L("Firmenlogo wählen"), "PNG, JPG", listOf("png", "jpg", "jpeg", "webp")).firstOrNull() ?: return
    // Empty or non-regular files are ignored, so the stored logo is never replaced by a zero-byte
    // copy.
    if (chosen.isFile && chosen.length() > 0) {
        // An extensionless pick is stored as png.
        val extension = chosen.extension.lowercase(Locale.ROOT).ifBlank { "png" }
        dataRoot.mkdirs()
        // The timestamp gives each pick a new file name, so an earlier logo path is not
        // overwritten.
        val destination = File(dataRoot, "logo_${System.currentTimeMillis()}.$extension")
        chosen.copyTo(destination, overwrite = true)
        setPickedLogo(pickedLogo, destination.absolutePath)
    }
}

private fun pickFile(
    awtWindow: ComposeWindow,
    scope: CoroutineScope,
    store: OfflineStore,
    dataRoot: File,
    orderLines: MutableState<Map<String, BomLine>>,
    batch: MutableState<List<BatchEntry>>,
    frameScope: FrameWindowScope,
    importGeneration: MutableState<Long>,
    importedAsset: MutableState<ImportedAsset>,
) {
    val chosen = NativeFileDialogs.open(
        awtWindow,
        L("CAD-Datei aus Inventor / AutoCAD wählen"),
        L("STEP, DXF, PDF, Stückliste (CSV)"),
        listOf("step", "stp", "ste", "dxf", "dwg", "pdf", "jpg", "jpeg", "png", "json", "csv"),
        true,
    )
    // A CSV anywhere in the selection loads it as an order, and every other chosen file is
    // skipped.
    val csv = chosen.firstOrNull { it.extension.equals("csv", ignoreCase = true) }
    if (csv != null) {
        selnoTraWindowContentLoadOrder(scope, store, dataRoot, awtWindow, orderLines, batch, csv)
        return
    }
    // The whole selection is remembered as a batch, but only the first file is opened; an empty
    // selection opens nothing.
    selnoTraWindowContentRememberBatch(scope, batch, dataRoot, chosen)
    chosen.firstOrNull()?.let { selnoTraWindowContentLoadFile(frameScope, scope, awtWindow, dataRoot, importGeneration, orderLines, importedAsset, it) }
}

private fun pickBackup(
    awtWindow: ComposeWindow,
    frameScope: FrameWindowScope,
    scope: CoroutineScope,
    dataRoot: File,
    importGeneration: MutableState<Long>,
    orderLines: MutableState<Map<String, BomLine>>,
    importedAsset: MutableState<ImportedAsset>,
) {
    val chosen = NativeFileDialogs.open(awtWindow, L("SelnoTra-Sicherung wählen"), L("SelnoTra-Sicherung (JSON)"), listOf("json")).firstOrNull() ?: return
    selnoTraWindowContentLoadFile(frameScope, scope, awtWindow, dataRoot, importGeneration, orderLines, importedAsset, chosen)
}

private fun writeBytesToChosen(awtWindow: ComposeWindow, frameScope: FrameWindowScope, fileName: String, bytes: ByteArray) {
    val target = NativeFileDialogs.save(awtWindow, L("Speichern"), fileName) ?: return
    // Append the suggested extension when the chosen file has none.
    val wanted = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
    // For example, a suggested "teil.step" saved as "Export" becomes "Export.step"; a chosen name
    // that already has any extension is kept as is.
    val withExt = if (wanted.isNotBlank() && target.extension.isBlank()) File(target.parentFile, "${target.name}.$wanted") else target
    runCatching {
        withExt.parentFile?.mkdirs()
        // Write to a hidden temp file first and move it into place; write directly if the rename fails.
        val tmp = File(withExt.parentFile, ".${withExt.name}.part")
        FileOutputStream(tmp).use { out ->
            out.write(bytes)
            out.flush()
            // A failing sync is ignored; the data has already been flushed.
            runCatching { out.fd.sync() }
        }
        // The old file is deleted first because File.renameTo may fail on some platforms when the
        // target exists.
        if (withExt.exists()) {
            withExt.delete()
        }
        // If the rename fails, the bytes are written again straight to the target and the temp
        // file is removed.
        if (!tmp.renameTo(withExt)) {
            FileOutputStream(withExt).use { out ->
                out.write(bytes)
                out.flush()
                runCatching { out.fd.sync() }
            }
            tmp.delete()
        }
        // An empty result throws here, so it is reported in the same error dialog as any other
        // write failure.
        check(withExt.length() > 0) { "Datei ist nach dem Schreiben leer" }
    }.exceptionOrNull()?.let { err ->
        SwingUtilities.invokeLater {
            JOptionPane.showMessageDialog(
                awtWindow,
                LF("Speichern fehlgeschlagen: {0}", err.message ?: L("unbekannter Fehler")),
                L("Speichern"),
                JOptionPane.ERROR_MESSAGE,
            )
        }
    }
}

private fun saveText(awtWindow: ComposeWindow, frameScope: FrameWindowScope, fileName: String, content: String) {
    // Whitespace-only content counts as empty and opens no save dialog.
    if (content.isBlank()) {
        SwingUtilities.invokeLater {
            JOptionPane.showMessageDialog(awtWindow, L("Es gibt keinen Inhalt zum Speichern. Die STEP wurde nicht erzeugt."), L("Speichern"), JOptionPane.WARNING_MESSAGE)
        }
        return
    }
    val bytes = content.toByteArray(Charsets.UTF_8)
    writeBytesToChosen(awtWindow, frameScope, fileName, bytes)
}

private fun saveBytes(awtWindow: ComposeWindow, frameScope: FrameWindowScope, fileName: String, bytes: ByteArray) {
    if (bytes.isEmpty()) {
        SwingUtilities.invokeLater {
            JOptionPane.showMessageDialog(awtWindow, L("Es gibt keinen Inhalt zum Speichern."), L("Speichern"), JOptionPane.WARNING_MESSAGE)
        }
        return
    }
    writeBytesToChosen(awtWindow, frameScope, fileName, bytes)
}

private fun copyText(awtWindow: ComposeWindow, text: String) {
    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    SwingUtilities.invokeLater {
        JOptionPane.showMessageDialog(awtWindow, L("Kundenrückfrage in die Zwischenablage kopiert."), L("Kopiert"), JOptionPane.INFORMATION_MESSAGE)
    }
}

private fun openHttpsUrl(url: String) {
    // Anything other than an https URL, or no desktop support, is silently ignored.
    if (!url.startsWith("https://") || !Desktop.isDesktopSupported()) return
    Desktop.getDesktop().browse(URI(url))
}

@Composable
private fun selnoTraLicenseTopBar(license: LicenseUi) {
    LicenseTopBar(license)
}

private fun addGoldenDxf(scope: CoroutineScope, dataRoot: File, importGeneration: MutableState<Long>, importedAsset: MutableState<ImportedAsset>) {
    // Each call overwrites the same sample file.
    val target = selnoTraWindowContentImportTarget(dataRoot, "SelnoTra_U_Profil.dxf")
    target.writeText(GoldenDxf.content)
    // The generation is raised before launching, and the new value is captured for the import.
    setImportGeneration(importGeneration, importGenerationValue(importGeneration) + 1)
    val generation = importGenerationValue(importGeneration)
    scope.launch {
        goldenDxfImport(generation, target, importGeneration, importedAsset)
    }
}

private fun addGoldenStep(scope: CoroutineScope, dataRoot: File, importGeneration: MutableState<Long>, importedAsset: MutableState<ImportedAsset>) {
    val target = selnoTraWindowContentImportTarget(dataRoot, "SelnoTra_U_Profil.step")
    target.writeText(GoldenStep.content)
    setImportGeneration(importGeneration, importGenerationValue(importGeneration) + 1)
    val generation = importGenerationValue(importGeneration)
    scope.launch {
        goldenStepImport(generation, target, importGeneration, importedAsset)
    }
}

private fun addGoldenPdf(scope: CoroutineScope, dataRoot: File, importGeneration: MutableState<Long>, importedAsset: MutableState<ImportedAsset>) {
    val target = selnoTraWindowContentImportTarget(dataRoot, "SelnoTra_L_Kantung.pdf")
    target.writeBytes(GoldenPdf.bytes)
    setImportGeneration(importGeneration, importGenerationValue(importGeneration) + 1)
    val generation = importGenerationValue(importGeneration)
    scope.launch {
        goldenPdfImport(generation, target, importGeneration, importedAsset)
    }
}
