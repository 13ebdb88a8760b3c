/*
 * Loads office offer drafts for an order, looked up by its serverRequestId rather than any local
 * order data.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.LocalOrder

private fun fetchOfficeOfferDrafts(
    api: QaShopApi,
    session: QaShopApi.Session,
    order: LocalOrder,
): List<QaShopApi.RemoteOfferDraft> = api.getOfficeOfferDrafts(session, order.serverRequestId)
