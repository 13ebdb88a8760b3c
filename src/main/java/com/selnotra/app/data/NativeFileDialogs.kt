/*
 * Shows native open and save file dialogs, choosing the kind by operating system. On Windows it
 * first tries WindowsShellDialog, and only when that returns null falls back to an AWT FileDialog;
 * elsewhere a Swing JFileChooser is used. The dialogs run on the event dispatch thread through
 * onEdt, and the results are returned once that blocking call ends. The pattern and accepted
 * functions turn an extension list into a wildcard filter and recheck the chosen files against it.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.L
import java.awt.Dialog
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Window
import java.io.File
import java.util.Locale
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import javax.swing.filechooser.FileNameExtensionFilter

object NativeFileDialogs {
    /**
     * Read once. A missing os.name counts as not Windows.
     */
    private val windows = (System.getProperty("os.name") ?: "").startsWith("Windows", ignoreCase = true)

    fun pattern(extensions: List<String>): String? {
        val cleaned = extensions
            .map { it.trim().trimStart('.').lowercase(Locale.ROOT) }
            .filter { it.isNotEmpty() && it.all(Char::isLetterOrDigit) }
            .distinct()
        // Example: [" .TXT", "md", "t-x", "txt"] gives "*.txt;*.md", because "t-x" has a
        // non-alphanumeric character and the duplicate is removed. It returns null when nothing is
        // left, so the filter list keeps only the all-files entry.
        return cleaned.takeIf { it.isNotEmpty() }?.joinToString(";") { "*.$it" }
    }

    fun accepted(files: List<File>, extensions: List<String>): List<File> {
        val allowed = extensions.map { it.trimStart('.').lowercase(Locale.ROOT) }.toSet()
        // Directories and missing paths are always dropped, and an empty extension list lets every
        // regular file through.
        return files.filter { it.isFile && (allowed.isEmpty() || it.extension.lowercase(Locale.ROOT) in allowed) }
    }

    fun open(parent: Window?, title: String, filterName: String, extensions: List<String>, multiple: Boolean = false): List<File> {
        if (windows) {
            val pattern = pattern(extensions)
            val filters = listOfNotNull(
                pattern?.let { filterName to it },
                L("Alle Dateien") to "*.*",
            )
            // Use the shell dialog when available; otherwise fall back to AWT/Swing below.
            WindowsShellDialog.open(parent, title, filters, multiple)?.let { return it.filter { file -> file.isFile } }
        }
        // The block sets result, which is read after onEdt returns. This works because
        // invokeAndWait blocks until the block has run.
        var result: List<File> = emptyList()
        onEdt {
            result = if (windows) {
                createFileDialog(parent, title, FileDialog.LOAD).apply {
                    // The pattern goes into the file name box as the dialog's filter. The chosen
                    // files are still passed through accepted.
                    pattern(extensions)?.let { file = it }
                    isMultipleMode = multiple
                    isVisible = true
                }.files.orEmpty().toList().let { accepted(it, extensions) }
            } else {
                // On approval, selectedFiles is used, or selectedFile when that is empty, as in
                // single-selection mode. Cancelling yields an empty list.
                JFileChooser().apply {
                    dialogTitle = title
                    isMultiSelectionEnabled = multiple
                    isAcceptAllFileFilterUsed = true
                    if (extensions.isNotEmpty())
                        fileFilter = FileNameExtensionFilter(filterName, *extensions.toTypedArray())
                }.let { if (it.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) it.selectedFiles?.toList().orEmpty().ifEmpty { listOfNotNull(it.selectedFile) } else emptyList() }
            }
        }
        return result
    }

    fun save(parent: Window?, title: String, fileName: String): File? {
        // Any non-null shell result ends here with its getOrNull(). Only null leads to the
        // fallback.
        if (windows) WindowsShellDialog.save(parent, title, fileName)?.let { return it.getOrNull() }
        var savedFile: File? = null
        onEdt {
            savedFile = if (windows) {
                createFileDialog(parent, title, FileDialog.SAVE).apply {
                    file = fileName
                    isVisible = true
                }.let { dialog ->
                    val name = dialog.file
                    val directory = dialog.directory
                    // A blank name or directory means the dialog was cancelled.
                    if (name.isNullOrBlank() || directory.isNullOrBlank()) null else File(directory, name)
                }
            } else {
                JFileChooser().apply {
                    dialogTitle = title
                    selectedFile = File(fileName)
                    isAcceptAllFileFilterUsed = true
                }.let { if (it.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) it.selectedFile else null }
            }
        }
        return savedFile
    }

    /**
     * FileDialog has separate Frame and Dialog constructors. Other windows, or null, get an
     * ownerless dialog.
     */
    private fun createFileDialog(parent: Window?, title: String, mode: Int): FileDialog = when (parent) { is Frame -> FileDialog(parent, title, mode); is Dialog -> FileDialog(parent, title, mode); else -> FileDialog(null as Frame?, title, mode) }

    // Runs the block on the Swing event dispatch thread and waits for it to finish.
    private fun onEdt(block: () -> Unit) {
        // Runs the block directly when already on the event thread, because invokeAndWait cannot
        // be called from it.
        if (SwingUtilities.isEventDispatchThread()) block() else SwingUtilities.invokeAndWait(block)
    }
}
