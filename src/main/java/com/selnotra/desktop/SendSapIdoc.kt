/*
 * Posts an IDoc body through SapIdocClient on the IO dispatcher and reports the outcome in a
 * dialog on the given window.
 */
package com.selnotra.desktop

import androidx.compose.ui.awt.ComposeWindow
import com.selnotra.app.data.SapIdocClient
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun sendSapIdoc(url: String, body: String, awtWindow: ComposeWindow) {
    // On success, the message shows the value the post returned after "HTTP". A failure with no
    // message falls back to a fixed text.
    val message = SapIdocClient.post(url, body).fold(
        onSuccess = { "SAP IDoc gesendet (HTTP $it)" },
        onFailure = { "SAP-Versand fehlgeschlagen: ${it.message ?: "unbekannter Fehler"}" },
    )
    // The dialog is queued with invokeLater, so sendSapIdoc returns without waiting for the user
    // to close it.
    withContext(Dispatchers.Main) {
        SwingUtilities.invokeLater {
            JOptionPane.showMessageDialog(awtWindow, message, "SAP", JOptionPane.INFORMATION_MESSAGE)
        }
    }
}

/** Sends the IDoc off the UI thread; the outcome is shown as a dialog. */
internal fun sendInBackground(scope: CoroutineScope, awtWindow: ComposeWindow, url: String, body: String) {
    scope.launch(Dispatchers.IO) { sendSapIdoc(url, body, awtWindow) }
}
