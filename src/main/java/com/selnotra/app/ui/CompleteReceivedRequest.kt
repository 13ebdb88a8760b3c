/*
 * Completes a received customer request by downloading its files and returns the request that the
 * download call yields.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

private fun completeReceivedRequest(
    api: QaShopApi,
    session: QaShopApi.Session,
    request: QaShopApi.ReceivedRequest
): QaShopApi.ReceivedRequest = api.downloadCustomerRequestFiles(session, request)
