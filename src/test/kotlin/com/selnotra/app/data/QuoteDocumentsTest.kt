/*
 * Checks that QuotePdfExporter writes the customer, part and totals into draft, final and
 * add-on-only PDFs. It also checks that OfferPdfStorage reads the PDFs' document marks and finds
 * stored files only under a matching order, offer and request. The fixture is a laser machine,
 * pricing rules confirmed through ShopParameterApproval and a 10-piece 2 mm S235JR draft priced by
 * QuoteCalculator. The font test replaces the global PdfFonts.provider and restores it in finally,
 * so other tests keep the default fonts.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.AddOnKind
import com.selnotra.app.domain.AddOnLine
import com.selnotra.app.domain.AddOnLineState
import com.selnotra.app.domain.AddOnOrder
import com.selnotra.app.domain.AddOnQuote
import com.selnotra.app.domain.AddOnUnit
import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.MachineKind
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.MaterialRates
import com.selnotra.app.domain.PricingRules
import com.selnotra.app.domain.ProcessScope
import com.selnotra.app.domain.QuoteCalculator
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.QuoteResult
import com.selnotra.app.domain.ShopParameterApproval
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class QuoteDocumentsTest {
    @TempDir
    lateinit var dataRoot: File

    private val laser = MachineProfile(
        maker = "Test", model = "Laser 3 kW", forceTons = 0, workingLengthMm = 3000, kind = MachineKind.LASER,
        laserPowerKw = 3.0, maxThicknessMm = 20.0, hourlyRateCents = "12000", setupTimeMin = "10", cutSpeedMmMin = "3000",
    )
    /**
     * confirm returns a nullable value, and !! makes fixture setup fail if the rules are not
     * confirmed. The material rate is given as a string with a comma decimal.
     */
    private val rules = ShopParameterApproval.confirm(
        MaterialRates.update(PricingRules(setupHourCents = "6000", materialWastePercent = "10"), "S235JR", euroPerKg = "2,00"),
        listOf(laser), emptyList(), "Meister", "Preisliste 2026", 1_000L,
    )!!
    private val draft = QuoteDraft(
        fileName = "blech.dxf", material = "S235JR", thicknessMm = "2", quantity = "10", processScope = ProcessScope.CUT,
        geometryWidthMm = "200", geometryHeightMm = "100", areaMm2 = "20000", cutLengthMm = "600", closedContours = 1,
        customerCompany = "Muster Metall GmbH", customerEmail = "einkauf@muster.example",
    )
    private val company = CompanyProfile(name = "Blechwerk Nord", street = "Hafenstr. 1", zip = "20095", city = "Hamburg")

    /**
     * calculate returns a pair, and only its first element, the QuoteResult, is used.
     */
    private fun priced(): QuoteResult = QuoteCalculator.calculate(draft, rules, listOf(laser), emptyList()).first

    /**
     * PDFBox extracts the page text so the assertions check what a reader sees rather than raw PDF
     * bytes.
     */
    private fun text(pdf: ByteArray): String = PDDocument.load(pdf).use { PDFTextStripper().getText(it) }

    @Test
    fun draftAndFinalOfferPdfsHoldCustomerPartAndTotalAndAreStoredAndFoundAgain() {
        val result = priced()
        // The rest of the test only holds for a binding price, and result.reason is shown if it is
        // not binding.
        assertTrue(result.binding, result.reason)
        val draftPdf = QuotePdfExporter.pdfBytes(draft, result, company, isDraft = true, requestNumber = "R-100")
        val draftText = text(draftPdf)
        // The total is formatted with QuoteCalculator.euro, the same formatting the assertion
        // expects in the PDF text.
        listOf("Muster Metall GmbH", "ANGEBOTSENTWURF", "blech.dxf", "S235JR", "R-100", QuoteCalculator.euro(result.grossCents))
            .forEach { assertTrue(it in draftText, "$it missing in\n$draftText") }
        val final = QuotePdfExporter.pdfBytes(draft, result, company, offerNumber = "A-7", requestNumber = "R-100")
        assertTrue("VERBINDLICH FREIGEGEBEN" in text(final))
        // A final PDF carries exactly three marks: the document type, the request number and the
        // offer number.
        assertEquals(mapOf("SelnoTraDocument" to "FINAL_OFFER", "SelnoTraRequest" to "R-100", "SelnoTraOffer" to "A-7"),
            OfferPdfStorage.marks(final))

        val draftPath = OfferPdfStorage.saveDraft(dataRoot, "order-1", draftPdf, "R-100")
        val finalPath = OfferPdfStorage.saveFinal(dataRoot, "order-1", "R-100", "A-7", final)
        // With a matching order and request, resolve returns the stored draft with unchanged
        // bytes.
        assertTrue(OfferPdfStorage.resolve(dataRoot, "order-1", draftPath, requestNumber = "R-100")!!.readBytes().contentEquals(draftPdf))
        assertNotNull(OfferPdfStorage.resolve(dataRoot, "order-1", finalPath, "A-7", "R-100"))
        // A different offer number or a different order id makes resolve return null, even for the
        // same path.
        assertNull(OfferPdfStorage.resolve(dataRoot, "order-1", finalPath, "A-8", "R-100"))
        assertNull(OfferPdfStorage.resolve(dataRoot, "order-2", finalPath, "A-7", "R-100"))
        // Each save method checks the document mark, so a draft cannot be stored as final and a
        // final cannot be stored as a draft.
        assertThrows(IllegalArgumentException::class.java) { OfferPdfStorage.saveFinal(dataRoot, "order-1", "R-100", "A-7", draftPdf) }
        assertThrows(IllegalArgumentException::class.java) { OfferPdfStorage.saveDraft(dataRoot, "order-1", final, "R-100") }
    }

    @Test
    fun addOnOnlyOfferListsTheAddOnsAndTheirTotal() {
        val line = AddOnLine(
            serviceId = "pulver", kind = AddOnKind.POWDER_COATING, name = "Pulverbeschichten RAL 7016", optionLabels = emptyList(),
            unit = AddOnUnit.PIECE, amount = "20", pieces = 20, netCents = 12_000, state = AddOnLineState.PRICED,
        )
        val addOns = AddOnQuote(catalogVersion = 3, catalogFingerprint = "f", lines = listOf(line), netCents = 12_000,
            extraWorkingDays = 2, complete = true)
        val part = AddOnOrder(customerParts = true, partMaterial = "S235JR", partThicknessMm = "3", partPieces = "20",
            partDescription = "Konsolen vom Kunden")
        // VAT of 19.0 percent on 12000 net cents gives 14280 gross cents (12000 × 1.19). Both
        // amounts are searched without the euro suffix that euro() appends.
        val pdf = QuotePdfExporter.addOnOnlyPdfBytes(company, "Muster Metall GmbH", "", part, addOns, 19.0, "A-9", "R-101", "")
        val text = text(pdf)
        listOf("Muster Metall GmbH", "Konsolen vom Kunden", "Pulverbeschichten RAL 7016", "A-9",
            QuoteCalculator.euro(12_000).replace(" €", ""), QuoteCalculator.euro(14_280).replace(" €", ""))
            .forEach { assertTrue(it in text, "$it missing in\n$text") }
    }

    @Test
    fun textOutsideWinAnsiIsEmbeddedThroughATrueTypeFont() {
        // Searches the system and JDK font folders for .ttf files, tries the preferred file name
        // first, and keeps the first file that loads and has a non-zero glyph for 'Ж'.
        // firstNotNullOf throws if no such font exists.
        val font = listOf(File("/usr/share/fonts"), File(System.getProperty("java.home"), "lib/fonts"))
            .flatMap { root -> root.walk().filter { it.extension.lowercase() == "ttf" }.toList() }
            .sortedBy { if (it.name == "DejaVuSans.ttf") 0 else 1 }
            .firstNotNullOf { f -> runCatching { TrueTypeFont.load(f) }.getOrNull()?.takeIf { it.glyph('Ж'.code) != 0 } }
        // This name mixes Cyrillic and Greek letters, none of which WinAnsi can encode.
        val customer = "Завод Ωmega"
        val previous = PdfFonts.provider
        // The provider now returns a chain holding only the chosen font, so the exporter must
        // embed it.
        PdfFonts.provider = { PdfFontChain(listOf(font), emptyList()) }
        try {
            val pdf = QuotePdfExporter.pdfBytes(draft.copy(customerCompany = customer), priced(), company, isDraft = true, requestNumber = "R-102")
            // /FontFile2 shows an embedded TrueType program. ISO-8859-1 maps each byte to one
            // character, so searching the binary PDF as text works.
            assertTrue("/FontFile2" in String(pdf, Charsets.ISO_8859_1))
            assertTrue(customer in text(pdf))
        } finally {
            PdfFonts.provider = previous
        }
    }
}
