/*
 * Fetches the add-on catalog for the session directly from the API.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

private fun fetchAddOnCatalog(
    api: QaShopApi,
    session: QaShopApi.Session,
): QaShopApi.RemoteAddOnCatalog = api.getAddOnCatalog(session)
