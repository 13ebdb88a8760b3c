/*
 * These Compose UI tests drive the quote screen, and in places the orders screen beside it, on
 * drafts built from DXF and STEP files written into a per-test temporary directory. Each test
 * renders QuoteScreen with callbacks that record exported files or update a state-held draft, then
 * clicks and types through the UI and checks three things: the draft, the orders stored in
 * OfflineStore, and, where a ShopServerProcess runs, what the server received. Two file-level
 * helpers set up inputs. bindingPlate writes a rectangular DXF plate and seeds the store with
 * machines and confirmed pricing. tubeStep writes a STEP solid of a straight tube. A store must be
 * seeded before any draft is priced against it, because the calculator reads machines, pricing and
 * tools from that store.
 */
package com.selnotra.app.ui

import kotlinx.coroutines.runBlocking
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.AddOnTotals
import com.selnotra.app.domain.AddOnRequests
import com.selnotra.app.domain.AddOnCatalog
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.semantics.SemanticsProperties
import com.selnotra.app.data.CadAnalyzer
import java.time.LocalDate
import com.selnotra.app.domain.ShopParameterApproval
import com.selnotra.app.domain.ProcessScope
import com.selnotra.app.domain.PricingRules
import com.selnotra.app.domain.MaterialRates
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.MachineKind
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.DeliveryDatePlanner
import com.selnotra.app.data.SheetSolid
import com.selnotra.app.data.ReconstructionStepExporter
import com.selnotra.app.data.GoldenDxf
import com.selnotra.app.data.OfferPdfStorage
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.data.ShopServerProcess
import com.selnotra.app.domain.AddOnOrder
import com.selnotra.app.domain.AddOnReviewCheck
import com.selnotra.app.domain.AddOnSelection
import com.selnotra.app.domain.AppScreen
import com.selnotra.app.domain.BomApply
import com.selnotra.app.domain.BomLine
import com.selnotra.app.domain.DeliveryTier
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.OrderConfirmationTexts
import com.selnotra.app.domain.OrderFlow
import com.selnotra.app.domain.QuoteCalculator
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.QuotePipeline
import com.selnotra.app.domain.UserMode
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * The opt-in is needed because runComposeUiTest and the ComposeUiTest receiver used by the helpers
 * are marked experimental.
 */
@OptIn(ExperimentalTestApi::class)
class QuoteScreenTest {
    /**
     * JUnit injects this directory, so every DXF, STEP, PDF and OfflineStore a test creates lives
     * under it and is discarded with it.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Builds the bent U-profile draft shared by several tests from the golden DXF, with material,
     * thickness, quantity and the bending inputs set explicitly.
     */
    private fun importedDxf(): QuoteDraft {
        // Writing the file on every call overwrites any earlier copy in the same directory, so
        // repeated calls within one test start from the same content.
        val file = File(dir, GoldenDxf.FILE_NAME).apply { writeText(GoldenDxf.content) }
        // The asset carries the result of CadAnalyzer.analyzeAsync next to the file's name, path,
        // MIME type and length.
        val asset = ImportedAsset(file.name, file.path, "application/dxf", file.length(), CadAnalyzer.analyzeAsync(file))
        // The copy runs after applyImport, so these hand-set values replace whatever the import
        // put into the draft. The flange chain lists three lengths separated by semicolons, and
        // the direction list gives one sign per bend between them.
        return QuotePipeline.applyImport(QuoteDraft(customerCompany = "Kunde GmbH", customerEmail = "k@example.org"), asset)
            .copy(material = "S235JR", thicknessMm = "2", quantity = "1", flangeChainMm = "30;40;30", bendDirections = "+;+", bendRadiusMm = "2", bendAngleDeg = "90")
    }

    /**
     * Shortcut that seeds the store through bindingPlate with the default laser and returns the
     * imported plate.
     */
    private fun plate(store: OfflineStore) = bindingPlate(dir, store)

    /**
     * Fixing the process scope to CUT keeps bending out of the price. bindingPlate documents that
     * this is the condition under which the plate is priced bindingly.
     */
    private fun cutPlate(asset: ImportedAsset) = QuotePipeline.applyImport(QuoteDraft(customerCompany = "Kunde GmbH", customerEmail = "k@example.org"), asset)
        .copy(material = "S235JR", thicknessMm = "2", quantity = "1", processScope = ProcessScope.CUT)

    /**
     * Reads the node's Text semantics and joins the entries with the default ", " separator, so a
     * price node can be compared as one string before and after an input changes.
     */
    private fun SemanticsNodeInteraction.text() =
        fetchSemanticsNode().config[SemanticsProperties.Text].joinToString { it.text }

    @Test
    fun quantityAndDeliveryTierChangeTheOfficePriceAndItsPdfAndFlatPatternAreSaved() = runComposeUiTest {
        // The draft is held in Compose state, so the onChange lambda passed below both records the
        // new draft and triggers recomposition of the screen.
        var draft by mutableStateOf(importedDxf())
        val store = OfflineStore(File(dir, "store"))
        val saved = mutableListOf<Pair<String, ByteArray>>()
        val texts = mutableListOf<Pair<String, String>>()
        setContent {
            // The fourth argument collects text exports as name and content pairs. The fifth
            // collects byte exports, such as the PDF.
            QuoteScreen(draft, { draft = it }, store, UserMode.EMPLOYEE, { n, t -> texts += n to t }, { n, b -> saved += n to b },
                onComposeMail = { _, _, _ -> }, onCapturePhoto = {})
        }
        // The net price for quantity 1 is recorded first, so each later change can be shown to
        // move it.
        val single = onNodeWithTag("quote-net").text()
        // Exactly one node containing "Material:" must be on screen for the employee view.
        assertEquals(1, onAllNodesWithText("Material:", substring = true).fetchSemanticsNodes().size)
        // Replacing the field's text goes through the screen's onChange. The draft itself must
        // therefore end up with quantity "10", not just the text field.
        onNodeWithTag("Stückzahl").performTextReplacement("10")
        // waitForIdle lets recomposition and the onChange write finish before the draft and the
        // price are read.
        waitForIdle()
        assertEquals("10", draft.quantity)
        val ten = onNodeWithTag("quote-net").text()
        assertNotEquals(single, ten)
        // Choosing the express tier must change both the draft's deliveryTier and the net price
        // relative to the price at quantity 10.
        onNodeWithText("Express", substring = true).performClick()
        waitForIdle()
        assertEquals(DeliveryTier.EXPRESS, draft.deliveryTier)
        assertNotEquals(ten, onNodeWithTag("quote-net").text())
        // The export buttons may lie below the visible area of the scrolling screen, so each is
        // scrolled into view before the click.
        onNodeWithText("Angebot als PDF").performScrollTo().performClick()
        waitForIdle()
        // The PDF name is built from the customer company, with its space turned into an
        // underscore.
        assertEquals("SelnoTra_Kunde_GmbH.pdf", saved.single().first)
        // The first four bytes of any PDF are the "%PDF" header. copyOf(4) takes exactly those
        // bytes.
        assertEquals("%PDF", String(saved.single().second.copyOf(4)))
        onNodeWithText("Abwicklung als DXF").performScrollTo().performClick()
        waitForIdle()
        // The flat pattern is saved as a single text export. DXF files end with an EOF marker,
        // which is why its content is checked for "EOF".
        assertEquals("SelnoTra_U_Profil_abwicklung.dxf", texts.single().first)
        assertTrue(texts.single().second.contains("EOF"))
    }

    /** Opens [button]'s confirmation, ticks it and sends; the send button stays off until the tick. */
    private fun ComposeUiTest.confirmAndSend(button: String, send: String, tick: String) {
        // Every step scrolls first, because the confirmation and its send button can be rendered
        // below the fold.
        onNodeWithText(button).performScrollTo().performClick()
        onNodeWithText(send).performScrollTo().assertIsNotEnabled()
        onNodeWithText(tick).performScrollTo().performClick()
        onNodeWithText(send).performScrollTo().performClick()
    }

    /**
     * The order dialog's send label comes from OrderConfirmationTexts, while the button that opens
     * the dialog is the plain "Bestellen" text. The quote request uses literal labels for both.
     */
    private fun ComposeUiTest.order() = confirmAndSend("Bestellen", OrderConfirmationTexts.ORDER_BUTTON, "Ich bestelle zu diesen Bedingungen.")
    private fun ComposeUiTest.askForQuote() = confirmAndSend("Angebot anfordern", "Anfrage senden", "Ich fordere ein unverbindliches Angebot an.")

    @Test
    fun theStepExportSaysWhyItCannotAndDropsThatOnceItCan() = runComposeUiTest {
        // Blanking both the single bend angle and the per-bend angle list leaves the fold without
        // angles. The STEP export then reports a collision problem instead of writing a file.
        var draft by mutableStateOf(importedDxf().copy(bendAngleDeg = "", bendAnglesDeg = ""))
        val texts = mutableListOf<String>()
        setContent {
            QuoteScreen(draft, { draft = it }, OfflineStore(File(dir, "store")), UserMode.EMPLOYEE, { n, _ -> texts += n }, { _, _ -> },
                onComposeMail = { _, _, _ -> }, onCapturePhoto = {})
        }
        // The first click must show only the reason. The later assertion that texts holds exactly
        // one name proves this click exported nothing.
        onNodeWithText("STEP exportieren").performScrollTo().performClick()
        onNodeWithText("Kein STEP aus diesem Teil: Faltung ist nicht kollisionsfrei – Flansche oder Winkel prüfen", substring = true).assertExists()
        // The draft is replaced directly rather than through the UI; the state write alone
        // recomposes the screen with a 90° angle.
        draft = draft.copy(bendAngleDeg = "90")
        onNodeWithText("STEP exportieren").performScrollTo().performClick()
        waitForIdle()
        assertEquals(listOf("SelnoTra_U_Profil_rekonstruiert.step"), texts)
        // After a successful export, the earlier reason text must be gone from the screen.
        onNodeWithText("Kein STEP", substring = true).assertDoesNotExist()
    }

    @Test
    fun theOfficeOpensARequestFilesItsDraftOfferUnderItsNumberAndOpensItFromTheCard() = runComposeUiTest {
        val store = OfflineStore(File(dir, "store"))
        val file = File(dir, GoldenDxf.FILE_NAME).apply { writeText(GoldenDxf.content) }
        // A single stored order is built by ShopServerProcess.order with "b", which later shows up
        // as the draft's pendingRequestId. It is given the request number BS-2042, which the filed
        // PDF must carry.
        store.saveOrders(listOf(ShopServerProcess.order(file, "b").copy(requestNumber = "BS-2042")))
        // ORDERS and QUOTE with the shared orders, draft and screen, as SelnoTraApp joins them.
        val orders = mutableStateOf(store.loadOrders())
        val draft = mutableStateOf(store.loadDraft())
        // The composition starts on ORDERS. Flipping this state swaps in QuoteScreen in the same
        // setContent, the way the app moves between the two screens.
        val screen = mutableStateOf(AppScreen.ORDERS)
        val opened = mutableListOf<File?>()
        setContent {
            val scope = rememberCoroutineScope()
            // The QuoteScreen's seventh argument files the draft offer PDF with
            // OfferPdfStorage.saveDraft under the request id and number. runCatching turns any
            // failure into a null result instead of a crash.
            if (screen.value == AppScreen.QUOTE) QuoteScreen(
                draft.value, { draft.value = it }, store, UserMode.EMPLOYEE, { _, _ -> }, { _, _ -> },
                { id, no, bytes -> runCatching { OfferPdfStorage.saveDraft(dir, id, bytes, no) }.getOrNull() }, { _, _, _ -> }, {},
                onOrdered = { orders.value = store.loadOrders() },
            ) else OrdersScreen(
                store, orders, UserMode.EMPLOYEE, null, DesktopOrderScope.REQUESTS, "Büro", QaShopApi("http://127.0.0.1:9"),
                mutableStateOf(null), Mutex(), mutableStateOf(emptyMap()), mutableStateOf(""), { _, _ -> }, { _, _ -> },
                { id, no, path -> opened += OfferPdfStorage.resolve(dir, id, path, requestNumber = no) },
                { _, _, _, _ -> null }, { _, _, _, _ -> }, { _, _ -> },
                onInspect = { order -> scope.launch { openRequestPart(order, store, draft, mutableStateOf(1), screen, UserMode.EMPLOYEE) } },
            )
        }
        // Before any draft offer has been filed, the order card must not offer to open one.
        onNodeWithText("Angebotsentwurf öffnen").assertDoesNotExist()
        // onInspect launches openRequestPart on the composition's coroutine scope, so the click
        // returns before the part is loaded into the draft.
        onNodeWithText("Teil öffnen").performScrollTo().performClick()
        // The waitUntil covers that asynchronous open, which ends by setting the screen to QUOTE.
        waitUntil(timeoutMillis = 10_000) { screen.value == AppScreen.QUOTE }
        assertEquals("b", draft.value.pendingRequestId)
        // Filing the draft offer goes through the saveDraft callback above and reports success on
        // the screen.
        onNodeWithText("Angebotsentwurf ablegen").performScrollTo().performClick()
        onNodeWithText("Angebotsentwurf abgelegt", substring = true).assertExists()
        // Back on ORDERS, the card now offers the filed draft. Its open callback resolves the file
        // through OfferPdfStorage.resolve and records it in opened.
        screen.value = AppScreen.ORDERS
        onNodeWithText("Angebotsentwurf öffnen").performScrollTo().performClick()
        // OfferPdfStorage.marks reads the marks embedded in the PDF bytes. The request number
        // given to the stored order must be found under the SelnoTraRequest key.
        assertEquals("BS-2042", OfferPdfStorage.marks(opened.single()!!.readBytes())["SelnoTraRequest"])
    }

    @Test
    fun aCustomerOrdersAPassPartAtABindingPriceWhileAReviewPartOnlyAsksAndGapsHoldTheSendBack() = runComposeUiTest {
        // No qaServer is passed to this QuoteScreen, so every send in this test fails and is
        // stored locally with an error status.
        val store = OfflineStore(File(dir, "store"))
        val asset = plate(store)
        var draft by mutableStateOf(cutPlate(asset))
        // QUOTE without the import's analysis (the check then reads the draft alone: PASS), then with it (thickness unknown: REVIEW).
        var geometry by mutableStateOf<GeometryAnalysis?>(null)
        setContent {
            QuoteScreen(draft, { draft = it }, store, UserMode.CUSTOMER, { _, _ -> }, { _, _ -> },
                onComposeMail = { _, _, _ -> }, onCapturePhoto = {}, importedGeometry = geometry)
        }
        // A customer must not see the laser line of the cost breakdown.
        assertEquals(0, onAllNodesWithText("Laser:", substring = true).fetchSemanticsNodes().size)
        onNodeWithText("Verbindlicher Preis").assertExists()
        // With no geometry yet the part passes the check, so a customer may order it directly at
        // the binding price shown above.
        order()
        // The send fails for lack of a server. The order is still saved locally, and that failure
        // message is what the wait looks for.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Nicht übermittelt: Keine Serververbindung.").fetchSemanticsNodes().isNotEmpty() }
        val ordered = store.loadOrders().single()
        assertEquals(0, onAllNodesWithText("${ordered.id} übermittelt", substring = true).fetchSemanticsNodes().size)
        // An unsent order keeps the ERROR status and an empty server request id.
        assertEquals("ERROR", ordered.syncStatus)
        assertEquals("", ordered.serverRequestId)
        // Exactly one commerce log entry is written, and it is the direct-order event. The
        // recorded confirmation starts with the binding-order wording.
        assertEquals(OrderFlow.Events.DIRECT_ORDER, ordered.commerce.log.single().event)
        assertTrue(ordered.commerce.confirmations.single().text.startsWith("Verbindliche Bestellung"))
        // Handing the screen the import's analysis turns the check to REVIEW. Ordering then
        // disappears and only a non-binding request remains.
        geometry = asset.geometry
        onNodeWithText("Bestellen").assertDoesNotExist()
        onNodeWithText("Angebot anfordern").performScrollTo().performClick()
        onNodeWithText("Unverbindliche Anfrage").assertExists()
        // Each gap holds the request back with the policy's message.
        fun heldBack(message: String) {
            // Each gap must show its own message while the send button stays disabled.
            onNodeWithText(message).assertExists()
            onNodeWithText("Anfrage senden").assertIsNotEnabled()
        }
        // The first gap is the missing confirmation tick.
        heldBack("Bitte bestätigen, dass alle Angaben stimmen.")
        onNodeWithText("Ich fordere ein unverbindliches Angebot an.").performScrollTo().performClick()
        // Ticking the box writes customerConfirmed into the draft through onChange.
        assertTrue(draft.customerConfirmed)
        // Each of the following drafts is built from this fully filled one with a single field
        // emptied, so exactly one gap is shown at a time.
        val filled = draft
        draft = filled.copy(customerCompany = "")
        heldBack("Bitte Firma oder Namen eintragen.")
        // An email that is only a space counts as missing, just like an empty one.
        draft = filled.copy(customerEmail = " ")
        heldBack("Bitte eine gültige E-Mail-Adresse eintragen.")
        draft = filled.copy(quantity = "")
        heldBack("Bitte die Stückzahl eintragen.")
        // None of the held-back attempts stored anything: only the earlier direct order is in the
        // store.
        assertEquals(1, store.loadOrders().size)
        // With a quantity of 3, every gap is closed and the open confirmation can send.
        draft = filled.copy(quantity = "3")
        onNodeWithText("Anfrage senden").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { store.loadOrders().size == 2 }
        waitForIdle()
        // The new request is picked as the order whose id differs from the direct order's id.
        val requested = store.loadOrders().first { it.id != ordered.id }
        assertEquals("ERROR", requested.syncStatus)
        assertEquals(OrderFlow.Events.QUOTE_REQUESTED, requested.commerce.log.single().event)
        onNodeWithText("Nicht übermittelt: Keine Serververbindung.").assertExists()
    }

    @Test
    fun anImportedFlatPlateIsBindingAndOrderableAndABentFileImportedNextIsCutAndBent() = runComposeUiTest {
        // This test never sets a process scope by hand; the import alone must lead to a binding
        // price for the plate.
        val store = OfflineStore(File(dir, "store"))
        // The plate as imported, with no process scope set by hand.
        var draft by mutableStateOf(QuotePipeline.applyImport(QuoteDraft(customerCompany = "Kunde GmbH", customerEmail = "k@example.org"), plate(store))
            .copy(material = "S235JR", thicknessMm = "2", quantity = "1"))
        var mode by mutableStateOf(UserMode.EMPLOYEE)
        setContent {
            QuoteScreen(draft, { draft = it }, store, mode, { _, _ -> }, { _, _ -> }, onComposeMail = { _, _, _ -> }, onCapturePhoto = {})
        }
        onNodeWithText("Verbindlicher Preis").assertExists()
        // Switching the same draft to customer mode must offer direct ordering.
        mode = UserMode.CUSTOMER
        onNodeWithText("Bestellen").performScrollTo().assertExists()
        // The U-profile imported next takes its own scope, not the plate's.
        mode = UserMode.EMPLOYEE
        val profile = File(dir, GoldenDxf.FILE_NAME).apply { writeText(GoldenDxf.content) }
        draft = QuotePipeline.applyImport(draft, ImportedAsset(profile.name, profile.path, "application/dxf", profile.length(), CadAnalyzer.analyzeAsync(profile)))
        onNodeWithText("Biegen:", substring = true).assertExists()
        onNodeWithText("Bearbeitungsumfang nicht festgelegt", substring = true).assertDoesNotExist()
    }

    @Test
    fun aSignedInCustomerOrdersOneDraftAndAsksForAQuoteOnAnotherAtTheShopServer() = runComposeUiTest {
        // use stops the server process when the block ends, even if an assertion fails.
        ShopServerProcess().use { server ->
            val api = server.api
            // This customer session, passed with the api, is what lets QuoteScreen actually
            // submit.
            val session = api.login("kunde", "geheim123")
            val store = OfflineStore(File(dir, "store"))
            var draft by mutableStateOf(cutPlate(plate(store)))
            setContent {
                QuoteScreen(draft, { draft = it }, store, UserMode.CUSTOMER, { _, _ -> }, { _, _ -> },
                    onComposeMail = { _, _, _ -> }, onCapturePhoto = {}, qaServer = api, qaSession = session)
            }
            order()
            // The wait covers the asynchronous submission storing the first order.
            waitUntil(timeoutMillis = 10_000) { store.loadOrders().isNotEmpty() }
            // The second request differs in reference and quantity, so the server side can tell
            // the two apart. Quantity 4 is checked on arrival.
            draft = draft.copy(reference = "Zweites Teil", quantity = "4")
            askForQuote()
            waitUntil(timeoutMillis = 10_000) { store.loadOrders().size == 2 }
            // The two stored orders are told apart by commerce intent: DIRECT for the order, and
            // the other is the quote request.
            val ordered = store.loadOrders().first { it.commerce.intent == "DIRECT" }
            val requested = store.loadOrders().first { it.id != ordered.id }
            // The success message names the request's local id.
            waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("Anfrage ${requested.id} übermittelt").fetchSemanticsNodes().isNotEmpty() }
            // A staff session is needed to list the requests the customers sent.
            val staff = api.login("chef", "geheim123")
            val received = api.listCustomerRequests(staff)
            // Both server request ids recorded locally must be among those the shop lists.
            assertEquals(setOf(ordered.serverRequestId, requested.serverRequestId), received.map { it.requestId }.toSet())
            assertEquals(4, received.first { it.requestId == requested.serverRequestId }.quantity)
            // The shop receives the one as a direct order and the other as a quote request.
            assertEquals(
                mapOf(ordered.serverRequestId to OrderFlow.Events.DIRECT_ORDER, requested.serverRequestId to OrderFlow.Events.QUOTE_REQUESTED),
                received.associate { it.requestId to it.order!!.log.single().event },
            )
            // The amount commissioned on the server must equal the gross amount the customer
            // confirmed locally.
            assertEquals(ordered.grossCents, received.first { it.requestId == ordered.serverRequestId }.order!!.commissionedGrossCents)
            val files = api.downloadCustomerRequestFiles(staff, received.first { it.requestId == ordered.serverRequestId }).files
            // The uploaded file must be byte-identical to the plate DXF that bindingPlate wrote as
            // blech.dxf.
            assertArrayEquals(File(dir, "blech.dxf").readBytes(), files.single().bytes)
            // The direct order keeps the confirmation text the customer ticked, with its amount.
            val record = ordered.commerce.confirmations.single()
            // The stored confirmation text must be exactly what OrderConfirmationTexts.german
            // produces for the same text id with the order's gross formatted by
            // QuoteCalculator.euro.
            assertEquals(OrderConfirmationTexts.german(record.textId, "", "1", QuoteCalculator.euro(ordered.grossCents)).text, record.text)
            assertEquals(ordered.grossCents, record.grossCents)
            assertTrue(OrderFlow.isOrder(ordered))
            assertEquals("QUOTE", requested.commerce.intent)
            // Both orders reached the server, so both are SYNCED locally.
            assertEquals(listOf("SYNCED", "SYNCED"), listOf(ordered.syncStatus, requested.syncStatus))
        }
    }

    @Test
    fun anAddOnWithoutWorkingDaysShowsTheScheduleMessageInsteadOfAnEmptyDate() = runComposeUiTest {
        // The shop's own catalog as it ships: welding has no working days set.
        val draft = importedDxf().copy(addOns = AddOnOrder(listOf(AddOnSelection("welding"))))
        val store = OfflineStore(File(dir, "store"))
        setContent {
            // onChange ignores edits, so the draft stays exactly as built.
            QuoteScreen(draft, {}, store, UserMode.EMPLOYEE, { _, _ -> }, { _, _ -> }, onComposeMail = { _, _, _ -> }, onCapturePhoto = {})
        }
        // The missing processing time is reported in two places on the screen, with no delivery
        // date shown.
        assertEquals(2, onAllNodesWithText("Bearbeitungszeit ist nicht hinterlegt", substring = true).fetchSemanticsNodes().size)
        onNodeWithText("Termin ").assertDoesNotExist()
    }

    @Test
    fun aFileOverTheServersLimitIsNotSentAndTheRefusalNamesTheLimit() = runComposeUiTest {
        // The server is started with a limit of 1,048,576 bytes per file, which is 1024 × 1024,
        // one MB.
        ShopServerProcess("--max-file-bytes", "1048576").use { server ->
            val session = server.api.login("kunde", "geheim123")
            val store = OfflineStore(File(dir, "store"))
            // The plate the customer may order, its file padded past the server's limit.
            val asset = plate(store)
            // The plate's DXF is copied and followed, after its EOF marker, by DXF comment group
            // code 999 and 1,100,000 characters. That pushes the file past the limit while the
            // drawing before EOF stays the same.
            val big = File(dir, "gross.dxf").apply { writeText(File(asset.localPath).readText() + "999\n" + "x".repeat(1_100_000) + "\n") }
            // Only the file fields of the draft point at the oversized copy; the pricing still
            // comes from the plate's import.
            var draft by mutableStateOf(cutPlate(asset).copy(fileName = big.name, localFilePath = big.path, fileSizeBytes = big.length()))
            setContent {
                QuoteScreen(draft, { draft = it }, store, UserMode.CUSTOMER, { _, _ -> }, { _, _ -> },
                    onComposeMail = { _, _, _ -> }, onCapturePhoto = {}, qaServer = server.api, qaSession = session)
            }
            // The refusal names the limit in MB, as derived from the byte count the server
            // reports.
            val limited = "Übermittlung nicht möglich: Eine Datei ist zu groß. Der Server nimmt höchstens 1 MB je Datei an."
            order()
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(limited).fetchSemanticsNodes().isNotEmpty() }
            // The refused order is kept locally with an ERROR status, and the server's list for
            // this customer stays empty.
            assertEquals("ERROR", store.loadOrders().single().syncStatus)
            assertTrue(server.api.listCustomerRequests(session).isEmpty())
            // The server's own refusal code reads the same way with its limit.
            val refusal = runCatching { server.api.submit(session, ShopServerProcess.order(big)) }.exceptionOrNull()!!
            assertEquals("file_too_large", (refusal as QaShopApi.ServerRefusal).code)
            // readableServerFailure turns the file_too_large refusal and the 1,048,576-byte limit
            // into the same text the screen showed.
            assertEquals(limited, readableServerFailure(refusal, "Übermittlung", 1_048_576L))
        }
    }

    /** The shop publishes welding (MIG/MAG, per metre) and grinding (Entgraten, per piece) with their days. */
    private fun publishWeldingAndGrinding(api: QaShopApi) {
        // Starts from the default catalog and changes only welding and grinding. Each option group
        // keeps only the one named option enabled: mig-mag for welding, deburr for grinding. Every
        // other service is left as it is.
        val services = AddOnCatalog().services.map { s ->
            when (s.id) {
                "welding" -> s.copy(enabled = true, unitPriceCents = "1850", processingDays = "2",
                    optionGroups = s.optionGroups.map { g -> g.copy(options = g.options.map { it.copy(enabled = it.id == "mig-mag") }) })
                "grinding" -> s.copy(enabled = true, unitPriceCents = "400", setupCents = "1500", processingDays = "1",
                    optionGroups = s.optionGroups.map { g -> g.copy(options = g.options.map { it.copy(enabled = it.id == "deburr") }) })
                else -> s
            }
        }
        // Publishing needs a staff session; the customer screens below load this catalog.
        api.publishAddOnCatalog(api.login("chef", "geheim123"), AddOnCatalog(services = services), 0, "Schweißen, Schleifen")
    }

    /** The customer's QUOTE on [draft] with the shop's published catalog loaded, as the add-on page loads it. */
    private fun ComposeUiTest.customerQuote(server: ShopServerProcess, store: OfflineStore, draft: MutableState<QuoteDraft>, pdf: File?) {
        // The catalog is loaded into the store with runBlocking before setContent, so the first
        // composition already offers the published services.
        val session = server.api.login("kunde", "geheim123")
        runBlocking { loadCustomerAddOnCatalog(server.api, session, store, mutableStateOf(null)) }
        // onPickDrawing returns the given file, so clicking the drawing field attaches it without
        // a picker; a null pdf attaches nothing.
        setContent {
            QuoteScreen(draft.value, { draft.value = it }, store, UserMode.CUSTOMER, { _, _ -> }, { _, _ -> },
                onComposeMail = { _, _, _ -> }, onCapturePhoto = {}, qaServer = server.api, qaSession = session, onPickDrawing = { pdf })
        }
    }

    @Test
    fun aCustomerAddsWeldingWithADrawingAndGrindingToADxfPartAndTheShopsCardListsThemAtTheQuotedPrice() = runComposeUiTest {
        ShopServerProcess().use { server ->
            publishWeldingAndGrinding(server.api)
            val store = OfflineStore(File(dir, "kunde"))
            // Quantity 4 is the piece count that grinding is charged on.
            val draft = mutableStateOf(cutPlate(plate(store)).copy(quantity = "4"))
            // The '#' in the file name must not survive. The attached drawing is named with an
            // underscore in its place.
            val pdf = File(dir, "Naht#1.pdf").apply { writeBytes("%PDF-1.4\n%%EOF\n".toByteArray()) }
            customerQuote(server, store, draft, pdf)
            onNodeWithText("Schweißen").performScrollTo().performClick()
            onNodeWithText("MIG/MAG").performScrollTo().performClick()
            // The welding amount of 3 is in metres, at the published 1850 cents each.
            onNodeWithTag("welding-amount").performScrollTo().performTextReplacement("3")
            onNodeWithTag("welding-drawing").performScrollTo().performClick()
            onNodeWithText("Schleifen und Entgraten").performScrollTo().performClick()
            onNodeWithText("Entgraten").performScrollTo().performClick()
            waitForIdle()
            val welding = draft.value.addOns.selections.first()
            assertEquals(mapOf("process" to "mig-mag"), welding.options)
            assertEquals("Naht_1.pdf", welding.drawingName)
            // 3 m at 18.50 € and 4 pieces at 4.00 € with 15.00 € setup.
            onNodeWithText("Zusatzbearbeitung " + money(5_550 + 1_600 + 1_500)).assertExists()
            askForQuote()
            waitUntil(timeoutMillis = 10_000) { store.loadOrders().singleOrNull()?.syncStatus == "SYNCED" }
            // The stored request carries that same 8,650-cent net, so the displayed total and the
            // sent quote agree.
            assertEquals(8_650L, store.loadOrders().single().addOns.quote!!.netCents)

            // The shop's ORDERS pull the request: both services, the drawing, the same price once confirmed.
            val shop = OfflineStore(File(dir, "shop"))
            // A separate store stands for the shop side, so its orders come only from what the
            // server delivers.
            val orders = mutableStateOf(emptyList<LocalOrder>())
            // setContent replaces the customer's screen. The orders screen, given a staff session,
            // pulls the request into the empty list.
            setContent {
                OrdersScreen(
                    shop, orders, UserMode.EMPLOYEE, null, DesktopOrderScope.ALL, "chef", server.api,
                    mutableStateOf(server.api.login("chef", "geheim123")), Mutex(), mutableStateOf(emptyMap()), mutableStateOf(""),
                    { _, _ -> }, { _, _ -> }, { _, _, _ -> }, { _, _, _, _ -> null }, { _, _, _, _ -> }, { _, _ -> },
                )
            }
            waitUntil(timeoutMillis = 10_000) { orders.value.isNotEmpty() }
            onNodeWithText("Schweißen").assertExists()
            onNodeWithText("Schleifen und Entgraten").assertExists()
            // Only welding has a drawing, so exactly one drawing link is shown on the card.
            assertEquals(1, onAllNodesWithText("Zeichnung").fetchSemanticsNodes().size)
            // The drawing file on the shop side must hold the same bytes the customer attached.
            assertArrayEquals(pdf.readBytes(), File(orders.value.single().addOns.selections.first().drawingPath).readBytes())
            assertEquals(8_650L, orders.value.single().addOns.quote!!.netCents)
            // Each pass ticks every review check on the first card that still shows them and
            // confirms that card; two passes handle the two services.
            repeat(2) {
                AddOnReviewCheck.values().forEach { onAllNodesWithText(it.label)[0].performScrollTo().performClick() }
                onAllNodesWithText("Bestätigen")[0].performScrollTo().performClick()
            }
            // After both confirmations, the shop shows the gross that AddOnTotals derives from the
            // customer's stored quote, so the confirmed price is the quoted one.
            onNodeWithText(QuoteCalculator.euro(AddOnTotals.of(0, 0, store.loadOrders().single().addOns.quote!!, 19.0).grossCents)).assertExists()
        }
    }

    @Test
    fun aSuppliedPartsRequestIsHeldBackUntilAmountAndPiecesAreGivenAndArrivesAsAddOnOnly() = runComposeUiTest {
        ShopServerProcess().use { server ->
            publishWeldingAndGrinding(server.api)
            val store = OfflineStore(File(dir, "kunde"))
            // This draft has no file at all: the shop is asked only to work on parts the customer
            // brings.
            val draft = mutableStateOf(QuoteDraft(customerCompany = "Muster GmbH", customerEmail = "einkauf@muster.test", reference = "Rahmen"))
            customerQuote(server, store, draft, null)
            onNodeWithText("Schweißen").performScrollTo().performClick()
            onNodeWithText("MIG/MAG").performScrollTo().performClick()
            // Choosing to supply the parts makes the piece count the request's quantity.
            onNodeWithText("Eigene Teile anliefern").performScrollTo().performClick()
            // The parts' piece count is the request's quantity: without it QuoteSendPolicy holds the send back.
            askForQuote()
            onNodeWithText("Bitte die Stückzahl eintragen.").assertExists()
            onNodeWithText("Anfrage senden").assertIsNotEnabled()
            // Five pieces are entered, but the welding amount is still empty.
            onNodeWithTag("part-pieces").performScrollTo().performTextReplacement("5")
            onNodeWithText("Anfrage senden").performScrollTo().performClick()
            // The welding amount is checked only on send, so the request is refused with its own
            // message and nothing is stored.
            onNodeWithText("Schweißen: Menge in Meter angeben.").assertExists()
            assertTrue(store.loadOrders().isEmpty())
            onNodeWithTag("welding-amount").performScrollTo().performTextReplacement("3")
            // The confirmation is opened and ticked again before the second, complete send.
            askForQuote()
            waitUntil(timeoutMillis = 10_000) { store.loadOrders().singleOrNull()?.syncStatus == "SYNCED" }
            // The shop sees exactly one request, flagged as customer-supplied parts, with the 5
            // pieces as its quantity.
            val received = server.api.listCustomerRequests(server.api.login("chef", "geheim123")).single()
            assertTrue(received.addOns.customerParts)
            assertEquals(5, received.quantity)
            // Only welding is selected: 3 metres at 1850 cents is 5,550 cents.
            assertEquals(5_550L, received.addOns.quote!!.netCents)
            val shop = OfflineStore(File(dir, "shop"))
            val orders = mutableStateOf(emptyList<LocalOrder>())
            // The shop's inbox is pulled directly with syncRemoteInbox instead of through the
            // orders screen.
            runBlocking {
                syncRemoteInbox(server.api, Mutex(), shop, orders, mutableStateOf(emptyMap()), mutableStateOf(""),
                    mutableStateMapOf(), mutableStateMapOf(), server.api.login("chef", "geheim123"))
            }
            // The pulled order is add-on only and has no local part file.
            assertTrue(AddOnRequests.isAddOnOnly(orders.value.single()))
            assertEquals("", orders.value.single().localFilePath)
        }
    }

    @Test
    fun aWishDateEarlierThanTheTierAllowsShowsWhenItCanBeMet() = runComposeUiTest {
        // The wish date is two working days from today in the planner's calendar; the assertion
        // shows this is earlier than the draft's tier can deliver.
        val wish = DeliveryDatePlanner.format(DeliveryDatePlanner.afterWorkingDays(2, LocalDate.now(), DeliveryDatePlanner.calendar))
        setContent {
            QuoteScreen(importedDxf().copy(requestedDeliveryDate = wish), {}, OfflineStore(File(dir, "store")), UserMode.CUSTOMER,
                { _, _ -> }, { _, _ -> }, onComposeMail = { _, _, _ -> }, onCapturePhoto = {})
        }
        // Instead of accepting the earlier wish, the customer is shown the earliest date that can
        // be met.
        onNodeWithText("Ihr gewünschter Termin ist nach der aktuellen Berechnung nicht erreichbar. Der früheste voraussichtliche Termin ist der",
            substring = true).assertExists()
    }

    @Test
    fun theOfficesExportsHonourTheStepAnalysis() = runComposeUiTest {
        // A STEP plate with a companion DXF of another size; a tube; the plate without thickness.
        val flat = SheetSolid.Flat(listOf(SheetSolid.V2(0.0, 0.0), SheetSolid.V2(120.0, 0.0), SheetSolid.V2(120.0, 80.0), SheetSolid.V2(0.0, 80.0)), 3.0, 0.33)
        // The cast assumes the build succeeds; any other result fails the test with a
        // ClassCastException.
        val step = File(dir, "platte.stp").apply { writeText((SheetSolid.build(flat) as SheetSolid.Result.Ok).step) }
        // The companion DXF shares the plate's base name but holds the golden U-profile, so its
        // size differs from the STEP plate.
        File(dir, "platte.dxf").writeText(GoldenDxf.content)
        // The tube comes from a test resource; the !! fails the test if the resource is absent.
        val tube = File(dir, "rohr.step").apply { writeText(QuoteScreenTest::class.java.getResource("/tube.step")!!.readText()) }
        fun imported(file: File) = ImportedAsset(file.name, file.path, "model/step", file.length(), CadAnalyzer.analyzeAsync(file))
        // The asset is kept in state so that swapping it recomposes the screen with the new
        // asset's geometry.
        var asset by mutableStateOf(imported(step))
        // Only material and quantity are set by hand; everything else comes from the import.
        var draft by mutableStateOf(QuotePipeline.applyImport(QuoteDraft(material = "S235JR", quantity = "1"), asset))
        val texts = mutableListOf<Pair<String, String>>()
        setContent {
            QuoteScreen(draft, { draft = it }, OfflineStore(File(dir, "store")), UserMode.EMPLOYEE, { n, t -> texts += n to t }, { _, _ -> },
                onComposeMail = { _, _, _ -> }, onCapturePhoto = {}, importedGeometry = asset.geometry)
        }
        onNodeWithText("Abwicklung als DXF").performScrollTo().performClick()
        // The flat pattern export is refused because the companion DXF does not match the STEP
        // sheet.
        onNodeWithText("Keine Abwicklung aus diesem Teil: Zuschnitt-DXF gesperrt: Begleit-DXF weicht vom STEP-Blech ab", substring = true).assertExists()
        // With the thickness blanked, the STEP export names the sheet thickness as its reason.
        draft = draft.copy(thicknessMm = "")
        onNodeWithText("STEP exportieren").performScrollTo().performClick()
        onNodeWithText("Kein STEP aus diesem Teil: Blechdicke").assertExists()
        // Neither refused export reached the text callback.
        assertEquals(emptyList<Pair<String, String>>(), texts)
        asset = imported(tube)
        // The tube draft is built fresh from the import, not from the plate's draft.
        draft = QuotePipeline.applyImport(QuoteDraft(material = "S235JR", quantity = "1"), asset)
        onNodeWithText("STEP exportieren").performScrollTo().performClick()
        // For the tube, the export hands out the original file with an explanatory note.
        onNodeWithText(ReconstructionStepExporter.ORIGINAL_PROFILE_NOTE).assertExists()
        // The file is compared as ISO-8859-1 text, one character per byte, and must be identical
        // to the customer's STEP.
        assertEquals("rohr.step" to tube.readText(Charsets.ISO_8859_1), texts.single())
    }

    @Test
    fun aCustomersOwnRoundAndRectangularTubeStepsGoToTheTubeLaserAreSentAndTheOfficeExportsTheFilesAsSentAndAPlateOpenedNextIsASheetPartAgain() = runComposeUiTest {
        ShopServerProcess().use { server ->
            val store = OfflineStore(File(dir, "kunde"))
            // The store gets both the flat laser and a tube laser, so the calculator can choose
            // between sheet and tube work.
            val plate = bindingPlate(dir, store, listOf(laser, MachineProfile(maker = "Test", model = "Rohrlaser", forceTons = 0,
                workingLengthMm = 6000, kind = MachineKind.TUBE_LASER, laserPowerKw = 3.0, maxThicknessMm = 10.0, maxProfileMm = 200.0,
                hourlyRateCents = "15000")))
            val session = server.api.login("kunde", "geheim123")
            // The staff session is held in state because OrdersScreen takes it as state.
            val staff = mutableStateOf<QaShopApi.Session?>(server.api.login("chef", "geheim123"))
            val shop = OfflineStore(File(dir, "shop"))
            val orders = mutableStateOf(emptyList<LocalOrder>())
            val draft = mutableStateOf(QuoteDraft())
            // The geometry is kept in state so each tube's analysis reaches the customer's screen.
            var geometry by mutableStateOf<GeometryAnalysis?>(null)
            // The customer's QUOTE (on DASHBOARD here), then the shop's ORDERS and QUOTE as SelnoTraApp joins them.
            val screen = mutableStateOf(AppScreen.DASHBOARD)
            val saved = mutableListOf<Pair<String, String>>()
            setContent {
                val scope = rememberCoroutineScope()
                // Three screens share the draft. On ORDERS and QUOTE the shop works on its own
                // store, and QUOTE records STEP exports in saved. Every other screen, here
                // DASHBOARD, shows the customer's QuoteScreen that submits to the server.
                when (screen.value) {
                    AppScreen.ORDERS -> OrdersScreen(
                        shop, orders, UserMode.EMPLOYEE, null, DesktopOrderScope.REQUESTS, "chef", server.api, staff, Mutex(),
                        mutableStateOf(emptyMap()), mutableStateOf(""), { _, _ -> }, { _, _ -> }, { _, _, _ -> }, { _, _, _, _ -> null },
                        { _, _, _, _ -> }, { _, _ -> },
                        onInspect = { order -> scope.launch { openRequestPart(order, shop, draft, mutableStateOf(1), screen, UserMode.EMPLOYEE) } },
                    )
                    AppScreen.QUOTE -> QuoteScreen(draft.value, { draft.value = it }, shop, UserMode.EMPLOYEE, { n, t -> saved += n to t },
                        { _, _ -> }, onComposeMail = { _, _, _ -> }, onCapturePhoto = {})
                    else -> QuoteScreen(draft.value, { draft.value = it }, store, UserMode.CUSTOMER, { _, _ -> }, { _, _ -> },
                        onComposeMail = { _, _, _ -> }, onCapturePhoto = {}, qaServer = server.api, qaSession = session, importedGeometry = geometry)
                }
            }
            // A round tube 60 × 3, its circles in halves split at 0° and 180° (every corner on one line through its axis), and a
            // rectangular one 80 × 50 × 3 with rounded corners.
            val tubes = mapOf(
                "rohr_rund.step" to tubeStep(800.0, 30.0, 3.0, Triple(0.0, 0.0, 0.0), Triple(0.0, 0.0, 180.0)),
                "rohr_rechteckig.stp" to tubeStep(600.0, 6.0, 3.0, Triple(34.0, 19.0, 0.0), Triple(-34.0, 19.0, 90.0),
                    Triple(-34.0, -19.0, 180.0), Triple(34.0, -19.0, 270.0)),
            )
            // The rectangle's outer size follows from its arcs. The half widths are 34 + 6 = 40
            // and 19 + 6 = 25, giving 80 × 50. The wall of 3 is the difference between the outer
            // and inner radius. Each file is written, analysed and sent in turn.
            tubes.forEach { (name, text) ->
                val file = File(dir, name).apply { writeText(text) }
                val asset = ImportedAsset(file.name, file.path, "model/step", file.length(), CadAnalyzer.analyzeAsync(file))
                // The geometry is set before the draft, so the customer's screen already holds
                // this tube's analysis when the draft arrives.
                geometry = asset.geometry
                // Imported with its parts list's line, as ImportAssetFlow applies it.
                draft.value = BomApply.apply(QuotePipeline.applyImport(QuoteDraft(customerCompany = "Kunde GmbH", customerEmail = "k@example.org"), asset),
                    BomLine(name, 2, "S235JR", category = "Rohrlaserteil")).first
                // The laser label combines the tube laser's maker and model, so this assertion
                // proves the calculator chose the tube laser.
                assertEquals("Test Rohrlaser", QuoteCalculator.calculate(draft.value, store.loadPricing(), store.loadMachines(), store.loadTools())
                    .first.times.laserLabel)
                askForQuote()
                // The wait is keyed on this file's name, so the second pass does not stop on the
                // first tube's synced order.
                waitUntil(timeoutMillis = 10_000) { store.loadOrders().any { it.fileName == name && it.syncStatus == "SYNCED" } }
            }
            // A flat plate opened alone next ("Datei öffnen", no list line) is a sheet part on the laser again.
            runBlocking {
                // The plate is opened through importAssetFlow with no parts list line. The states
                // passed in only stand in for the app's flags and screen.
                importAssetFlow(plate, store, draft, mutableStateOf(false), mutableStateOf(UserMode.CUSTOMER), mutableStateOf(false),
                    mutableStateOf(false), mutableStateOf<File?>(null), mutableStateOf<String?>(null), mutableStateOf(2), mutableStateOf(AppScreen.QUOTE))
            }
            // The plate goes back to the flat laser, "Test Laser 3 kW", instead of keeping the
            // tube laser of the previous draft.
            assertEquals("Test Laser 3 kW", QuoteCalculator.calculate(draft.value, store.loadPricing(), store.loadMachines(), store.loadTools())
                .first.times.laserLabel)
            onAllNodesWithText("Rohrprofil nicht erkannt", substring = true).assertCountEquals(0)
            screen.value = AppScreen.ORDERS
            // Only the two tube requests were sent; the plate was never submitted.
            waitUntil(timeoutMillis = 10_000) { orders.value.size == 2 }
            // The office finds each request by its file, opens its part and gets the customer's file as it came.
            tubes.forEach { (name, text) ->
                screen.value = AppScreen.ORDERS
                // Searching by file name leaves a single card, so the one "Teil öffnen" node is
                // that tube's.
                onNodeWithText("Suche").performTextReplacement(name)
                onNodeWithText("Teil öffnen").performScrollTo().performClick()
                // Opening the part is launched asynchronously, so the test waits for the screen to
                // switch.
                waitUntil(timeoutMillis = 10_000) { screen.value == AppScreen.QUOTE }
                onNodeWithText("STEP exportieren").performScrollTo().performClick()
                // The last saved export must be the customer's file under its own name, with
                // unchanged content.
                assertEquals(name to text, saved.last())
            }
        }
    }
}

/**
 * This laser is the default machine set for bindingPlate; tests that need more machines pass it
 * along with theirs.
 */
private val laser = MachineProfile(
    maker = "Test", model = "Laser 3 kW", forceTons = 0, workingLengthMm = 3000, kind = MachineKind.LASER,
    laserPowerKw = 3.0, maxThicknessMm = 20.0, hourlyRateCents = "12000", setupTimeMin = "10", cutSpeedMmMin = "3000",
)

/** A 200 × 100 plate in [dir] as imported; [store] gets the shop's [machines] (the laser) and Technik's confirmed pricing, so cut alone it is priced bindingly. */
internal fun bindingPlate(dir: File, store: OfflineStore, machines: List<MachineProfile> = listOf(laser)): ImportedAsset {
    // Writes a DXF LINE entity: code 0 names the entity, 8 its layer, 10/20 the start x and y, and
    // 11/21 the end x and y.
    fun line(x1: Int, y1: Int, x2: Int, y2: Int) = "0\nLINE\n8\n0\n10\n$x1\n20\n$y1\n11\n$x2\n21\n$y2\n"
    val file = File(dir, "blech.dxf").apply {
        // In the header, $INSUNITS with value 4 declares millimetres. The four lines then trace
        // the rectangle (0,0), (200,0), (200,100), (0,100) and back, closing the outline.
        writeText("0\nSECTION\n2\nHEADER\n9\n\$INSUNITS\n70\n4\n0\nENDSEC\n0\nSECTION\n2\nENTITIES\n" +
            line(0, 0, 200, 0) + line(200, 0, 200, 100) + line(200, 100, 0, 100) + line(0, 100, 0, 0) + "0\nENDSEC\n0\nEOF\n")
    }
    // The machines are saved first, because the pricing confirmation below is given the same
    // machines and the store's tools.
    store.saveMachines(machines)
    // Sets setup at 6000 cents per hour, 10 % waste, and 2,00 €/kg for S235JR, written with a
    // decimal comma.
    val rules = MaterialRates.update(PricingRules(setupHourCents = "6000", materialWastePercent = "10"), "S235JR", euroPerKg = "2,00")
    // confirm returns null when it does not confirm the rules, and the !! then fails the setup
    // before any test runs.
    store.savePricing(ShopParameterApproval.confirm(rules, machines, store.loadTools(), "Meister", "Preisliste 2026")!!)
    // The asset's MIME type is image/vnd.dxf, unlike the application/dxf used for the golden file.
    return ImportedAsset(file.name, file.path, "image/vnd.dxf", file.length(), CadAnalyzer.analyzeAsync(file))
}

/**
 * A straight tube [length] mm along z as a STEP B-rep: outer radius [radius], [wall] thick, its profile
 * the [arcs] (centre x, y and start angle in degrees, each running to the next one's start) joined by
 * lines where their centres differ.
 */
private fun tubeStep(length: Double, radius: Double, wall: Double, vararg arcs: Triple<Double, Double, Double>): String {
    // The builder starts with the STEP header, declaring the AUTOMOTIVE_DESIGN schema, and opens
    // the DATA section.
    val s = StringBuilder("ISO-10303-21;\nHEADER;\nFILE_SCHEMA(('AUTOMOTIVE_DESIGN'));\nENDSEC;\nDATA;\n")
    // n counts entity ids; each entity is written once and referred to by its number.
    var n = 0
    // Each call appends "#n=text;" and returns "#n". Template arguments are evaluated first, so
    // any entity referenced inside text gets a lower id and is written before the entity that uses
    // it.
    fun e(text: String) = "#${++n}".also { s.append("$it=$text;\n") }
    // Declares millimetres as the length unit.
    e("(LENGTH_UNIT()NAMED_UNIT(*)SI_UNIT(.MILLI.,.METRE.))")
    fun dir(x: Double, y: Double, z: Double = 0.0) = e("DIRECTION('',($x,$y,$z))")
    fun pt(p: List<Double>) = e("CARTESIAN_POINT('',(${p.joinToString()}))")
    // The default direction argument is evaluated on each call, so each placement gets its own z
    // direction entity. The trailing $ leaves the reference direction unset.
    fun ax(p: List<Double>, d: String = dir(0.0, 0.0, 1.0)) = e("AXIS2_PLACEMENT_3D('',${pt(p)},$d,$)")
    // The line's direction is the unnormalised difference b − a, with a vector magnitude of 1.
    fun line(a: List<Double>, b: List<Double>) = e("LINE('',${pt(a)},${e("VECTOR('',${dir(b[0] - a[0], b[1] - a[1], b[2] - a[2])},1.)")})")
    // Each edge is wrapped in an oriented edge, all with the same sense, .T..
    fun loop(edges: List<String>) = e("EDGE_LOOP('',(${edges.joinToString { e("ORIENTED_EDGE('',*,*,$it,.T.)") }}))")
    // The first loop becomes the face's outer bound and any further loops become inner bounds,
    // which is how the end caps get their holes.
    fun face(surface: String, vararg loops: String) = e("ADVANCED_FACE('',(${loops.mapIndexed { i, l ->
        e("FACE${if (i == 0) "_OUTER" else ""}_BOUND('',$l,.T.)") }.joinToString()}),$surface,.T.)")
    val faces = mutableListOf<String>()
    // The profile is built once for the outer radius and once for the inner radius. Each pass adds
    // its side faces to faces and returns its rim loops at both stations, for the end caps.
    val ends = listOf(radius, radius - wall).map { r ->
        // The profile's corners (x, y; `+ z` puts one at a station): where each arc starts and, before a line, ends (with its normal).
        val nodes = arcs.indices.flatMap { k ->
            val (x, y, a) = arcs[k]
            // The modulo wraps the last arc round to the first, so the profile closes.
            val (nx, ny, b) = arcs[(k + 1) % arcs.size]
            // Written to a nanometre, as a CAD system writes the points: cos 90° is 0 there.
            fun at(deg: Double) = listOf(x + r * Math.cos(Math.toRadians(deg)), y + r * Math.sin(Math.toRadians(deg))).map { Math.rint(it * 1e6) / 1e6 }
            // An arc start has a null third value. When the next arc's centre differs, a line node
            // is added at this arc's end angle b, with b as its normal. In the rectangle, the
            // first arc ends at (34, 25) and a line with normal 90° runs to (−34, 25). The round
            // tube's two arcs share a centre, so it gets no lines.
            listOf(Triple(at(a), k, null)) + if (x == nx && y == ny) emptyList() else listOf(Triple(at(b), k, Math.toRadians(b)))
        }
        // The two stations are the tube's end planes at z = 0 and z = length.
        val zs = listOf(0.0, length)
        // Adding z to the two-element point list appends it as the third coordinate, so each node
        // gets one vertex per station.
        val verts = zs.map { z -> nodes.map { e("VERTEX_POINT('',${pt(it.first + z)})") } }
        fun edge(v1: String, v2: String, curve: String) = e("EDGE_CURVE('',$v1,$v2,$curve,.T.)")
        // Each node gets a straight edge running along z from its vertex at z = 0 to its vertex at
        // the far end; adding 0.0 makes the 3D start point.
        val along = nodes.indices.map { edge(verts[0][it], verts[1][it], line(nodes[it].first + 0.0, nodes[it].first + length)) }
        // For each station, the rims join each node to the next. An arc node uses a circle about
        // its arc's centre at that station's z, and a line node uses a straight line.
        val rims = zs.indices.map { j ->
            nodes.indices.map { i ->
                val (p, k, normal) = nodes[i]
                // The modulo takes the last node back to the first, closing each rim.
                val next = (i + 1) % nodes.size
                edge(verts[j][i], verts[j][next], if (normal == null) e("CIRCLE('',${ax(listOf(arcs[k].first, arcs[k].second, zs[j]))},$r)")
                else line(p + zs[j], nodes[next].first + zs[j]))
            }
        }
        // An arc node's side face lies on a cylinder about its arc's centre. A line node's side
        // face is a plane through its start, with the outward normal (cos, sin) of the stored
        // angle.
        nodes.forEachIndexed { i, (p, k, normal) ->
            val surface = if (normal == null) e("CYLINDRICAL_SURFACE('',${ax(listOf(arcs[k].first, arcs[k].second, 0.0))},$r)")
            else e("PLANE('',${ax(p + 0.0, dir(Math.cos(normal), Math.sin(normal)))})")
            // Each side face is bounded by its rim edge at z = 0, the next node's edge along z,
            // its rim edge at the far end, and its own edge along z.
            faces += face(surface, loop(listOf(rims[0][i], along[(i + 1) % nodes.size], rims[1][i], along[i])))
        }
        // The rim edges of each station become one loop, indexed first by radius and then by
        // station.
        rims.map(::loop)
    }
    // Each end cap is a plane at its station, bounded by the outer rim loop with the inner rim
    // loop as its hole.
    faces += listOf(0.0, length).mapIndexed { j, z -> face(e("PLANE('',${ax(listOf(0.0, 0.0, z))})"), ends[0][j], ends[1][j]) }
    // All side faces and both caps form one closed shell, wrapped in a manifold solid.
    e("MANIFOLD_SOLID_BREP('',${e("CLOSED_SHELL('',(${faces.joinToString()}))")})")
    // The data section and the exchange file are closed, and the full text is returned.
    return s.append("ENDSEC;\nEND-ISO-10303-21;\n").toString()
}
