/*
 * Feeds generated and bundled drawings through CadAnalyzer and checks what it reads back: size,
 * thickness, material, bend radii, flange lengths, segments and messages. drawing() builds a
 * vector page with an outline and the notes as text. rendered() turns that page into a bitmap, so
 * the same content can be embedded in a scanned PDF or saved as a PNG photo and must then be read
 * by text recognition instead of the text layer. pdf() writes small custom pages for the cases on
 * text placement, dimension arrows and table cells.
 */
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
    /**
     * Each test gets a fresh folder, so a teil.dxf written by one test never sits beside another
     * test's PDF or DWG.
     */
    @TempDir
    lateinit var dir: File

    /**
     * The expected values come from these lines: 3 mm thickness, S235 material, radius 3 and
     * flanges 150 and 100.
     */
    private val notes = listOf("Breite: 250 mm", "Hoehe: 100 mm", "Blechdicke: 3 mm", "Werkstoff: S235JR", "Innenradius R 3", "Sollwinkel 90°", "Flansche: 150;100")

    /** A one-page drawing: a 250 × 100 pt outline and the notes as text. */
    private fun drawing(): PDDocument = PDDocument().apply {
        val page = PDPage().also { addPage(it) }
        PDPageContentStream(this, page).use { c ->
            c.setLineWidth(1.4f)
            // A 250 × 100 pt rectangle at (320,400), stroked so that the analyzer finds segments
            // and an outer contour.
            c.addRect(320f, 400f, 250f, 100f)
            c.stroke()
            c.beginText()
            c.setFont(PDType1Font.HELVETICA, 11f)
            // Text starts at (50,300), and each further note moves 16 pt down, so every note sits
            // on its own line.
            c.newLineAtOffset(50f, 300f)
            notes.forEach { c.showText(it); c.newLineAtOffset(0f, -16f) }
            c.endText()
        }
    }

    /**
     * 144 dpi is twice the 72 points per inch of PDF space, so each point becomes two pixels. The
     * document is closed once the bitmap exists.
     */
    private fun rendered(): BufferedImage = drawing().use { PDFRenderer(it).renderImageWithDPI(0, 144f) }

    /** A one-page PDF drawn by [draw]. */
    private fun pdf(name: String, draw: PDPageContentStream.() -> Unit): File = File(dir, name).apply {
        // The save happens inside use, so the document is closed only after it has been written to
        // this file.
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            PDPageContentStream(doc, page).use { it.draw() }
            doc.save(this)
        }
    }

    /**
     * Strokes one straight line from (points[0], points[1]) to (points[2], points[3]). The
     * stroke() call inside resolves to the content stream's own member, because Kotlin prefers
     * members over extensions, so the call does not recurse.
     */
    private fun PDPageContentStream.stroke(vararg points: Float) {
        moveTo(points[0], points[1])
        lineTo(points[2], points[3])
        stroke()
    }

    @Test
    fun samplePdfGivesSizeThicknessAndContour() {
        // The bundled PDF is written under its expected name and should yield a 100 × 60 mm part
        // with 2 mm thickness.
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
        // The 3 mm comes from the "Blechdicke: 3 mm" note in the text layer.
        assertEquals(3.0, g.thicknessCandidateMm, 1e-6)
        assertTrue(g.inferredMaterial.contains("S235"))
        assertTrue(g.segments.isNotEmpty())
        assertTrue(g.inferredOuterContour.isNotBlank())
    }

    @Test
    fun textMovedFromLineToLineKeepsItsOrderAndItsDimensionArrows() {
        // The value follows its word on the same line by a relative move, as PDF writers place text.
        val notes = pdf("notiz.pdf") {
            beginText()
            setFont(PDType1Font.HELVETICA, 11f)
            newLineAtOffset(50f, 300f)
            showText("Werkstoff: S235JR")
            newLineAtOffset(0f, -16f)
            showText("Blechdicke:")
            // A 70 pt move to the right with no vertical change keeps "3 mm" on the Blechdicke
            // line. The thickness check passes only if both pieces are read as one line, in order.
            newLineAtOffset(70f, 0f)
            showText("3 mm")
            endText()
        }
        assertEquals(3.0, CadAnalyzer.analyzeAsync(notes).thicknessCandidateMm, 1e-6)
        // A 120 mm dimension line with an open arrow head at each end; its value is moved to
        // from the view's title.
        val dimensioned = pdf("mass.pdf") {
            // The main line runs 120 pt along y = 500, from x = 100 to x = 220. Each of the four
            // short strokes goes 8 pt back and 3 pt sideways from one end, forming the open heads.
            stroke(100f, 500f, 220f, 500f)
            stroke(100f, 500f, 108f, 503f)
            stroke(100f, 500f, 108f, 497f)
            stroke(220f, 500f, 212f, 503f)
            stroke(220f, 500f, 212f, 497f)
            beginText()
            setFont(PDType1Font.HELVETICA, 11f)
            newLineAtOffset(50f, 600f)
            showText("Ansicht A")
            // From (50,600), a move of (100,−95) places "120" at (150,505), just above the middle
            // of the dimension line at x = 160.
            newLineAtOffset(100f, -95f)
            showText("120")
            endText()
        }
        assertTrue(CadAnalyzer.analyzeAsync(dimensioned).message.contains("Maßpfeile gelesen"))
        // A number in a title-block cell: the cell's sides are no arrow heads.
        val cell = pdf("feld.pdf") {
            // The cell is 60 × 15 pt at (300,200), and the number starts at (320,204). Its short
            // sides must not be taken for arrow heads.
            addRect(300f, 200f, 60f, 15f)
            stroke()
            beginText()
            setFont(PDType1Font.HELVETICA, 11f)
            newLineAtOffset(320f, 204f)
            showText("12")
            endText()
        }
        assertFalse(CadAnalyzer.analyzeAsync(cell).message.contains("Maßpfeile gelesen"))
    }

    @Test
    fun sketchDrawnWithTheSheetsTwoEdgesIsTraced() {
        // A U channel sketched with its outer and inner edge 10 px apart, as a photo's ink gives it.
        val edges = listOf(
            GraphicSegment(0.0, 200.0, 0.0, 0.0), GraphicSegment(0.0, 0.0, 500.0, 0.0), GraphicSegment(500.0, 0.0, 500.0, 200.0),
            GraphicSegment(10.0, 200.0, 10.0, 10.0), GraphicSegment(10.0, 10.0, 490.0, 10.0), GraphicSegment(490.0, 10.0, 490.0, 200.0),
        )
        // Labels sit left of the left leg, below the base and right of the right leg. The expected
        // flanges follow them in that order: 40, 100, 40.
        val labels = listOf(PositionedLabel(-30.0, 100.0, "40"), PositionedLabel(250.0, -30.0, "100"), PositionedLabel(530.0, 100.0, "40"))
        val fold = SketchProfileInterpreter.interpret(labels, edges, emptyList())
        // The doubled edges must merge into one profile, giving three flanges with two 90° bends
        // rather than two separate outlines.
        assertEquals(listOf(40.0, 100.0, 40.0), fold?.flangesMm)
        assertEquals(listOf(90.0, 90.0), fold?.anglesDeg)
    }

    @Test
    fun pdfWithADxfBesideItIsNotTextOnly() {
        val pdf = File(dir, "teil.pdf")
        drawing().use { it.save(pdf) }
        // A DXF with the same base name beside the PDF is enough for isPdfOnlyBlocked to return
        // false.
        File(dir, "teil.dxf").writeText(GoldenDxf.content)
        assertFalse(PdfManufacturingGate.isPdfOnlyBlocked(CadAnalyzer.analyzeAsync(pdf)))
    }

    @Test
    fun scannedPdfIsReadByTextRecognition() {
        val scan = File(dir, "scan.pdf")
        PDDocument().use { doc ->
            val page = PDPage().also { doc.addPage(it) }
            val image = LosslessFactory.createFromImage(doc, rendered())
            // The bitmap fills the whole page and no text is written, so the thickness and flanges
            // can only come from text recognition.
            PDPageContentStream(doc, page).use { it.drawImage(image, 0f, 0f, page.mediaBox.width, page.mediaBox.height) }
            doc.save(scan)
        }
        val g = CadAnalyzer.analyzeAsync(scan)
        assertEquals(3.0, g.thicknessCandidateMm, 1e-6)
        // Only the last two non-null flange lengths are compared, so nulls or further entries
        // ahead of them do not affect the check.
        assertEquals(listOf(150.0, 100.0), g.inferredFlangeLengthsMm.filterNotNull().takeLast(2))
    }

    @Test
    fun photoOfADrawingIsReadByTextRecognition() {
        val photo = File(dir, "foto.png").apply { ImageIO.write(rendered(), "png", this) }
        val g = CadAnalyzer.analyzeAsync(photo)
        // An image file is reported with the format "BILD", and its values still come through
        // recognition.
        assertEquals("BILD", g.format)
        assertEquals(3.0, g.thicknessCandidateMm, 1e-6)
        // The radius comes from the "Innenradius R 3" note.
        assertEquals(listOf(3.0), g.bendRadiiMm)
        assertTrue(g.inferredMaterial.contains("S235"))
    }

    @Test
    fun dwgWithItsDxfGivesTheDxfGeometry() {
        // A short header plus zero padding. With teil.dxf beside it, the format stays DWG, but the
        // 100 × 40 mm size comes from the DXF.
        val dwg = File(dir, "teil.dwg").apply { writeBytes("AC1032".toByteArray() + ByteArray(200)) }
        File(dir, "teil.dxf").writeText(GoldenDxf.content)
        val g = CadAnalyzer.analyzeAsync(dwg)
        assertEquals("DWG", g.format)
        assertEquals(100.0, g.widthMm, 1e-6)
        assertEquals(40.0, g.heightMm, 1e-6)
    }

    @Test
    fun binaryDwgAloneIsTextOnly() {
        // Readable thickness text inside the binary does not make a lone DWG analyzable. It stays
        // unsupported, has no segments, and its message starts with the hard-block text.
        val dwg = File(dir, "alone.dwg").apply { writeBytes("AC1032".toByteArray() + "Blechdicke 2 mm".toByteArray() + ByteArray(64)) }
        val g = CadAnalyzer.analyzeAsync(dwg)
        assertFalse(g.supported)
        assertTrue(g.message.startsWith(DwgAnalyzer.BINARY_DWG_HARD_BLOCK_MESSAGE))
        assertTrue(g.segments.isEmpty())
    }
}
