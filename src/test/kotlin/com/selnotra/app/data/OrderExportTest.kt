/*
 * Checks the order exports: the confirmation PDF and its file name, the CSV row and job ticket,
 * and an ORDERS05 IDoc posted over HTTPS to a local Python stub server. Amounts are written with
 * comma decimals in the PDF, CSV and ticket, but with a dot in the IDoc.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.DeliveryTier
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderCommerce
import com.selnotra.app.domain.OrderStatus
import java.io.File
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import java.time.ZoneOffset
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OrderExportTest {
    @TempDir
    lateinit var folder: File

    private val order = LocalOrder(
        id = "B-2026-0042", company = "Muster Metall GmbH", email = "einkauf@muster.example", reference = "PO 7781",
        fileName = "konsole.dxf", localFilePath = "", fileMimeType = "application/dxf", fileSizeBytes = 2048,
        material = "S235JR", thicknessMm = "3", quantity = "25", deliveryTier = DeliveryTier.STANDARD,
        grossCents = 123_456, status = OrderStatus.RELEASED, createdAt = 1_766_000_000_000,
        assignedLaserLabel = "Laser 3 kW", approvedMachineLabel = "Kantbank 100 t", cutMinutes = 12.5, bendMinutes = 4.0,
    )

    @Test
    fun orderConfirmationPdfOnlyForACommissionedOrder() {
        val company = CompanyProfile(name = "Blechwerk Nord")
        // A REQUESTED order has no confirmation yet, so none is produced.
        assertNull(OrderDocuments.confirmationPdf(order.copy(status = OrderStatus.REQUESTED), company))
        // The commission time, price and binding flag in OrderCommerce make the order eligible.
        val commissioned = order.copy(
            requestNumber = "V-42",
            commerce = OrderCommerce(commissionedAt = 1_766_100_000_000, commissionedGrossCents = 123_456, commissionedPriceBinding = true),
        )
        val pdf = OrderDocuments.confirmationPdf(commissioned, company, ZoneOffset.UTC)!!
        val text = PDDocument.load(pdf).use { PDFTextStripper().getText(it) }
        listOf("AUFTRAGSBESTÄTIGUNG", "Blechwerk Nord", "V-42", "Muster Metall GmbH", "konsole.dxf", "1234,56", "verbindlich")
            .forEach { assertTrue(it in text, "$it missing in\n$text") }
        // The file name uses the request number and writes Ä as Ae.
        assertEquals("Auftragsbestaetigung_V-42.pdf", OrderDocuments.fileName(commissioned))
    }

    @Test
    fun erpCsvAndJobTicketCarryTheOrderWithGermanAmounts() {
        // The CSV holds a header and exactly one data row.
        val (header, row) = OrderErpExporter.csv(order).trimEnd().lines()
        // Cells are quoted and separated by semicolons; stripping the outer quotes and splitting
        // on quote-semicolon-quote yields the values.
        val cells = row.removeSurrounding("\"").split("\";\"")
        val columns = header.split(";")
        assertEquals(columns.size, cells.size)
        // The 123 456 cents become 1234,56, and 12.5 minutes become 12,5.
        assertEquals("1234,56", cells[columns.indexOf("Brutto_EUR")])
        assertEquals("Kantbank 100 t", cells[columns.indexOf("Kantpresse")])
        assertEquals("12,5", cells[columns.indexOf("Schneiden_min")])
        val ticket = OrderErpExporter.jobTicket(order)
        assertTrue("Preis: 1234,56 €" in ticket, ticket)
        // The STANDARD delivery tier appears as 7–15 working days.
        assertTrue("Termin: 7–15 Arbeitstage" in ticket, ticket)
    }

    @Test
    fun orderIdocIsSentToTheSapStandIn() {
        // The stub prints its URL on the first line and its trust store path on the second, and
        // stores what it receives in the given folder.
        val server = ProcessBuilder("python3", File("stubs/sap_idoc_server.py").absolutePath, "0", folder.absolutePath)
            .redirectErrorStream(true).start()
        try {
            val out = server.inputStream.bufferedReader()
            val url = out.readLine()
            val store = Regex("trustStore=(\\S+)").find(out.readLine())!!.groupValues[1]
            // The printed PKCS12 store is loaded so that the stub's certificate is trusted.
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                init(KeyStore.getInstance("PKCS12").apply { File(store).inputStream().use { load(it, "changeit".toCharArray()) } })
            }
            // The default socket factory is process-wide, so it is saved here and restored in
            // finally.
            val previous = HttpsURLConnection.getDefaultSSLSocketFactory()
            HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }.socketFactory)
            try {
                assertEquals(201, SapIdocClient.post(url, OrderErpExporter.sapOrdersIdoc(order)).getOrThrow())
                // A plain http URL must fail.
                assertTrue(SapIdocClient.post(url.replace("https", "http"), "x").isFailure)
            } finally {
                HttpsURLConnection.setDefaultSSLSocketFactory(previous)
            }
            val received = File(folder, "idoc-1.xml").readText()
            listOf("<IDOCTYP>ORDERS05</IDOCTYP>", "BELNR=B-2026-0042", "NAME1=Muster Metall GmbH", "MENGE=25", "BETRG=1234.56")
                .forEach { assertTrue(it in received, "$it missing in\n$received") }
        } finally {
            // The server is stopped and given up to five seconds to exit, even when an assertion
            // has failed.
            server.destroy()
            server.waitFor(5, TimeUnit.SECONDS)
        }
    }
}
