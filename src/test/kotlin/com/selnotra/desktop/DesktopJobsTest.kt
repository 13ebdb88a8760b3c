/*
 * Tests the desktop jobs against real files in two JUnit temporary directories, one acting as the
 * app's data root and one as the user's own folder. Each test writes its inputs into the user
 * folder, runs one job (blocking where the job is a coroutine) and then checks the returned
 * values, the Compose state it fills and the files left under the data root. Imported parts are
 * expected to be copied into the data root's imports folder, not read from where the user left
 * them. The tests share no state, since each gets fresh directories.
 */
package com.selnotra.desktop

import androidx.compose.runtime.mutableStateOf
import com.selnotra.app.data.GoldenDxf
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.QuotePdfExporter
import com.selnotra.app.domain.BatchEntry
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.MachineKind
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.MaterialRates
import com.selnotra.app.domain.PricingRules
import com.selnotra.app.domain.ProcessScope
import com.selnotra.app.domain.QuoteCalculator
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.ShopParameterApproval
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The jobs the window hands to SelnoTraApp, called as the window calls them (behind the licence gate). */
class DesktopJobsTest {
    /**
     * Holds the app's store: imports, saved PDFs and order reports are expected under this root.
     */
    @TempDir
    lateinit var dataRoot: File

    /**
     * Stands in for the user's folder the inputs come from, kept apart from the data root so a
     * copy into imports can be told from the source file.
     */
    @TempDir
    lateinit var userDir: File

    @Test
    fun bomOrderImportPricesListedPartsLeavesMissingOnesOpenAndWritesTheReport() {
        // The CSV's Bauteil column names parts without an extension; the test expects "Winkel" to
        // resolve to this DXF beside the CSV, while the text file is not taken as a part.
        File(userDir, "Winkel.dxf").writeText(GoldenDxf.content)
        File(userDir, "Notiz.txt").writeText("kein Bauteil")
        val csv = File(userDir, "Auftrag-4711.csv")
        csv.writeText("Position;Bauteil;Menge;Werkstoff;Stärke\n1;Winkel;3;S235JR;2\n2;Fehlt;1;S235JR;2\n")

        // The order name is taken from the CSV file name without its extension, as the next assert
        // shows.
        val (order, report) = runBlocking { loadOrderOutcome(csv, OfflineStore(dataRoot), dataRoot) }.getOrThrow()

        assertEquals("Auftrag-4711", order.order)
        val (found, missing) = order.positions
        assertEquals("Winkel.dxf", found.fileName)
        val draft = found.draft!!
        assertTrue(File(draft.localFilePath).isFile && draft.localFilePath.startsWith(File(dataRoot, "imports").path))
        assertEquals("3", draft.quantity)
        assertNotNull(found.result)
        assertNull(missing.draft)
        assertFalse(missing.priced)
        // With one part missing, the order keeps one open position and its total is not binding.
        assertEquals(1, order.total.openPositions)
        assertFalse(order.total.binding)
        val html = report!!.readText()
        assertTrue("Auftrag Auftrag-4711" in html && "Winkel.dxf" in html && "Fehlt" in html, html)
        // Next to the HTML report an order CSV is written, starting with its own header.
        assertTrue(File(report.parentFile, "Auftrag.csv").readText().startsWith("Position;Bauteil;Datei;Menge"))
    }

    @Test
    fun severalFilesBecomeABatchWhileASingleFileClearsIt() {
        val a = File(userDir, "a.dxf").apply { writeText(GoldenDxf.content) }
        val b = File(userDir, "b.step").apply { writeText("ISO-10303-21;") }
        val empty = File(userDir, "leer.dxf").apply { writeText("") }
        val batch = mutableStateOf<List<BatchEntry>>(emptyList())

        // Of three files the empty one is dropped, and the two usable ones form the batch in input
        // order.
        runBlocking { rememberBatch(this, batch, dataRoot, listOf(a, b, empty)) }
        assertEquals(listOf(a.absolutePath, b.absolutePath), batch.value.map { it.path })
        assertEquals(listOf("a.dxf", "b.step"), batch.value.map { it.name })
        assertTrue(batch.value[1].line.startsWith("STEP · "))

        // Only one usable file remains, so the job treats it as a single import and empties the
        // batch.
        runBlocking { rememberBatch(this, batch, dataRoot, listOf(a, empty)) }
        assertEquals(emptyList<BatchEntry>(), batch.value)
    }

    @Test
    fun theThreeSamplePartsAreWrittenToImportsAndAnalysed() {
        val generation = mutableStateOf(0L)
        val asset = mutableStateOf<ImportedAsset?>(null)
        for ((load, name) in listOf(
            ::addGoldenDxf to "SelnoTra_U_Profil.dxf",
            ::addGoldenStep to "SelnoTra_U_Profil.step",
            ::addGoldenPdf to "SelnoTra_L_Kantung.pdf",
        )) {
            // Each sample load bumps the generation counter once, so three loads end at 3.
            runBlocking { load(this, dataRoot, generation, asset) }
            val loaded = asset.value!!
            assertEquals(name, loaded.name)
            assertTrue(File(loaded.localPath).isFile && loaded.localPath.startsWith(File(dataRoot, "imports").path))
            assertTrue(loaded.geometry!!.bendLines > 0, "$name: ${loaded.geometry}")
        }
        assertEquals(3L, generation.value)
    }

    @Test
    fun aCameraShotIsWrittenAsPhotoForTheImport() {
        val dest = File(File(dataRoot, "imports"), "Aufnahme.jpg")
        // A null return means no error, and the shot is then read back as a 320-pixel-wide image.
        assertNull(runBlocking { capturePhotoError(dest) })
        val image = javax.imageio.ImageIO.read(dest)
        assertEquals(320, image.width)
    }

    @Test
    fun finalOfferPdfIsStoredAndReadBackWhileADraftIsRefusedWithoutThrowing() {
        val laser = MachineProfile(
            maker = "Test", model = "Laser 3 kW", forceTons = 0, workingLengthMm = 3000, kind = MachineKind.LASER,
            laserPowerKw = 3.0, maxThicknessMm = 20.0, hourlyRateCents = "12000", setupTimeMin = "10", cutSpeedMmMin = "3000",
        )
        val rules = ShopParameterApproval.confirm(
            MaterialRates.update(PricingRules(setupHourCents = "6000", materialWastePercent = "10"), "S235JR", euroPerKg = "2,00"),
            listOf(laser), emptyList(), "Meister", "Preisliste 2026", 1_000L,
        )!!
        val draft = QuoteDraft(
            fileName = "blech.dxf", material = "S235JR", thicknessMm = "2", quantity = "10", processScope = ProcessScope.CUT,
            geometryWidthMm = "200", geometryHeightMm = "100", areaMm2 = "20000", cutLengthMm = "600", closedContours = 1,
        )
        // The calculator returns a pair whose first part is the quote result used for both PDFs.
        val result = QuoteCalculator.calculate(draft, rules, listOf(laser)).first
        val final = QuotePdfExporter.pdfBytes(draft, result, offerNumber = "A-7", requestNumber = "R-100")
        val draftPdf = QuotePdfExporter.pdfBytes(draft, result, isDraft = true, requestNumber = "R-100")

        val path = saveFinalPdf(dataRoot, "order-1", "R-100", "A-7", final)!!
        assertTrue(readFinalPdf(dataRoot, "order-1", "R-100", "A-7", path)!!.contentEquals(final))
        // Reading back under a different offer number gives null rather than the stored bytes.
        assertNull(readFinalPdf(dataRoot, "order-1", "R-100", "A-8", path))
        // A draft PDF is refused with null instead of an exception.
        assertNull(saveFinalPdf(dataRoot, "order-1", "R-100", "A-8", draftPdf))
    }

    @Test
    fun aMailWithoutMailClientIsKeptAsTextFile() {
        val tmp = System.getProperty("java.io.tmpdir")
        // With no mail client, the text lands in the temp directory, so it is pointed at the user
        // folder and restored in the finally block for later tests.
        System.setProperty("java.io.tmpdir", userDir.path)
        try {
            composeMail("Angebot A-7", "Guten Tag,\nanbei das Angebot.", "einkauf@muster.example")
        } finally {
            System.setProperty("java.io.tmpdir", tmp)
        }
        // The file holds subject, a blank line and the body; the recipient is not written into it.
        assertEquals("Angebot A-7\n\nGuten Tag,\nanbei das Angebot.", File(userDir, "SelnoTra_Nachricht.txt").readText())
    }
}
