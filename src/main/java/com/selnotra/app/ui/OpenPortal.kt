/*
 * Fetches the billing portal URL on Dispatchers.IO, then hands it to openPage together with the
 * link state and UI.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openPortal(client: LicenseClient, session: ServerSession, link: MutableState<String>, ui: LicenseUi) {
    val url = withContext(Dispatchers.IO) { fetchPortalUrl(client, session) }
    openPage(link, ui, url)
}
