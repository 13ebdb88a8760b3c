/*
 * Revokes one device's access on Dispatchers.IO, then reloads the status, link, device and account
 * states through load and reports success in info.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.L
import com.selnotra.app.license.BillingStatus
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession
import com.selnotra.app.license.ShopAccount
import com.selnotra.app.license.ShopDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun revokeAndReload(
    session: ServerSession, client: LicenseClient, device: ShopDevice,
    ui: LicenseUi,
    status: MutableState<BillingStatus>, link: MutableState<String>, devices: MutableState<List<ShopDevice>>,
    accounts: MutableState<List<ShopAccount>>, info: MutableState<String>,
) {
    // If this throws, load is skipped and info keeps its previous text.
    withContext(Dispatchers.IO) { revokeDeviceAccess(client, session, device) }
    load(ui, client, status, link, devices, accounts, session)
    // Set last, so it appears only after both steps have succeeded.
    info.value = L("Gerät gesperrt. Seine Daten bleiben erhalten.")
}
