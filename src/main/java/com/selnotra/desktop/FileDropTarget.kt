/*
 * Turns AWT drag-and-drop events into Compose state held in the constructor's MutableState fields.
 * Hover changes are posted with SwingUtilities.invokeLater. A drop reads the file list from the
 * transferable and passes it, with the shared scope, store, data root and state holders, either to
 * loadOrder or to rememberBatch followed by loadFile.
 */
package com.selnotra.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.FrameWindowScope
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.domain.BatchEntry
import com.selnotra.app.domain.BomLine
import com.selnotra.app.domain.ImportedAsset
import java.awt.datatransfer.DataFlavor
import java.awt.dnd.DnDConstants
import java.awt.dnd.DropTarget
import java.awt.dnd.DropTargetDragEvent
import java.awt.dnd.DropTargetDropEvent
import java.awt.dnd.DropTargetEvent
import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope

/**
 * Drag&Drop for the desktop window: dropping a CSV position file runs the
 * order analysis; otherwise the dropped files are remembered as a batch and
 * the first one is loaded like a picked asset.
 */
internal class FileDropTarget(
    private val hovering: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val store: OfflineStore,
    private val dataRoot: File,
    private val awtWindow: ComposeWindow,
    private val orderLines: MutableState<Map<String, BomLine>>,
    private val batch: MutableState<List<BatchEntry>>,
    private val windowScope: FrameWindowScope,
    private val importGeneration: MutableState<Long>,
    private val importedAsset: MutableState<ImportedAsset?>,
) : DropTarget() {

    override fun dragEnter(event: DropTargetDragEvent) {
        // Copy is accepted on enter and on every dragOver, so the drag stays accepted while the
        // pointer moves.
        event.acceptDrag(DnDConstants.ACTION_COPY)
        SwingUtilities.invokeLater { hovering.value = true }
    }

    override fun dragOver(event: DropTargetDragEvent) {
        event.acceptDrag(DnDConstants.ACTION_COPY)
    }

    override fun dragExit(event: DropTargetEvent) {
        SwingUtilities.invokeLater { hovering.value = false }
    }

    override fun drop(event: DropTargetDropEvent) {
        event.acceptDrop(DnDConstants.ACTION_COPY)
        // A failed read or a payload that is not a list gives an empty list, and filterIsInstance
        // drops any non-File elements that the unchecked cast let through.
        val files = runCatching {
            @Suppress("UNCHECKED_CAST")
            (event.transferable.getTransferData(DataFlavor.javaFileListFlavor)
                as? List<File>).orEmpty()
        }.getOrDefault(emptyList())
            .filterIsInstance<File>()
        // Any CSV in the drop takes priority. For [a.dxf, b.CSV], loadOrder gets b.CSV, and a.dxf
        // is neither batched nor loaded.
        val csv = files.firstOrNull { it.extension.equals("csv", ignoreCase = true) }
        if (csv != null) {
            loadOrder(scope, store, dataRoot, awtWindow, orderLines, batch, csv)
        } else {
            rememberBatch(scope, batch, dataRoot, files)
            // An empty drop still calls rememberBatch with an empty list, but nothing is loaded.
            files.firstOrNull()?.let {
                loadFile(windowScope, scope, awtWindow, dataRoot, importGeneration, orderLines, importedAsset, it)
            }
        }
        event.dropComplete(true)
        SwingUtilities.invokeLater { hovering.value = false }
    }
}
