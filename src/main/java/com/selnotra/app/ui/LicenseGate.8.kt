package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.license.BillingApi
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.LicenseServerException
import com.selnotra.app.license.OwnDevice
import com.selnotra.app.license.ServerSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Schaltet die Lizenz frei. Ist schon ein anderes Gerät aktiv, werden die aktiven Geräte geladen und der Fehler weitergereicht. */
internal suspend fun activationFormActivate(
    ui: LicenseUi,
    consentDelegate: MutableState<Boolean>,
    othersDelegate: MutableState<List<OwnDevice>>,
    s: ServerSession,
) {
    try {
        ui.set(withContext(Dispatchers.IO) { ui.license.activate(s, consentValue(consentDelegate)) })
        setOthers(othersDelegate, emptyList())
    } catch (e: LicenseServerException) {
        // Only the active-device conflict loads the device list; any other server error propagates
        // unchanged.
        if (e.code != "user_has_active_device") throw e
        // The list is filtered to devices with status ACTIVE, then the same error is rethrown so
        // the caller still sees the activation as failed.
        setOthers(othersDelegate, withContext(Dispatchers.IO) { ui.license.ownDevices(s) }.filter { it.status == "ACTIVE" })
        throw e
    }
}

private fun confirmationValue(confirmationDelegate: androidx.compose.runtime.MutableState<String>) = confirmationDelegate.value
    private fun setConfirmation(confirmationDelegate: androidx.compose.runtime.MutableState<String>, s1: String) { confirmationDelegate.value = s1 }

/** Sendet die eingefügte Registrierungsbestätigung an den Server. Leere Eingabe liefert Erfolg. */
internal suspend fun activationFormConfirmPasted( client: LicenseClient?, confirmationDelegate: MutableState<String>, noticeDelegate: MutableState<String>, ): Boolean {
    if (confirmationValue(confirmationDelegate).isBlank()) return true
    val c = client ?: throw LicenseServerException(503, "not_configured")
    val done = withContext(Dispatchers.IO) { BillingApi.confirmRegistration(c, confirmationValue(confirmationDelegate)) }
    // This runs only after the server accepted the confirmation, so a failed call keeps the pasted
    // text.
    setConfirmation(confirmationDelegate, "")
    setNotice(
        noticeDelegate,
        when {
            done.passwordResetRequired -> L("Registrierung bestätigt. Aus Sicherheitsgründen muss das Passwort neu gesetzt werden: Sie bekommen dazu eine zweite E-Mail mit Link.")
            // The first ten characters are taken as yyyy-MM-dd and reversed into dd.MM.yyyy.
            done.trial && done.trialEndsAt != null ->
                LF("Registrierung bestätigt. Die Testphase läuft bis {0}. Jetzt anmelden und freischalten.", done.trialEndsAt.take(10).split("-").reversed().joinToString("."))
            else -> L("Registrierung bestätigt. Jetzt anmelden und freischalten.")
        },
    )
    // This returns false when a password reset is still required.
    return !done.passwordResetRequired
}
