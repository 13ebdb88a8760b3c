package com.selnotra.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.FrameWindowScope
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.domain.BatchEntry
import com.selnotra.app.domain.BomLine
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.QuoteCalculator
import java.awt.Desktop
import java.io.File
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers

/** Lädt eine Stückliste (order list with quantities) und übernimmt ihre Positionen in die Batch-Liste. */
private fun loadOrder(
    scope: CoroutineScope,
    store: OfflineStore,
    dataRoot: File,
    awtWindow: ComposeWindow,
    orderLines: MutableState<Map<String, BomLine>>,
    batch: MutableState<List<BatchEntry>>,
    csv: File,
) {
    scope.launch {
        // Parsing runs on the IO dispatcher and any exception becomes a warning dialog instead of
        // escaping the coroutine.
        val parsed = withContext(Dispatchers.IO) { runCatching { readOrderOutcome(csv, store, dataRoot) } }
        val error = parsed.exceptionOrNull()
        if (error != null) {
            // Dialogs go through invokeLater so they open on the AWT event thread.
            SwingUtilities.invokeLater {
                JOptionPane.showMessageDialog(
                    awtWindow,
                    LF("Stückliste nicht lesbar: {0}", error.message.orEmpty()),
                    L("Auftrag"), JOptionPane.WARNING_MESSAGE,
                )
            }
            return@launch
        }
        val (order, report) = parsed.getOrThrow()
        // With no recognised positions, orderLines and batch keep their previous values.
        if (order.positions.isEmpty()) {
            SwingUtilities.invokeLater {
                JOptionPane.showMessageDialog(
                    awtWindow,
                    L("In der Datei wurde keine Stückliste erkannt (Spalten Bauteil und Menge fehlen)."),
                    L("Auftrag"), JOptionPane.WARNING_MESSAGE,
                )
            }
            return@launch
        }
        // Mengen in die Arbeitsliste, Positionen in die Batch-Liste (links unter „Dateien“).
        val priced = order.positions.filter { it.draft != null }
        // Positions without a draft are dropped here and from the batch list. Keys are the draft's
        // localFilePath, so for duplicate paths only the last line is kept.
        orderLines.value = priced.associate { it.draft!!.localFilePath to it.line }
        batch.value = priced.map { pos ->
            val draft = pos.draft!!
            BatchEntry(
                draft.localFilePath.ifBlank { pos.fileName },
                pos.fileName,
                "Pos " + pos.line.position + " · " + pos.line.quantity + " Stk · " +
                    (pos.result?.let { QuoteCalculator.priceLabel(it) + if (it.binding) "" else " (unverb.)" }
                        ?: "–"),
            )
        }
        // Failure to open the report (e.g. no desktop support) is swallowed, so the summary dialog
        // still appears.
        runCatching { Desktop.getDesktop().open(report) } // Auftragsübersicht im Browser öffnen
        val total = order.total
        SwingUtilities.invokeLater {
            // The counts cover all parsed positions, including the ones skipped above, not only
            // the priced ones.
            JOptionPane.showMessageDialog(
                awtWindow,
                LF("Auftrag {0}: {1} Positionen, {2} offen.",
                    order.order.toString(),
                    order.positions.size.toString(),
                    total.openPositions.toString(),
                ) + "\n" + LF("Netto {0} · Brutto {1}",
                    QuoteCalculator.euro(total.netCents),
                    QuoteCalculator.euro(total.grossCents),
                ) + (if (total.binding) "" else " " + L("(unverbindlich)")) +
                    "\n\n" + L("Die Positionen stehen links unter „Dateien“. Die Auftragsübersicht ist im Browser geöffnet."),
                L("Auftrag"), JOptionPane.INFORMATION_MESSAGE,
            )
        }
    }
}

// --- Ablaufkamera (Desktop) ---------------------------------------------------------

/**
 * „Aufnehmen“: nimmt ein Kamerabild in den Datenordner auf und lädt es dann wie einen normalen Import.
 */
private fun capturePhoto(
    scope: CoroutineScope, dataRoot: File, awtWindow: ComposeWindow, frameScope: FrameWindowScope,
    importGeneration: MutableState<Long>, orderLines: MutableState<Map<String, BomLine>>,
    importedAsset: MutableState<ImportedAsset?>,
) {
    val dest = importTarget(dataRoot, "Aufnahme.jpg")
    scope.launch {
        // Übersetzungsschlüssel der Fehlermeldung, oder null wenn die Aufnahme gelungen ist.
        val failure: String? = withContext(Dispatchers.IO) { captureCameraImage(dest) }
        if (failure != null) {
            // Removes any partial capture so a failed shot leaves no file in the data folder.
            dest.delete()
            SwingUtilities.invokeLater {
                // failure is a translation key, so it goes through L.
                JOptionPane.showMessageDialog(awtWindow, L(failure), L("Kamera"), JOptionPane.WARNING_MESSAGE)
            }
            return@launch
        }
        // Only a successful capture is imported.
        loadFile(frameScope, scope, awtWindow, dataRoot, importGeneration, orderLines, importedAsset, dest)
    }
}
