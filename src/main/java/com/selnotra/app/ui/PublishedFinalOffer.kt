/*
 * Publishes a final offer version of a local order with a validity date and returns the remote
 * offer version.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.QuoteOfferVersion

/**
 * Exceptions from publishFinalOffer are not caught here and reach the caller. validUntil is passed
 * on unchanged.
 */
internal fun publishedFinalOffer(
    api: QaShopApi,
    session: QaShopApi.Session,
    order: LocalOrder,
    version: QuoteOfferVersion,
    validUntil: String
): QaShopApi.RemoteOfferVersion = api.publishFinalOffer(
    session = session,
    order = order,
    version = version,
    validUntil = validUntil
)
