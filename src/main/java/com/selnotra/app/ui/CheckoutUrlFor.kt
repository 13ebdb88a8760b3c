package com.selnotra.app.ui

import com.selnotra.app.license.BillingApi
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.PlanOffer
import com.selnotra.app.license.ServerSession

/** Resolves a plan offer's checkout URL. */
private suspend fun checkoutUrlFor(client: LicenseClient, session: ServerSession, offer: PlanOffer): String =
    BillingApi.checkoutUrl(client, session, offer.plan)
