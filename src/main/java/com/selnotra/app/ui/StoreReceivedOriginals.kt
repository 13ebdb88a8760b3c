/*
 * Saves the files of a completed received request to offline storage and returns the stored files.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.QaShopApi
import java.io.File

/**
 * Each file is turned into a name-to-bytes pair, in the request's file order.
 */
internal fun storeReceivedOriginals(
    offlineStore: OfflineStore,
    complete: QaShopApi.ReceivedRequest
): List<File> = offlineStore.storeReceivedOriginals(
    complete.files.map { it.name to it.bytes }
)
