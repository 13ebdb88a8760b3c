/*
 * Passes the order and its remote offer version, unchanged, to the onOpenPublishedOffer callback.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.LocalOrder

private fun openPublishedOfferAction(
    onOpenPublishedOffer: (LocalOrder, QaShopApi.RemoteOfferVersion) -> Unit,
    order: LocalOrder,
    remote: QaShopApi.RemoteOfferVersion,
) {
    onOpenPublishedOffer(order, remote)
}
