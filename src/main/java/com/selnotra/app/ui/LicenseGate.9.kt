package com.selnotra.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.L
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.OwnDevice
import com.selnotra.app.license.ServerSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Signs in after the pasted confirmation checks out, then activates with the session. */
private fun signIn(
    canSignIn: Boolean,
    run: (suspend () -> Unit) ->
    Unit, client: LicenseClient,
    confirmationState: MutableState<String>,
    noticeState: MutableState<String>,
    sessionState: MutableState<ServerSession?>,
    passwordState: MutableState<String>,
    ui: LicenseUi,
    consentState: MutableState<Boolean>,
    othersState: MutableState<List<OwnDevice>>,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
) {
    // When sign-in is not allowed, run is never called.
    if (!canSignIn) return
    run {
        // An unconfirmed paste ends only this block, and nothing is sent to the server.
        if (!confirmPasted(client, confirmationState, noticeState)) return@run
        // With an empty password, reuse the session from an earlier sign-in; otherwise sign in
        // on the server and clear the password field.
        val reused = currentSession(sessionState)
        // A typed password always forces a fresh sign-in, even when a session from before is still
        // held.
        if (currentPassword(passwordState).isBlank() && reused != null) {
            activate(ui, consentState, othersState, reused)
        } else {
            // The blocking sign-in request runs on the IO dispatcher. If it throws, the session
            // and password fields below stay unchanged and activation does not run.
            val session = withContext(Dispatchers.IO) {
                requestSignIn(ui, emailState, passwordState, codeState)
            }
            setSession(sessionState, session)
            // The session is stored before the password is cleared, so pressing sign-in again with
            // the empty field takes the reuse branch instead of signing in again.
            setPassword(passwordState, "")
            activate(ui, consentState, othersState, session)
        }
    }
}

/** Registers a new account, then asks for the e-mail confirmation and switches back to sign-in. */
private fun doRegister(
    canRegister: Boolean,
    run: (suspend () -> Unit) ->
    Unit, ui: LicenseUi,
    companyState: MutableState<String>,
    nameState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    consentState: MutableState<Boolean>,
    noticeState: MutableState<String>,
    registerState: MutableState<Boolean>,
) {
    if (!canRegister) return
    run {
        // If registration throws, the notice and the switch back to sign-in are skipped.
        withContext(Dispatchers.IO) {
            registerOnIo(
                ui,
                companyState,
                nameState,
                emailState,
                passwordState,
                consentState
            )
        }
        // The same notice shows whether the address was new or already known.
        setNotice(
            noticeState,
            L(
                "Falls die Adresse neu ist, kommt jetzt eine E-Mail mit " +
                    "Bestätigungslink. Nach der Bestätigung hier anmelden."
            )
        )
        setRegisterMode(registerState, false)
    }
}

// Value callbacks of the activation form's fields.
private fun companyChanged(companyState: MutableState<String>, it: String) =
    setCompany(companyState, it)
private fun nameChanged(nameState: MutableState<String>, it: String) =
    setName(nameState, it)

private fun emailChanged(
    emailState: MutableState<String>,
    sessionState: MutableState<ServerSession?>,
    it: String,
) {
    setEmail(emailState, it)
    // A changed e-mail invalidates a sign-in from before.
    setSession(sessionState, null)
}

private fun passwordChanged(passwordState: MutableState<String>, it: String) =
    setPassword(passwordState, it)

@Composable
private fun passwordLabel(registerState: MutableState<Boolean>) {
    Text(
        if (isRegisterMode(registerState)) {
            // Only the label shows the length rule. No check happens here.
            L("Passwort (mindestens 12 Zeichen)")
        } else {
            L("Passwort")
        },
    )
}

private fun codeChanged(codeState: MutableState<String>, it: String) =
    setCode(codeState, it)

private fun consentToggled(consentState: MutableState<Boolean>, it: Boolean) =
    setConsent(consentState, it)

private fun confirmationChanged(confirmationState: MutableState<String>, it: String) =
    setConfirmation(confirmationState, it)

@Composable
private fun RowScope.registerToggleLabel(registerState: MutableState<Boolean>) {
    Text(
        if (isRegisterMode(registerState)) {
            L("Schon registriert? Anmelden")
        } else {
            L("Neu registrieren")
        },
        color = gateAccent,
    )
}

// Reads and writes the entered emergency-code text.
internal fun emergencyText(textState: MutableState<String>): String = textState.value

internal fun setEmergencyText(textState: MutableState<String>, s: String) {
    textState.value = s
}

private fun emergencyTextChanged(textState: MutableState<String>, it: String) =
    setEmergencyText(textState, it)
