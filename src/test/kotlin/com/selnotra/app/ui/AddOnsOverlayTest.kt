/*
 * Drives the add-on services screen end to end against a local shop server. The shop side edits,
 * saves and publishes its catalog, and the customer side reloads it from the server. The second
 * test prices a customer request from the published catalog, shows it on the quote screen, and
 * walks the shop through the per-service review to a stored add-on offer. Two OfflineStore
 * directories keep the shop's and the customer's data apart, and state switched during a test
 * recomposes the content to change side or screen.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import com.selnotra.app.data.OfferPdfStorage
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.data.ShopServerProcess
import com.selnotra.app.domain.AddOnCatalog
import com.selnotra.app.domain.AddOnCatalogs
import com.selnotra.app.domain.AddOnLineState
import com.selnotra.app.domain.AddOnOrder
import com.selnotra.app.domain.AddOnPart
import com.selnotra.app.domain.AddOnPricing
import com.selnotra.app.domain.AddOnRequests
import com.selnotra.app.domain.AddOnReviewCheck
import com.selnotra.app.domain.AddOnSelection
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.UserMode
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.sync.Mutex
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class AddOnsOverlayTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun editedAddOnIsPublishedAndSeenByTheCustomer() = runComposeUiTest {
        // The server is closed by use when the test ends, also when an assertion fails.
        ShopServerProcess().use { server ->
            val api = server.api
            val store = OfflineStore(File(dir, "technik"))
            val customerStore = OfflineStore(File(dir, "kunde"))
            // Flipping this flag later switches the same overlay from the shop store to the
            // customer store.
            var technik by mutableStateOf(true)
            var session by mutableStateOf<QaShopApi.Session?>(api.login("chef", "geheim123"))
            // These states are handed to the overlay so the test can read back what it writes,
            // such as dirty after an edit and serverMessage after publishing.
            val dirty = mutableStateOf(false)
            val leave = mutableStateOf<(() -> Unit)?>(null)
            val customerCatalog = mutableStateOf<AddOnCatalog?>(null)
            val serverMessage = mutableStateOf("")
            setContent {
                AddOnsOverlay(
                    technik, if (technik) store else customerStore, api, session, "chef", dirty, leave, customerCatalog,
                    mutableStateOf(null), serverMessage, mutableStateOf(""), mutableStateOf(0),
                )
            }
            // The first checkbox enables the first service of the catalog, whose description is
            // edited next.
            onAllNodes(isToggleable())[0].performClick()
            onNode(hasSetTextAction() and hasText("Beschreibung")).performTextInput("MIG/MAG nach Zeichnung")
            assertTrue(dirty.value)
            // Leaving with unsaved edits waits for the answer; going on editing keeps them.
            var left = false
            leave.value = { left = true }
            // Choosing to keep editing must not run the pending leave action.
            onNodeWithText("Weiter bearbeiten").performClick()
            assertFalse(left)

            // An own service by name, and painting with two RAL colours typed in; a code that is none is refused.
            type("Name der eigenen Leistung", "Laserbeschriften")
            onNodeWithText("Eigene Leistung anlegen").performClick()
            // The list scrolls so that the new service's row is composed before tick looks for its
            // checkbox.
            onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Laserbeschriften · Stk."))
            tick("Laserbeschriften · Stk.")
            onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Lackieren · m²"))
            tick("Lackieren · m²")
            onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Farbe hinzufügen"))
            // A three-digit code is refused with a message, while a bare four-digit code is taken
            // and later shown with the RAL prefix.
            listOf("RAL 123", "RAL 9005", "7016").forEach {
                onNode(hasSetTextAction() and hasText("RAL-Code")).performTextReplacement(it)
                onNodeWithText("Farbe hinzufügen").performClick()
                if (it == "RAL 123") onNodeWithText("Kein gültiger RAL-Code (vier Ziffern, z. B. RAL 9005).").assertExists()
            }
            onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Speichern"))
            onNodeWithText("Speichern").performClick()
            assertFalse(dirty.value)
            val saved = store.loadAddOnCatalog()
            assertEquals("MIG/MAG nach Zeichnung", saved.services[0].description)
            // After saving, the catalog holds no entries that AddOnCatalogs counts as legacy.
            assertTrue(AddOnCatalogs.legacyServices(saved).isEmpty())

            onNodeWithText("Auf Server veröffentlichen").performClick()
            // Publishing runs in the background, so the test waits for the server message before
            // comparing versions.
            waitUntil(timeoutMillis = 5_000) { serverMessage.value.isNotBlank() }
            val published = store.addOnPublished()!!
            // The version stored locally as published equals the one the server now hands out.
            assertEquals(published.version, api.getAddOnCatalog(session!!).version)

            technik = false
            // The customer logs in anew, and reloading fetches the published catalog into the
            // customer store.
            session = api.login("kunde", "geheim123")
            onNodeWithText("Neu laden").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("MIG/MAG nach Zeichnung")).fetchSemanticsNodes().isNotEmpty() }
            assertEquals("MIG/MAG nach Zeichnung", customerStore.loadCustomerAddOnCatalog()!!.services[0].description)
            onNodeWithText("Laserbeschriften").assertExists()
            onNodeWithText("RAL-Farbe: RAL 9005, RAL 7016").assertExists()
        }
    }

    /** Clicks the checkbox on the line of [text] (a service or a variant). */
    private fun SemanticsNodeInteractionsProvider.tick(text: String) {
        // Checkbox and label are separate nodes on one row, so the box is found by a vertical
        // centre within 4 pixels of the label's.
        val y = onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center.y
        val boxes = onAllNodes(isToggleable())
        boxes[boxes.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - y) < 4f }].performClick()
    }

    /**
     * index picks the n-th field of that label from the top, and the count shifts as ticked
     * services add their own fields.
     */
    private fun SemanticsNodeInteractionsProvider.type(label: String, text: String, index: Int = 0) =
        onAllNodes(hasSetTextAction() and hasText(label))[index].performTextInput(text)

    @Test
    fun anHourlyRateAndReleasedWeldingVariantsArePricedIntoAnAddOnOffer() = runDesktopComposeUiTest(1400, 2000) {
        ShopServerProcess().use { server ->
            val api = server.api
            val store = OfflineStore(File(dir, "technik"))
            val customerStore = OfflineStore(File(dir, "kunde"))
            // view selects the quote screen, the orders screen, or the overlay on the shop or
            // customer side.
            var view by mutableStateOf("technik")
            var session by mutableStateOf<QaShopApi.Session?>(api.login("chef", "geheim123"))
            val customerCatalog = mutableStateOf<AddOnCatalog?>(null)
            val serverMessage = mutableStateOf("")
            val sendError = mutableStateOf("")
            val orders = mutableStateOf(emptyList<LocalOrder>())
            // A request on 10 of the customer's parts: 3 m MIG/MAG welding, deburring and 2 h Montage, priced on the published
            // catalog with the variants' surcharges, as the customer's QUOTE shows it.
            val addOns = AddOnOrder(
                listOf(AddOnSelection("welding", mapOf("process" to "mig-mag"), amount = "3"),
                    AddOnSelection("grinding", mapOf("process" to "deburr")), AddOnSelection("assembly", staffHours = "2")),
                customerParts = true, partPieces = "10",
            )
            setContent {
                if (view == "quote") {
                    QuoteScreen(QuoteDraft(addOns = addOns), {}, customerStore, UserMode.CUSTOMER, { _, _ -> }, { _, _ -> },
                        onComposeMail = { _, _, _ -> }, onCapturePhoto = {})
                } else if (view == "orders") {
                    OrdersScreen(
                        store, orders, UserMode.EMPLOYEE, null, DesktopOrderScope.ALL, "chef", api, mutableStateOf(null), Mutex(),
                        mutableStateOf(emptyMap()), mutableStateOf(""), { _, _ -> }, { _, _ -> }, { _, _, _ -> },
                        { id, request, offer, bytes -> OfferPdfStorage.saveFinal(File(dir, "technik"), id, request, offer, bytes) },
                        { _, _, _, _ -> }, { _, _ -> },
                    )
                } else {
                    AddOnsOverlay(
                        view == "technik", if (view == "technik") store else customerStore, api, session, "chef", mutableStateOf(false),
                        mutableStateOf(null), customerCatalog, mutableStateOf(null), serverMessage, sendError, mutableStateOf(0),
                    )
                }
            }
            tick("Schweißen · m")
            // Ticking welding with no released variant shows a note that stays until a variant is
            // ticked.
            onNodeWithText("Schweißen: Schweißverfahren: keine Variante freigegeben").assertExists()
            type("Preis je Einheit (Cent)", "1850")
            type("Bearbeitungszeit (Arbeitstage)", "2")
            tick("MIG/MAG")
            // The MIG/MAG surcharge of 200 cents on the 1850 price makes 2050 cents per metre, and
            // 3 m give the 6150 of the first quote line.
            type("Aufpreis je Einheit (Cent)", "200")
            tick("WIG")
            tick("Montage · h")
            // Assembly has no price until a rate is typed, and the note goes away with it.
            onNodeWithText("Montage: Stundensatz fehlt").assertExists()
            // Two staff hours at 6500 cents give the 13000 of the assembly line.
            type("Stundensatz (Cent)", "6500")
            type("Bearbeitungszeit (Arbeitstage)", "1", index = 1)
            onNodeWithText("Montage: Stundensatz fehlt").assertDoesNotExist()
            tick("Schleifen und Entgraten · Stk.")
            // With grinding ticked, its fields come before assembly's, so index 1 now points at
            // grinding's fields.
            type("Preis je Einheit (Cent)", "120", index = 1)
            type("Bearbeitungszeit (Arbeitstage)", "1", index = 1)
            type("Rüstkosten (Cent)", "500", index = 1)
            tick("Entgraten")
            // Grinding on 10 parts costs (120 + 30) × 10 + 500 setup = 2000 cents, the second
            // quote line.
            type("Aufpreis je Einheit (Cent)", "30", index = 2)
            onNodeWithText("Schweißen: Schweißverfahren: keine Variante freigegeben").assertDoesNotExist()
            onNodeWithText("Speichern").performClick()
            onNodeWithText("Auf Server veröffentlichen").performClick()
            // Either a server message or a send error ends the wait, and the send error must stay
            // empty.
            waitUntil(timeoutMillis = 5_000) { serverMessage.value.isNotBlank() || sendError.value.isNotBlank() }
            assertEquals("", sendError.value)

            // The customer sees the released variants and the rate that pricing uses.
            view = "kunde"
            session = api.login("kunde", "geheim123")
            onNodeWithText("Neu laden").performClick()
            waitUntil(timeoutMillis = 5_000) { onAllNodes(hasText("Schweißverfahren: MIG/MAG, WIG")).fetchSemanticsNodes().isNotEmpty() }
            onNodeWithText(money(6500) + " / h").assertExists()

            view = "quote"
            // 6150 + 2000 + 13000 = 21150 cents is the add-on total that the customer's quote
            // screen must show.
            onNodeWithText("Zusatzbearbeitung " + money(21_150)).assertExists()
            val quote = AddOnPricing.quote(customerStore.loadCustomerAddOnCatalog()!!, addOns, AddOnPart.of(addOns, null))
            assertEquals(listOf(6_150L, 2_000L, 13_000L), quote.lines.map { it.netCents })
            assertTrue(quote.lines.all { it.state == AddOnLineState.PRICED })
            // The priced request is stored as one order in the shop store for the orders screen to
            // review.
            orders.value = store.saveOrders(listOf(AddOnRequests.create("BS-00042", addOns.copy(quote = quote), "Muster GmbH",
                "kunde@example.com", "k1", "", "", "", 19.0, 1_000L)))

            // With three services each review takes all checks, the combination too, before it can be confirmed.
            view = "orders"
            // Confirming is disabled until every review check of that service is ticked.
            onAllNodes(hasText("Bestätigen"))[0].assertIsNotEnabled()
            // For each of the three services i, the i-th node of every check label is clicked.
            repeat(3) { i -> AddOnReviewCheck.values().forEach { onAllNodes(hasText(it.label))[i].performClick() } }
            repeat(3) { onAllNodes(hasText("Bestätigen"))[0].performClick() }
            assertTrue(store.loadOrders().single().addOns.reviews.all { it.checks == AddOnReviewCheck.values().toSet() })
            onNodeWithText("Zusatzangebot erstellen").performClick()
            // Creating the offer stores exactly one offer version on the order, whose lines keep
            // the order of the request.
            val offer = store.loadOrders().single().offerVersions.single()
            assertEquals(listOf("welding", "grinding", "assembly"), offer.addOnQuote!!.lines.map { it.serviceId })
            // The offer's net equals the 21150 cents the customer saw.
            assertEquals(21_150L, offer.calculationEvidence.netCents)
        }
    }
}
