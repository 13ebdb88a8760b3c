/*
 * Shows three backup dialogs: one asks for the export password, one walks a chosen backup file
 * through checking and confirmation, and one shows a closing message. Each dialog keeps its state
 * in remembered values, so that state lasts only while the dialog stays in composition. The
 * restore dialog has two phases: first a password is sent to ShopPackRestore.prepare in a
 * coroutine, then the returned summary is shown. The result reaches onConfirm only after the user
 * ticks the consent box, and the busy flag locks input and dismissal while the check runs.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.selnotra.app.data.ShopPackRestore
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.L
import com.selnotra.app.domain.PricingRules
import java.io.File
import java.io.IOException
import kotlinx.coroutines.launch

/** Farbe für Warn- und Fehlertexte in den Sicherungsdialogen. */
private val WarnRed = Color(0xFFB3261E)

/** Fragt das Sicherungspasswort ab, zur Kontrolle zweimal. */
@Composable
fun BackupExportDialog(
    onDismiss: () -> Unit,
    onSeal: (String) -> Unit,
) {
    // Both fields start empty each time the dialog enters composition, because the remembered
    // state does not outlive it.
    val password = remember { mutableStateOf("") }
    val repeat = remember { mutableStateOf("") }

    /** Der Fehlertext, wenn sich [password] gerade nicht verwenden lässt; leer heißt: alles passt. */
    val problem = when {
        // The length check runs first, so a short password always shows this message even if the
        // repeat differs. Example: "abc1234" has 7 characters and fails here; "abc12345" with
        // repeat "abc1234" passes this check and fails the next one.
        password.value.length < 8 -> L("Das Sicherungspasswort braucht mindestens 8 Zeichen.")
        password.value != repeat.value -> L("Die beiden Passwörter stimmen nicht überein.")
        else -> ""
    }

    // problem is recomputed on every recomposition from the two fields, so the confirm button
    // follows each keystroke.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onSeal(password.value) }, enabled = problem.isEmpty()) {
                Text(L("Sichern"))
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L("Abbrechen")) } },
        title = { Text(L("Sicherung erstellen")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(L("Die Sicherung enthält Benutzer, Preise und Firmendaten. Sie wird verschlüsselt und kann nur mit diesem Passwort geladen werden. Passwort getrennt von der Datei aufbewahren."))
                OutlinedTextField(
                    value = password.value,
                    onValueChange = { password.value = it },
                    label = { Text(L("Sicherungspasswort")) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = repeat.value,
                    onValueChange = { repeat.value = it },
                    label = { Text(L("Passwort wiederholen")) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )
                // The message stays hidden until the first field has text, so a freshly opened
                // dialog shows no red error, but the confirm button is still disabled.
                if (password.value.isNotEmpty() && problem.isNotEmpty()) {
                    Text(problem, color = WarnRed)
                }
            }
        },
    )
}

/**
 * Bestätigung für das Laden einer Sicherung: das Passwort-Feld, die geprüfte Zusammenfassung
 * und die ausdrückliche Zustimmung, bevor [onConfirm] die vorbereitete Sicherung erhält.
 *
 * @param file die zu ladende Sicherungs-Datei
 * @param onConfirm bekommt die geprüfte [ShopPackRestore.Prepared]
 */
@Composable
fun BackupRestoreDialog(
    file: File,
    currentUsers: List<AppUser>,
    currentPricing: PricingRules,
    onDismiss: () -> Unit,
    onConfirm: (ShopPackRestore.Prepared) -> Unit,
) {
    // The scope belongs to this dialog's composition, so leaving the dialog cancels a check that
    // is still running, and the finally block still runs.
    val scope = rememberCoroutineScope()
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val problem = remember { mutableStateOf("") }
    // While this is null the dialog is in the password phase. A non-null value switches both the
    // buttons and the body to the summary phase, and nothing here sets it back to null.
    val prepared = remember { mutableStateOf<ShopPackRestore.Prepared?>(null) }
    // Consent starts false in every dialog instance, so loading always needs a fresh tick after a
    // successful check.
    val consent = remember { mutableStateOf(false) }

    // While a check is running, tapping outside the dialog or pressing back does nothing. The
    // cancel button is disabled at the same time.
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        confirmButton = {
            val done = prepared.value
            if (done == null) {
                // Enabled only when not busy and the password is non-empty. Busy is set before the
                // launch, which keeps a second tap from starting a parallel check.
                TextButton(
                    onClick = {
                        busy.value = true
                        problem.value = ""
                        scope.launch {
                            try {
                                val result = ShopPackRestore.prepare(
                                    source = file,
                                    password = password.value,
                                    currentUsers = currentUsers,
                                    currentPricing = currentPricing,
                                )
                                // Storing the result switches the dialog to the summary phase.
                                // Clearing the password afterwards keeps it out of state the
                                // dialog no longer needs.
                                prepared.value = result
                                password.value = ""
                            } catch (e: ShopPackRestore.BackupInvalidException) {
                                problem.value = e.message.orEmpty()
                            } catch (_: IOException) {
                                // Other failures do not propagate beyond these two catches; any
                                // other exception type still passes through, while finally clears
                                // busy.
                                problem.value = "Die Sicherung konnte nicht gelesen werden."
                            } finally {
                                // Immer zurücksetzen, sonst bleiben Feld und Knöpfe gesperrt
                                busy.value = false
                            }
                        }
                    },
                    enabled = !busy.value && password.value.isNotEmpty(),
                ) { Text(L("Prüfen")) }
            } else {
                // done is the value captured during this composition, so onConfirm receives the
                // same Prepared object whose summary is shown below.
                TextButton(onClick = { onConfirm(done) }, enabled = consent.value) {
                    Text(L("Sicherung laden"))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !busy.value) { Text(L("Abbrechen")) }
        },
        title = { Text(L("Sicherung laden")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Only the file name is shown, not its directory.
                Text("${L("Datei")}: ${file.name}")
                val done = prepared.value
                if (done == null) {
                    // Any edit also clears the previous error text, so an old failure does not
                    // stay next to a new password.
                    OutlinedTextField(
                        value = password.value,
                        onValueChange = {
                            password.value = it
                            problem.value = ""
                        },
                        label = { Text(L("Sicherungspasswort")) },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy.value,
                    )
                    if (busy.value) {
                        Text(L("Sicherung wird geprüft …"))
                    }
                } else {
                    Text(
                        L("Geprüft und unverändert. Beim Wiederherstellen wird ersetzt:"),
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The summary is split at line breaks, and each line goes through L separately
                    // as its own bullet.
                    for (line in done.summary.lines()) {
                        Text("• ${L(line)}")
                    }
                    Text(L("Der bisherige Stand wird vorher automatisch auf diesem Gerät gesichert."))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = consent.value, onCheckedChange = { consent.value = it })
                        Text(L("Ich ersetze damit alle Benutzer, Preise, Maschinen und Firmendaten auf diesem Gerät."))
                    }
                }
                // Errors from both catch branches show here in both phases; they are passed
                // through L at display time, not when stored.
                if (problem.value.isNotBlank()) {
                    Text(L(problem.value), color = WarnRed)
                }
            }
        },
    )
}

/** Bestätigungs- oder Fehlermeldung zum Sicherungsvorgang. */
@Composable
fun BackupNoticeDialog(message: String, onDismiss: () -> Unit) {
    // The message is passed through L before display, in the same way as the restore errors.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
        title = { Text(L("Sicherung")) },
        text = { Text(L(message)) },
    )
}
