package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.AppAuth
import com.selnotra.app.domain.DeliveryTier
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderFlow
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.OrderSync
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.ShopInbox
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Pulls the server's requests into the local orders under [orderSyncLock]: a new request becomes a
 * local order with its originals stored, a newer server order state is applied (OrderSync) and
 * becomes the baseline, and each request's offer versions (published PDFs checked) and latest
 * office draft are loaded. Orders and the status message are saved at the end.
 */
internal suspend fun syncRemoteInbox(
    client: QaShopApi,
    orderSyncLock: Mutex,
    offlineStore: OfflineStore,
    orders: MutableState<List<LocalOrder>>,
    orderFlowBaseline: MutableState<Map<String, LocalOrder>>,
    serverMessage: MutableState<String>,
    remoteDraftsByRequest: SnapshotStateMap<String, QaShopApi.RemoteOfferDraft>,
    officeOfferStatus: SnapshotStateMap<String, List<QaShopApi.RemoteOfferVersion>>,
    remote: QaShopApi.Session,
) = orderSyncLock.withLock {
    val requests = withContext(Dispatchers.IO) { client.listCustomerRequests(remote) }
    val hidden = offlineStore.hiddenServerRequests()
    var list = orders.value
    val baseline = orderFlowBaseline.value.toMutableMap()
    requests.filter { it.requestId !in hidden }.forEach { request ->
        val known = list.firstOrNull { it.serverRequestId == request.requestId }
        val order = known ?: withContext(Dispatchers.IO) {
            val complete = client.downloadCustomerRequestFiles(remote, request)
            val files = complete.files.takeIf { it.isNotEmpty() }?.let { storeReceivedOriginals(offlineStore, complete) }.orEmpty()
            receivedOrder(complete, files, remote, list).let { received ->
                // The request belongs to the local customer account it names.
                val named = QuoteDraft(customerCompany = received.company, customerEmail = received.email)
                received.copy(ownerUserId = AppAuth.ownerIdFor(offlineStore.loadUsers(), named))
            }
        }
        // A server state is applied only when it is newer than the one the order last took, so
        // local steps not yet pushed stay while the server has nothing new.
        val server = request.order?.takeIf { known == null || it.version > known.commerce.serverVersion }
        val applied = (server?.let { OrderSync.applyServer(order, it) } ?: order).copy(serverStatus = request.status)
        list = if (known == null) list + applied else list.map { if (it.id == applied.id) applied else it }
        if (server != null || known == null) baseline[applied.id] = applied
    }
    val requestIds = requests.map { it.requestId }.toSet()
    var loaded = 0
    var failed = 0
    list.filter { it.serverRequestId in requestIds }.forEach { order ->
        runCatching {
            withContext(Dispatchers.IO) {
                val versions = client.getOfferVersions(remote, order.serverRequestId)
                // Each published PDF is fetched once; the download checks its size and hash.
                versions.filter { it.status == "PUBLISHED" }.forEach { client.downloadFinalOfferPdf(remote, it) }
                val draft = if (remote.role == "CUSTOMER") null
                else client.getOfficeOfferDrafts(remote, order.serverRequestId).maxByOrNull { it.revision }
                versions to draft
            }
        }.onSuccess { (versions, draft) ->
            officeOfferStatus[order.serverRequestId] = versions
            draft?.let { remoteDraftsByRequest[order.serverRequestId] = it }
            loaded += versions.size
        }.onFailure { if (it is CancellationException) throw it; failed++ }
    }
    val gone = list.count {
        it.serverRequestId.isNotBlank() && it.serverRequestId !in requestIds && it.serverRequestId !in hidden
    }
    noticeStageChanges(offlineStore, orders.value, list)
    orders.value = offlineStore.saveOrders(list)
    orderFlowBaseline.value = baseline
    serverMessage.value = (
        if (failed > 0) "Angebotsabruf teilweise fehlgeschlagen ($failed Anfrage(n)); lokale Daten bleiben erhalten. " +
            "Erneut aktualisieren ist möglich."
        else "$loaded freigegebene Angebotsversion(en) geladen; PDF-Integrität geprüft."
        ) + if (gone > 0) " $gone lokale Anfrage(n) sind auf dem Server nicht mehr vorhanden." else ""
}

/**
 * Sends each order's pending steps (orderId to OrderSync.steps against its baseline) and applies
 * the server's answer to the order, which then becomes its new baseline. The caller holds the
 * order sync lock. An order whose push fails keeps its local state and carries the error.
 */
internal suspend fun pushOrderSteps(
    orders: MutableState<List<LocalOrder>>,
    offlineStore: OfflineStore,
    orderFlowBaseline: MutableState<Map<String, LocalOrder>>,
    serverMessage: MutableState<String>,
    api: QaShopApi,
    session: QaShopApi.Session,
    pending: List<Pair<String, List<OrderSync.Step>>>,
) {
    var failure: Throwable? = null
    pending.filter { it.second.isNotEmpty() }.forEach { (orderId, steps) ->
        val order = orders.value.firstOrNull { it.id == orderId } ?: return@forEach
        val result = runCatching { withContext(Dispatchers.IO) { api.pushOrderSteps(session, order, steps) } }
        val updated = result.fold(
            { server -> OrderSync.applyServer(order, server).copy(syncStatus = "SYNCED", syncError = "") },
            { error -> failure = error; order.copy(syncStatus = "ERROR", syncError = error.message.orEmpty()) },
        )
        orders.value = offlineStore.saveOrders(orders.value.map { if (it.id == orderId) updated else it })
        if (result.isSuccess) orderFlowBaseline.value = orderFlowBaseline.value + (orderId to updated)
    }
    serverMessage.value = failure?.let { readableServerFailure(it, "Auftragsabgleich") }
        ?: "Auftragsstand mit dem Server abgeglichen."
}

/** Each order whose stage moved becomes a notice to its customer as ShopInbox.forStatus words it. */
internal fun noticeStageChanges(store: OfflineStore, before: List<LocalOrder>, after: List<LocalOrder>, now: Long = System.currentTimeMillis()) {
    val old = before.associateBy { it.id }
    val moved = after.filter { order -> old[order.id]?.let { OrderFlow.stage(it) != OrderFlow.stage(order) } == true }
    if (moved.isNotEmpty()) store.saveNotices(ShopInbox.merge(store.loadNotices(), moved.map { ShopInbox.forStatus(it, now) }))
}

/** A received request as a new local order: its CAD original is the order's file, PDFs ride along. */
private fun receivedOrder(
    request: QaShopApi.ReceivedRequest,
    files: List<File>,
    session: QaShopApi.Session,
    existing: List<LocalOrder>,
): LocalOrder {
    val cad = files.firstOrNull { it.extension.lowercase() in setOf("step", "stp", "dxf") }
    // The customer's request number is the local id unless a local order already has it.
    val number = request.requestNumber.takeIf { n -> n.isNotBlank() && existing.none { it.id == n } }
    return LocalOrder(
        id = number ?: request.requestId,
        company = request.customerCompany,
        email = request.customerEmail,
        reference = request.reference,
        fileName = cad?.name.orEmpty(),
        localFilePath = cad?.path.orEmpty(),
        fileMimeType = cad?.let { if (it.extension.equals("dxf", true)) "application/dxf" else "model/step" }.orEmpty(),
        fileSizeBytes = cad?.length() ?: 0L,
        material = request.material,
        thicknessMm = request.thicknessMm,
        quantity = request.quantity.toString(),
        requestedDeliveryDate = request.requestedDeliveryDate,
        deliveryTier = QaShopApi.tierOf(request.deliveryTier) ?: DeliveryTier.STANDARD,
        handover = QaShopApi.handoverOf(request.handover),
        grossCents = 0L,
        customerNote = request.customerNote,
        status = OrderStatus.REQUESTED,
        createdAt = request.createdAtEpochMs.takeIf { it > 0L } ?: System.currentTimeMillis(),
        serverShopId = session.shopId,
        serverRequestId = request.requestId,
        serverFileIdsJson = JSONObject().apply { request.files.forEach { put(it.name, it.fileId) } }.toString(),
        syncStatus = "SYNCED",
        originalAttachmentPaths = files.filter { it != cad }.map { it.path },
        requestNumber = request.requestNumber,
        // Each add-on drawing is the received PDF with the hash its selection names.
        addOns = request.addOns.copy(selections = request.addOns.selections.map { s ->
            val name = request.files.firstOrNull { s.drawingSha256.isNotBlank() && it.sha256.equals(s.drawingSha256, true) }?.name
            files.firstOrNull { it.name == name }?.let { s.copy(drawingPath = it.path, drawingSizeBytes = it.length()) } ?: s
        }),
    )
}
