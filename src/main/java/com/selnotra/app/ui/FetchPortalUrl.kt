/*
 * Asks BillingApi for the billing portal URL for this client and session, returning it unchanged.
 */
package com.selnotra.app.ui

import com.selnotra.app.license.BillingApi
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession

internal suspend fun fetchPortalUrl(client: LicenseClient, session: ServerSession): String =
    BillingApi.portalUrl(client, session)
