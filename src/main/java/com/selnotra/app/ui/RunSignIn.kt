package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.license.BillingStatus
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.LicenseServerException
import com.selnotra.app.license.ShopAccount
import com.selnotra.app.license.ShopDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Führt die Anmeldung aus, prüft die Rolle und lädt die Panel-Daten. */
internal suspend fun runSignIn(
    ui: LicenseUi,
    email: MutableState<String>,
    password: MutableState<String>,
    code: MutableState<String>,
    client: LicenseClient,
    status: MutableState<BillingStatus?>,
    link: MutableState<String?>,
    devices: MutableState<List<ShopDevice>>,
    accounts: MutableState<List<ShopAccount>>,
) {
    // Runs on IO. If sign-in throws, the password field keeps its value.
    val session = withContext(Dispatchers.IO) { signInOnServer(ui, email, password, code) }
    // Das Passwort wird anschließend nicht mehr gebraucht.
    password.value = ""
    // Checked after clearing, so a rejected role still leaves the password empty.
    if (session.role != "OWNER") {
        // Nur Betreiberkonten dürfen das Panel öffnen.
        throw LicenseServerException(403, "forbidden")
    }
    // Only an OWNER session is stored, and it stays set if load fails.
    ui.ownerSession = session
    load(ui, client, status, link, devices, accounts, session)
}
