package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.LF
import com.selnotra.app.license.BillingApi
import com.selnotra.app.license.BillingStatus
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession
import com.selnotra.app.license.ShopAccount
import com.selnotra.app.license.ShopDevice
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Selects the plan on the IO dispatcher, then reloads the panel and renews afterwards. */
private suspend fun selectPlanAndRenew(
    pending: String,
    session: ServerSession,
    ui: LicenseUi,
    client: LicenseClient,
    suspendedIds: MutableState<Set<String>>,
    info: MutableState<String?>,
    status: MutableState<BillingStatus?>,
    link: MutableState<String?>,
    devices: MutableState<List<ShopDevice>>,
    accounts: MutableState<List<ShopAccount>>,
) {
    // The suspended device ids are sent with the selection; the renewal only starts
    // after the panel has been reloaded.
    withContext(Dispatchers.IO) {
        BillingApi.selectPlan(client, session, suspendedIds.value.toList())
    }
    // Cleared only after selectPlan returns; if it throws, the ids stay set.
    suspendedIds.value = emptySet()
    // pending only fills this message; the selection call does not receive it.
    info.value = LF("Tarif {0} übernommen.", pending)
    // If load throws, renewNow is skipped even though the plan selection has already been sent.
    load(ui, client, status, link, devices, accounts, session)
    ui.renewNow()
}
