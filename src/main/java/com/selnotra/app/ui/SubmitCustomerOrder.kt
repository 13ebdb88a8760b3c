package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.LocalOrder

/**
 * Submits the queued order and returns the API's submission result unchanged.
 */
internal fun submitCustomerOrder(
    api: QaShopApi,
    session: QaShopApi.Session,
    queued: LocalOrder,
): QaShopApi.Submission = api.submit(session, queued)
