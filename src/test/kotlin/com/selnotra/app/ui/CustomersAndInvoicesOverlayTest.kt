/*
 * Tests the customer and invoice overlays in a desktop window of fixed size, each with its own
 * OfflineStore in a temp folder and orders built by ShopServerProcess.order. The customer tests
 * check that a directory hit becomes the draft's customer and is saved with the draft, and that a
 * renamed customer can still be found by its former name. The invoice tests run from a released
 * order through address entry and invoice creation to PDF and XRechnung output and a cancellation
 * that frees the order again. The export callbacks collect output in maps, so file names and
 * contents can be asserted.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.selnotra.app.data.DigitalInvoiceExporter
import com.selnotra.app.data.InvoiceBook
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.ShopServerProcess
import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.InvoiceCodec
import com.selnotra.app.domain.InvoiceKind
import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.domain.OrderCommerce
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.QuoteDraft
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class CustomersAndInvoicesOverlayTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun aCustomerFoundInTheDirectoryBecomesTheDraftsCustomer() = runDesktopComposeUiTest(1200, 1600) {
        val store = OfflineStore(File(dir, "shop"))
        store.saveCustomers(listOf(KnownCustomer("Blechbau Nord", "nord@kunde.test", street = "Kai 3", zip = "20457", city = "Hamburg")))
        val orders = listOf(ShopServerProcess.order(File(dir, "a.dxf")).copy(company = "Muster GmbH"))
        val draft = mutableStateOf(QuoteDraft())
        var closed = false
        setContent { CustomersOverlay(store, orders, draft) { closed = true } }
        onNodeWithText("Muster GmbH").assertExists()
        // The search matches the city, so the order whose company lacks it disappears from the
        // list.
        onNodeWithText("Suche").performTextInput("hamburg")
        onNodeWithText("Muster GmbH").assertDoesNotExist()
        onNodeWithText("Blechbau Nord").performClick()
        // Picking a customer closes the overlay through its callback.
        assertTrue(closed)
        assertEquals(listOf("Blechbau Nord", "nord@kunde.test", "Kai 3", "20457", "Hamburg"), draft.value.run {
            listOf(customerCompany, customerEmail, customerStreet, customerZip, customerCity)
        })
        // The chosen customer is also written to the stored draft, not only to the state.
        assertEquals("Blechbau Nord", store.loadDraft().customerCompany)
    }

    @Test
    fun anInvoiceIsCreatedFromAFinishedOrderSavedAsPdfAndEInvoiceThenCancelled() = runDesktopComposeUiTest(1200, 2400) {
        // Configures the exporter before any invoice is built in this test.
        DigitalInvoiceExporter.configure("TEST", Long.MIN_VALUE) {}
        val store = OfflineStore(File(dir, "shop"))
        store.saveCompany(
            CompanyProfile(
                name = "Blech AG", street = "Hallenweg 2", zip = "80331", city = "München", vatId = "DE136695976",
                email = "rechnung@blech.test", phone = "089 100", iban = "DE02120300000000202051",
            ),
        )
        // Only this order is READY, technically approved and commissioned with a binding price;
        // the R-8 request is none of these.
        val finished = ShopServerProcess.order(File(dir, "a.dxf")).copy(
            requestNumber = "R-7", status = OrderStatus.READY, technicallyApproved = true, grossCents = 11_900L,
            serviceDate = "2026-02-20",
            commerce = OrderCommerce(commissionedAt = 1L, commissionedGrossCents = 11_900L, commissionedPriceBinding = true),
        )
        val request = ShopServerProcess.order(File(dir, "b.dxf"), "R-8").copy(requestNumber = "R-8")
        // Uses the orders as saveOrders returns them, so the overlay works on the stored versions.
        val orders = mutableStateOf(store.saveOrders(listOf(finished, request)))
        val bytes = mutableMapOf<String, ByteArray>()
        val texts = mutableMapOf<String, String>()
        // Text output is collected by file name in texts and byte output in bytes.
        setContent { InvoicesOverlay(store, orders, "chef", { n, t -> texts[n] = t }, { n, b -> bytes[n] = b }, {}) }
        // Only the released order is open for invoicing; without an address it is blocked.
        onNodeWithText("R-8", substring = true).assertDoesNotExist()
        onNodeWithText("R-7", substring = true).performClick()
        // The order carries no buyer address yet, so creating the invoice is blocked until the
        // address fields are filled.
        onNodeWithText("Rechnung erstellen").assertIsNotEnabled()
        onNodeWithText("Straße").performTextReplacement("Weg 1")
        onNodeWithText("PLZ").performTextReplacement("10115")
        onNodeWithText("Ort").performTextReplacement("Berlin")
        onNodeWithText("Land").performTextReplacement("DE")
        onNodeWithText("Rechnung erstellen").performClick()

        val invoice = store.loadInvoices().single()
        assertEquals(11_900L, invoice.grossCents)
        assertEquals("Berlin", invoice.buyer.city)
        // The invoice number is written back to the order, and the entered address is kept under
        // the order's recipient key for later invoices.
        assertEquals(invoice.number, store.loadOrders().first { it.id == finished.id }.invoiceNumber)
        assertEquals("Berlin", store.loadInvoiceRecipients().getValue(InvoiceCodec.recipientKey(finished)).city)

        onNodeWithText("PDF").performClick()
        // The saved PDF bytes must start with the %PDF- signature.
        assertEquals("%PDF-", String(bytes.getValue(InvoiceBook.pdfFileName(invoice)).copyOfRange(0, 5)))
        onNodeWithText("XRechnung").performClick()
        assertTrue(texts.values.single().contains(invoice.number))

        // The first Stornieren opens the cancellation; the second match confirms it.
        onNodeWithText("Stornieren").performClick()
        onAllNodes(hasText("Stornieren"))[1].performClick()
        onNodeWithText(InvoiceBook.REASON_MISSING).assertExists()
        onNodeWithText("Grund").performTextInput("Falsche Menge")
        // Confirming without a reason only shows REASON_MISSING; with a reason it books exactly
        // one cancellation, giving the two records checked below.
        onAllNodes(hasText("Stornieren"))[1].performClick()
        val records = store.loadInvoices()
        assertEquals(listOf(InvoiceKind.INVOICE, InvoiceKind.CANCELLATION), records.map { it.kind })
        // The original invoice points to the cancellation by its number.
        assertEquals(records[1].number, records[0].cancelledByNumber)
        // The cancelled invoice frees the order for a new one.
        onNodeWithText("R-7", substring = true).assertExists()
    }

    @Test
    fun aCustomerRenamedOnTheOverlayIsFoundUnderTheOldNameAndInvoicedUnderTheNew() = runDesktopComposeUiTest(1200, 2400) {
        DigitalInvoiceExporter.configure("TEST", Long.MIN_VALUE) {}
        val store = OfflineStore(File(dir, "shop"))
        store.saveCompany(CompanyProfile(name = "Blech AG", street = "Hallenweg 2", zip = "80331", city = "München", vatId = "DE136695976"))
        val finished = ShopServerProcess.order(File(dir, "a.dxf")).copy(
            requestNumber = "R-7", status = OrderStatus.READY, technicallyApproved = true, grossCents = 11_900L, serviceDate = "2026-02-20",
            commerce = OrderCommerce(commissionedAt = 1L, commissionedGrossCents = 11_900L, commissionedPriceBinding = true),
        )
        val orders = mutableStateOf(store.saveOrders(listOf(finished)))
        // Switches the content between the two overlays, so the rename and the invoice share one
        // store and one order list.
        val invoicing = mutableStateOf(false)
        setContent {
            if (invoicing.value) InvoicesOverlay(store, orders, "chef", { _, _ -> }, { _, _ -> }, {})
            else CustomersOverlay(store, orders.value, mutableStateOf(QuoteDraft())) {}
        }
        // The store holds no saved customers, so the customer edited here is the one the overlay
        // takes from the order.
        onNodeWithText("Bearbeiten").performClick()
        // Matches the editable node that also carries the given label text.
        fun field(label: String, text: String) = onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
        field("Firma", "Muster Blech GmbH")
        field("Straße", "Weg 1")
        field("PLZ", "10115")
        field("Ort", "Berlin")
        onNodeWithText("Speichern").performClick()
        // Saving under a new name records the previous name in formerNames.
        assertEquals(listOf("Muster GmbH"), store.loadCustomers().single().formerNames)
        onNodeWithText("Suche").performTextInput("Muster GmbH")
        onNodeWithText("Muster Blech GmbH").assertExists()

        // Switches overlays only once the UI is idle, after the edits above have settled.
        runOnIdle { invoicing.value = true }
        onNodeWithText("R-7", substring = true).performClick()
        // The recipient field is filled in with the new name.
        onNode(hasSetTextAction() and hasText("Empfänger")).assertTextContains("Muster Blech GmbH")
        onNodeWithText("Rechnung erstellen").performClick()
        assertEquals("Muster Blech GmbH" to "Berlin", store.loadInvoices().single().buyer.let { it.name to it.city })
    }
}
