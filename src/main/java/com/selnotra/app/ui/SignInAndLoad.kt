/*
 * Signs in with the entered credentials on the IO dispatcher, then accepts only an owner session,
 * stores it on the UI and loads the panel with it.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.license.BillingStatus
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.LicenseServerException
import com.selnotra.app.license.ShopAccount
import com.selnotra.app.license.ShopDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Signs in on the IO dispatcher, clears the password field and loads the panel for an owner session. */
private suspend fun signInAndLoad(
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
    val session = withContext(Dispatchers.IO) {
        val l = ui.license
        val e = email.value
        val p = password.value
        // A blank or whitespace-only code is passed as null.
        val c = code.value.ifBlank { null }
        l.signIn(e, p, c)
    }
    // Cleared once signIn returns, before the role check, so a rejected non-owner sign-in also
    // empties it.
    password.value = ""
    // Any other role throws a 403, leaving ownerSession unchanged and loading nothing.
    if (session.role != "OWNER") throw LicenseServerException(403, "forbidden")
    ui.ownerSession = session
    load(ui, client, status, link, devices, accounts, session)
}
