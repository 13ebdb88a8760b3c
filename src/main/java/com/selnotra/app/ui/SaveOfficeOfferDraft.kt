/*
 * Saves a local order as an office offer draft and returns the draft the API sends back.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.LocalOrder

private fun saveOfficeOfferDraft(
    api: QaShopApi,
    session: QaShopApi.Session,
    order: LocalOrder,
): QaShopApi.RemoteOfferDraft = api.saveOfficeOfferDraft(session, order)
