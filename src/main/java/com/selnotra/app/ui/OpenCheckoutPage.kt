/*
 * Requests a checkout link for the chosen offer off the main thread, opens it via openPage, then
 * sets the info text about paying in the browser.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.L
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.PlanOffer
import com.selnotra.app.license.ServerSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Holt den Checkout-Link im Hintergrund, öffnet ihn und zeigt einen Hinweis an. */
internal suspend fun openCheckoutPage(
    client: LicenseClient,
    session: ServerSession,
    offer: PlanOffer,
    link: MutableState<String>,
    ui: LicenseUi,
    info: MutableState<String>,
) {
    // If createCheckoutLink throws, openPage and the info update are both skipped.
    val url = withContext(Dispatchers.IO) { createCheckoutLink(client, session, offer) }
    openPage(link, ui, url)
    info.value = L("Die Zahlung läuft im Browser (Paddle). Danach hier „Zahlungsstatus aktualisieren“.")
}
