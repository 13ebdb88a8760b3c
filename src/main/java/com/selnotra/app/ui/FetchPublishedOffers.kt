/*
 * Keeps only offer versions whose status is exactly "PUBLISHED" and whose customerId matches the
 * session's; an empty list means none match.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

internal fun fetchPublishedOffers(
    api: QaShopApi,
    session: QaShopApi.Session,
    requestId: String,
): List<QaShopApi.RemoteOfferVersion> =
    api.getOfferVersions(session, requestId)
        .filter { it.status == "PUBLISHED" && it.customerId == session.customerId }
