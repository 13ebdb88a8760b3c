/*
 * Pushes pending order steps to the portal while holding orderSyncLock, so concurrent callers run
 * one at a time; pushOrderSteps receives every argument and does the work.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderSync
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun pushOrders(
    orderSyncLock: Mutex,
    api: QaShopApi,
    session: QaShopApi.Session,
    pending: List<Pair<String, List<OrderSync.Step>>>,
    orders: MutableState<List<LocalOrder>>,
    offlineStore: OfflineStore,
    orderFlowBaseline: MutableState<Map<String, LocalOrder>>,
    serverMessage: MutableState<String>,
) = orderSyncLock.withLock {
    // withLock releases the Mutex when pushOrderSteps returns or throws; the Mutex is not
    // reentrant, so a caller already holding it would suspend forever.
    pushOrderSteps(orders, offlineStore, orderFlowBaseline, serverMessage, api, session, pending)
}
