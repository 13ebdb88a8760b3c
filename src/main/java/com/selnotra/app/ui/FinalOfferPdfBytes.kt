/*
 * Downloads the PDF of a published final offer as raw bytes for the given session.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

private fun finalOfferPdfBytes(
    api: QaShopApi,
    session: QaShopApi.Session,
    published: QaShopApi.RemoteOfferVersion
): ByteArray = api.downloadFinalOfferPdf(session, published)
