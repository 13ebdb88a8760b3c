package com.selnotra.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.license.LeaseException
import com.selnotra.app.license.LicenseOfflineException
import com.selnotra.app.license.LicenseServerException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Form for pasting an emergency release code published by the vendor.
 */
@Composable
private fun EmergencyForm(ui: LicenseUi, run: (suspend () -> Unit) -> Unit) {
    var text by remember { mutableStateOf("") }
    Text(L("Bei einem Ausfall des Lizenzservers veröffentlicht der Anbieter eine Notfallfreigabe. Sie hier einfügen:"), color = gateMuted, fontSize = 13.sp)
    OutlinedTextField(
        value = text, onValueChange = { text = it },
        modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp),
        placeholder = { emergencyFieldLabel() },
    )
    // Disabled while busy and while the pasted code is blank or only whitespace.
    Button(
        onClick = { run(emergencySubmit(ui, text)) },
        enabled = !ui.busy && text.isNotBlank(),
        colors = ButtonDefaults.buttonColors(containerColor = gateAccent, contentColor = gateOnAccent),
    ) { emergencyButtonContent() }
}
/** Label of a bar action, shown as plain text inside the bar's text button. */
@Composable
private fun RowScope.LicenseBarAction(action: String, compact: Boolean) {
    Text(L(action), color = gateAccent, fontSize = if (compact) 12.sp else 14.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Runs a license request with busy/error handling and maps every failure to a localized line.
 */
internal fun runLicenseScreen(
    ui: LicenseUi,
    scope: CoroutineScope,
    error: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // While a request is running, further taps return here without starting another coroutine.
    if (ui.busy) return
    scope.launch {
        ui.busy = true; error.value = null
        // The specific license exceptions must come before the general Exception catch, or it
        // would take them first. The finally block clears busy on success and on every failure.
        try { block() }
        catch (e: LicenseServerException) { error.value = licenseMessage(e.code) }   // server's error code
        catch (e: LicenseOfflineException) { error.value = licenseMessage("offline") }
        catch (e: LeaseException) { error.value = LF("Freigabe ungültig ({0}).", e.code) }
        catch (e: Exception) {
            // A null message becomes empty and falls through to the generic line.
            val msg = e.message.orEmpty()
            // Exception text is shown only when I18n knows it as an English key, so raw,
            // untranslated messages never reach the user; anything else gets the generic line.
            error.value = if (msg.isNotBlank() && I18n.knows(msg, "en")) L(msg) else L("Unerwartete Antwort vom Lizenzserver. Bitte später erneut versuchen.")
        }
        finally { ui.busy = false }
    }
}
