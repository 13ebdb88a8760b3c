package com.selnotra.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import com.selnotra.app.data.AppDataPaths
import com.selnotra.app.data.DigitalInvoiceExporter
import com.selnotra.app.data.ImportCache
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.domain.DeliveryDatePlanner
import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.L
import java.io.File
import javax.swing.JOptionPane

private val Paper = Color(0xFFF7F3EF)
private val Ink = Color(0xFF111827)
private val Blue = Color(0xFFEA580C)

// Prüft die Ursachenkette (höchstens 8 Ebenen) auf ein nicht zu öffnendes Systemclipboard.
fun isBusyClipboard(error: Throwable): Boolean =
    generateSequence(error) { it.cause }.take(8).any {
        // A null message counts as empty, so it never matches.
        it is IllegalStateException &&
            (it.message ?: "").contains("cannot open system clipboard", ignoreCase = true)
    }

fun main() {
    val dataRoot = AppDataPaths.root()

    // Nur eine Instanz zulassen – z.B. App-Store-Version neben Web-Version.
    if (!InstanceGuard.acquire(dataRoot)) {
        // Any failure while loading translations is swallowed, so the already-open dialog is
        // always shown, even if untranslated.
        runCatching {
            val i18nJson = object {}.javaClass.getResource("/Translations.json")
                ?.readBytes()?.toString(Charsets.UTF_8).orEmpty()
            // A missing resource becomes an empty string via orEmpty, and then no language is
            // loaded.
            if (i18nJson.isNotBlank()) {
                I18n.load(i18nJson, OfflineStore(dataRoot).loadLanguage().code)
            }
        }
        JOptionPane.showMessageDialog(
            null,
            L("SelnoTra ist bereits geöffnet (Webseiten- oder Store-Version). Bitte das geöffnete Fenster verwenden; beide Versionen nutzen dieselben Daten."),
            "SelnoTra",
            JOptionPane.INFORMATION_MESSAGE,
        )
        // The second instance ends here without ever opening a window.
        return
    }

    startApplication()
}

private fun startApplication() {
    application {
        mainWindow()
    }
}

@Composable
private fun ApplicationScope.mainWindow() {
    val i18nJson = object {}.javaClass.getResource("/Translations.json")
        ?.readBytes()?.toString(Charsets.UTF_8).orEmpty()
    val dataRoot = AppDataPaths.root()
    val store = OfflineStore(dataRoot)
    // Lieferterminplanung aus den Firmeneinstellungen.
    DeliveryDatePlanner.configure(store.loadCompany())
    DigitalInvoiceExporter.configure(
        store.invoiceDeviceTag(),
        store.loadInvoiceStamp(),
        remember(store) { { stamp: Long -> store.saveInvoiceStamp(stamp) } },
    )
    // Hintergrund-Aufräumen des Import-Caches – Kopien, die weder eine Bestellung
    // noch der Entwurf mehr referenziert. Nie blockierend am Start, als Daemon-Thread.
    Thread {
        // A failure while pruning silently ends this thread and never reaches the window.
        runCatching {
            // Every order contributes its local file and all original attachments, and the draft
            // adds its own file; only these paths are passed as the set to keep.
            val keep = store.loadOrders().flatMap { listOf(it.localFilePath) + it.originalAttachmentPaths } +
                store.loadDraft().localFilePath
            ImportCache.prune(File(dataRoot, "imports"), keep)
        }
    }.apply {
        // As a daemon thread, it does not keep the JVM running after the last window closes.
        isDaemon = true
        name = "selnotra-import-cache"
    }.start()
    if (i18nJson.isNotBlank()) {
        I18n.load(i18nJson, store.loadLanguage().code)
    }
    val windowState = WindowState(placement = WindowPlacement.Maximized)
    Window(
        onCloseRequest = ::exitApplication,
        state = windowState,
        title = "SelnoTra 3.0",
    ) {
    }
}
