/*
 * Shows the order list and runs its server round-trips: the visible, unarchived or archived orders
 * of the chosen scope go through the board filter and, for owners, a technology grouping, and each
 * row is drawn through OrdersScreenItemContent. Card actions change an order through update(),
 * which saves the whole list, records stage changes and pushes the new steps to the shop server.
 * Dialog state lives in OrdersScreen and is handed to the cards: a card only fills
 * pendingOfferPublication, decisionDialog, replyOrder or pendingDelete, and the screen shows the
 * matching dialog. While a session exists, a LaunchedEffect keyed on the session and a manual tick
 * syncs the inbox and, for customers, sends queued offer decisions and reloads published offers.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.data.InvoiceBook
import com.selnotra.app.data.OfferDecisions
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.OrderDocuments
import com.selnotra.app.data.OrderErpExporter
import com.selnotra.app.data.PendingOfferDecision
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.data.QuotePdfExporter
import com.selnotra.app.data.SapIdocClient
import com.selnotra.app.data.TechnicalProtocol
import com.selnotra.app.domain.AddOnGate
import com.selnotra.app.domain.AddOnRequests
import com.selnotra.app.domain.AddOnReviewState
import com.selnotra.app.domain.AddOnTotals
import com.selnotra.app.domain.AppAuth
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AddOnSelection
import com.selnotra.app.domain.FilePosition
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OfferRevision
import com.selnotra.app.domain.OrderArchive
import com.selnotra.app.domain.OrderConfirmationTexts
import com.selnotra.app.domain.OrderFlow
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.OrderSync
import com.selnotra.app.domain.QuoteCalculator
import com.selnotra.app.domain.QuoteOfferVersion
import com.selnotra.app.domain.ShopInbox
import com.selnotra.app.domain.UserMode
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Heading row of one technology group on the owner's order list: "label (count)". */
@Composable
internal fun TechGroupHeading(group: TechGroup, count: Int) {
    // The label goes through L for the active language; the count is appended unchanged, e.g.
    // "Laser (4)".
    Text("${L(group.label)} ($count)", color = OfficeInk, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
}

/** The status an order moves to next: production from any status before it, then ready, then shipped. */
private fun nextStatus(order: LocalOrder): OrderStatus = when (order.status) {
    // The step a card's "Weiter" button offers: PRODUCTION gives READY, READY gives SHIPPED, and
    // every other status gives PRODUCTION; the card hides the button for SHIPPED, so the SHIPPED
    // branch is not reached from it.
    OrderStatus.PRODUCTION -> OrderStatus.READY
    OrderStatus.READY, OrderStatus.SHIPPED -> OrderStatus.SHIPPED
    else -> OrderStatus.PRODUCTION
}

/**
 * Key for offerSyncState, e.g. order "o1", offer "AN-0042-01", version 2 gives "o1|AN-0042-01|2";
 * the publication dialog writes with it and the card reads with it, so both must build it here.
 */
private fun offerKey(order: LocalOrder, offerNumber: String, version: Int) = "${order.id}|$offerNumber|$version"

/**
 * The ORDERS screen: the board's filter (search, period, office group, overdue, sort) over the
 * orders of the navigation's scope, one lazy list of order cards, and the dialogs the cards open.
 * While a shop-server session is open the inbox is synced and local order steps are pushed.
 */
@Composable
internal fun OrdersScreen(
    store: OfflineStore,
    orders: MutableState<List<LocalOrder>>,
    mode: UserMode,
    user: AppUser?,
    scope: DesktopOrderScope,
    actorName: String,
    qaServer: QaShopApi,
    qaSession: MutableState<QaShopApi.Session?>,
    orderSyncLock: Mutex,
    orderFlowBaseline: MutableState<Map<String, LocalOrder>>,
    serverMessage: MutableState<String>,
    onSaveText: (String, String) -> Unit,
    onSaveBytes: (String, ByteArray) -> Unit,
    onOpenDraftOfferPdf: (String, String, String) -> Unit,
    onSaveFinalOfferPdf: (String, String, String, ByteArray) -> String?,
    onOpenFinalOfferPdf: (String, String, String, String) -> Unit,
    onSendSapIdoc: (String, String) -> Unit,
    now: () -> Long = System::currentTimeMillis,
    onInspect: (LocalOrder) -> Unit = {},
) {
    // Coroutines launched here are cancelled when the screen leaves the composition, so server
    // calls end with it.
    val serverScope = rememberCoroutineScope()
    // The board filter, kept across recompositions and rewritten as a whole by BoardFilterBar.
    val filter = remember { mutableStateOf(BoardFilter()) }
    // True shows only archived orders, false only the others.
    val archive = remember { mutableStateOf(false) }
    // Filled by runRemoteInboxSync with the server's offer drafts.
    val remoteDrafts = remember { mutableStateMapOf<String, QaShopApi.RemoteOfferDraft>() }
    // Remote offer versions keyed by the order's serverRequestId; a successful publication appends
    // to the list.
    val officeOfferStatus = remember { mutableStateMapOf<String, List<QaShopApi.RemoteOfferVersion>>() }
    // Per-offer text of the last publication attempt, keyed by offerKey; it takes precedence over
    // the remote state on the card.
    val offerSyncState = remember { mutableStateMapOf<String, String>() }
    // Latest published offer per local order id, as picked by RemoteOfferVersionComparator; read
    // by customer cards.
    val publishedOffers = remember { mutableStateMapOf<String, QaShopApi.RemoteOfferVersion?>() }
    // Order awaiting the delete confirmation; null hides the dialog.
    val pendingDelete = remember { mutableStateOf<LocalOrder?>(null) }
    // Offer chosen for publication together with its order; the publication dialog shows while
    // this is set.
    val pendingOfferPublication = remember { mutableStateOf<Pair<LocalOrder, QuoteOfferVersion>?>(null) }
    val offerValidUntil = remember { mutableStateOf("") }
    val confirmTechnicalReview = remember { mutableStateOf(false) }
    val confirmEconomicReview = remember { mutableStateOf(false) }
    val decisionReason = remember { mutableStateOf("") }
    // Order, remote offer version and decision status waiting for confirmation in the decision
    // dialog.
    val decisionDialog = remember { mutableStateOf<Triple<LocalOrder, QaShopApi.RemoteOfferVersion, String>?>(null) }
    val replyOrder = remember { mutableStateOf<LocalOrder?>(null) }
    val replyReason = remember { mutableStateOf<String?>(null) }
    val replyExtra = remember { mutableStateOf<Boolean?>(null) }
    // One line of feedback shown above the list in amber; null hides it.
    val flowMessage = remember { mutableStateOf<String?>(null) }
    // Decisions not yet answered by the server, read once from the store and written back by
    // queueDecisions.
    val pendingDecisions = remember { mutableStateOf(store.loadPendingOfferDecisions()) }
    // Reloaded whenever the order list changes, so invoice flags and delete protection follow the
    // latest state.
    val invoices = remember(orders.value) { store.loadInvoices() }
    // Read once; a null URL hides the SAP button and makes onExportSap do nothing.
    val sapUrl = remember { SapIdocClient.usableUrl(store.loadPricing().sapIdocUrl) }
    // The VAT setting parsed with a comma accepted as decimal mark, "19,0" gives 19.0; text that
    // does not parse gives null, and a null rate stops add-on offers from being created.
    val addOnVatPercent = remember { store.loadPricing().vatPercent.replace(',', '.').toDoubleOrNull() }
    // Add-on feedback text with its outcome; false shows it in amber, and the single value appears
    // on every card.
    val addOnMessage = remember { mutableStateOf<Pair<String, Boolean?>?>(null) }

    // Request number for file names and offer numbers, falling back to the internal id when the
    // number is blank.
    fun requestNo(order: LocalOrder) = order.requestNumber.ifBlank { order.id }

    // Pushes the steps each order took since its server baseline, while a session is open.
    fun push() {
        // Without a session nothing is sent; steps are computed again from the baseline on the
        // next call.
        val session = qaSession.value ?: return
        // Only orders with a server baseline take part; the third argument is true for staff and
        // false for customers.
        val pending = orders.value.mapNotNull { order ->
            orderFlowBaseline.value[order.id]?.let { order.id to OrderSync.steps(it, order, !mode.isCustomer) }
        }
        // Sending runs outside composition; pushOrders gets the shared order sync lock.
        serverScope.launch {
            pushOrders(orderSyncLock, qaServer, session, pending, orders, store, orderFlowBaseline, serverMessage)
        }
    }

    // Saves, records stage changes and pushes, in that order; an order whose id is not in the list
    // leaves the list unchanged rather than adding it.
    fun update(order: LocalOrder) {
        val before = orders.value
        // The list returned by saveOrders becomes the state, so the screen shows what the store
        // kept.
        orders.value = store.saveOrders(orders.value.map { if (it.id == order.id) order else it })
        // The list before the save is compared with the saved one to notice stage changes at
        // now().
        noticeStageChanges(store, before, orders.value, now())
        push()
    }

    // State and store are written together so the queue survives a restart.
    fun queueDecisions(next: List<PendingOfferDecision>) {
        pendingDecisions.value = next
        store.savePendingOfferDecisions(next)
    }

    // Queued decisions go out first, each with its idempotency key; one leaves the queue once the
    // server has answered it, and waits for the next sync while the server cannot be reached.
    fun refreshPublished() {
        val session = qaSession.value ?: return
        serverScope.launch {
            // Only decisions queued under the current shop and customer are sent; others stay
            // queued for their own session.
            pendingDecisions.value.filter { it.shopId == session.shopId && it.customerId == session.customerId }.forEach { pending ->
                val failure = runCatching { withContext(Dispatchers.IO) { qaServer.decide(session, pending) } }.exceptionOrNull()
                // Cancellation is passed on so a cancelled scope stops the loop instead of
                // counting as a server answer.
                if (failure is CancellationException) throw failure
                failure?.let { flowMessage.value = readableServerFailure(it, "Entscheidung") }
                // Removes one equal entry from the current queue; an IOException keeps the
                // decision for the next sync.
                if (failure !is IOException) queueDecisions(pendingDecisions.value - pending)
            }
            // Each order already on the server gets its published versions fetched again; a failed
            // fetch leaves the previous entry in publishedOffers.
            orders.value.filter { it.serverRequestId.isNotBlank() }.forEach { order ->
                runCatching { withContext(Dispatchers.IO) { fetchPublishedOffers(qaServer, session, order.serverRequestId) } }
                    .onSuccess { publishedOffers[order.id] = it.maxWithOrNull(RemoteOfferVersionComparator()) }
            }
        }
    }

    // Incremented by the "Aktualisieren" button; as an effect key it starts a new sync.
    val syncTick = remember { mutableStateOf(0) }
    // A new session or tick cancels the running sync and starts another one.
    LaunchedEffect(qaSession.value, syncTick.value) {
        // Nothing to sync without a session.
        val session = qaSession.value ?: return@LaunchedEffect
        runCatching {
            runRemoteInboxSync(
                session, qaServer, orderSyncLock, store, orders, orderFlowBaseline, serverMessage,
                remoteDrafts, officeOfferStatus,
            )
        }.onFailure { if (it is CancellationException) throw it; serverMessage.value = readableServerFailure(it, "Abgleich") }
        // Customers also send queued decisions and reload published offers after the inbox sync.
        if (session.role == "CUSTOMER") refreshPublished()
    }

    // Visibility by mode and user first, then the archive toggle, then the scope: REQUESTS keeps
    // non-orders, ORDERS keeps orders, ALL keeps both.
    val scoped = AppAuth.visibleOrders(orders.value, mode, user).filter { order ->
        OrderArchive.isArchived(order) == archive.value && when (scope) {
            DesktopOrderScope.ALL -> true
            DesktopOrderScope.REQUESTS -> !OrderFlow.isOrder(order)
            DesktopOrderScope.ORDERS -> OrderFlow.isOrder(order)
        }
    }
    // Search, period, group, overdue and sort of the board, evaluated at now().
    val board = RequestBoard.apply(scoped, filter.value, now())
    // Owners read the list by technology group; the sort is stable, so the chosen order stays inside a group.
    val displayed = if (mode == UserMode.OWNER) board.sortedBy { RequestBoard.techGroup(it).ordinal } else board
    // The approved file's hash against the file as it is now, for each approved order.
    val approvalValidity = remember(orders.value) {
        // Recomputed when the order list changes; each approved order maps to its current file
        // hash and whether it equals the approved hash.
        orders.value.filter { it.technicallyApproved }.associate { order ->
            val current = TechnicalProtocol.fileSha256(order.localFilePath)
            order.id to (current to (current == order.approvedFileSha256))
        }
    }
    // Orders with any invoice in the book, used by the card to keep them from deletion.
    val invoicedIds = invoices.map { it.orderId }.toSet()
    // One row renderer for all rows; the list is handed in twice and each LazyColumn item calls it
    // with its index.
    val itemContent = OrdersScreenItemContent(
        displayed, mode, displayed, approvalValidity,
        onRetrySync = { order ->
            // A customer's order or request that never reached the server is submitted again.
            val session = qaSession.value
            when {
                // Staff, or a customer order already on the server, only needs its pending steps
                // pushed.
                !mode.isCustomer || order.serverRequestId.isNotBlank() -> push()
                // A customer order without server id and without session stays local and the
                // reason is shown.
                session == null -> flowMessage.value = "Nicht übermittelt: Keine Serververbindung."
                // The submission holds the order sync lock, so an inbox sync cannot write back its
                // older copy of the order over the result.
                else -> serverScope.launch { orderSyncLock.withLock {
                    // Results are applied to the order as it is now in the state, not the captured
                    // copy, so edits made during the submission stay; success sets SYNCED and
                    // clears the error.
                    runCatching { withContext(Dispatchers.IO) { submitCustomerOrder(qaServer, session, order) } }
                        .onSuccess { res -> orders.value.firstOrNull { it.id == order.id }?.let { update(it.copy(serverRequestId = res.requestId, serverStatus = res.status, syncStatus = "SYNCED", syncError = "")) } }
                        .onFailure { e -> orders.value.firstOrNull { it.id == order.id }?.let { update(it.copy(syncError = readableServerFailure(e, "Übermittlung"))) } }
                } }
            }
        },
        onExportProtocol = { order ->
            val (id, text) = TechnicalProtocol.buildForOrder(order)
            onSaveText("$id.txt", text)
        },
        onArchive = { order, _ ->
            update(if (OrderArchive.isArchived(order)) OrderArchive.restore(order, now(), actorName) else OrderArchive.archive(order, now(), actorName))
        },
        invoicedOrderIds = invoicedIds,
        onServiceDate = { order -> update(order.copy(serviceDate = LocalDate.now().toString())) },
        onExportErp = { order -> onSaveText("ERP_${requestNo(order)}.csv", OrderErpExporter.csv(order)) },
        onShareErp = { order -> onSaveText("Auftragsblatt_${requestNo(order)}.txt", OrderErpExporter.jobTicket(order)) },
        onExportSap = { order -> sapUrl?.let { onSendSapIdoc(it, OrderErpExporter.sapOrdersIdoc(order)) } },
        addOnVatPercent = addOnVatPercent,
        onOpenAddOnDrawing = { selection ->
            File(selection.drawingPath).takeIf { it.isFile }?.let { onSaveBytes(selection.drawingName, it.readBytes()) }
        },
        onReviewAddOn = { order, selection, confirmed ->
            val addOns = order.addOns
            val review = addOns.review(selection.serviceId).copy(
                state = if (confirmed) AddOnReviewState.CONFIRMED else AddOnReviewState.REJECTED,
                reviewer = actorName, atEpochMs = now(),
            )
            update(order.copy(addOns = addOns.copy(reviews = addOns.reviews.filter { it.serviceId != selection.serviceId } + review)))
        },
        onCreateAddOnOffer = { order ->
            // An add-on offer: the confirmed, priced add-ons as a final offer version with its PDF.
            val offered = AddOnRequests.offered(order.addOns)
            val blocker = OfferRevision.blocker(order, officeOfferStatus[order.serverRequestId].orEmpty().any { it.decisionStatus == "ACCEPTED" })
                ?: AddOnGate.blockers(order.addOns, order.addOns.quote).firstOrNull()?.let { "Angebot gesperrt: $it" }
            val previous = order.offerVersions.lastOrNull()
            val offerNumber = previous?.offerNumber ?: "AN-${requestNo(order).removePrefix("BS-").uppercase()}-01"
            val path = if (blocker != null || offered == null || addOnVatPercent == null) null else onSaveFinalOfferPdf(
                order.id, requestNo(order), offerNumber,
                QuotePdfExporter.addOnOnlyPdfBytes(
                    store.loadCompany(), order.company, order.email, order.addOns, offered, addOnVatPercent, offerNumber, requestNo(order), "",
                ),
            )
            if (path == null || offered == null || addOnVatPercent == null) {
                // The blocker text wins; without a blocker, a missing add-on selection, an
                // unparsed VAT rate or a null path from saving the PDF all give the generic
                // message.
                addOnMessage.value = (blocker ?: "Angebot nicht erstellt: Keine bestätigte Zusatzbearbeitung.") to false
            } else {
                // Evidence of the priced add-ons and VAT at this moment, stored with the offer
                // version.
                val evidence = AddOnRequests.evidence(order, offered, addOnVatPercent, now())
                // The offer number is reused from the last version, or built new, e.g. request
                // "BS-0042" gives "AN-0042-01"; the version counts up from the last one, starting
                // at 1, and is stored as APPROVED with the saved PDF path.
                val offer = QuoteOfferVersion(
                    offerNumber, (previous?.version ?: 0) + 1, "APPROVED", now(), actorName, path, evidence, offered,
                    revisionNote = OfferRevision.note(previous, evidence.grossCents),
                )
                // The new version is added before offerCreated records the event, so both land in
                // one save.
                update(OrderFlow.offerCreated(order.copy(offerVersions = order.offerVersions + offer), now(), actorName, offerNumber))
                // Success message for the card, with the outcome flag true.
                addOnMessage.value = OrderFlow.Events.OFFER_CREATED to true
            }
        },
        addOnMessage = addOnMessage.value,
        officeOfferStatus = officeOfferStatus,
        onReviseOffer = { order ->
            // The revised draft tied to this order: what it changes against the technical release
            // sends the order back to Technik; an unchanged revision only resets the offer decision.
            val draft = store.loadDraft().takeIf { it.pendingRequestId == order.id }
            val changes = draft?.let { OfferRevision.technicalChanges(order, it, TechnicalProtocol.fileSha256(it.localFilePath)) }.orEmpty()
            if (draft == null || changes.isEmpty()) {
                // Without a tied draft or without technical changes, only the offer decision is
                // reset.
                update(OrderFlow.offerRevised(order))
                flowMessage.value = null
            } else {
                // Gross of the revised draft with the current pricing, machines and tools; first
                // holds the totals of the calculation.
                val gross = QuoteCalculator.calculate(draft, store.loadPricing(), store.loadMachines(), store.loadTools()).first.grossCents
                // The order goes back to Technik with the draft and its gross, then the offer is
                // reset as in the plain case.
                update(OrderFlow.offerRevised(OfferRevision.backToTechnik(order, draft, gross, actorName, now())))
                // Names each technical change in the active language, comma separated, in the
                // RECHECK text.
                flowMessage.value = LF(OfferRevision.RECHECK, changes.joinToString(", ") { L(it) })
            }
        },
        publishedOffers = publishedOffers,
        actorName = actorName,
        onUpdate = ::update,
        onExportConfirmation = { order ->
            OrderDocuments.confirmationPdf(order, store.loadCompany())?.let { onSaveBytes(OrderDocuments.fileName(order), it) }
        },
        activeInvoiceOrderIds = orders.value.filter { InvoiceBook.active(invoices, it.id) != null }.map { it.id }.toSet(),
        onInspectFile = { _, _ -> },
        pendingDelete = pendingDelete,
        sapLive = sapUrl != null,
        offerSyncState = offerSyncState,
        onOpenFinalOfferPdf = { order, offer ->
            onOpenFinalOfferPdf(order.id, requestNo(order), offer.offerNumber, offer.pdfRelativePath)
        },
        pendingOfferPublication = pendingOfferPublication,
        offerValidUntil = offerValidUntil,
        confirmTechnicalReview = confirmTechnicalReview,
        confirmEconomicReview = confirmEconomicReview,
        onApprovePrice = { order, shown ->
            OrderFlow.priceApprovedByCustomer(order, now(), actorName, true, order.commerce.releasedGrossCents, shown)
                .onSuccess { update(it); flowMessage.value = null }
                .onFailure { flowMessage.value = it.message }
        },
        pendingDecisions = pendingDecisions.value,
        decisionsEnabled = qaServer.decisionsEnabled,
        onOpenPublishedOffer = { order, remote ->
            val session = qaSession.value
            if (session != null) serverScope.launch {
                // Download runs on IO; mapCatching also routes a failure while saving the bytes to
                // onFailure, and the PDF is opened only when saving returned a path.
                runCatching { withContext(Dispatchers.IO) { downloadOfferPdf(qaServer, session, remote) } }
                    .mapCatching { bytes -> onSaveFinalOfferPdf(order.id, requestNo(order), remote.offerNumber, bytes) }
                    .onSuccess { path -> path?.let { onOpenFinalOfferPdf(order.id, requestNo(order), remote.offerNumber, it) } }
                    .onFailure { flowMessage.value = readableServerFailure(it, "Angebot") }
            }
        },
        decisionReason = decisionReason,
        decisionDialog = decisionDialog,
        onRefreshPublishedOffers = ::refreshPublished,
        onOpenOfferPdf = { order -> onOpenDraftOfferPdf(order.id, requestNo(order), order.offerPdfRelativePath) },
        onInspect = onInspect,
        replyOrder = replyOrder,
        replyReason = replyReason,
        replyExtra = replyExtra,
        flowMessage = flowMessage,
    )

    // Filter, archive toggle, server row, messages and list stacked with 10 dp spacing.
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BoardFilterBar(filter)
        // The archive shows the archived orders instead of the open ones; each can be brought back.
        FilterChip(archive.value, { archive.value = !archive.value }, { Text(L("Archiv")) })
        // The server status row and manual refresh appear only while a session exists.
        if (qaSession.value != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L(serverMessage.value), Modifier.weight(1f), color = OfficeMuted, fontSize = 12.sp)
                // Bumping the tick restarts the sync effect.
                TextButton({ syncTick.value++ }) { Text(L("Aktualisieren")) }
            }
        }
        // Messages are passed through L, so message keys show in the active language.
        flowMessage.value?.let { Text(L(it), color = Amber, fontSize = 13.sp) }
        // Shown above an empty list when filter, scope or archive leave nothing.
        if (displayed.isEmpty()) Text(L("Keine Vorgänge."), color = OfficeMuted)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Keyed by order id so a row keeps its remembered state when sorting or filtering
            // moves it.
            itemsIndexed(displayed, key = { _, order -> order.id }) { index, _ -> itemContent(this, index) }
        }
    }

    // Publication dialog; the validity date is parsed on every recomposition and must be an ISO
    // date such as 2025-06-30.
    pendingOfferPublication.value?.let { (order, offer) ->
        val date = runCatching { LocalDate.parse(offerValidUntil.value.trim()) }.getOrNull()
        // Confirming needs a parsed date and both review boxes ticked.
        AlertDialog(
            onDismissRequest = { pendingOfferPublication.value = null },
            title = { Text(LF("Angebot {0} übertragen", offer.offerNumber)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Free text; only a value LocalDate.parse accepts enables the confirm button.
                    OutlinedTextField(offerValidUntil.value, { offerValidUntil.value = it }, label = { Text(L("Gültig bis (JJJJ-MM-TT)")) })
                    CheckRow(L("Technisch geprüft"), confirmTechnicalReview)
                    CheckRow(L("Kaufmännisch geprüft"), confirmEconomicReview)
                }
            },
            confirmButton = {
                TextButton(
                    enabled = date != null && confirmTechnicalReview.value && confirmEconomicReview.value,
                    onClick = {
                        pendingOfferPublication.value = null
                        val session = qaSession.value
                        val key = offerKey(order, offer.offerNumber, offer.version)
                        if (session == null) {
                            // The dialog is already closed; the card then shows this text for the
                            // offer.
                            offerSyncState[key] = "Nicht übertragen: Keine Serververbindung."
                            return@TextButton
                        }
                        offerSyncState[key] = "Übertragung läuft"
                        serverScope.launch {
                            // The date goes out in ISO form; on success the remote version is
                            // appended for the request, the offer counts as published and the
                            // current copy of the order records the publication.
                            runCatching { withContext(Dispatchers.IO) { publishedFinalOffer(qaServer, session, order, offer, date.toString()) } }
                                .onSuccess { remote ->
                                    officeOfferStatus[order.serverRequestId] =
                                        officeOfferStatus[order.serverRequestId].orEmpty() + remote
                                    // Overrides the running state so the card shows the result.
                                    offerSyncState[key] = "Veröffentlicht"
                                    orders.value.firstOrNull { it.id == order.id }
                                        ?.let { update(OrderFlow.offerPublished(it, now(), actorName, offer.offerNumber)) }
                                }
                                .onFailure { offerSyncState[key] = "Nicht übertragen: " + readableServerFailure(it, "Angebot") }
                        }
                    },
                ) { Text(L("Übertragen")) }
            },
            dismissButton = { TextButton({ pendingOfferPublication.value = null }) { Text(L("Abbrechen")) } },
        )
    }

    // Decision dialog for a customer; a reason field appears for every decision other than
    // ACCEPTED.
    decisionDialog.value?.let { (order, remote, decision) ->
        AlertDialog(
            onDismissRequest = { decisionDialog.value = null },
            title = { Text(L(OfferDecisions.statusLabel(decision))) },
            text = {
                if (decision != "ACCEPTED") {
                    OutlinedTextField(decisionReason.value, { decisionReason.value = it }, label = { Text(L("Begründung")) })
                }
            },
            confirmButton = {
                TextButton({
                    // Closes first; without a session nothing is queued and the choice is dropped.
                    decisionDialog.value = null
                    val session = qaSession.value ?: return@TextButton
                    // A fresh idempotency key per confirmation, plus the offer's PDF hash and the
                    // trimmed reason, identify this decision to the server.
                    val pending = PendingOfferDecision(
                        idempotencyKey = UUID.randomUUID().toString(), shopId = session.shopId,
                        customerId = session.customerId, requestId = remote.requestId, orderId = order.id,
                        offerNumber = remote.offerNumber, version = remote.version, decision = decision,
                        reason = decisionReason.value.trim(), pdfSha256 = remote.pdfSha256, createdAtEpochMs = now(),
                    )
                    flowMessage.value = null
                    // Queued and stored before sending, so the decision survives a failed or
                    // interrupted send.
                    queueDecisions(pendingDecisions.value + pending)
                    // Sends the queue at once instead of waiting for the next sync.
                    refreshPublished()
                }) { Text(L("Senden")) }
            },
            dismissButton = { TextButton({ decisionDialog.value = null }) { Text(L("Abbrechen")) } },
        )
    }

    // Reply dialog; the card prefills the text with the order's existing shop reply.
    replyOrder.value?.let { order ->
        AlertDialog(
            onDismissRequest = { replyOrder.value = null },
            title = { Text(L("Antwort an den Kunden")) },
            text = { OutlinedTextField(replyReason.value.orEmpty(), { replyReason.value = it }) },
            confirmButton = {
                TextButton({
                    replyOrder.value = null
                    val reply = ShopInbox.summary(replyReason.value.orEmpty(), "")
                    // Saved on the order like any other change, which also pushes it.
                    update(order.copy(shopReply = reply))
                    // The reply reaches the customer's notices.
                    store.saveNotices(ShopInbox.merge(store.loadNotices(), listOf(ShopInbox.reply(order, reply, now = now()))))
                }) { Text(L("Speichern")) }
            },
            dismissButton = { TextButton({ replyOrder.value = null }) { Text(L("Abbrechen")) } },
        )
    }

    // Delete confirmation; OrderArchive.delete decides with the invoices whether the order may go.
    pendingDelete.value?.let { order ->
        AlertDialog(
            onDismissRequest = { pendingDelete.value = null },
            title = { Text(LF("Vorgang {0} löschen?", requestNo(order))) },
            confirmButton = {
                TextButton({
                    pendingDelete.value = null
                    // Failure leaves the list untouched and shows the reason.
                    OrderArchive.delete(orders.value, order, invoices)
                        // A request from the server is hidden, so the next sync does not bring it back.
                        .onSuccess { store.hideServerRequest(order.serverRequestId); orders.value = store.saveOrders(it) }
                        .onFailure { flowMessage.value = it.message }
                }) { Text(L("Löschen")) }
            },
            dismissButton = { TextButton({ pendingDelete.value = null }) { Text(L("Abbrechen")) } },
        )
    }
}

/**
 * Checkbox with a label, both toggling the same state.
 */
@Composable
private fun CheckRow(label: String, state: MutableState<Boolean>) {
    // Tapping the label row toggles too, not only the box.
    Row(Modifier.clickable { state.value = !state.value }, verticalAlignment = Alignment.CenterVertically) {
        Checkbox(state.value, { state.value = it })
        Text(label)
    }
}

/** Search, period, office group, overdue only and sort of the board. */
@Composable
private fun BoardFilterBar(filter: MutableState<BoardFilter>) {
    // Each chip builds its new filter from this snapshot and replaces the whole value.
    val f = filter.value
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(
            f.query, { filter.value = f.copy(query = it) },
            label = { Text(L("Suche")) }, singleLine = true, modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Exactly one period chip is selected; choosing one replaces the period.
            BoardPeriod.entries.forEach { p ->
                FilterChip(f.period == p, { filter.value = f.copy(period = p) }, { Text(L(p.label)) })
            }
            // Toggles the overdue restriction independent of the period.
            FilterChip(f.overdueOnly, { filter.value = f.copy(overdueOnly = !f.overdueOnly) }, { Text(L("Überfällig")) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A null group means no office group restriction.
            FilterChip(f.group == null, { filter.value = f.copy(group = null) }, { Text(L("Alle")) })
            OfficeGroup.entries.forEach { g ->
                FilterChip(f.group == g, { filter.value = f.copy(group = g) }, { Text(L(g.label)) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(L("Sortierung"), color = OfficeMuted, fontSize = 12.sp)
            // One sort chip per BoardSort entry; choosing one replaces the sort.
            BoardSort.entries.forEach { s ->
                FilterChip(f.sort == s, { filter.value = f.copy(sort = s) }, { Text(L(s.label)) })
            }
        }
    }
}

/** The body of one order card, with every action the orders list hands in. */
@Composable
internal fun ColumnScope.OrdersScreenCardContent(
    order: LocalOrder,
    mode: UserMode,
    showQuoteEvidence: MutableState<Boolean>,
    onRetrySync: (LocalOrder) -> Unit,
    approvalValid: Boolean,
    currentFileHash: String,
    onExportProtocol: (LocalOrder) -> Unit,
    onArchive: (LocalOrder, String?) -> Unit,
    invoicedOrderIds: Set<String>,
    onServiceDate: (LocalOrder) -> Unit,
    onExportErp: (LocalOrder) -> Unit,
    onShareErp: (LocalOrder) -> Unit,
    onExportSap: (LocalOrder) -> Unit,
    addOnVatPercent: Double?,
    onOpenAddOnDrawing: (AddOnSelection) -> Unit,
    onReviewAddOn: (LocalOrder, AddOnSelection, Boolean) -> Unit,
    onCreateAddOnOffer: (LocalOrder) -> Unit,
    addOnMessage: Pair<String, Boolean?>?,
    officeOfferStatus: Map<String, List<QaShopApi.RemoteOfferVersion>>,
    onReviseOffer: (LocalOrder) -> Unit,
    publishedOffers: Map<String, QaShopApi.RemoteOfferVersion?>,
    actorName: String,
    onUpdate: (LocalOrder) -> Unit,
    onExportConfirmation: (LocalOrder) -> Unit,
    activeInvoiceOrderIds: Set<String>,
    onInspectFile: (LocalOrder, FilePosition) -> Unit,
    pendingDelete: MutableState<LocalOrder?>,
    sapLive: Boolean,
    offerSyncState: Map<String, String>,
    onOpenFinalOfferPdf: (LocalOrder, QuoteOfferVersion) -> Unit,
    pendingOfferPublication: MutableState<Pair<LocalOrder, QuoteOfferVersion>?>,
    offerValidUntil: MutableState<String>,
    confirmTechnicalReview: MutableState<Boolean>,
    confirmEconomicReview: MutableState<Boolean>,
    onApprovePrice: (LocalOrder, OrderConfirmationTexts.Shown) -> Unit,
    pendingDecisions: List<PendingOfferDecision>,
    decisionsEnabled: Boolean,
    onOpenPublishedOffer: (LocalOrder, QaShopApi.RemoteOfferVersion) -> Unit,
    decisionReason: MutableState<String>,
    decisionDialog: MutableState<Triple<LocalOrder, QaShopApi.RemoteOfferVersion, String>?>,
    onRefreshPublishedOffers: () -> Unit,
    onOpenOfferPdf: (LocalOrder) -> Unit,
    onInspect: (LocalOrder) -> Unit,
    replyOrder: MutableState<LocalOrder?>,
    replyReason: MutableState<String?>,
    replyExtra: MutableState<Boolean?>,
    flowMessage: MutableState<String?>,
) {
    // Staff see the workflow, export and review controls; customers see server status, price
    // approval and published offers.
    val staff = !mode.isCustomer
    val stage = OrderFlow.stage(order)
    // binding chooses the label: true shows "Preis", false "Richtwert" for the same amount.
    val (price, binding) = RequestBoard.price(order)
    Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Request number or id on the left, stage on the right in green once the stage is an
        // order.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                order.requestNumber.ifBlank { order.id },
                Modifier.weight(1f), color = OfficeInk, fontWeight = FontWeight.SemiBold,
            )
            Text(L(stage.label), color = if (stage.isOrder) Green else OfficeMuted, fontSize = 13.sp)
        }
        // Company and reference, with blank parts left out.
        Text(listOf(order.company, order.reference).filter { it.isNotBlank() }.joinToString(" · "), color = OfficeInk)
        // When the order last changed, who set the last step (from the log) and how many files it carries.
        Text(
            listOf(
                LF("Letzte Änderung {0}", DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(RequestBoard.lastChange(order)))),
                RequestBoard.responsible(order),
                LF("{0} Dateien", RequestBoard.fileCount(order).toString()),
            ).filter { it.isNotBlank() }.joinToString(" · "),
            color = OfficeMuted, fontSize = 12.sp,
        )
        // Pieces, materials, thicknesses and price, blanks dropped, joined with " · ".
        Text(
            listOf(
                LF("{0} Stk", RequestBoard.pieces(order).toString()),
                RequestBoard.materials(order),
                RequestBoard.thicknesses(order),
                LF(if (binding) "Preis {0}" else "Richtwert {0}", QuoteCalculator.euro(price)),
            ).filter { it.isNotBlank() }.joinToString(" · "),
            color = OfficeMuted, fontSize = 13.sp,
        )
        // One line per file position with its quantity.
        order.positions.forEach { position ->
            Text("${position.fileName} · ${position.quantity} Stk", color = OfficeMuted, fontSize = 12.sp)
        }
        // Only orders whose sync failed get the error text and a resend button.
        if (order.syncStatus == "ERROR") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(LF("Nicht mit dem Server abgeglichen: {0}", order.syncError), Modifier.weight(1f), color = Amber, fontSize = 12.sp)
                TextButton(RetrySyncAction(onRetrySync, order)) { Text(L("Erneut senden")) }
            }
        }
        // Text of the latest cancellation confirmation, if any.
        order.commerce.confirmations.lastOrNull { it.kind == "CANCELLED" }?.let { Text(it.text, color = OfficeMuted, fontSize = 12.sp) }
        // Invoice number only while the order has an active invoice.
        if (order.id in activeInvoiceOrderIds) Text(LF("Rechnung {0}", order.invoiceNumber), color = OfficeMuted, fontSize = 12.sp)
        // Green "Technisch freigegeben" when the hash still matches or no current hash is known;
        // amber re-check hint when the file hash differs.
        if (staff && order.technicallyApproved) {
            Text(
                L(if (approvalValid || currentFileHash.isBlank()) "Technisch freigegeben" else "Datei geändert – Freigabe neu prüfen"),
                color = if (approvalValid || currentFileHash.isBlank()) Green else Amber, fontSize = 12.sp,
            )
        }
        if (staff) {
            // No next step for cancelled or shipped orders.
            if (!OrderFlow.isCancelled(order) && order.status != OrderStatus.SHIPPED) {
                val target = nextStatus(order)
                // A blocker disables the step and is shown next to it.
                val blocker = OrderFlow.blocker(order, target)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(
                        onClick = {
                            OrderFlow.advance(order, target, System.currentTimeMillis(), actorName)
                                .onSuccess { onUpdate(it); flowMessage.value = null }
                                .onFailure { flowMessage.value = it.message }
                        },
                        enabled = blocker == null,
                    ) { Text(LF("Weiter: {0}", L(target.label))) }
                    blocker?.let { Text(L(it), color = OfficeMuted, fontSize = 12.sp) }
                }
            }
            if (!OrderFlow.isCancelled(order)) {
                // Which shop step dialog is open for this order; remembered per order id, null
                // when closed.
                val shopStep = remember(order.id) { mutableStateOf<ShopOrderStep?>(null) }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Recording the commission is offered only while commissionedAt is 0.
                    if (order.commerce.commissionedAt == 0L) TextButton({ shopStep.value = ShopOrderStep.RECORD }) { Text(L(ShopOrderStep.RECORD.button)) }
                    if (OrderFlow.priceApprovalPending(order)) {
                        TextButton({ shopStep.value = ShopOrderStep.PRICE_APPROVAL }) { Text(L(ShopOrderStep.PRICE_APPROVAL.button)) }
                    }
                    // Cancelling is offered until the order is shipped.
                    if (order.status != OrderStatus.SHIPPED) TextButton({ shopStep.value = ShopOrderStep.CANCEL }) { Text(L(ShopOrderStep.CANCEL.button)) }
                }
                // A completed step saves the order, closes the dialog and clears the flow message.
                shopStep.value?.let { step ->
                    ShopOrderStepDialog(step, order, actorName, { shopStep.value = null }) { onUpdate(it); shopStep.value = null; flowMessage.value = null }
                }
            }
            // Protocol, ERP and job ticket exports for every staff card.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                TextButton(ExportProtocolAction(onExportProtocol, order)) { Text(L("Protokoll")) }
                TextButton({ onExportErp(order) }) { Text(L("ERP-CSV")) }
                TextButton({ onShareErp(order) }) { Text(L("Auftragsblatt")) }
                // Only when a usable SAP IDoc URL is configured.
                if (sapLive) TextButton({ onExportSap(order) }) { Text(L("An SAP senden")) }
                // Order confirmation PDF only once the request is an order.
                if (OrderFlow.isOrder(order)) TextButton({ onExportConfirmation(order) }) { Text(L("Auftragsbestätigung")) }
            }
            // The request's part in the draft: Technik checks it, the office quotes it.
            TextButton({ onInspect(order) }) { Text(L("Teil öffnen")) }
            // Draft offer PDF only when one was saved.
            if (order.offerPdfRelativePath.isNotBlank()) {
                TextButton({ onOpenOfferPdf(order) }) { Text(L("Angebotsentwurf öffnen")) }
            }
            // Remote versions of this order's request; empty when it has no server id or none were
            // loaded.
            val remotes = officeOfferStatus[order.serverRequestId].orEmpty()
            // Each local offer version finds its remote copy by number and version, latest by
            // comparator; local sync text wins over "Veröffentlicht", and a remote decision other
            // than OPEN counts as decided.
            order.offerVersions.forEach { offer ->
                val remote = remotes.filter { it.offerNumber == offer.offerNumber && it.version == offer.version }
                    .maxWithOrNull(RemoteOfferVersionComparator())
                val state = offerSyncState[offerKey(order, offer.offerNumber, offer.version)]
                    ?: remote?.let { "Veröffentlicht" }
                OfferVersionCardContent(
                    offer, remote != null && remote.decisionStatus != "OPEN", order, state, onOpenFinalOfferPdf,
                    L(if (offer.approvalStatus == "APPROVED") "freigegeben" else "Entwurf"), remote,
                    pendingOfferPublication, offerValidUntil, confirmTechnicalReview, confirmEconomicReview,
                )
            }
            // An acceptance of any remote version is handed to canRevise.
            val acceptedOnServer = remotes.any { it.decisionStatus == "ACCEPTED" }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                if (order.offerVersions.isNotEmpty() && OfferRevision.canRevise(order, acceptedOnServer)) {
                    TextButton({ onReviseOffer(order) }) { Text(L("Angebot überarbeiten")) }
                }
                // Opens the reply dialog with the current reply as starting text.
                TextButton({
                    replyOrder.value = order
                    replyReason.value = order.shopReply
                    replyExtra.value = null
                }) { Text(L("Antworten")) }
                // Service date is offered only for orders that have none yet.
                if (order.serviceDate.isBlank() && OrderFlow.isOrder(order)) {
                    TextButton({ onServiceDate(order) }) { Text(L("Leistungsdatum setzen")) }
                }
                // One button archives or restores depending on the current archive state.
                TextButton({ onArchive(order, null) }) { Text(L(if (OrderArchive.isArchived(order)) "Aus dem Archiv holen" else "Archivieren")) }
                // Protected orders, such as invoiced ones, get no delete button.
                if (!OrderArchive.isProtected(order, invoicedOrderIds)) {
                    TextButton({ pendingDelete.value = order }) { Text(L("Löschen")) }
                }
            }
        } else {
            // Server status label, which also depends on whether a published offer is known.
            if (order.serverRequestId.isNotBlank()) {
                Text(L(QaShopApi.requestStatusLabel(order.serverStatus, publishedOffers[order.id] != null)), color = OfficeMuted, fontSize = 12.sp)
            }
            // Price change text: the first amount is the released gross, the second the larger of
            // commissioned gross and approved price, e.g. 100000 and 110000 cents give 110000.
            if (OrderFlow.priceApprovalPending(order)) {
                val c = order.commerce
                val shown = OrderConfirmationTexts.german(
                    OrderConfirmationTexts.PRICE_CHANGE_V1,
                    QuoteCalculator.euro(c.releasedGrossCents),
                    QuoteCalculator.euro(maxOf(c.commissionedGrossCents, c.approvedPriceCents)),
                )
                // Confirmation checkbox state, remembered per order id.
                val confirmed = remember(order.id) { mutableStateOf(false) }
                PriceApprovalContent(shown, confirmed, onApprovePrice, order)
            }
            // Published offer card with the queued decision for the same request, offer number and
            // version, if any.
            publishedOffers[order.id]?.let { remote ->
                PublishedOfferCard(
                    remote,
                    pendingDecisions.firstOrNull {
                        it.requestId == remote.requestId && it.offerNumber == remote.offerNumber && it.version == remote.version
                    },
                    decisionsEnabled, onOpenPublishedOffer, order, L(OfferDecisions.statusLabel(remote.decisionStatus)),
                    decisionReason, decisionDialog, onRefreshPublishedOffers,
                )
            }
            // The shop's reply, shown to the customer when not blank.
            if (order.shopReply.isNotBlank()) Text(LF("Antwort des Betriebs: {0}", order.shopReply), color = OfficeInk, fontSize = 13.sp)
        }
        // One row per add-on selection with its review.
        order.addOns.selections.forEach { selection ->
            val review = order.addOns.review(selection.serviceId)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The name of the order's calculated quote line (kind or own name), else the service id.
                val line = order.addOns.quote?.lines?.firstOrNull { it.serviceId == selection.serviceId }
                // Falls back to the service id when no calculated line matches.
                Text(line?.let(::addOnLineName) ?: selection.serviceId, Modifier.weight(1f), color = OfficeInk, fontSize = 13.sp)
                if (selection.drawingPath.isNotBlank()) {
                    TextButton({ onOpenAddOnDrawing(selection) }) { Text(L("Zeichnung")) }
                }
                if (staff) {
                    // Current review state, shown as offen, bestätigt or abgelehnt.
                    val state = review.state
                    // Ticked only when the review holds every check the gate requires.
                    val ticked = review.checks.containsAll(AddOnGate.requiredChecks(order.addOns))
                    Text(L(when (state) { AddOnReviewState.OPEN -> "offen"; AddOnReviewState.CONFIRMED -> "bestätigt"; AddOnReviewState.REJECTED -> "abgelehnt" }), color = OfficeMuted, fontSize = 12.sp)
                    // Confirming is offered until confirmed and enabled only when all required
                    // checks are ticked.
                    if (state != AddOnReviewState.CONFIRMED) TextButton({ onReviewAddOn(order, selection, true) }, enabled = ticked) { Text(L("Bestätigen")) }
                    // Rejecting is offered until rejected, with no check required.
                    if (state != AddOnReviewState.REJECTED) TextButton({ onReviewAddOn(order, selection, false) }) { Text(L("Ablehnen")) }
                }
            }
            // The reviewer's checks are kept in the selection's review; confirming waits for the required ones.
            if (staff && review.state != AddOnReviewState.CONFIRMED) {
                // Checks are shown only while the selection is not confirmed.
                FlowRow {
                    AddOnGate.requiredChecks(order.addOns).forEach { check ->
                        val tick = { on: Boolean ->
                            val next = review.copy(checks = if (on) review.checks + check else review.checks - check)
                            onUpdate(order.copy(addOns = order.addOns.copy(reviews = order.addOns.reviews.filter { it.serviceId != selection.serviceId } + next)))
                        }
                        // The label row toggles the check as the box does.
                        Row(Modifier.clickable { tick(check !in review.checks) }, verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(check in review.checks, tick)
                            Text(L(check.label), fontSize = 12.sp)
                        }
                    }
                }
            }
        }
        // Staff see the offered add-on gross and the offer button once the order has add-ons.
        if (staff && !order.addOns.isEmpty) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Gross of the offered add-ons with the configured VAT rate; no amount when
                // nothing is offered.
                AddOnRequests.offered(order.addOns)?.let {
                    Text(QuoteCalculator.euro(AddOnTotals.of(0, 0, it, addOnVatPercent).grossCents), color = OfficeMuted, fontSize = 12.sp)
                }
                // Creates the add-on offer; its outcome appears through addOnMessage.
                TextButton({ onCreateAddOnOffer(order) }) { Text(L("Zusatzangebot erstellen")) }
            }
        }
        // Amber only for a false outcome; null or true shows muted.
        addOnMessage?.let { (text, ok) -> Text(L(text), color = if (ok == false) Amber else OfficeMuted, fontSize = 12.sp) }
        // The calculation toggle appears only when the order carries quote evidence.
        if (order.quoteEvidence.isNotEmpty()) {
            TextButton({ showQuoteEvidence.value = !showQuoteEvidence.value }) {
                Text(L(if (showQuoteEvidence.value) "Kalkulation ausblenden" else "Kalkulation zeigen"))
            }
            if (showQuoteEvidence.value) {
                // One bullet per work step of the calculation, localized through LR.
                RequestBoard.workSteps(order).forEach { Text("• " + LR(it), color = OfficeMuted, fontSize = 12.sp) }
            }
        }
    }
}
