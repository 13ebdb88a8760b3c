package com.selnotra.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.FrameWindowScope
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.PdfFonts
import com.selnotra.app.data.WindowsPdfFonts
import com.selnotra.app.domain.BatchEntry
import com.selnotra.app.domain.BomLine
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.LicenseStorage
import com.selnotra.app.license.DesktopDeviceBinding
import com.selnotra.app.license.DeviceBinding
import com.selnotra.app.license.LicenseState
import com.selnotra.app.license.StaleLeaseGuard
import com.selnotra.app.ui.SelnoTraApp
import com.selnotra.app.ui.DesktopThemeMode
import com.selnotra.app.ui.LicenseGateColors
import com.selnotra.app.ui.LicenseUi
import com.selnotra.app.ui.desktopColorScheme
import java.awt.Frame
import java.awt.Taskbar
import java.io.File
import javax.imageio.ImageIO
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val Paper = Color(0xFFF7F3EF)

@Composable
fun FrameWindowScope.SelnoTraWindowContent(
    dataRoot: File,
    store: OfflineStore,
    licenseFor: @Composable (LicenseStorage, DeviceBinding) -> LicenseUi,
) {
    // Wire up the PDF fonts once, unless a provider is already set
    if (PdfFonts.provider == null) {
        // chain() is not called here. It runs each time the provider lambda is invoked. A provider
        // set before this point is kept.
        PdfFonts.provider = { WindowsPdfFonts.chain() }
    }

    val awtWindow = window
    // Maximize the window once the native window exists.
    LaunchedEffect(awtWindow) {
        // The maximize is posted with invokeLater, so it runs on the AWT event thread after events
        // already queued there. The effect is keyed on the window, so it runs again only if the
        // window changes.
        SwingUtilities.invokeLater { awtWindow.extendedState = Frame.MAXIMIZED_BOTH }
    }
    // Set the taskbar/window icon at runtime from the logo.png resource.
    LaunchedEffect(Unit) {
        // A missing logo.png resource, or an image ImageIO cannot read, leaves the default icon in
        // place without an error.
        val logoStream = Thread.currentThread().contextClassLoader
            .getResourceAsStream("logo.png") ?: return@LaunchedEffect
        val image = ImageIO.read(logoStream) ?: return@LaunchedEffect
        awtWindow.setIconImage(image)
        if (Taskbar.isTaskbarSupported()) {
            // Taskbar support does not guarantee that the icon feature works, so an
            // UnsupportedOperationException is ignored. The window icon set just above still
            // applies.
            try { Taskbar.getTaskbar().iconImage = image } catch (e: UnsupportedOperationException) {}
        }
    }
    val scope = rememberCoroutineScope()
    val importedAsset = remember { mutableStateOf<ImportedAsset?>(null) }
    val importGeneration = remember { mutableStateOf(0L) }
    val pickedLogo = remember { mutableStateOf<String?>(null) }
    val hovering = remember { mutableStateOf(false) }
    val batch = remember { mutableStateOf<List<BatchEntry>>(emptyList()) }
    val orderLines = remember { mutableStateOf<Map<String, BomLine>>(emptyMap()) }

    // Restore the last file on first composition.
    // Without a saved file name the draft is empty, so it does nothing.
    // If the operation has been superseded during async work, discard the result
    LaunchedEffect(Unit) {
        val draft = store.loadDraft()
        val restored = File(draft.localFilePath)
        // A saved path whose file has since been deleted or moved fails isFile, so nothing is
        // restored. The null check skips the restore when an asset is already open.
        if (draft.fileName.isNotBlank() && restored.isFile && importedAsset.value == null) {
            // This snapshots the import counter before the slow analysis. If another import
            // changes the counter or fills importedAsset meanwhile, the restored file is dropped
            // so it never overwrites the newer choice.
            val generation = importGeneration.value
            // A null analysis also ends the restore, leaving no asset.
            val analysis = withContext(Dispatchers.IO) { analyzeFile(restored) } ?: return@LaunchedEffect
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
        val target = cadDropTarget(
            hovering, scope, store, dataRoot, awtWindow, orderLines, batch, this@SelnoTraWindowContent,
            importGeneration, importedAsset,
        )
        // The same target is set on the frame and on its content pane, so a drop over either one
        // reaches the same import path.
        awtWindow.dropTarget = target
        awtWindow.contentPane.dropTarget = target
    }

    val licenseBinding = remember { DesktopDeviceBinding(dataRoot) }
    // Keyed on store, so a different store gets a new guard. The device binding is created only
    // once.
    val licenseStorage = remember(store) { StaleLeaseGuard(store) }
    val license = licenseFor(licenseStorage, licenseBinding)

    license.openUrl = { url -> openInBrowser(url) }

    // Seed the gate's palette from the persisted theme
    remember(store) {
        LicenseGateColors.dark = store.loadDarkMode()
        true
    }

    // The license parts are drawn with the gate's colour scheme; the gate overlay
    // is drawn last in the outer Box. File drops go to the AWT drop target, independent
    // of the Compose tree.
    val colorScheme = desktopColorScheme(if (LicenseGateColors.dark) DesktopThemeMode.DARK else DesktopThemeMode.LIGHT)

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart,
    ) {
        // While locked, the whole app column is left out of the composition, so only the gate
        // overlay is shown.
        if (!license.locked) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                MaterialTheme(colorScheme = colorScheme) {
                    LicenseTopBar(license)
                }
                Box(
                    modifier = Modifier.weight(1f).fillMaxWidth().background(Paper),
                    contentAlignment = Alignment.TopStart,
                ) {
                    val locked = license.status
                    // Any state other than Active, or an Active lease that is not a customer,
                    // gives false.
                    val customerGate = (locked as? LicenseState.Active)
                        ?.lease
                        ?.isCustomer
                        ?: false
                    SelnoTraApp(
                        store,
                        importedAsset.value,
                        {
                            capturePhoto(scope, dataRoot, awtWindow, this@SelnoTraWindowContent, importGeneration, orderLines, importedAsset)
                        },
                        {
                            pickFile(awtWindow, scope, store, dataRoot, orderLines, batch, this@SelnoTraWindowContent, importGeneration, importedAsset)
                        },
                        {
                            pickBackup(awtWindow, this@SelnoTraWindowContent, scope, dataRoot, importGeneration, orderLines, importedAsset)
                        },
                        {
                            loadSample1(scope, dataRoot, importGeneration, importedAsset)
                        },
                        {
                            loadSample2(scope, dataRoot, importGeneration, importedAsset)
                        },
                        {
                            loadSample3(scope, dataRoot, importGeneration, importedAsset)
                        },
                        { a, b ->
                            saveTextAs(awtWindow, this@SelnoTraWindowContent, a, b)
                        },
                        { a, bytes ->
                            saveBytesAs(awtWindow, this@SelnoTraWindowContent, a, bytes)
                        },
                        { a, b, bytes ->
                            deliverFile(this@Box, dataRoot, awtWindow, a, b, bytes)
                        },
                        { a, b, c ->
                            deliverText(dataRoot, this@Box, awtWindow, a, b, c)
                        },
                        { a, b, c, bytes ->
                            shareFile(this@Box, dataRoot, a, b, c, bytes)
                        },
                        { a, b, c, d ->
                            shareText(dataRoot, this@Box, awtWindow, a, b, c, d)
                        },
                        { a, b, c, d ->
                            saveRecord(dataRoot, a, b, c, d)
                        },
                        { a, b, c ->
                            showNotice(this@Box, a, b, c)
                        },
                        { a, b ->
                            sendInBackground(scope, awtWindow, a, b)
                        },
                        pickedLogo.value,
                        {
                            pickLogo(awtWindow, dataRoot, pickedLogo)
                        },
                        batch.value,
                        { path ->
                            openByPath(this@SelnoTraWindowContent, scope, awtWindow, dataRoot, importGeneration, orderLines, importedAsset, path)
                        },
                        { batch.value = emptyList() },
                        customerGate,
                        { license.renewNow() },
                    )
                    // The overlay is drawn over the app only while a drag is hovering over the
                    // window.
                    if (hovering.value) {
                        // Full-window drop overlay; its action opens the file picker
                        FullScreenCadDrop(true) {
                            pickFile(awtWindow, scope, store, dataRoot, orderLines, batch, this@SelnoTraWindowContent, importGeneration, importedAsset)
                        }
                    }
                }
                MaterialTheme(colorScheme = colorScheme) {
                    LicenseFooter(license)
                }
            }
        }
        // License gate overlay, drawn last so it sits on top.
        MaterialTheme(colorScheme = colorScheme) {
            // The overlay is composed whether or not the license is locked.
            LicenseOverlay(license)
        }
    }
}
