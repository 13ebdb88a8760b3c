/*
 * Runs syncRemoteInbox for an existing server session, mapping this function's parameters onto
 * named arguments.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.LocalOrder
import kotlinx.coroutines.sync.Mutex

/**
 * The caller must already hold a session. The shared lock and state holders are passed through
 * unchanged, so whatever the sync writes lands in the caller's holders.
 */
internal suspend fun runRemoteInboxSync(
    remote: QaShopApi.Session,
    qaServer: QaShopApi,
    orderSyncLock: Mutex,
    offlineStore: OfflineStore,
    orders: MutableState<List<LocalOrder>>,
    orderFlowBaseline: MutableState<Map<String, LocalOrder>>,
    serverMessage: MutableState<String>,
    remoteDraftsByRequest: SnapshotStateMap<String, QaShopApi.RemoteOfferDraft>,
    officeOfferStatus: SnapshotStateMap<String, List<QaShopApi.RemoteOfferVersion>>,
) {
    // Named arguments make the mapping explicit, notably qaServer going to client.
    syncRemoteInbox(
        client = qaServer, orderSyncLock = orderSyncLock, offlineStore = offlineStore, orders = orders,
        orderFlowBaseline = orderFlowBaseline, serverMessage = serverMessage,
        remoteDraftsByRequest = remoteDraftsByRequest, officeOfferStatus = officeOfferStatus, remote = remote,
    )
}
