/*
 * Exercises InvoiceBook: creating an invoice from a shipped order, choosing VAT by the buyer's
 * country, cancelling with a negated counter-invoice, filtering records, and rendering text, PDF
 * and UBL e-invoice XML. Each test first configures DigitalInvoiceExporter's numbering and then
 * builds invoices through the invoice helper, which hands InvoiceBook a supplier of the next
 * number. Missing seller data either blocks the invoice itself or, as with an absent IBAN, blocks
 * only the e-invoice file.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole
import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.DeliveryTier
import com.selnotra.app.domain.EInvoiceFormat
import com.selnotra.app.domain.InvoiceKind
import com.selnotra.app.domain.InvoiceRecord
import com.selnotra.app.domain.InvoiceStatus
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderStatus
import java.io.ByteArrayInputStream
import java.time.ZoneOffset
import javax.xml.parsers.DocumentBuilderFactory
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.w3c.dom.Element

class InvoiceBookTest {
    private val now = 1_772_000_000_000L
    private val company = CompanyProfile(
        name = "Blech AG", street = "Hallenweg 2", zip = "80331", city = "München", vatId = "DE136695976",
        email = "rechnung@blech.test", phone = "089 100", iban = "DE02120300000000202051",
    )

    /**
     * The buyer's country and VAT id are the only inputs the VAT checks vary.
     */
    private fun customer(country: String, vatId: String = "") = AppUser(
        "k1", "kunde", "h", "s", AppUserRole.CUSTOMER, email = "einkauf@kunde.test",
        street = "Weg 1", zip = "1010", city = "Stadt", countryCode = country, vatId = vatId,
    )

    private val order = LocalOrder(
        id = "o1", company = "Kunde GmbH", email = "einkauf@kunde.test", reference = "PO-7", fileName = "winkel.dxf",
        localFilePath = "", fileMimeType = "", fileSizeBytes = 0L, material = "S235JR", thicknessMm = "2",
        quantity = "10", deliveryTier = DeliveryTier.STANDARD, grossCents = 11_900L, status = OrderStatus.SHIPPED,
        createdAt = 1L, ownerUserId = "k1", serviceDate = "2026-02-20",
    )

    /**
     * create returns a Result, and getOrThrow makes any blocker fail the test; the invoice number
     * comes from the supplier lambda.
     */
    private fun invoice(user: AppUser, seller: CompanyProfile = company, records: List<InvoiceRecord> = emptyList()) =
        InvoiceBook.create(order, seller, listOf(user), records, listOf(order), now, "chef", ZoneOffset.UTC) {
            DigitalInvoiceExporter.nextNumber(now)
        }.getOrThrow()

    @Test
    fun invoiceOfAFinishedOrderDecidesVatByCustomerCountry() {
        // Numbering is configured at the start of each test, since every invoice draws its number
        // through DigitalInvoiceExporter.
        DigitalInvoiceExporter.configure("TEST", Long.MIN_VALUE) {}
        val domestic = invoice(customer("DE"))
        assertEquals("STANDARD", domestic.vatCode)
        // The order's 11 900 cents stay the gross amount, which holds 1 900 VAT on a net of 10
        // 000.
        assertEquals(11_900L, domestic.grossCents)
        assertEquals(1_900L, domestic.vatCents)
        assertEquals(10, domestic.amounts.lines.single().quantity)
        assertEquals("Blech AG", domestic.seller.name)
        // The buyer name comes from the order's company, while the address and country come from
        // the matching user.
        assertEquals(listOf("Kunde GmbH", "Weg 1", "1010", "Stadt", "DE"), domestic.buyer.run { listOf(name, street, zip, city, countryCode) })
        assertEquals("chef", domestic.createdBy)
        assertEquals("", domestic.legalNote)

        // An EU buyer with a VAT id gets reverse charge, no VAT and a legal note.
        val eu = invoice(customer("AT", "ATU12345678"))
        assertEquals("REVERSE_CHARGE", eu.vatCode)
        assertEquals(0L, eu.vatCents)
        assertTrue(eu.legalNote.contains("innergemeinschaftliche Lieferung"))
        val export = invoice(customer("CH"))
        assertEquals("EXPORT", export.vatCode)
        assertTrue(export.legalNote.startsWith("Steuerfreie Ausfuhrlieferung"))
        // Numbers drawn one after another compare in ascending order as strings.
        assertTrue(listOf(domestic.number, eu.number, export.number).zipWithNext().all { (a, b) -> a < b })
    }

    @Test
    fun cancellationNegatesTheInvoiceAndListsFilterByStatus() {
        DigitalInvoiceExporter.configure("TEST", Long.MIN_VALUE) {}
        val original = invoice(customer("DE"))
        // A reason made only of a space counts as missing.
        assertEquals(InvoiceBook.REASON_MISSING, InvoiceBook.cancel(listOf(original), original.number, " ", now, "chef") { "x" }.exceptionOrNull()?.message)
        val records = InvoiceBook.cancel(listOf(original), original.number, "Falsche Menge", now + 1000, "chef") {
            DigitalInvoiceExporter.nextNumber(now + 1000)
        }.getOrThrow()
        // cancel returns the whole updated list: the original first, marked with the
        // cancellation's number, and the cancellation last.
        val cancellation = records.last()
        assertEquals(InvoiceKind.CANCELLATION, cancellation.kind)
        assertEquals(-11_900L, cancellation.grossCents)
        assertEquals(original.number, cancellation.cancelsNumber)
        assertEquals(cancellation.number, records.first().cancelledByNumber)
        // Cancelling the same number a second time is refused.
        assertEquals(InvoiceBook.ALREADY_CANCELLED, InvoiceBook.cancel(records, original.number, "nochmal", now, "chef") { "y" }.exceptionOrNull()?.message)
        // Only the original carries the CANCELLED status; the cancellation record itself does not
        // match that filter.
        assertEquals(listOf(original.number), InvoiceBook.filter(records, "kunde", InvoiceStatus.CANCELLED).map { it.number })
        // An empty query with no status returns every record, with the cancellation listed before
        // the original.
        assertEquals(listOf(cancellation.number, original.number), InvoiceBook.filter(records, "", null).map { it.number })
        // The order can be invoiced again once its invoice is cancelled.
        assertEquals(listOf("o1"), InvoiceBook.openOrders(listOf(order), records).map { it.id })
    }

    @Test
    fun invoiceTextPdfAndEInvoice() {
        DigitalInvoiceExporter.configure("TEST", Long.MIN_VALUE) {}
        val record = invoice(customer("DE"))
        val text = InvoiceBook.text(record)
        assertTrue(text.startsWith("Rechnung ${record.number}"))
        assertTrue(text.contains("Kunde GmbH") && text.contains("Gesamtbetrag"))
        val pdfText = PDDocument.load(InvoiceBook.pdf(record, company)).use { PDFTextStripper().getText(it) }
        assertTrue(pdfText.contains(record.number))

        val xml = InvoiceBook.eInvoice(record, EInvoiceFormat.XRECHNUNG).getOrThrow()
        val doc = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
            .newDocumentBuilder().parse(ByteArrayInputStream(xml.toByteArray()))
        assertEquals("Invoice", doc.documentElement.localName)
        val cbc = "urn:oasis:names:specification:ubl:schema:xsd:CommonBasicComponents-2"
        val endpoints = doc.getElementsByTagNameNS(cbc, "EndpointID")
        // The second EndpointID is the buyer's; with no VAT id, the buyer is addressed by e-mail
        // under scheme EM.
        val buyer = endpoints.item(1) as Element
        assertEquals("einkauf@kunde.test", buyer.textContent)
        assertEquals("EM", buyer.getAttribute("schemeID"))
        // The 11 900 cents appear as 119.00 with a dot decimal, unlike the comma amounts in the
        // text.
        assertEquals("119.00", doc.getElementsByTagNameNS(cbc, "PayableAmount").item(0).textContent)
        assertEquals(EInvoiceFormat.XRECHNUNG.customizationId, doc.getElementsByTagNameNS(cbc, "CustomizationID").item(0).textContent)

        // Peppol needs the customer's VAT id as its address.
        assertEquals(InvoiceBook.PEPPOL_BUYER_ID, InvoiceBook.eInvoice(record, EInvoiceFormat.PEPPOL_BIS).exceptionOrNull()?.message)
    }

    @Test
    fun missingEInvoiceDataBlocksOnlyTheFile() {
        DigitalInvoiceExporter.configure("TEST", Long.MIN_VALUE) {}
        val noIban = company.copy(iban = "")
        // preview checks the data without creating a record; the missing IBAN goes to
        // eInvoiceMissing, not to blockers.
        val preview = InvoiceBook.preview(order, noIban, listOf(customer("DE")), emptyList())
        val ibanText = "IBAN des Betriebs fehlt — die XRechnung braucht eine Zahlungsanweisung (Einstellungen)."
        assertEquals(listOf(ibanText), preview.eInvoiceMissing)
        assertTrue(preview.blockers.isEmpty())
        val record = invoice(customer("DE"), noIban)
        // The invoice is still created, but its XRechnung export fails with the same text.
        assertEquals(ibanText, InvoiceBook.eInvoice(record, EInvoiceFormat.XRECHNUNG).exceptionOrNull()?.message)
        val noAddress = InvoiceBook.preview(order, noIban.copy(street = ""), listOf(customer("DE")), emptyList())
        // A missing seller street blocks the invoice itself.
        assertFalse(noAddress.blockers.isEmpty())
    }
}
