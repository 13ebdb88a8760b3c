package com.selnotra.app.ui

import com.selnotra.app.domain.L
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.LicenseServerException
import com.selnotra.app.license.ServerSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshAfterRenew(
    ui: LicenseUi,
    client: LicenseClient,
    session: ServerSession,
    // The panel's own load and info line.
    load: suspend (ServerSession) -> Unit,
    info: (String) -> Unit,
) {
    // A missing subscription or unavailable billing still goes on to reload the panel
    runCatching { withContext(Dispatchers.IO) { reconcileBilling(client, session) } }
        .exceptionOrNull()?.let { e ->
            if (e !is LicenseServerException) throw e
            // Other server codes, and any other exception including cancellation, propagate and
            // skip the reload.
            if (e.code !in setOf("no_paddle_subscription", "billing_unavailable")) throw e
        }
    // Reload after reconciling so the panel reflects the server's updated billing status.
    load(session)
    ui.renewNow()
    // Shown only after reload and renewal both finished without throwing.
    info(L("Zahlungsstatus aktualisiert."))
}
