package com.selnotra.desktop

import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.window.FrameWindowScope
import com.selnotra.app.data.CadCompanionFiles
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import java.io.File
import java.util.Locale
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel

internal fun importDir(dataRoot: File): File {
    val importDir = File(dataRoot, "imports")
    importDir.mkdirs()
    return importDir
}

// Ersetzt alle Zeichen außer Buchstaben, Ziffern, '.', '_' und '-' und kürzt auf 100 Zeichen.
internal fun safeName(originalName: String): String =
    originalName.replace(Regex("[^A-Za-z0-9._-]"), "_").take(100).ifBlank { "Bauteil-Datei" }

private fun importTarget(dataRoot: File, originalName: String): File {
    // Each import gets a folder named by the current milliseconds, so equal safe names from
    // imports at different times don't share a path.
    val directory = File(importDir(dataRoot), System.currentTimeMillis().toString())
    directory.mkdirs()
    return File(directory, safeName(originalName))
}

/**
 * Only the text after the last dot counts, ignoring case. "Part.STP" gives model/step, and a name
 * without a dot gives application/octet-stream.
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
    // Any failure while listing sibling files counts as finding none.
    val found = runCatching { CadCompanionFiles.siblingsWithMatch(source) }.getOrDefault(emptyList())
    if (found.isEmpty()) return emptyList()
    // Mit BS_LAYOUT_CONFIG öffnet kein Dialog: nur die Begleitdateien mit
    // passendem Namen werden mitgenommen.
    if (System.getenv("BS_LAYOUT_CONFIG") != null) {
        return found.filter { it.second }.map { it.first }
    }
    val checks = found.map { (file, sameFamily) ->
        val purpose = com.selnotra.app.data.CadCompanionFiles.purposeOf(file)
        val note = listOfNotNull(
            purpose.takeIf { it.isNotBlank() }?.let { " – ${L(it)}" },
            if (sameFamily) "" else " (${L("nur gleiche Teilenummer")})",
        ).joinToString("")
        // A box starts ticked only when its file has a matching name.
        JCheckBox(file.name + note, sameFamily)
    }
    val panel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        add(JLabel(LF("Im selben Ordner wie {0} gefunden:", source.name)))
        add(Box.createVerticalStrut(8))
        checks.forEach { add(it) }
        add(Box.createVerticalStrut(8))
        add(JLabel(L("Angehakte Dateien werden mitgenommen und gehören dann zu diesem Teil.")))
    }
    val options = arrayOf(
        L("Mit ausgewählten laden"),
        L("Nur gewählte Datei"),
    )
    val answer = JOptionPane.showOptionDialog(
        awtWindow, panel,
        L("Weitere Dateien zum Teil gefunden"),
        JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0],
    )
    // Closing the dialog returns -1 and the second button returns 1. Both keep only the chosen
    // file, with no companions.
    if (answer != 0) return emptyList()
    // checks was built from found in the same order, so zip pairs each box with its own file.
    return found.zip(checks).filter { (_, box) -> box.isSelected }.map { (pair, _) -> pair.first }
}
