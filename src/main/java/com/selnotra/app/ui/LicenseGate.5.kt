/*
 * Renders the license gate's sign-in and registration form and turns each submit into a suspend
 * block handed to the caller's `run` callback. All inputs live in remembered Compose state, so
 * they survive recomposition and switching between the two modes. A sign-in outcome can store a
 * server session and a list of other devices on the same account. Those two values drive a closing
 * section where another device's activation can be released. The four colour getters at the end
 * are read again on each recomposition and pick light or dark values from `Theme.current`.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.license.ServerSession

/**
 * The form starts no coroutines itself. Every network action goes through `run`, and every text
 * field calls `submit` when Enter is pressed.
 */
@Composable
private fun ActivationForm(ui: LicenseUi, run: (suspend () -> Unit) -> Unit) {
    /** Anmelden (`false`) oder Neuregistrierung (`true`). */
    var registerMode by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var company by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Einwilligung zur Übermittlung der Geräte-ID; standardmäßig aus.
    var consent by remember { mutableStateOf(false) }
    // Set by the actions and cleared at the start of each action and on every mode switch. When
    // non-null it is shown below the consent row.
    var notice by remember { mutableStateOf<String?>(null) }
    /** Serversitzung nach der Anmeldung; wird bei jeder Änderung der E-Mail verworfen. */
    var session by remember { mutableStateOf<ServerSession?>(null) }
    /** Andere freigeschaltete Geräte desselben Kontos; hier lässt sich eine Freigabe aufheben. */
    var others by remember { mutableStateOf<List<com.selnotra.app.license.OwnDevice>>(emptyList()) }
    // Holds the device-change link typed into the field. Sign-in uses a non-blank value once and
    // then empties the field.
    var confirmation by remember { mutableStateOf("") }

    val client = ui.license.serverClient
    // Mit bestehender Sitzung darf das Passwort fehlen.
    val canSignIn = !ui.busy && email.isNotBlank() &&
        (password.isNotBlank() || session != null)
    // The password is not trimmed, so spaces count. Eleven characters keep registration disabled,
    // and twelve enable it if the other fields are filled.
    val canRegister = !ui.busy && email.isNotBlank() && password.length >= 12 &&
        company.isNotBlank() && name.isNotBlank()

    // This guard repeats the button's `enabled` check because the Enter-key path in every field
    // calls this function directly.
    fun signIn() {
        if (!canSignIn) return
        run {
            notice = null
            // The link is confirmed before the sign-in call and then cleared, so a later sign-in
            // does not send it again.
            if (confirmation.isNotBlank()) {
                confirmLink(client, confirmation, { notice = it })
                confirmation = ""
            }
            // Email and login code are trimmed, but the password is sent exactly as typed. With a
            // stored session the password may be empty.
            when (val outcome = client.signIn(email.trim(), password, code.trim())) {
                is SignInOutcome.SignedIn -> {
                    // `loadSession` gets three callbacks: one clears the password, one stores the
                    // session and one replaces the list of other devices.
                    loadSession(client, outcome.session, { password = "" },
                        { session = it }, { others = it })
                    // The welcome notice is set only when `canActivate()` is true; otherwise the
                    // notice stays null from the reset above.
                    if (outcome.session.canActivate()) {
                        notice = "Willkommen zurück. Anmeldelinks wurden per E-Mail verschickt."
                    }
                }
                is SignInOutcome.NeedsDevice -> {
                    // The consent checkbox is overwritten with the server's `allowDeviceId`,
                    // whatever the user ticked before.
                    consent = outcome.allowDeviceId
                    // There are three paths: if mail was sent and a password is present, the code
                    // polls for a session; if mail was sent without a password, the gate switches
                    // to waiting for approval; otherwise the error becomes the notice.
                    if (outcome.emailed && password.isNotEmpty()) {
                        pollToSession(client, password, { password = "" },
                            { session = it }, { others = it }, confirmation)
                    } else if (outcome.emailed) ui.update(awaitApproval = true)
                    else notice = unreachable(outcome.error)
                }
                is SignInOutcome.LinkConfirmed -> notice = outcome.status
                is SignInOutcome.Failed -> notice = unreachable(outcome.message)
            }
        }
    }

    // This is guarded like `signIn`, because the Enter key reaches it without the button.
    fun doRegister() {
        if (!canRegister) return
        run {
            notice = null
            // The consent flag goes to the server unchanged. Registration takes no login code or
            // link.
            when (val outcome = ui.license.serverClient.register(company.trim(), name.trim(), email.trim(), password, consent)) {
                is RegisterOutcome.Registered -> {
                    notice = "Fertig. Bitte den Link in der Bestätigungs-E-Mail öffnen und danach hier anmelden."
                    // The form returns to sign-in mode with the email kept and the password
                    // cleared, so the user can sign in after confirming the mail.
                    registerMode = false
                    password = ""
                }
                is RegisterOutcome.Failed -> notice = outcome.message
            }
        }
    }

    Text(
        if (registerMode) L("Neuen Betrieb registrieren") else L("Anmelden und dieses Ger\u00e4t freischalten"),
        color = GateInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
    )

    // Chooses the action from the current mode. Each field's Enter handler calls it.
    val submit: () -> Unit = {
        if (registerMode) doRegister()
        else signIn()
    }

    if (registerMode) {
        OutlinedTextField(
            company, { company = it }, label = { Text(L("Firmenname")) },
            singleLine = true, modifier = Modifier.fillMaxWidth().onEnterKey(submit),
        )
        OutlinedTextField(
            name, { name = it }, label = { Text(L("Ihr Name")) },
            singleLine = true, modifier = Modifier.fillMaxWidth().onEnterKey(submit),
        )
    }
    // Editing the email drops the session. After that, sign-in needs a password again and the
    // device section at the end disappears.
    OutlinedTextField(
        email, { email = it; session = null }, label = { Text(L("E-Mail")) },
        singleLine = true, modifier = Modifier.fillMaxWidth().onEnterKey(submit),
    )
    OutlinedTextField(
        password, { password = it },
        label = { Text(if (registerMode) L("Passwort (mindestens 12 Zeichen)") else L("Passwort")) },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true, modifier = Modifier.fillMaxWidth().onEnterKey(submit),
    )
    // When hidden in register mode, the login-code field keeps its value.
    if (!registerMode) {
        OutlinedTextField(
            code, { code = it }, label = { Text(L("Login-Code")) },
            singleLine = true, modifier = Modifier.fillMaxWidth().onEnterKey(submit),
        )
    }

    // Einwilligung zur Geräte-ID, vor dem Absenden.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // This flag also goes to `removeDevice` when a device is released below.
        Checkbox(consent, { consent = it })
        Text(
            L("Ger\u00e4tekennung \u00fcbermitteln (nur als Pr\u00fcfwert gespeichert; f\u00fcr die kostenlose Testphase n\u00f6tig)"),
            color = GateInk, fontSize = 13.sp,
        )
    }

    notice?.let { Text(L(it), color = GateInk, fontSize = 14.sp) }

    if (!registerMode) {
        OutlinedTextField(
            confirmation, { confirmation = it }, label = { Text(L("Gerätewechsel-Link")) },
            singleLine = true, modifier = Modifier.fillMaxWidth().onEnterKey(submit),
        )
        if (confirmation.isNotBlank()) {
            Text(
                L("Der Link wird beim Anmelden automatisch best\u00e4tigt."),
                color = GateMuted, fontSize = 12.sp,
            )
            // Confirms the link again without clearing the field. It is disabled while busy so
            // confirmations don't overlap.
            TextButton(
                onClick = { run { confirmLink(client, confirmation, { notice = it }) } },
                enabled = !ui.busy,
            ) { Text(L("Link erneut bestätigen")) }
        }
    }

    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (registerMode) {
            Button(
                onClick = { doRegister() },
                enabled = canRegister,
                colors = ButtonDefaults.buttonColors(containerColor = GateAccent, contentColor = GateOnAccent),
            ) { Text(L("Registrieren")) }
        } else {
            Button(
                onClick = { signIn() },
                enabled = canSignIn,
                colors = ButtonDefaults.buttonColors(containerColor = GateAccent, contentColor = GateOnAccent),
            ) { Text(L("Anmelden")) }
        }
        // Switching modes clears only the notice. All typed values stay for the other mode.
        TextButton(onClick = { registerMode = !registerMode; notice = null }) {
            Text(if (registerMode) L("Zur Anmeldung") else L("Neuen Betrieb registrieren"))
        }
    }

    // This section shows only when a session exists and at least one other device was loaded.
    session?.let { shown ->
        if (others.isNotEmpty()) {
            Text(
                L(
                    "Dieses Konto ist auf einem anderen Ger\u00e4t freigeschaltet. Ist es verloren oder " +
                        "neu installiert, kann es hier freigegeben werden. Das z\u00e4hlt als Ger\u00e4tewechsel " +
                        "(h\u00f6chstens zwei in 30 Tagen)."
                ),
                color = GateInk, fontSize = 14.sp,
            )
            for (device in others) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // `take(10)` keeps at most the first ten characters of `activatedAt`. The
                    // weight gives the text all leftover width, so the button sits at the row's
                    // end.
                    Text(
                        LF("{0}, freigeschaltet {1}", device.platform, device.activatedAt.take(10)), color = GateMuted,
                        fontSize = 13.sp, modifier = Modifier.weight(1f),
                    )
                    TextButton(
                        onClick = {
                            run {
                                // Passes the captured session, the current consent and a callback
                                // that replaces the list of other devices with the result.
                                removeDevice(shown, ui, device, consent,
                                    { others = it })
                            }
                        },
                        enabled = !ui.busy,
                    ) { Text(L("Freigabe aufheben")) }
                }
            }
        }
    }
}

/** Schriftfarbe (Licht vs. Dunkel). */
private val GateInk get() = 
    if (Theme.current == Theme.DARK) TextDark else TextLight

/** Akzentfarbe (Licht vs. Dunkel). */
private val GateAccent get() = 
    if (Theme.current == Theme.DARK) AccentDark else AccentLight

/** Gedämpfte Schrift (Licht vs. Dunkel). */
private val GateMuted get() = 
    if (Theme.current == Theme.DARK) MutedDark else MutedLight

/** Schrift auf dem Akzentknopf (Licht vs. Dunkel). */
private val GateOnAccent get() = 
    if (Theme.current == Theme.DARK) OnAccentDark else OnAccentLight
