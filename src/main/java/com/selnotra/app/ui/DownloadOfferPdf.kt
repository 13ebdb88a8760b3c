/*
 * Downloads the final offer PDF for one offer version as raw bytes.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

internal fun downloadOfferPdf(
    api: QaShopApi,
    session: QaShopApi.Session,
    offer: QaShopApi.RemoteOfferVersion,
): ByteArray = api.downloadFinalOfferPdf(session, offer)
