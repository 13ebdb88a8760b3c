package com.selnotra.desktop

import androidx.compose.ui.awt.ComposeWindow
import com.selnotra.app.data.OfferPdfStorage
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import java.awt.Desktop
import java.io.File
import java.net.URI
import java.net.URLEncoder
import javax.swing.JOptionPane
import javax.swing.SwingUtilities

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
                    // The dialog is queued on the Swing thread, so null is returned before it
                    // appears.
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
    val pdf = OfferPdfStorage.resolve(dataRoot, orderId, relativePath, requestNumber = requestNumber)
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
            // A failed check throws with this text, which the failure dialog below then shows.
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
 * Unlike the draft save, a failure here shows no dialog; the caller only receives null.
 */
private fun saveFinalPdf(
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
    val pdf = OfferPdfStorage.resolve(dataRoot, orderId, relativePath, offerNumber, requestNumber)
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
 * Null when the reference does not resolve; a read error is not caught here.
 */
private fun readFinalPdf(
    dataRoot: File,
    orderId: String,
    requestNumber: String,
    offerNumber: String,
    relativePath: String
): ByteArray? =
    OfferPdfStorage.resolve(dataRoot, orderId, relativePath, offerNumber, requestNumber)?.readBytes()

// ─── Nachricht ───────────────────────────────────────────────────────────────

private fun composeMail(subject: String, body: String, email: String) {
    // URLEncoder turns spaces into "+", which mail clients would show as-is, so they become %20; a
    // literal "+" is already encoded as %2B and stays unaffected.
    val encodedSubject = URLEncoder.encode(subject, Charsets.UTF_8).replace("+", "%20")
    // Der Text wird gekürzt, damit die mailto-URI nicht zu lang wird.
    val encodedBody = URLEncoder.encode(body.take(1800), Charsets.UTF_8).replace("+", "%20")
    val mailto = buildString {
        append("mailto:")
        if (email.isNotBlank()) {
            // The address goes in trimmed but not encoded; a blank address leaves the recipient
            // empty, giving "mailto:?subject=…".
            append(email.trim())
        }
        append("?subject=").append(encodedSubject)
        append("&body=").append(encodedBody)
    }
    // A malformed URI or a failing mail call counts as not opened and falls through to the text
    // file.
    val opened = runCatching {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
            Desktop.getDesktop().mail(URI(mailto))
            true
        } else {
            false
        }
    }.getOrDefault(false)
    if (!opened) {
        // Ohne Mailprogramm landet die Nachricht als Textdatei im Temp-Verzeichnis.
        val target = File(System.getProperty("java.io.tmpdir"), "SelnoTra_Nachricht.txt")
        // Every call overwrites the same file, and it receives the full body, not the
        // 1800-character cut.
        target.writeText(subject + "\n\n" + body)
        // If the file cannot be opened, nothing is reported.
        runCatching { Desktop.getDesktop().open(target) }
    }
}
