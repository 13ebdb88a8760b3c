/*
 * Fetches the remote add-on catalog for a session through QaShopApi.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

internal suspend fun loadAddOnCatalog(
    qaServer: QaShopApi,
    remote: QaShopApi.Session
): QaShopApi.RemoteAddOnCatalog = qaServer.getAddOnCatalog(remote)
