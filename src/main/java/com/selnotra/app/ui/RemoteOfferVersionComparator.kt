/*
 * Orders remote offer versions by their version field, lowest first, using compareValues.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

class RemoteOfferVersionComparator : Comparator<QaShopApi.RemoteOfferVersion> {
    override fun compare(a: QaShopApi.RemoteOfferVersion, b: QaShopApi.RemoteOfferVersion): Int = compareValues(a.version, b.version)
}
