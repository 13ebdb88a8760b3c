/*
 * Refreshes the remote inbox by passing every argument, in the same order, to syncRemoteInbox,
 * adding no logic of its own.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.LocalOrder

import kotlinx.coroutines.sync.Mutex

internal suspend fun refreshRemoteInbox(
    api: QaShopApi,
    orderSyncLock: Mutex,
    store: OfflineStore,
    orders: MutableState<List<LocalOrder>>,
    orderFlowBaseline: MutableState<Map<String, LocalOrder>>,
    serverMessage: MutableState<String>,
    remoteDraftsByRequest: SnapshotStateMap<String, QaShopApi.RemoteOfferDraft>,
    officeOfferStatus: SnapshotStateMap<String, List<QaShopApi.RemoteOfferVersion>>,
    session: QaShopApi.Session
) {
    // The Mutex, OfflineStore and Compose state holders are the caller's own objects, so
    // syncRemoteInbox reads and writes the caller's orders, baseline, message and both snapshot
    // maps.
    syncRemoteInbox(
        api,
        orderSyncLock,
        store,
        orders,
        orderFlowBaseline,
        serverMessage,
        remoteDraftsByRequest,
        officeOfferStatus,
        session
    )
}
