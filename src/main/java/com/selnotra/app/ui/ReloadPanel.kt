package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.license.BillingStatus
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession
import com.selnotra.app.license.ShopAccount
import com.selnotra.app.license.ShopDevice

/** Reloads the panel for the given session. */
private suspend fun reloadPanel(
    session: ServerSession,
    ui: LicenseUi,
    client: LicenseClient,
    status: MutableState<BillingStatus?>,
    link: MutableState<String?>,
    devices: MutableState<List<ShopDevice>>,
    accounts: MutableState<List<ShopAccount>>,
) = load(ui, client, status, link, devices, accounts, session)
