/*
 * Passes billing reconciliation for the session to BillingApi and returns whatever that call
 * returns.
 */
package com.selnotra.app.ui

import com.selnotra.app.license.BillingApi
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession

internal suspend fun reconcileBilling(client: LicenseClient, session: ServerSession) =
    BillingApi.reconcile(client, session)
