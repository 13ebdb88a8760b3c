/*
 * Starts stubs/shop_server.py as a child process with shop SHOP-1, an owner and an employee login,
 * and one customer, with mail written as files into a temp outbox. The constructor blocks until
 * the server prints its first line, then binds a QaShopApi to the URL in that line. close stops
 * the process and deletes the outbox. The companion builds the local order, approved offer
 * versions and minimal DXF that the tests reuse.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.DeliveryTier
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.QuoteCalculationEvidence
import com.selnotra.app.domain.QuoteCostBreakdown
import com.selnotra.app.domain.QuoteOfferVersion
import java.io.File
import java.nio.file.Files

/** Runs stubs/shop_server.py on a free loopback port for one test class. */
class ShopServerProcess(vararg extra: String) : AutoCloseable {
    val outbox: File = Files.createTempDirectory("shop-outbox").toFile()
    /**
     * Port 0 lets the system choose a free port. Staff values are user:password:role, and extra
     * arguments are appended last so callers can add options such as a file-size cap.
     */
    private val process = ProcessBuilder(
        listOf("python3", "stubs/shop_server.py", "--port", "0", "--shop", "SHOP-1",
            "--staff", "chef:geheim123:OWNER", "--staff", "buero:geheim123:EMPLOYEE",
            "--customer", "kunde:geheim123:Muster GmbH:kunde@example.com", "--outbox", outbox.path) + extra,
    ).redirectErrorStream(true).start()
    /**
     * redirectErrorStream merges stderr into this stream, and readLine blocks until the first
     * line. If the process exits without output, readLine returns null and the constructor fails.
     */
    val url: String = process.inputStream.bufferedReader().readLine().substringAfter("listening on ")
    val api = QaShopApi(url)

    /** The last mail the stand-in sent to [to], as text. */
    fun mailTo(to: String): String = outbox.listFiles()!!.sortedBy { it.name }.map { it.readText() }
        .last { it.startsWith("To: $to") }

    override fun close() {
        // The outbox is deleted only after the process is stopped, so the server is no longer
        // writing mail into it.
        process.destroy()
        outbox.deleteRecursively()
    }

    companion object {
        fun order(cad: File, id: String = "BS-00042") = LocalOrder(
            id = id, company = "Muster GmbH", email = "kunde@example.com", reference = "Halter links",
            fileName = cad.name, localFilePath = cad.path, fileMimeType = "application/dxf",
            fileSizeBytes = cad.length(), material = "S235", thicknessMm = "3", quantity = "2",
            deliveryTier = DeliveryTier.STANDARD, grossCents = 0L, status = OrderStatus.REQUESTED,
            createdAt = 1_700_000_000_000L,
        )

        /**
         * Net is gross × 100 / 119 in integer cents, and VAT is the rest, so net and VAT always
         * sum to the gross. For example, 11900 splits into 10000 net and 1900 VAT, and 9900 splits
         * into 8319 net and 1581 VAT.
         */
        fun offer(number: String, version: Int, grossCents: Long) = QuoteOfferVersion(
            offerNumber = number, version = version, approvalStatus = "APPROVED", approvedAtEpochMs = 1L,
            approvedBy = "chef", pdfRelativePath = "",
            calculationEvidence = QuoteCalculationEvidence(
                calculatedAtEpochMs = 1L, material = "S235", thicknessMm = "3", flatAreaMm2 = null, flatSource = "",
                materialRateSource = "", quantity = 2, costBreakdown = QuoteCostBreakdown(), cutMinutes = null,
                bendMinutes = null, setupMinutes = null, countersinkMinutes = null, laserMachine = "",
                brakeMachine = "", deliveryTier = "STANDARD", parametersConfirmed = true,
                netCents = grossCents * 100 / 119, vatCents = grossCents - grossCents * 100 / 119,
                grossCents = grossCents, grossCentsPerPiece = null, binding = true, status = "OK",
                missingInputs = emptyList(), reason = "",
            ),
        )

        /**
         * Writes an ENTITIES section holding a single LINE, the smallest DXF these tests submit
         * and compare byte for byte.
         */
        fun dxf(dir: File): File = File(dir, "halter.dxf").apply {
            writeText("0\nSECTION\n2\nENTITIES\n0\nLINE\n8\n0\n10\n0\n20\n0\n11\n100\n21\n0\n0\nENDSEC\n0\nEOF\n")
        }
    }
}
