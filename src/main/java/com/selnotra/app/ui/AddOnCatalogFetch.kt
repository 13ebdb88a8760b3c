/*
 * Fetches the remote add-on catalog for a session with one API call.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

private fun fetchAddOnCatalog(
    api: QaShopApi,
    session: QaShopApi.Session
): QaShopApi.RemoteAddOnCatalog = api.getAddOnCatalog(session)
