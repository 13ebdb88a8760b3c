package com.selnotra.app.data

import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * PDF drawings, scans and photos through CadAnalyzer; text recognition runs through the OCR
 * stand-in (SELNOTRA_OCR, set by the build; it needs Debian's tesseract, which .ci/run installs).
 */
class DrawingImportTest {
    @TempDir
    lateinit var dir: File

    private val notes = listOf("Breite: 250 mm", "Hoehe: 100 mm", "Blechdicke: 3 mm", "Werkstoff: S235JR", "Innenradius R 3", "Sollwinkel 90°", "Flansche: 150;100")

    /** A one-page drawing: a 250 × 100 pt outline and the notes as text. */
    private fun drawing(): PDDocument = PDDocument().apply {
        val page = PDPage().also { addPage(it) }
        PDPageContentStream(this, page).use { c ->
            c.setLineWidth(1.4f)
            c.addRect(320f, 400f, 250f, 100f)
            c.stroke()
            c.beginText()
            c.setFont(PDType1Font.HELVETICA, 11f)
            c.newLineAtOffset(50f, 300f)
            notes.forEach { c.showText(it); c.newLineAtOffset(0f, -16f) }
            c.endText()
        }
    }

    private fun rendered(): BufferedImage = drawing().use { PDFRenderer(it).renderImageWithDPI(0, 144f) }

    @Test
    fun samplePdfGivesSizeThicknessAndContour() {
        val pdf = File(dir, GoldenPdf.FILE_NAME).apply { writeBytes(GoldenPdf.bytes) }
        val g = CadAnalyzer.analyzeAsync(pdf)
        assertEquals("PDF", g.format)
        assertEquals(100.0, g.widthMm, 1e-6)
        assertEquals(60.0, g.heightMm, 1e-6)
        assertEquals(2.0, g.thicknessCandidateMm, 1e-6)
        assertTrue(g.segments.isNotEmpty())
        // No STEP or DXF beside it: text only.
        assertTrue(PdfManufacturingGate.isPdfOnlyBlocked(g))
    }

    @Test
    fun ownVectorPdfGivesMaterialThicknessAndOutline() {
        val pdf = File(dir, "blech.pdf")
        drawing().use { it.save(pdf) }
        val g = CadAnalyzer.analyzeAsync(pdf)
        assertEquals(3.0, g.thicknessCandidateMm, 1e-6)
        assertTrue(g.inferredMaterial.contains("S235"))
        assertTrue(g.segments.isNotEmpty())
        assertTrue(g.inferredOuterContour.isNotBlank())
    }

    @Test
    fun pdfWithADxfBesideItIsNotTextOnly() {
        val pdf = File(dir, "teil.pdf")
        drawing().use { it.save(pdf) }
        File(dir, "teil.dxf").writeText(GoldenDxf.content)
        assertFalse(PdfManufacturingGate.isPdfOnlyBlocked(CadAnalyzer.analyzeAsync(pdf)))
    }

    @Test
    fun scannedPdfIsReadByTextRecognition() {
        val scan = File(dir, "scan.pdf")
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            val image = LosslessFactory.createFromImage(doc, rendered())
            PDPageContentStream(doc, page).use { it.drawImage(image, 0f, 0f, page.mediaBox.width, page.mediaBox.height) }
            doc.save(scan)
        }
        val g = CadAnalyzer.analyzeAsync(scan)
        assertEquals(3.0, g.thicknessCandidateMm, 1e-6)
        assertEquals(listOf(150.0, 100.0), g.inferredFlangeLengthsMm.filterNotNull().takeLast(2))
    }

    @Test
    fun photoOfADrawingIsReadByTextRecognition() {
        val photo = File(dir, "foto.png").apply { ImageIO.write(rendered(), "png", this) }
        val g = CadAnalyzer.analyzeAsync(photo)
        assertEquals("BILD", g.format)
        assertEquals(3.0, g.thicknessCandidateMm, 1e-6)
        assertEquals(listOf(3.0), g.bendRadiiMm)
        assertTrue(g.inferredMaterial.contains("S235"))
    }

    @Test
    fun dwgWithItsDxfGivesTheDxfGeometry() {
        val dwg = File(dir, "teil.dwg").apply { writeBytes("AC1032".toByteArray() + ByteArray(200)) }
        File(dir, "teil.dxf").writeText(GoldenDxf.content)
        val g = CadAnalyzer.analyzeAsync(dwg)
        assertEquals("DWG", g.format)
        assertEquals(100.0, g.widthMm, 1e-6)
        assertEquals(40.0, g.heightMm, 1e-6)
    }

    @Test
    fun binaryDwgAloneIsTextOnly() {
        val dwg = File(dir, "alone.dwg").apply { writeBytes("AC1032".toByteArray() + "Blechdicke 2 mm".toByteArray() + ByteArray(64)) }
        val g = CadAnalyzer.analyzeAsync(dwg)
        assertFalse(g.supported)
        assertTrue(g.message.startsWith(DwgAnalyzer.BINARY_DWG_HARD_BLOCK_MESSAGE))
        assertTrue(g.segments.isEmpty())
    }
}
