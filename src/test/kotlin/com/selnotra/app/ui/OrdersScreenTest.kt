package com.selnotra.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.selnotra.app.data.OfferPdfStorage
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.OrderErpExporter
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.data.SapIdocClient
import com.selnotra.app.data.ShopServerProcess
import com.selnotra.app.domain.AddOnKind
import com.selnotra.app.domain.AddOnLine
import com.selnotra.app.domain.AddOnLineState
import com.selnotra.app.domain.AddOnOrder
import com.selnotra.app.domain.AddOnQuote
import com.selnotra.app.domain.AddOnReviewCheck
import com.selnotra.app.domain.AddOnSelection
import com.selnotra.app.domain.AddOnUnit
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OfferRevision
import com.selnotra.app.domain.OrderArchive
import com.selnotra.app.domain.OrderCommerce
import com.selnotra.app.domain.OrderFlow
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.StatusLogEntry
import com.selnotra.app.domain.UserMode
import java.io.File
import java.security.KeyStore
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlinx.coroutines.sync.Mutex
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class OrdersScreenTest {
    @TempDir
    lateinit var dir: File

    private val customer = AppUser("k1", "kunde", "h", "s", AppUserRole.CUSTOMER)
    private val commissioned = OrderCommerce(commissionedAt = 1_000L, commissionedGrossCents = 10_000L, commissionedPriceBinding = true)

    private fun order(id: String, company: String, createdAt: Long, commerce: OrderCommerce = OrderCommerce()) =
        ShopServerProcess.order(File(dir, "teil.dxf"), id).copy(
            requestNumber = id, company = company, createdAt = createdAt, commerce = commerce, ownerUserId = customer.id,
        )

    @Composable
    private fun Screen(
        store: OfflineStore,
        orders: MutableState<List<LocalOrder>>,
        mode: UserMode,
        api: QaShopApi = QaShopApi("http://127.0.0.1:9"),
        session: MutableState<QaShopApi.Session?> = mutableStateOf(null),
        onSaveText: (String, String) -> Unit = { _, _ -> },
        onSaveFinalOfferPdf: (String, String, String, ByteArray) -> String? = { _, _, _, _ -> null },
        onOpenFinalOfferPdf: (String, String, String, String) -> Unit = { _, _, _, _ -> },
        onSendSapIdoc: (String, String) -> Unit = { _, _ -> },
        message: MutableState<String> = mutableStateOf(""),
    ) = OrdersScreen(
        store, orders, mode, customer, DesktopOrderScope.ALL, "chef", api, session, Mutex(),
        mutableStateOf(emptyMap()), message, onSaveText, { _, _ -> }, { _, _, _ -> },
        onSaveFinalOfferPdf, onOpenFinalOfferPdf, onSendSapIdoc, now = { 1_800_000_000_000L },
    )

    private fun SemanticsNodeInteractionsProvider.top(text: String) =
        onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun ordersAreFilteredAndSortedOnTheBoard() = runDesktopComposeUiTest(1400, 2000) {
        val store = OfflineStore(File(dir, "shop"))
        // a newer confirmed order; R-2: an older request nobody answered, so it is overdue.
        val orders = mutableStateOf(store.saveOrders(listOf(order("R-1", "Alpha", 3_000L, commissioned), order("R-2", "Beta", 2_000L))))
        setContent { Screen(store, orders, UserMode.EMPLOYEE) }
        assertTrue(top("R-2") < top("R-1"))
        onNodeWithText("Eingangsdatum").performClick()
        waitForIdle()
        assertTrue(top("R-1") < top("R-2"))
        onNodeWithText("Bestätigte Aufträge").performClick()
        onNodeWithText("R-2").assertDoesNotExist()
        // The second "Alle" is the group's (the first is the period's).
        onAllNodes(hasText("Alle"))[1].performClick()
        onNodeWithText("Suche").performTextInput("Beta")
        onNodeWithText("R-1").assertDoesNotExist()
        onNodeWithText("R-2").assertExists()
    }

    @Test
    fun anOrderMovesThroughItsStatusesAndARequestStaysBlocked() = runDesktopComposeUiTest(1400, 2000) {
        val store = OfflineStore(File(dir, "shop"))
        val released = order("R-1", "Alpha", 3_000L, commissioned).copy(technicallyApproved = true, status = OrderStatus.RELEASED)
        val orders = mutableStateOf(store.saveOrders(listOf(released, order("R-2", "Beta", 2_000L))))
        setContent { Screen(store, orders, UserMode.OWNER) }
        onNodeWithText("Abgeschlossen (1)").assertExists()
        onNodeWithText(OrderFlow.NOT_AN_ORDER).assertExists()
        for (next in listOf("In Produktion", "Versandbereit", "Versendet")) {
            onNode(hasText("Weiter: $next") and isEnabled()).performClick()
            waitForIdle()
        }
        val stored = store.loadOrders().first { it.id == "R-1" }
        assertEquals(OrderStatus.SHIPPED, stored.status)
        assertEquals(3, stored.commerce.log.count { it.event == OrderFlow.Events.STATUS_CHANGED })
        assertEquals(OrderStatus.REQUESTED, store.loadOrders().first { it.id == "R-2" }.status)
        onNodeWithText("Weiter: In Produktion").assertIsNotEnabled()
    }

    @Test
    fun theCustomerApprovesARaisedPriceOnlyAfterTickingTheCheck() = runDesktopComposeUiTest(1400, 2000) {
        val store = OfflineStore(File(dir, "shop"))
        val raised = order("R-1", "Alpha", 3_000L, commissioned.copy(releasedGrossCents = 12_000L))
        val orders = mutableStateOf(store.saveOrders(listOf(raised)))
        setContent { Screen(store, orders, UserMode.CUSTOMER) }
        onNodeWithText("Preis prüfen & freigeben").assertIsNotEnabled()
        onNodeWithText("Ich habe den geänderten Preis geprüft.").performClick()
        onNodeWithText("Preis prüfen & freigeben").performClick()
        waitForIdle()
        val stored = store.loadOrders().single()
        assertEquals(12_000L, stored.commerce.approvedPriceCents)
        assertFalse(OrderFlow.priceApprovalPending(stored))
        assertEquals("PRICE_CHANGE", stored.commerce.confirmations.single().kind)
        onNodeWithText("Preis prüfen & freigeben").assertDoesNotExist()
    }

    @Test
    fun aCustomersOrderThatWasNotSentIsSentAgainFromItsCard() = runDesktopComposeUiTest(1400, 2000) {
        ShopServerProcess().use { server ->
            val store = OfflineStore(File(dir, "shop"))
            val unsent = ShopServerProcess.order(ShopServerProcess.dxf(dir), "R-1")
                .copy(ownerUserId = customer.id, syncStatus = "ERROR", syncError = "Nicht übermittelt: Keine Serververbindung.")
            val orders = mutableStateOf(store.saveOrders(listOf(unsent)))
            setContent { Screen(store, orders, UserMode.CUSTOMER, server.api, mutableStateOf(server.api.login("kunde", "geheim123"))) }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("geladen", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Nicht mit dem Server abgeglichen: Nicht übermittelt: Keine Serververbindung.").assertExists()
            onNodeWithText("Erneut senden").performClick()
            waitUntil(timeoutMillis = 10_000) { store.loadOrders().single().syncStatus == "SYNCED" }
            val received = server.api.listCustomerRequests(server.api.login("chef", "geheim123")).single()
            assertEquals(store.loadOrders().single().serverRequestId, received.requestId)
            onNodeWithText("Erneut senden").assertDoesNotExist()
        }
    }

    @Test
    fun aFinalOfferIsPublishedToTheShopServerAndTheCustomerOpensItsPdf() = runDesktopComposeUiTest(1400, 2000) {
        ShopServerProcess().use { server ->
            val api = server.api
            val customerSession = api.login("kunde", "geheim123")
            api.submit(customerSession, ShopServerProcess.order(ShopServerProcess.dxf(dir)))
            val store = OfflineStore(File(dir, "shop"))
            val orders = mutableStateOf(store.loadOrders())
            val session = mutableStateOf<QaShopApi.Session?>(api.login("chef", "geheim123"))
            val mode = mutableStateOf(UserMode.OWNER)
            var saved: ByteArray? = null
            var opened: String? = null
            setContent {
                Screen(
                    store, orders, mode.value, api, session,
                    onSaveFinalOfferPdf = { _, _, _, bytes -> saved = bytes; "offer-pdfs/final.pdf" },
                    onOpenFinalOfferPdf = { _, _, offerNo, path -> opened = "$offerNo $path" },
                )
            }
            // The inbox sync of the open session brings the customer's request in.
            waitUntil(timeoutMillis = 15_000) { orders.value.isNotEmpty() }
            runOnIdle {
                orders.value = store.saveOrders(orders.value.map { it.copy(offerVersions = listOf(ShopServerProcess.offer("AN-00042-01", 1, 20_000L))) })
            }
            onNodeWithText("Angebot übertragen").performClick()
            onNodeWithText("Übertragen").assertIsNotEnabled()
            onNodeWithText("Gültig bis (JJJJ-MM-TT)").performTextInput("2099-12-31")
            onNodeWithText("Technisch geprüft").performClick()
            onNodeWithText("Kaufmännisch geprüft").performClick()
            onNodeWithText("Übertragen").performClick()
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("Angebot wurde übertragen.")).fetchSemanticsNodes().isNotEmpty() }
            val order = orders.value.single()
            assertEquals("PUBLISHED", api.getOfferVersions(session.value!!, order.serverRequestId).single().status)
            assertTrue(store.loadOrders().single().commerce.log.any { it.event == OrderFlow.Events.OFFER_PUBLISHED })

            // The customer signs in on the same data, sees the published offer and opens its PDF.
            runOnIdle {
                orders.value = store.saveOrders(orders.value.map { it.copy(ownerUserId = customer.id) })
                mode.value = UserMode.CUSTOMER
                session.value = customerSession
            }
            waitUntil(timeoutMillis = 15_000) { onAllNodes(hasText("PDF öffnen")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("PDF öffnen").performClick()
            waitUntil(timeoutMillis = 15_000) { opened != null }
            assertEquals("AN-00042-01 offer-pdfs/final.pdf", opened)
            assertEquals("%PDF-", String(saved!!.copyOfRange(0, 5)))
        }
    }

    @Test
    fun aDeletedServerRequestStaysAwayAfterTheNextSync() = runDesktopComposeUiTest(1400, 2000) {
        ShopServerProcess().use { server ->
            val api = server.api
            val requestId = api.submit(api.login("kunde", "geheim123"), ShopServerProcess.order(ShopServerProcess.dxf(dir))).requestId
            val store = OfflineStore(File(dir, "shop"))
            val orders = mutableStateOf(store.loadOrders())
            val message = mutableStateOf("")
            setContent { Screen(store, orders, UserMode.EMPLOYEE, api, mutableStateOf(api.login("chef", "geheim123")), message = message) }
            waitUntil(timeoutMillis = 15_000) { orders.value.isNotEmpty() }
            onNodeWithText("Löschen").performClick()
            onAllNodes(hasText("Löschen")).onLast().performClick()
            assertEquals(setOf(requestId), store.hiddenServerRequests())
            runOnIdle { message.value = "" }
            onNodeWithText("Aktualisieren").performClick()
            waitUntil(timeoutMillis = 15_000) { message.value.isNotEmpty() }
            assertTrue(orders.value.isEmpty() && store.loadOrders().isEmpty())
        }
    }

    @Test
    fun anArchivedOrderIsShownInTheArchiveAndBroughtBack() = runDesktopComposeUiTest(1400, 2000) {
        val store = OfflineStore(File(dir, "shop"))
        val orders = mutableStateOf(store.saveOrders(listOf(order("R-1", "Alpha", 3_000L))))
        setContent { Screen(store, orders, UserMode.EMPLOYEE) }
        onNodeWithText("Archivieren").performClick()
        onNodeWithText("R-1").assertDoesNotExist()
        onNodeWithText("Archiv").performClick()
        onNodeWithText("Aus dem Archiv holen").performClick()
        onNodeWithText("R-1").assertDoesNotExist()
        onNodeWithText("Archiv").performClick()
        onNodeWithText("R-1").assertExists()
        val restored = store.loadOrders().single()
        assertFalse(OrderArchive.isArchived(restored))
        assertEquals(listOf(OrderArchive.ARCHIVED, OrderArchive.RESTORED), restored.commerce.log.map { it.event })
    }

    @Test
    fun revisingAReleasedOffersDraftWithAnotherThicknessSendsItBackToTechnik() = runDesktopComposeUiTest(1400, 2000) {
        val store = OfflineStore(File(dir, "shop"))
        val released = order("R-1", "Alpha", 3_000L, commissioned).copy(
            technicallyApproved = true, status = OrderStatus.RELEASED, offerVersions = listOf(ShopServerProcess.offer("AN-1", 1, 20_000L)),
        )
        val orders = mutableStateOf(store.saveOrders(listOf(released)))
        // The office's draft of this order, unchanged against the release.
        store.saveDraft(QuoteDraft(material = "S235", thicknessMm = "3", quantity = "2", pendingRequestId = "R-1"))
        setContent { Screen(store, orders, UserMode.EMPLOYEE) }
        val before = store.loadOrders().single()
        onNodeWithText("Angebot überarbeiten").performClick()
        assertEquals(before, store.loadOrders().single())
        store.saveDraft(store.loadDraft().copy(thicknessMm = "4"))
        onNodeWithText("Angebot überarbeiten").performClick()
        onNodeWithText(OfferRevision.RECHECK.replace("{0}", "Materialstärke")).assertExists()
        val back = store.loadOrders().single()
        assertEquals(Triple(OrderStatus.REVIEW, false, "4"), Triple(back.status, back.technicallyApproved, back.thicknessMm))
        assertEquals(OrderFlow.Events.RELEASE_WITHDRAWN, back.commerce.log.last().event)
        onNodeWithText("Angebot überarbeiten").assertDoesNotExist()
    }

    @Test
    fun aCardShowsWhoActedLastAndWhen() = runDesktopComposeUiTest(1400, 2000) {
        val store = OfflineStore(File(dir, "shop"))
        val log = listOf(StatusLogEntry(1_700_000_100_000L, "Anna", "Angebot erstellt", "", ""), StatusLogEntry(1_700_000_200_000L, "Alpha", "Kundenantwort", "", ""))
        val orders = mutableStateOf(store.saveOrders(listOf(order("R-1", "Alpha", 3_000L, OrderCommerce(log = log)))))
        setContent { Screen(store, orders, UserMode.EMPLOYEE) }
        val last = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(1_700_000_200_000L))
        onNodeWithText("Letzte Änderung $last · Anna · 1 Dateien").assertExists()
    }

    @Test
    fun erpCsvIsSavedAndTheIdocReachesTheSapStandIn() = runDesktopComposeUiTest(1400, 2000) {
        val sap = ProcessBuilder("python3", File("stubs/sap_idoc_server.py").absolutePath, "0", File(dir, "sap").absolutePath)
            .redirectErrorStream(true).start()
        val previous = HttpsURLConnection.getDefaultSSLSocketFactory()
        try {
            val out = sap.inputStream.bufferedReader()
            val url = out.readLine()
            val trustStore = Regex("trustStore=(\\S+)").find(out.readLine())!!.groupValues[1]
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                init(KeyStore.getInstance("PKCS12").apply { File(trustStore).inputStream().use { load(it, "changeit".toCharArray()) } })
            }
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
            val store = OfflineStore(File(dir, "shop"))
            val orders = mutableStateOf(store.saveOrders(listOf(order("R-1", "Alpha", 3_000L, commissioned))))
            val texts = mutableListOf<Pair<String, String>>()
            var sent: Result<Int>? = null
            // Without a usable SAP address the card offers no SAP send.
            val sapUrl = mutableStateOf(false)
            setContent {
                if (sapUrl.value) {
                    Screen(store, orders, UserMode.EMPLOYEE, onSaveText = { n, t -> texts += n to t }, onSendSapIdoc = { u, idoc -> sent = SapIdocClient.post(u, idoc) })
                } else {
                    Screen(store, orders, UserMode.EMPLOYEE)
                }
            }
            onNodeWithText("An SAP senden").assertDoesNotExist()
            store.savePricing(store.loadPricing().copy(sapIdocUrl = url))
            runOnIdle { sapUrl.value = true }
            onNodeWithText("ERP-CSV").performClick()
            assertEquals("ERP_R-1.csv" to OrderErpExporter.csv(orders.value.single()), texts.single())
            onNodeWithText("An SAP senden").performClick()
            assertEquals(201, sent!!.getOrThrow())
            val idoc = File(dir, "sap/idoc-1.xml").readText()
            assertTrue("R-1" in idoc, idoc)
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(previous)
            sap.destroy()
        }
    }

    @Test
    fun confirmedAddOnsBecomeAnAddOnOfferVersion() = runDesktopComposeUiTest(1400, 2000) {
        val store = OfflineStore(File(dir, "shop"))
        val line = AddOnLine("weld", AddOnKind.WELDING, "Schweißen", emptyList(), AddOnUnit.PIECE, "", 4,
            netCents = 10_000L, extraWorkingDays = 2, state = AddOnLineState.PRICED)
        val addOns = AddOnOrder(listOf(AddOnSelection("weld")), customerParts = true, partPieces = "4",
            quote = AddOnQuote(1, "f", listOf(line), 10_000L, 2, complete = true))
        val orders = mutableStateOf(store.saveOrders(listOf(order("BS-00042", "Alpha", 1_000L).copy(addOns = addOns))))
        setContent {
            Screen(store, orders, UserMode.EMPLOYEE, onSaveFinalOfferPdf = { id, request, offer, bytes ->
                OfferPdfStorage.saveFinal(File(dir, "shop"), id, request, offer, bytes)
            })
        }
        // An unreviewed add-on blocks the offer.
        onNodeWithText("Zusatzangebot erstellen").performClick()
        onNodeWithText("Angebot gesperrt: Schweißen: technische Prüfung offen.").assertExists()
        assertTrue(orders.value.single().offerVersions.isEmpty())
        // A single service asks for every check but the combination.
        onNodeWithText(AddOnReviewCheck.COMBINATION.label).assertDoesNotExist()
        AddOnReviewCheck.values().filter { it != AddOnReviewCheck.COMBINATION }.forEach { onNodeWithText(it.label).performClick() }
        onNodeWithText("Bestätigen").performClick()
        onNodeWithText("Zusatzangebot erstellen").performClick()
        val offer = store.loadOrders().single().offerVersions.single()
        assertEquals("AN-00042-01" to 1, offer.offerNumber to offer.version)
        assertEquals(11_900L, offer.calculationEvidence.grossCents)
        assertTrue(File(File(dir, "shop"), offer.pdfRelativePath).isFile)
        assertTrue(store.loadOrders().single().commerce.log.any { it.event == OrderFlow.Events.OFFER_CREATED })
    }

    @Test
    fun theCardNamesARequestsAddOnsAsItsQuoteLinesDo() = runDesktopComposeUiTest(1400, 2000) {
        val store = OfflineStore(File(dir, "shop"))
        fun line(id: String, kind: AddOnKind, name: String) = AddOnLine(id, kind, name, emptyList(), AddOnUnit.PIECE, "", 1, state = AddOnLineState.PRICED)
        val addOns = AddOnOrder(listOf(AddOnSelection("welding"), AddOnSelection("custom-1")), quote = AddOnQuote(1, "f",
            listOf(line("welding", AddOnKind.WELDING, "welding"), line("custom-1", AddOnKind.CUSTOM, "Entgraten von Hand")), 0L, null, complete = true))
        val orders = mutableStateOf(store.saveOrders(listOf(order("BS-00043", "Alpha", 1_000L).copy(addOns = addOns))))
        setContent { Screen(store, orders, UserMode.EMPLOYEE) }
        listOf("Schweißen", "Entgraten von Hand").forEach { onNodeWithText(it).assertExists() }
        listOf("welding", "custom-1").forEach { onNodeWithText(it).assertDoesNotExist() }
    }

    @Test
    fun anOfferAcceptedWhileTheServerIsAwayWaitsInTheQueueAndIsSentOnceItIsBack() = runDesktopComposeUiTest(1400, 2000) {
        ShopServerProcess().use { server ->
            val api = server.api
            val customerSession = api.login("kunde", "geheim123")
            val sent = api.submit(customerSession, ShopServerProcess.order(ShopServerProcess.dxf(dir)))
            val staff = api.login("chef", "geheim123")
            val request = ShopServerProcess.order(File(dir, "halter.dxf")).copy(serverRequestId = sent.requestId, ownerUserId = customer.id)
            api.publishFinalOffer(staff, request, ShopServerProcess.offer("AN-00042-01", 1, 20_000L), "2099-12-31")
            val store = OfflineStore(File(dir, "kunde"))
            val orders = mutableStateOf(store.saveOrders(listOf(request)))
            val reachable = mutableStateOf(true)
            setContent {
                Screen(store, orders, UserMode.CUSTOMER, if (reachable.value) api else QaShopApi("http://127.0.0.1:9"), mutableStateOf(customerSession))
            }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Angebot freigeben")).fetchSemanticsNodes().isNotEmpty() }
            runOnIdle { reachable.value = false }
            onNodeWithText("Angebot freigeben").performClick()
            onNodeWithText("Senden").performClick()
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Entscheidung: Server nicht erreichbar", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText("Ihre Freigabe wird an den Betrieb übertragen.").assertExists()
            onNodeWithText("Angebot freigeben").assertDoesNotExist()
            val queued = store.loadPendingOfferDecisions().single()
            runOnIdle { reachable.value = true }
            onNodeWithText("Status prüfen").performClick()
            waitUntil(timeoutMillis = 10_000) { store.loadPendingOfferDecisions().isEmpty() }
            waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Angenommen", substring = true)).fetchSemanticsNodes().isNotEmpty() }
            assertEquals("ACCEPTED", api.getOfferVersions(staff, sent.requestId).single().decisionStatus)
            // Sent once: the same key again is a replay on the server.
            assertTrue(api.decide(customerSession, queued).replayed)
        }
    }
}
