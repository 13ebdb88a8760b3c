/*
 * Lists the session's customer requests straight from the API, without filtering.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

private fun listRemoteRequests(
    api: QaShopApi,
    session: QaShopApi.Session,
): List<QaShopApi.ReceivedRequest> = api.listCustomerRequests(session)
