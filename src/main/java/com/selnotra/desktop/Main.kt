/*
 * Starts the desktop program and wires the Compose window to the local store, the license gate and
 * every file action the main screen can trigger. main refuses to start while another instance
 * holds the instance guard. Otherwise mainWindow configures the store-backed services once and
 * composes SelnoTraWindowContent, which owns the shared import state and hands SelnoTraApp a long
 * list of callbacks implemented by the top-level functions below. All imports share a generation
 * counter: each new import increments it, and an asynchronous analysis is published as the
 * imported asset only if the counter is unchanged when it finishes. Swing dialogs are posted with
 * SwingUtilities.invokeLater, so callers return before the dialog appears.
 */
package com.selnotra.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import com.selnotra.app.data.AppDataPaths
import com.selnotra.app.data.CadCompanionFiles
import com.selnotra.app.data.DigitalInvoiceExporter
import com.selnotra.app.data.GoldenDxf
import com.selnotra.app.data.GoldenPdf
import com.selnotra.app.data.GoldenStep
import com.selnotra.app.data.ImportCache
import com.selnotra.app.data.NativeFileDialogs
import com.selnotra.app.data.OfferPdfStorage
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.PdfFonts
import com.selnotra.app.data.WindowsPdfFonts
import com.selnotra.app.domain.BatchEntry
import com.selnotra.app.domain.BomLine
import com.selnotra.app.domain.DeliveryDatePlanner
import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.LicenseStorage
import com.selnotra.app.domain.QuoteCalculator
import com.selnotra.app.license.DesktopDeviceBinding
import com.selnotra.app.license.DeviceBinding
import com.selnotra.app.license.LicenseState
import com.selnotra.app.license.StaleLeaseGuard
import com.selnotra.app.ui.DesktopDesignTokens
import com.selnotra.app.ui.DesktopThemeMode
import com.selnotra.app.ui.LicenseGateColors
import com.selnotra.app.ui.LicenseFooter
import com.selnotra.app.ui.LicenseOverlay
import com.selnotra.app.ui.LicenseTopBar
import com.selnotra.app.ui.LicenseUi
import com.selnotra.app.ui.SelnoTraApp
import com.selnotra.app.ui.desktopColorScheme
import com.selnotra.app.ui.rememberLicenseUi
import java.awt.Desktop
import java.awt.Frame
import java.awt.Taskbar
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.io.FileOutputStream
import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import javax.imageio.ImageIO
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Paper is the background behind the main app area. Ink and Accent are the two fills of the
 * full-window drop overlay: Ink when its hovering flag is false, Accent when it is true.
 */
private val Paper = Color(0xFFF7F3EF)
private val Ink = Color(0xFF111827)
private val Accent = Color(DesktopDesignTokens.ACCENT)

// Prüft die Ursachenkette (höchstens 8 Ebenen) auf ein nicht zu öffnendes Systemclipboard.
fun isBusyClipboard(error: Throwable): Boolean =
    generateSequence(error) { it.cause }.take(8).any {
        // Only an IllegalStateException can match, and a null message is read as empty, so it
        // never matches. take(8) covers the error itself plus its first seven causes, and it also
        // ends the walk if a cause chain loops back on itself.
        it is IllegalStateException &&
            (it.message ?: "").contains("cannot open system clipboard", ignoreCase = true)
    }

/**
 * The instance guard is checked before any Compose code runs, so a second launch never creates a
 * window.
 */
fun main() {
    val dataRoot = AppDataPaths.root()

    // Nur eine Instanz zulassen – z.B. App-Store-Version neben Web-Version.
    if (!InstanceGuard.acquire(dataRoot)) {
        // Translations are loaded here only so the refusal dialog below uses the stored language.
        // Any failure while reading the resource or the stored language is swallowed, and the
        // dialog is still shown.
        runCatching {
            // The anonymous object gives a class whose loader can read the classpath resource. A
            // missing resource yields null, orEmpty turns that into "", and the blank check then
            // skips loading.
            val i18nJson = object {}.javaClass.getResource("/Translations.json")
                ?.readBytes()?.toString(Charsets.UTF_8).orEmpty()
            if (i18nJson.isNotBlank()) {
                I18n.load(i18nJson, OfflineStore(dataRoot).loadLanguage().code)
            }
        }
        // The dialog has no parent window because none exists yet. It blocks until dismissed, and
        // the return below then exits main without starting the application.
        JOptionPane.showMessageDialog(
            null,
            L("SelnoTra ist bereits geöffnet (Webseiten- oder Store-Version). Bitte das geöffnete Fenster verwenden; beide Versionen nutzen dieselben Daten."),
            "SelnoTra",
            JOptionPane.INFORMATION_MESSAGE,
        )
        return
    }

    // startApplication blocks until the Compose application exits.
    startApplication()
}

private fun startApplication() {
    // application keeps the process's UI running until exitApplication is called, here by the
    // window's close request.
    application {
        mainWindow()
    }
}

@Composable
private fun ApplicationScope.mainWindow() {
    // The data root is resolved again here rather than passed in from main, and remember keeps it
    // stable across recompositions.
    val dataRoot = remember { AppDataPaths.root() }
    val store = remember(dataRoot) { OfflineStore(dataRoot) }
    // Everything below runs once per store, not on each recomposition.
    remember(store) {
        // The translation JSON is read before the configuration steps, but I18n.load runs last in
        // this block. Because the block sits ahead of the Window call in composition, the language
        // is set before any window content is composed.
        val i18nJson = object {}.javaClass.getResource("/Translations.json")
            ?.readBytes()?.toString(Charsets.UTF_8).orEmpty()
        // Lieferterminplanung aus den Firmeneinstellungen.
        DeliveryDatePlanner.configure(store.loadCompany())
        // The exporter receives the stored device tag, the last persisted stamp, and a callback
        // that writes each new stamp back through the store.
        DigitalInvoiceExporter.configure(
            store.invoiceDeviceTag(),
            store.loadInvoiceStamp(),
            { stamp: Long -> store.saveInvoiceStamp(stamp) },
        )
        // Hintergrund-Aufräumen des Import-Caches – Kopien, die weder eine Bestellung
        // noch der Entwurf mehr referenziert. Nie blockierend am Start, als Daemon-Thread.
        Thread {
            // Any exception while loading orders, loading the draft or pruning is swallowed, and
            // the thread simply ends.
            runCatching {
                // The keep list holds, for every stored order, its main file path followed by its
                // attachment paths, then the draft's file path. Example: two orders with one
                // attachment each plus the draft give five paths.
                val keep = store.loadOrders().flatMap { listOf(it.localFilePath) + it.originalAttachmentPaths } +
                    store.loadDraft().localFilePath
                ImportCache.prune(File(dataRoot, "imports"), keep)
            }
        }.apply {
            // As a daemon, this thread does not hold the JVM open if the window closes while
            // pruning is still running.
            isDaemon = true
            name = "selnotra-import-cache"
        }.start()
        if (i18nJson.isNotBlank()) {
            I18n.load(i18nJson, store.loadLanguage().code)
        }
    }
    // The window state asks for a maximized placement; the LaunchedEffect in SelnoTraWindowContent
    // also sets the native frame to MAXIMIZED_BOTH.
    val windowState = remember { WindowState(placement = WindowPlacement.Maximized) }
    Window(
        onCloseRequest = ::exitApplication,
        state = windowState,
        title = "SelnoTra 3.0",
    ) {
        // The license UI comes in as a composable factory. Here it is rememberLicenseUi, built
        // from the storage and device binding that SelnoTraWindowContent creates.
        SelnoTraWindowContent(dataRoot, store) { storage, binding -> rememberLicenseUi(storage, binding) }
    }
}

/**
 * Composes the window body and owns the shared import state: the current asset, the generation
 * counter, the batch list, BOM lines, the picked logo and the drop hover flag. Each callback given
 * to SelnoTraApp reaches the functions below with that state. The license gate decides whether the
 * app column is composed at all, and the overlay is always drawn on top.
 */
@Composable
fun FrameWindowScope.SelnoTraWindowContent(
    dataRoot: File,
    store: OfflineStore,
    licenseFor: @Composable (LicenseStorage, DeviceBinding) -> LicenseUi,
) {
    // Wire up the PDF fonts once, unless a provider is already set
    if (PdfFonts.provider == null) {
        // The null check runs on every recomposition, but the assignment happens only while no
        // provider is set, so a provider installed elsewhere beforehand is kept.
        PdfFonts.provider = { WindowsPdfFonts.chain() }
    }

    // window is the AWT frame behind this Compose window. It is captured once so Swing dialogs and
    // drop targets can use it as their parent.
    val awtWindow = window
    // Maximize the window once the native window exists.
    LaunchedEffect(awtWindow) {
        // Keyed on the frame, this runs once per window. invokeLater moves the state change onto
        // the Swing event thread.
        SwingUtilities.invokeLater { awtWindow.extendedState = Frame.MAXIMIZED_BOTH }
    }
    // Set the taskbar/window icon at runtime from the logo.png resource.
    LaunchedEffect(Unit) {
        // If the resource is missing, the effect ends and the default icon stays.
        val logoStream = Thread.currentThread().contextClassLoader
            .getResourceAsStream("logo.png") ?: return@LaunchedEffect
        // use closes the stream. ImageIO.read returns null when no registered reader understands
        // the data, and that also ends the effect early.
        val image = logoStream.use { ImageIO.read(it) } ?: return@LaunchedEffect
        awtWindow.setIconImage(image)
        if (Taskbar.isTaskbarSupported()) {
            // Setting the taskbar icon can throw UnsupportedOperationException on platforms
            // without that feature. It is ignored because the window icon is already set.
            try { Taskbar.getTaskbar().iconImage = image } catch (e: UnsupportedOperationException) {}
        }
    }
    // Coroutines launched through this scope are cancelled when this content leaves composition,
    // which also drops any import still in flight.
    val scope = rememberCoroutineScope()
    // Null means no part is loaded. Each import replaces the value only if its generation is still
    // current.
    val importedAsset = remember { mutableStateOf<ImportedAsset?>(null) }
    // The counter only grows. loadFile and the sample imports increment it before their async work
    // starts, and each result is checked against it before publishing.
    val importGeneration = remember { mutableStateOf(0L) }
    // Holds the absolute path of the most recently copied logo, or null until a logo is picked.
    val pickedLogo = remember { mutableStateOf<String?>(null) }
    // Written by the AWT drop target and read below to show the drop overlay.
    val hovering = remember { mutableStateOf(false) }
    // Filled by rememberBatch or loadOrder and cleared through the callback given to SelnoTraApp.
    val batch = remember { mutableStateOf<List<BatchEntry>>(emptyList()) }
    // Keys are the draft file paths of priced BOM positions. loadFile looks up the opened file's
    // absolute path here to attach its BOM line.
    val orderLines = remember { mutableStateOf<Map<String, BomLine>>(emptyMap()) }

    // Restore the last file on first composition.
    // Without a saved file name the draft is empty, so it does nothing.
    // If the operation has been superseded during async work, discard the result
    LaunchedEffect(Unit) {
        // The restore reads the draft once on first composition.
        val draft = store.loadDraft()
        val restored = File(draft.localFilePath)
        // The restore is skipped if an asset was already set before this check, for example by an
        // import that finished first.
        if (draft.fileName.isNotBlank() && restored.isFile && importedAsset.value == null) {
            // The restore does not increment the counter itself. It only records the current
            // value, so any import started during its analysis wins.
            val generation = importGeneration.value
            // The analysis runs on the IO dispatcher. A null analysis ends the restore without
            // touching state.
            val analysis = withContext(Dispatchers.IO) { analyzeFile(restored) } ?: return@LaunchedEffect
            // Both conditions are checked again after the analysis, because an import may have
            // started or finished while it ran.
            if (generation == importGeneration.value && importedAsset.value == null) {
                importedAsset.value = ImportedAsset(
                    draft.fileName,
                    restored.absolutePath,
                    mimeFromName(draft.fileName),
                    restored.length(),
                    analysis,
                )
            }
        }
    }

    // Drag the sketch file anywhere onto the whole window to import.
    // The same drop target is attached to the window and its content pane.
    LaunchedEffect(awtWindow) {
        // The drop target receives the same state holders as the pick callbacks, so a dropped file
        // follows the same import paths as a picked one.
        val target = FileDropTarget(
            hovering, scope, store, dataRoot, awtWindow, orderLines, batch, this@SelnoTraWindowContent,
            importGeneration, importedAsset,
        )
        // Attaching one instance to both the frame and its content pane lets a drop anywhere in
        // the window reach it.
        awtWindow.dropTarget = target
        awtWindow.contentPane.dropTarget = target
    }

    // Remembered without a key, so the device binding is created once for this composition.
    val licenseBinding = remember { DesktopDeviceBinding(dataRoot) }
    // StaleLeaseGuard wraps the store as the license storage and is rebuilt only if the store
    // instance changes.
    val licenseStorage = remember(store) { StaleLeaseGuard(store) }
    val license = licenseFor(licenseStorage, licenseBinding)

    // Reassigned on every recomposition. openHttpsUrl silently ignores anything that is not an
    // https URL.
    license.openUrl = { url -> openHttpsUrl(url) }

    // Seed the gate's palette from the persisted theme
    remember(store) {
        // Runs once per store. Later changes to the flag are not reset by recomposition, and true
        // is returned only so remember has a value to keep.
        LicenseGateColors.dark = store.loadDarkMode()
        true
    }

    // The license parts are drawn with the gate's colour scheme; the gate overlay
    // is drawn last in the outer Box. File drops go to the AWT drop target, independent
    // of the Compose tree.
    val colorScheme = desktopColorScheme(if (LicenseGateColors.dark) DesktopThemeMode.DARK else DesktopThemeMode.LIGHT)

    // Two layers: the app column, present only when unlocked, and the license overlay, drawn after
    // it.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // While the license is locked, the whole column, including SelnoTraApp, is left out of
        // composition, so only the overlay is drawn.
        if (!license.locked) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Only the license bars and the overlay are wrapped in this MaterialTheme;
                // SelnoTraApp is composed outside it.
                MaterialTheme(colorScheme = colorScheme) {
                    LicenseTopBar(license)
                }
                // weight(1f) gives this box all the height left between the top bar and the
                // footer.
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth().background(Paper),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // customerGate is true only when the status is Active and its lease reports
                    // isCustomer. Any other status, or a null lease, gives false.
                    val locked = license.status
                    val customerGate = (locked as? LicenseState.Active)
                        ?.lease
                        ?.isCustomer
                        ?: false
                    // SelnoTraApp takes these arguments by position, so their order must match its
                    // parameter list. Each lambda forwards to a top-level function here together
                    // with the shared state holders.
                    SelnoTraApp(
                        store,
                        importedAsset.value,
                        {
                            // The captured photo goes through loadFile, so it is copied and
                            // analysed like any other import.
                            capturePhoto(scope, dataRoot, awtWindow, this@SelnoTraWindowContent, importGeneration, orderLines, importedAsset)
                        },
                        {
                            // pickFile can either start a BOM order load or import files,
                            // depending on the selection.
                            pickFile(awtWindow, scope, store, dataRoot, orderLines, batch, this@SelnoTraWindowContent, importGeneration, importedAsset)
                        },
                        {
                            pickBackup(awtWindow, this@SelnoTraWindowContent, scope, dataRoot, importGeneration, orderLines, importedAsset)
                        },
                        {
                            // The three sample actions write bundled content into a new import
                            // directory and load it without showing a dialog.
                            addGoldenDxf(scope, dataRoot, importGeneration, importedAsset)
                        },
                        {
                            addGoldenStep(scope, dataRoot, importGeneration, importedAsset)
                        },
                        {
                            addGoldenPdf(scope, dataRoot, importGeneration, importedAsset)
                        },
                        { fileName, content ->
                            saveText(awtWindow, this@SelnoTraWindowContent, fileName, content)
                        },
                        { fileName, bytes ->
                            saveBytes(awtWindow, this@SelnoTraWindowContent, fileName, bytes)
                        },
                        { orderId, requestNumber, bytes ->
                            saveDraftPdf(dataRoot, awtWindow, orderId, requestNumber, bytes)
                        },
                        { orderId, requestNumber, relativePath ->
                            openDraftPdf(dataRoot, awtWindow, orderId, requestNumber, relativePath)
                        },
                        { orderId, requestNumber, offerNumber, bytes ->
                            saveFinalPdf(dataRoot, orderId, requestNumber, offerNumber, bytes)
                        },
                        { orderId, requestNumber, offerNumber, relativePath ->
                            openFinalPdf(dataRoot, awtWindow, orderId, requestNumber, offerNumber, relativePath)
                        },
                        { orderId, requestNumber, offerNumber, relativePath ->
                            readFinalPdf(dataRoot, orderId, requestNumber, offerNumber, relativePath)
                        },
                        { subject, body, email ->
                            composeMail(subject, body, email)
                        },
                        { url, body ->
                            sendInBackground(scope, awtWindow, url, body)
                        },
                        pickedLogo.value,
                        {
                            // The logo picker updates pickedLogo, and the next recomposition
                            // passes the new path to SelnoTraApp.
                            pickLogo(awtWindow, dataRoot, pickedLogo)
                        },
                        batch.value,
                        { path ->
                            loadFile(this@SelnoTraWindowContent, scope, awtWindow, dataRoot, importGeneration, orderLines, importedAsset, File(path))
                        },
                        { batch.value = emptyList() },
                        customerGate,
                        { scope.launch { license.renewNow() } },
                    )
                    // Drawn after SelnoTraApp in the same box, so it covers the app while a drag
                    // hovers over the window. The constant true selects the Accent fill and the
                    // release prompt.
                    if (hovering.value) {
                        // Full-window drop overlay; its action opens the file picker
                        FullScreenCadDrop(true) {
                            pickFile(awtWindow, scope, store, dataRoot, orderLines, batch, this@SelnoTraWindowContent, importGeneration, importedAsset)
                        }
                    }
                }
                MaterialTheme(colorScheme = colorScheme) {
                    // The footer sits below the weighted app box, so it stays at the bottom of the
                    // window.
                    LicenseFooter(license)
                }
            }
        }
        // License gate overlay, drawn last so it sits on top.
        MaterialTheme(colorScheme = colorScheme) {
            // Drawn whether or not the license is locked. Placed last in the outer box, it sits
            // above everything else.
            LicenseOverlay(license)
        }
    }
}

// ─── Angebots-PDFs ───────────────────────────────────────────────────────────

private fun saveDraftPdf(
    dataRoot: File,
    awtWindow: ComposeWindow,
    orderId: String,
    requestNumber: String,
    bytes: ByteArray
): String? =
    runCatching { OfferPdfStorage.saveDraft(dataRoot, orderId, bytes, requestNumber) }
        .fold(
            onSuccess = { it },
            onFailure = { error ->
                SwingUtilities.invokeLater {
                    // Any exception from saveDraft becomes a null result for the caller. The error
                    // dialog is posted to the Swing thread and appears after this function has
                    // already returned.
                    JOptionPane.showMessageDialog(
                        awtWindow,
                        LF("Angebots-PDF konnte nicht verknüpft werden: {0}", error.message ?: ""),
                        L("PDF speichern"),
                        JOptionPane.ERROR_MESSAGE
                    )
                }
                null
            }
        )

private fun openDraftPdf(
    dataRoot: File,
    awtWindow: ComposeWindow,
    orderId: String,
    requestNumber: String,
    relativePath: String
) {
    // No offer number is passed here, only the request number by name. That distinguishes a draft
    // lookup from the final-version lookup in openFinalPdf.
    val pdf = OfferPdfStorage.resolve(dataRoot, orderId, relativePath, requestNumber = requestNumber)
    // A null result from resolve covers both a missing file and a reference it rejects, and both
    // get the same warning.
    if (pdf == null) {
        SwingUtilities.invokeLater {
            JOptionPane.showMessageDialog(
                awtWindow,
                L("Das zu diesem Auftrag gespeicherte PDF fehlt oder die Referenz ist ungültig."),
                L("PDF öffnen"),
                JOptionPane.WARNING_MESSAGE
            )
        }
    } else {
        runCatching {
            // If the platform cannot open files, check throws an IllegalStateException carrying
            // this text. runCatching catches it, and it appears in the error dialog below.
            check(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                L("Öffnen mit Vorschau ist nicht verfügbar")
            }
            // Opens the PDF in the system's default viewer.
            Desktop.getDesktop().open(pdf)
        }.onFailure { error ->
            SwingUtilities.invokeLater {
                JOptionPane.showMessageDialog(
                    awtWindow,
                    LF("PDF konnte nicht geöffnet werden: {0}", error.message ?: ""),
                    L("PDF öffnen"),
                    JOptionPane.ERROR_MESSAGE
                )
            }
        }
    }
}

/**
 * Unlike saveDraftPdf, a failure here shows no dialog. The caller only sees a null result.
 */
internal fun saveFinalPdf(
    dataRoot: File,
    orderId: String,
    requestNumber: String,
    offerNumber: String,
    bytes: ByteArray
): String? =
    runCatching { OfferPdfStorage.saveFinal(dataRoot, orderId, requestNumber, offerNumber, bytes) }.getOrNull()

private fun openFinalPdf(
    dataRoot: File,
    awtWindow: ComposeWindow,
    orderId: String,
    requestNumber: String,
    offerNumber: String,
    relativePath: String
) {
    // The offer number selects the stored PDF of one specific offer version.
    val pdf = OfferPdfStorage.resolve(dataRoot, orderId, relativePath, offerNumber, requestNumber)
    // Missing files and rejected references both land here, as in openDraftPdf.
    if (pdf == null) {
        SwingUtilities.invokeLater {
            JOptionPane.showMessageDialog(
                awtWindow,
                L("Das PDF dieser Angebotsversion fehlt oder die Referenz ist ungültig."),
                L("PDF öffnen"),
                JOptionPane.WARNING_MESSAGE
            )
        }
    } else {
        // The same platform check as in openDraftPdf: an unsupported open action surfaces as the
        // error dialog.
        runCatching {
            check(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
                L("Öffnen mit Vorschau ist nicht verfügbar")
            }
            Desktop.getDesktop().open(pdf)
        }.onFailure { error ->
            SwingUtilities.invokeLater {
                JOptionPane.showMessageDialog(
                    awtWindow,
                    LF("PDF konnte nicht geöffnet werden: {0}", error.message ?: ""),
                    L("PDF öffnen"),
                    JOptionPane.ERROR_MESSAGE
                )
            }
        }
    }
}

/**
 * Returns null when resolve finds no file. An exception from readBytes is not caught here and
 * reaches the caller.
 */
internal fun readFinalPdf(
    dataRoot: File,
    orderId: String,
    requestNumber: String,
    offerNumber: String,
    relativePath: String
): ByteArray? =
    OfferPdfStorage.resolve(dataRoot, orderId, relativePath, offerNumber, requestNumber)?.readBytes()

// ─── Nachricht ───────────────────────────────────────────────────────────────

internal fun composeMail(subject: String, body: String, email: String) {
    // URLEncoder applies form encoding, which writes spaces as '+'. mailto needs %20, hence the
    // replace. Example: "Angebot 12" becomes "Angebot+12" and then "Angebot%2012". A literal '+'
    // in the text was already encoded as %2B, so the replace leaves it alone.
    val encodedSubject = URLEncoder.encode(subject, Charsets.UTF_8).replace("+", "%20")
    // Der Text wird gekürzt, damit die mailto-URI nicht zu lang wird.
    val encodedBody = URLEncoder.encode(body.take(1800), Charsets.UTF_8).replace("+", "%20")
    // A blank address gives "mailto:?subject=…&body=…", so the mail client opens with an empty
    // recipient.
    val mailto = buildString {
        append("mailto:")
        if (email.isNotBlank()) {
            append(email.trim())
        }
        append("?subject=").append(encodedSubject)
        append("&body=").append(encodedBody)
    }
    // opened is false when the desktop API or its MAIL action is unavailable, or when mail throws.
    val opened = runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
            Desktop.getDesktop().mail(URI(mailto))
            true
        } else {
            false
        }
    }.getOrDefault(false)
    // Fallback when no mail program took the message.
    if (!opened) {
        // Ohne Mailprogramm landet die Nachricht als Textdatei im Temp-Verzeichnis.
        val target = File(System.getProperty("java.io.tmpdir"), "SelnoTra_Nachricht.txt")
        // The text file gets the full body, not the 1800-character cut used for the URI. Each call
        // overwrites the same file name.
        target.writeText(subject + "\n\n" + body)
        // If the file cannot be opened either, the failure is ignored and the file stays in the
        // temp directory.
        runCatching { Desktop.getDesktop().open(target) }
    }
}

@Composable
private fun FullScreenCadDrop(hovering: Boolean, onPick: () -> Unit) {
  // The fill and the headline both follow the flag; the window passes true while a drag hovers.
  val fill = if (hovering) Accent else Ink
  // The whole padded area is clickable, so a click anywhere on the overlay calls onPick.
  Box(
    Modifier
      .fillMaxSize()
      .background(fill)
      .clickable(onClick = onPick)
      .padding(28.dp),
    contentAlignment = Alignment.Center,
  ) {
    // The translucent rounded border sits 28 dp inside the window edge because of the outer
    // padding.
    Box(
      Modifier
        .fillMaxSize()
        .border(4.dp, Color.White.copy(alpha = 0.55f), RoundedCornerShape(28.dp)),
      contentAlignment = Alignment.Center,
    ) {
      // The text column is capped at 920 dp wide and centred, so lines stay readable on a
      // maximized window.
      Column(
        Modifier
          .widthIn(max = 920.dp)
          .padding(36.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
      ) {
        Text(
          "SelnoTra",
          color = Color.White.copy(alpha = 0.7f),
          fontSize = 18.sp,
          fontWeight = FontWeight.Medium,
        )
        // The headline switches between the release prompt and the drag prompt according to the
        // flag.
        Text(
          if (hovering) L("Jetzt loslassen") else L("STEP oder DXF hierher ziehen"),
          color = Color.White,
          fontSize = 44.sp,
          fontWeight = FontWeight.Black,
          textAlign = TextAlign.Center,
          lineHeight = 50.sp,
        )
        Text(
          L("Aus Inventor oder AutoCAD exportieren und hier ablegen. SelnoTra liest die Datei ein und pr\u00fcft sie."),
          color = Color.White.copy(alpha = 0.88f),
          fontSize = 20.sp,
          textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(8.dp))
        Text(
          L("Oder klicken und Datei w\u00e4hlen"),
          color = Color.White,
          fontSize = 18.sp,
          fontWeight = FontWeight.SemiBold,
        )
      }
    }
  }
}

/**
 * The mkdirs result is ignored. The same path comes back whether the directory was created or
 * already existed.
 */
internal fun importDir(dataRoot: File): File {
    val importDir = File(dataRoot, "imports")
    importDir.mkdirs()
    return importDir
}

// Ersetzt alle Zeichen außer Buchstaben, Ziffern, '.', '_' und '-' und kürzt auf 100 Zeichen.
internal fun safeName(originalName: String): String =
    originalName.replace(Regex("[^A-Za-z0-9._-]"), "_").take(100).ifBlank { "Bauteil-Datei" }

/**
 * Each import gets its own subdirectory named by the current time in milliseconds, so two imports
 * of the same file name do not overwrite each other. Companion files are later copied into this
 * directory next to the main file. Two calls within the same millisecond share one directory.
 */
private fun importTarget(dataRoot: File, originalName: String): File {
    val directory = File(importDir(dataRoot), System.currentTimeMillis().toString())
    directory.mkdirs()
    return File(directory, safeName(originalName))
}

/**
 * The extension is the text after the last dot, lower-cased with the root locale. A name without a
 * dot yields "" and falls through to octet-stream. Example: "Teil.STP" gives "stp", which maps to
 * model/step.
 */
internal fun mimeFromName(name: String): String =
    when (name.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
        "pdf" -> "application/pdf"
        "dxf" -> "application/dxf"
        "dwg" -> "application/acad"
        "step", "stp", "ste" -> "model/step"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "json" -> "application/json"
        else -> "application/octet-stream"
    }

/**
 * Die gewählte Datei kann Begleitdateien im selben Ordner haben. Begleitdateien
 * mit passendem Namen werden vorgehakt; welche mitgenommen werden, entscheidet
 * der Bediener im Dialog.
 */
private fun chooseCompanions(
    scope: FrameWindowScope,
    awtWindow: ComposeWindow,
    source: File,
): List<File> {
    // Each found entry pairs a sibling file with a flag for a matching name. Any exception from
    // the lookup is treated as having found nothing.
    val found = runCatching { CadCompanionFiles.siblingsWithMatch(source) }.getOrDefault(emptyList())
    // With no companions, no dialog is shown and loadFile copies only the chosen file.
    if (found.isEmpty()) return emptyList()
    // Mit BS_LAYOUT_CONFIG öffnet kein Dialog: nur die Begleitdateien mit
    // passendem Namen werden mitgenommen.
    if (System.getenv("BS_LAYOUT_CONFIG") != null) {
        // first is the file and second is the name-match flag, so only matching siblings are
        // taken, without asking.
        return found.filter { it.second }.map { it.first }
    }
    // One checkbox per found file, in the same order as found. It starts ticked only for files
    // with a matching name.
    val checks = found.map { (file, sameFamily) ->
        val purpose = CadCompanionFiles.purposeOf(file)
        // The label suffix combines the purpose text, when one exists, with a note for files whose
        // name does not match. Example: a matching file with no purpose gets no suffix at all.
        val note = listOfNotNull(
            purpose.takeIf { it.isNotBlank() }?.let { " – ${L(it)}" },
            if (sameFamily) "" else " (${L("nur gleiche Teilenummer")})",
        ).joinToString("")
        JCheckBox(file.name + note, sameFamily)
    }
    // The checkboxes are stacked vertically between a heading and a closing hint.
    val panel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(JLabel(LF("Im selben Ordner wie {0} gefunden:", source.name)))
        add(javax.swing.Box.createVerticalStrut(8))
        checks.forEach { add(it) }
        add(javax.swing.Box.createVerticalStrut(8))
        add(JLabel(L("Angehakte Dateien werden mitgenommen und gehören dann zu diesem Teil.")))
    }
    val options = arrayOf(
        L("Mit ausgewählten laden"),
        L("Nur gewählte Datei"),
    )
    // The dialog is modal and blocks the calling thread until the operator answers. The result is
    // the index of the button pressed.
    val answer = JOptionPane.showOptionDialog(
        awtWindow, panel,
        L("Weitere Dateien zum Teil gefunden"),
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0],
    )
    // Only the first button (index 0) keeps the selection. The second button, or closing the
    // dialog (which returns -1), imports the chosen file alone.
    if (answer != 0) return emptyList()
    // zip relies on checks having been built from found in the same order, so each checkbox is
    // matched to its own file.
    return found.zip(checks).filter { (_, box) -> box.isSelected }.map { (pair, _) -> pair.first }
}

/** Lädt eine Stückliste (order list with quantities) und übernimmt ihre Positionen in die Batch-Liste. */
internal fun loadOrder(
    scope: CoroutineScope,
    store: OfflineStore,
    dataRoot: File,
    awtWindow: ComposeWindow,
    orderLines: MutableState<Map<String, BomLine>>,
    batch: MutableState<List<BatchEntry>>,
    csv: File,
) {
    // Parsing runs off the UI thread. The results are then written to state and reported in
    // dialogs.
    scope.launch {
        // getOrThrow inside runCatching folds a failed outcome and any thrown exception into one
        // failed Result.
        val parsed = withContext(Dispatchers.IO) { runCatching { loadOrderOutcome(csv, store, dataRoot).getOrThrow() } }
        val error = parsed.exceptionOrNull()
        // A failed parse shows the exception message and leaves the batch and BOM lines untouched.
        if (error != null) {
            SwingUtilities.invokeLater {
                JOptionPane.showMessageDialog(
                    awtWindow,
                    LF("Stückliste nicht lesbar: {0}", error.message.orEmpty()),
                    L("Auftrag"), JOptionPane.WARNING_MESSAGE,
                )
            }
            return@launch
        }
        // The outcome is a pair of the parsed order and a report file.
        val (order, report) = parsed.getOrThrow()
        // No positions means no usable BOM columns were found. The state stays unchanged.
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
        // Only positions with a draft are kept. If two positions share a draft path, the later one
        // wins in the map.
        orderLines.value = priced.associate { it.draft!!.localFilePath to it.line }
        // The batch label is built from position, quantity and price. Example: position 3 with
        // quantity 5 and a non-binding result gives "Pos 3 · 5 Stk · <price> (unverb.)". With no
        // result, the price part is "–".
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
        // Opening the report is best effort. A failure is ignored, and the summary dialog still
        // appears.
        runCatching { Desktop.getDesktop().open(report) } // Auftragsübersicht im Browser öffnen
        // The summary lists the order, the number of positions, the open positions, net and gross
        // totals, and a non-binding marker when the total is not binding.
        val total = order.total
        SwingUtilities.invokeLater {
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
    // The target directory is created before the capture, so a failed capture leaves an empty
    // timestamped directory behind.
    val dest = importTarget(dataRoot, "Aufnahme.jpg")
    scope.launch {
        // Übersetzungsschlüssel der Fehlermeldung, oder null wenn die Aufnahme gelungen ist.
        val failure: String? = withContext(Dispatchers.IO) { capturePhotoError(dest) }
        if (failure != null) {
            // Only the file is removed after a failure; its directory stays.
            dest.delete()
            SwingUtilities.invokeLater {
                JOptionPane.showMessageDialog(awtWindow, L(failure), L("Kamera"), JOptionPane.WARNING_MESSAGE)
            }
            return@launch
        }
        // loadFile copies the captured image again into a new import directory and analyses that
        // copy.
        loadFile(frameScope, scope, awtWindow, dataRoot, importGeneration, orderLines, importedAsset, dest)
    }
}

private fun pickLogo(awtWindow: ComposeWindow, dataRoot: File, pickedLogo: MutableState<String?>) {
    // Only the first selected file is used. Cancelling returns without any change.
    val chosen = NativeFileDialogs.open(awtWindow, L("Firmenlogo wählen"), "PNG, JPG", listOf("png", "jpg", "jpeg", "webp")).firstOrNull() ?: return
    // A missing or empty file is ignored without a message.
    if (chosen.isFile && chosen.length() > 0) {
        // Example: "Logo.PNG" gives "png". A name without an extension also becomes png.
        val extension = chosen.extension.lowercase(Locale.ROOT).ifBlank { "png" }
        dataRoot.mkdirs()
        // The timestamped name makes each pick a new file. Earlier logo copies remain in the data
        // root.
        val destination = File(dataRoot, "logo_${System.currentTimeMillis()}.$extension")
        chosen.copyTo(destination, overwrite = true)
        // Stores the copy's path, not the original's, so later use does not depend on the source
        // location.
        pickedLogo.value = destination.absolutePath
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
    importedAsset: MutableState<ImportedAsset?>,
) {
    // The final true argument is taken as allowing several files to be selected.
    val chosen = NativeFileDialogs.open(
        awtWindow,
        L("CAD-Datei aus Inventor / AutoCAD wählen"),
        L("STEP, DXF, PDF, Stückliste (CSV)"),
        listOf("step", "stp", "ste", "dxf", "dwg", "pdf", "jpg", "jpeg", "png", "json", "csv"),
        true,
    )
    // If any CSV is among the selection, the order load takes over and every other selected file
    // is ignored.
    val csv = chosen.firstOrNull { it.extension.equals("csv", ignoreCase = true) }
    if (csv != null) {
        loadOrder(scope, store, dataRoot, awtWindow, orderLines, batch, csv)
        return
    }
    // Called even for an empty selection, so cancelling the dialog clears the batch list.
    rememberBatch(scope, batch, dataRoot, chosen)
    // Only the first selected file is imported right away; the rest wait in the batch list.
    chosen.firstOrNull()?.let { loadFile(frameScope, scope, awtWindow, dataRoot, importGeneration, orderLines, importedAsset, it) }
}

private fun pickBackup(
    awtWindow: ComposeWindow,
    frameScope: FrameWindowScope,
    scope: CoroutineScope,
    dataRoot: File,
    importGeneration: MutableState<Long>,
    orderLines: MutableState<Map<String, BomLine>>,
    importedAsset: MutableState<ImportedAsset?>,
) {
    // Only JSON files are offered. The chosen backup then goes through the normal import path.
    val chosen = NativeFileDialogs.open(awtWindow, L("SelnoTra-Sicherung wählen"), L("SelnoTra-Sicherung (JSON)"), listOf("json")).firstOrNull() ?: return
    loadFile(frameScope, scope, awtWindow, dataRoot, importGeneration, orderLines, importedAsset, chosen)
}

private fun writeBytesToChosen(awtWindow: ComposeWindow, frameScope: FrameWindowScope, fileName: String, bytes: ByteArray) {
    // A null result means the dialog was cancelled, and nothing is written.
    val target = NativeFileDialogs.save(awtWindow, L("Speichern"), fileName) ?: return
    // Append the suggested extension when the chosen file has none.
    val wanted = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
    // Example: a suggested name "Teil.step" and a typed name "Kopie" give "Kopie.step". A typed
    // name that already has an extension, such as "Kopie.txt", is kept as it is.
    val withExt = if (wanted.isNotBlank() && target.extension.isBlank()) File(target.parentFile, "${target.name}.$wanted") else target
    runCatching {
        withExt.parentFile?.mkdirs()
        // Write to a hidden temp file first and move it into place; write directly if the rename fails.
        val tmp = File(withExt.parentFile, ".${withExt.name}.part")
        FileOutputStream(tmp).use { out ->
            out.write(bytes)
            out.flush()
            // Sync failures are ignored. The bytes were already written and flushed.
            runCatching { out.fd.sync() }
        }
        // renameTo is platform dependent and may refuse to replace an existing file, so the old
        // target is removed first.
        if (withExt.exists()) {
            withExt.delete()
        }
        // If the rename still fails, the bytes are written straight to the target and the temp
        // file is deleted.
        if (!tmp.renameTo(withExt)) {
            FileOutputStream(withExt).use { out ->
                out.write(bytes)
                out.flush()
                runCatching { out.fd.sync() }
            }
            tmp.delete()
        }
        // An empty result counts as a failure and is reported through the same dialog as other
        // write errors.
        check(withExt.length() > 0) { "Datei ist nach dem Schreiben leer" }
    }.exceptionOrNull()?.let { err ->
        SwingUtilities.invokeLater {
            // Exceptions without a message fall back to a generic text.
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
    // Whitespace-only content is treated as empty and never reaches the save dialog.
    if (content.isBlank()) {
        SwingUtilities.invokeLater {
            JOptionPane.showMessageDialog(awtWindow, L("Es gibt keinen Inhalt zum Speichern. Die STEP wurde nicht erzeugt."), L("Speichern"), JOptionPane.WARNING_MESSAGE)
        }
        return
    }
    // Text is always saved as UTF-8 bytes.
    val bytes = content.toByteArray(Charsets.UTF_8)
    writeBytesToChosen(awtWindow, frameScope, fileName, bytes)
}

private fun saveBytes(awtWindow: ComposeWindow, frameScope: FrameWindowScope, fileName: String, bytes: ByteArray) {
    // An empty array is rejected before the save dialog, so the non-empty check after writing only
    // catches write problems.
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
    // Anything that is not an https URL, or a platform without desktop support, is ignored without
    // a message.
    if (!url.startsWith("https://") || !Desktop.isDesktopSupported()) return
    // A failing browse call is swallowed.
    runCatching { Desktop.getDesktop().browse(URI(url)) }
}

internal fun addGoldenDxf(scope: CoroutineScope, dataRoot: File, importGeneration: MutableState<Long>, importedAsset: MutableState<ImportedAsset?>) {
    // Each call writes the sample into a new timestamped directory, so repeated clicks create
    // separate copies.
    val target = importTarget(dataRoot, "SelnoTra_U_Profil.dxf")
    target.writeText(GoldenDxf.content)
    // The counter is incremented before the launch, so an import still analysing sees a different
    // generation and drops its result.
    importGeneration.value += 1
    val generation = importGeneration.value
    scope.launch {
        loadAsset(generation, target, importGeneration, importedAsset)
    }
}

internal fun addGoldenStep(scope: CoroutineScope, dataRoot: File, importGeneration: MutableState<Long>, importedAsset: MutableState<ImportedAsset?>) {
    // The same flow as the DXF sample, but the copy goes through the STEP import routine.
    val target = importTarget(dataRoot, "SelnoTra_U_Profil.step")
    target.writeText(GoldenStep.content)
    importGeneration.value += 1
    val generation = importGeneration.value
    scope.launch {
        importStepAsset(generation, target, importGeneration, importedAsset)
    }
}

internal fun addGoldenPdf(scope: CoroutineScope, dataRoot: File, importGeneration: MutableState<Long>, importedAsset: MutableState<ImportedAsset?>) {
    // The PDF sample is binary, so it is written as bytes rather than text.
    val target = importTarget(dataRoot, "SelnoTra_L_Kantung.pdf")
    target.writeBytes(GoldenPdf.bytes)
    importGeneration.value += 1
    val generation = importGeneration.value
    scope.launch {
        importPdfAsset(generation, target, importGeneration, importedAsset)
    }
}

// Copies the source file and the chosen companion files into the data root,
// then analyses the copy in the background and publishes it as the imported asset.
internal fun loadFile(
    windowScope: FrameWindowScope,
    scope: CoroutineScope,
    awtWindow: ComposeWindow,
    dataRoot: File,
    importGenerationState: MutableState<Long>,
    orderLinesState: MutableState<Map<String, BomLine>>,
    importedAssetState: MutableState<ImportedAsset?>,
    source: File,
) {
    // A path that is not a regular file returns without a message.
    if (!source.isFile) return
    // Empty files are rejected with a warning before anything is copied.
    if (source.length() <= 0) {
        SwingUtilities.invokeLater {
            JOptionPane.showMessageDialog(
                awtWindow,
                L("Die Datei ist leer und enthält keine STEP-/CAD-Daten."), L("Datei öffnen"),
                JOptionPane.WARNING_MESSAGE,
            )
        }
        return
    }
    // The target path is chosen before the companion dialog, so companions land in the same new
    // directory.
    val target = importTarget(dataRoot, source.name)
    val copiedCompanions = mutableListOf<File>()
    // This may block on the modal companion dialog before any copying starts.
    val selectedCompanions = chooseCompanions(windowScope, awtWindow, source)
    // Companions are renamed with safeName. Two companions that map to the same safe name
    // overwrite each other.
    val copied = runCatching {
        source.copyTo(target, overwrite = true)
        selectedCompanions.forEach { companion ->
            val companionTarget = File(target.parentFile, safeName(companion.name))
            companion.copyTo(companionTarget, overwrite = true)
            copiedCompanions += companionTarget
        }
    }
    // Files copied before the failure stay on disk, and the current asset and counter are left
    // unchanged.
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
    // The counter moves only after a successful copy, so a failed copy does not cancel an import
    // already in flight.
    importGenerationState.value += 1
    val generation = importGenerationState.value
    scope.launch {
        // The analysis reads the copy inside the data root, not the original source file.
        val analysis = withContext(Dispatchers.IO) { analyzeLoadedFile(target) }
        // A newer import has started meanwhile; drop this stale result.
        if (generation != importGenerationState.value) return@launch
        // The BOM line lookup uses the source's absolute path. It matches when the file was opened
        // from the batch list and the order's draft path was absolute.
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

/**
 * Builds the batch list shown for a multi-file pick. Files that are not regular or are empty are
 * dropped first.
 */
internal fun rememberBatch(
    scope: CoroutineScope,
    batchState: MutableState<List<BatchEntry>>,
    dataRoot: File,
    files: List<File>,
) {
    val candidates = files.filter { it.isFile && it.length() > 0 }
    // Example: three picked files with one empty one leave two candidates, which form a batch. A
    // single file, or none, clears the list.
    if (candidates.size < 2) { batchState.value = emptyList(); return }
    scope.launch {
        // Entry building runs on the IO dispatcher because it reads file sizes. Sizes are rounded
        // up to whole KB: 1 byte shows as 1 KB, 1024 bytes as 1 KB, and 1025 bytes as 2 KB.
        val entries = withContext(Dispatchers.IO) { buildBatchEntries(candidates, dataRoot) }
        batchState.value = entries
    }
}

/** One entry per file: the original path (opened later by loadFile), its name, and format · size. */
internal fun buildBatchEntries(candidates: List<File>, dataRoot: File): List<BatchEntry> =
    candidates.map { file ->
        BatchEntry(
            file.absolutePath,
            file.name,
            file.extension.uppercase(Locale.ROOT) + " · " + ((file.length() + 1023) / 1024) + " KB",
        )
    }
