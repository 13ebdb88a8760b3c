/*
 * Builds DXF files in a temp directory from group-code/value pairs and runs DxfAnalyzer over them,
 * checking size, contours, holes, slots, cut length, area, bends, texts, units, inserted blocks
 * and layer questions. Each test assembles entities with e and rect, wraps them in sections with
 * pairs and writes them with file. It then reads the analysis directly or passes it on to
 * QuotePipeline, UnfoldFeatures or DxfLoops. Some files are analysed twice, once unanswered and
 * once with an answer string such as LAYERS=E, so both the question and the chosen outcome are
 * checked.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.DxfUnits
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.QuotePipeline
import java.io.File
import java.nio.file.Files
import kotlin.math.PI
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DxfAnalyzerTest {
    /**
     * Created when the test instance is built; the tests write their files here under distinct
     * names.
     */
    private val dir: File = Files.createTempDirectory("dxf-test").toFile().apply { deleteOnExit() }

    /**
     * Yields group code 0 with the entity type, then each field's code with its value as text, so
     * 10 to 20.0 becomes 10 to "20.0".
     */
    private fun e(type: String, vararg fields: Pair<Int, Any>) =
        listOf(0 to type) + fields.map { it.first to it.second.toString() }

    /**
     * A closed LWPOLYLINE: group 90 gives four vertices, 70 = 1 marks it closed, and the corners
     * run (x0,y0), (x1,y0), (x1,y1), (x0,y1).
     */
    private fun rect(layer: String, x0: Double, y0: Double, x1: Double, y1: Double) = e(
        "LWPOLYLINE", 8 to layer, 90 to 4, 70 to 1,
        10 to x0, 20 to y0, 10 to x1, 20 to y0, 10 to x1, 20 to y1, 10 to x0, 20 to y1,
    )

    /**
     * Wraps the entities in HEADER, TABLES, BLOCKS and ENTITIES sections and ends with EOF; a null
     * units value leaves $INSUNITS out of the header, which the units test relies on.
     */
    private fun pairs(units: Int?, entities: List<List<Pair<Int, String>>>, tables: List<Pair<Int, String>> = emptyList(),
                      blocks: List<Pair<Int, String>> = emptyList()): List<Pair<Int, String>> =
        listOf(0 to "SECTION", 2 to "HEADER") + (units?.let { listOf(9 to "\$INSUNITS", 70 to "$it") } ?: emptyList()) +
            listOf(0 to "ENDSEC", 0 to "SECTION", 2 to "TABLES") + tables + listOf(0 to "ENDSEC") +
            listOf(0 to "SECTION", 2 to "BLOCKS") + blocks + listOf(0 to "ENDSEC") +
            listOf(0 to "SECTION", 2 to "ENTITIES") + entities.flatten() + listOf(0 to "ENDSEC", 0 to "EOF")

    /**
     * Writes each pair as its code on one line and its value on the next, with a trailing newline,
     * which is the ASCII DXF layout.
     */
    private fun file(name: String, pairs: List<Pair<Int, String>>) =
        File(dir, name).apply { writeText(pairs.joinToString("\n", postfix = "\n") { "${it.first}\n${it.second}" }) }

    // 100 × 50 plate, Ø10 hole, a 30 × 10 slot drawn as a polyline with two half-circle bulges.
    private val plate = listOf(
        rect("0", 0.0, 0.0, 100.0, 50.0),
        e("CIRCLE", 8 to "0", 10 to 20.0, 20 to 25.0, 40 to 5.0),
        e("LWPOLYLINE", 8 to "0", 90 to 4, 70 to 1, 10 to 65.0, 20 to 20.0, 10 to 85.0, 20 to 20.0, 42 to 1.0,
            10 to 85.0, 20 to 30.0, 10 to 65.0, 20 to 30.0, 42 to 1.0),
    )

    @Test
    fun flatPartGivesSizeContoursHolesSlotAndCutLength() {
        // Units code 4 means millimetres, so coordinates pass through unscaled.
        val g = DxfAnalyzer.analyze(file("plate.dxf", pairs(4, plate)))
        assertTrue(g.supported, g.message)
        assertEquals("DXF", g.format)
        assertEquals(100.0, g.widthMm, 1e-6)
        assertEquals(50.0, g.heightMm, 1e-6)
        assertEquals(3, g.closedContours)
        assertEquals(1, g.holes)
        // Holes are written as x;y;diameter with comma decimals: the circle at (20,25) with radius
        // 5 gives 20,00;25,00;10,00.
        assertEquals("20,00;25,00;10,00", g.inferredHoleSpecifications)
        // The slot's bounding box: the straight edges from x 65 to 85 plus the 5 mm bulge radius
        // on each side give x 60 and length 30; y runs from 20 to 30, so the width is 10.
        assertEquals("60,00;20,00;30,00;10,00", g.inferredSlotSpecifications)
        // Rectangle perimeter 300, hole circumference 10π, the slot's two 20 mm straights 40, and
        // its two half circles of diameter 10 together 10π.
        assertEquals(300.0 + 10 * PI + 40.0 + 10 * PI, g.cutLengthMm, 0.05)
        // The plate's 5000 less the hole's 25π and the slot, whose 20 × 10 middle and two half
        // discs of radius 5 make 200 + 25π.
        assertEquals(5000.0 - 25 * PI - (200.0 + 25 * PI), g.areaMm2, 0.5)
        assertEquals(1, g.partCount)
        assertEquals(DxfUnits.CONFIRMED_DXF, g.dxfUnitStatus)
        // The outer contour uses dot decimals, unlike the comma-decimal hole and slot
        // specifications.
        assertTrue(g.inferredOuterContour.startsWith("0.00,0.00;"), g.inferredOuterContour)
    }

    @Test
    fun importedPlateReachesTheDraftInTheFormsItsReadersTake() {
        val f = file("plate-import.dxf", pairs(4, plate))
        // The analysis reaches the draft only through QuotePipeline.applyImport, so these checks
        // see the fields that UnfoldFeatures reads.
        val d = QuotePipeline.applyImport(QuoteDraft(), ImportedAsset(f.name, f.path, "application/dxf", f.length(), DxfAnalyzer.analyze(f)))
        // The width lands on the draft as text without decimals.
        assertEquals("100", d.geometryWidthMm)
        assertEquals(listOf(listOf(20.0, 25.0, 10.0)), UnfoldFeatures.holes(d))
        val slot = listOf(60.0, 20.0, 30.0, 10.0)
        assertEquals(listOf(slot), UnfoldFeatures.openings(d))
        // The slot's half circles are expanded into points, so its contour has more than the four
        // corners of a plain rectangle.
        assertTrue(UnfoldFeatures.openingContour(d, 0, slot, UnfoldFeatures.cutContours(d)).size > 8)
        assertEquals(4, UnfoldFeatures.outerContour(d).size)
    }

    @Test
    fun flatRebuildReadsOuterHoleAndSlotBackFromTheAnalysis() {
        // DxfLoops.of gives a nullable result; the !! makes the test fail at once if it is null
        // for this plate.
        val loops = DxfLoops.of(DxfAnalyzer.analyze(file("plate-loops.dxf", pairs(4, plate))))!!
        assertEquals(4, loops.outer!!.pts.size)
        // The hole comes back as centre and radius 5, not as the diameter 10 used in the text
        // specification.
        assertEquals(listOf(SheetSolid.Hole(20.0, 25.0, 5.0)), loops.holes)
        assertEquals(1, loops.cutouts.size)
        // The slot's two bulges come back as two arcs.
        assertEquals(2, loops.cutouts[0].arcs.size)
    }

    @Test
    fun binaryDxfReadsLikeAscii() {
        // The same pairs encoded as binary DXF must give the same width and hole count as the text
        // file.
        val f = File(dir, "plate-bin.dxf").apply { writeBytes(BinaryDxf.encode(pairs(4, plate))) }
        val g = DxfAnalyzer.analyze(f)
        assertEquals(100.0, g.widthMm, 1e-6)
        assertEquals(1, g.holes)
    }

    @Test
    fun bendLinesOnBendLayersGiveDirectionsAndStayOutOfTheCut() {
        // Only the 100 × 50 rectangle is on the cut layer; the two 50 mm lines lie on the BEND_UP
        // and BEND_DOWN layers and the text on TEXT.
        val g = DxfAnalyzer.analyze(file("bent.dxf", pairs(4, listOf(
            rect("0", 0.0, 0.0, 100.0, 50.0),
            e("LINE", 8 to "BEND_UP", 10 to 70.0, 20 to 0.0, 11 to 70.0, 21 to 50.0),
            e("LINE", 8 to "BEND_DOWN", 10 to 30.0, 20 to 0.0, 11 to 30.0, 21 to 50.0),
            e("TEXT", 8 to "TEXT", 10 to 72.0, 20 to 25.0, 40 to 3.0, 1 to "UP 90° R2"),
        ))))
        assertEquals(2, g.bendLines)
        // In drawing order, the BEND_UP line yields - and the BEND_DOWN line yields +.
        assertEquals(listOf("-", "+"), g.inferredBendDirections)
        assertEquals(50.0, g.inferredBendLengthMm, 1e-6)
        assertTrue(g.frameAlongIsX)
        // The cut length is only the 300 mm perimeter: neither bend line adds its 50 mm.
        assertEquals(300.0, g.cutLengthMm, 1e-6)
        // The bend lines stay in the segment list with their flag set, although they are left out
        // of the cut length.
        assertEquals(2, g.segments.count { it.bendLine })
    }

    @Test
    fun goldenUProfileGivesItsFlangeChainOnTheDraft() {
        val f = File(dir, GoldenDxf.FILE_NAME).apply { writeText(GoldenDxf.content) }
        val d = QuotePipeline.applyImport(QuoteDraft(), ImportedAsset(f.name, f.path, "application/dxf", f.length(), CadAnalyzer.analyzeAsync(f)))
        assertEquals("20;30;50", d.flangeChainMm)
        assertEquals(2, d.detectedBendLines)
    }

    @Test
    fun drawingFrameAndTextsAreNoPartOfThePart() {
        // A 420 × 297 rectangle and a line on RAHMEN enclose the 100 × 50 part drawn at (50,50).
        val g = DxfAnalyzer.analyze(file("frame.dxf", pairs(4, listOf(
            rect("RAHMEN", 0.0, 0.0, 420.0, 297.0),
            e("LINE", 8 to "RAHMEN", 10 to 300.0, 20 to 0.0, 11 to 300.0, 21 to 40.0),
            rect("0", 50.0, 50.0, 150.0, 100.0),
            e("MTEXT", 8 to "TEXT", 10 to 310.0, 20 to 30.0, 40 to 5.0, 71 to 1, 1 to "{\\fArial;Zeichnung}\\PNr. 4711"),
            e("TEXT", 8 to "GRAVUR", 10 to 60.0, 20 to 60.0, 40 to 5.0, 1 to "ABC"),
        ))))
        assertTrue(g.supported, g.message)
        // The size comes from the part alone, not from the frame.
        assertEquals(100.0, g.widthMm, 1e-6)
        assertEquals(50.0, g.heightMm, 1e-6)
        assertEquals(300.0, g.cutLengthMm, 1e-6)
        // MTEXT's {\fArial;...} group is reduced to its text and \P becomes a space, giving
        // Zeichnung Nr. 4711; both texts are kept in drawing order.
        assertEquals(listOf("Zeichnung Nr. 4711", "ABC"), g.texts.map { it.text })
        assertTrue(g.contourNotes.any { it.contains("Zeichnungsrahmen") }, g.contourNotes.toString())
        assertEquals(100.0, DxfLoops.of(g)!!.let { it.maxX - it.minX }, 1e-6)
        // Text mark positions are relative to the part's lower-left corner: the GRAVUR text at
        // (60,60) minus (50,50) gives 10.00,10.00, followed by its height 5.00.
        assertTrue(g.inferredTextMarks.startsWith("10.00,10.00,5.00,0.0,0,ABC"), g.inferredTextMarks)
        assertTrue(g.engravingWork.contains("TEXT~1~3"), g.engravingWork)
    }

    @Test
    fun inchUnitsAreScaledAndMissingUnitsAsked() {
        // Code 1 means inches: 4 × 25.4 = 101.6 mm and 2 × 25.4 = 50.8 mm.
        val inch = DxfAnalyzer.analyze(file("inch.dxf", pairs(1, listOf(rect("0", 0.0, 0.0, 4.0, 2.0)))))
        assertEquals(101.6, inch.widthMm, 1e-6)
        assertEquals(50.8, inch.heightMm, 1e-6)
        assertEquals(DxfUnits.CONFIRMED_DXF, inch.dxfUnitStatus)
        // Without $INSUNITS, the values stay as drawn and the units are raised as a clarification
        // question.
        val unknown = DxfAnalyzer.analyze(file("nounits.dxf", pairs(null, listOf(rect("0", 0.0, 0.0, 4.0, 2.0)))))
        assertEquals(4.0, unknown.widthMm, 1e-6)
        assertEquals(DxfUnits.UNKNOWN, unknown.dxfUnitStatus)
        assertTrue(unknown.clarificationQuestions.any { it.key == "dxf_units" })
    }

    @Test
    fun insertsPlaceBlocksWithTheirTransform() {
        // Block HOLE has base point (1,0) and a circle of radius 2 centred on it.
        val block = listOf(0 to "BLOCK", 2 to "HOLE", 8 to "0", 10 to "1.0", 20 to "0.0") +
            e("CIRCLE", 8 to "0", 10 to 1.0, 20 to 0.0, 40 to 2.0) + listOf(0 to "ENDBLK")
        val g = DxfAnalyzer.analyze(file("insert.dxf", pairs(4, listOf(
            rect("0", 0.0, 0.0, 100.0, 50.0),
            e("INSERT", 8 to "0", 2 to "HOLE", 10 to 20.0, 20 to 25.0, 41 to 2.0, 42 to 2.0),
            e("INSERT", 8 to "0", 2 to "HOLE", 10 to 80.0, 20 to 25.0),
        ), blocks = block)))
        // Each insert maps the circle relative to the block's base point: the first scales by 2,
        // giving centre (20,25) and diameter 2 × 2 × 2 = 8; the second is unscaled, giving
        // diameter 4. The holes are joined by |.
        assertEquals("20,00;25,00;8,00|80,00;25,00;4,00", g.inferredHoleSpecifications)
    }

    @Test
    fun dashedCutLinesAreAskedAndLeftOutOnChoice() {
        // Linetype DASHED has two pattern elements: a 5 mm dash and a 2.5 mm gap given as a
        // negative length.
        val tables = listOf(0 to "TABLE", 2 to "LTYPE") +
            e("LTYPE", 2 to "DASHED", 73 to 2, 49 to 5.0, 49 to -2.5) + listOf(0 to "ENDTAB")
        val f = file("dashed.dxf", pairs(4, listOf(
            rect("0", 0.0, 0.0, 100.0, 50.0),
            e("LINE", 8 to "0", 6 to "DASHED", 10 to 10.0, 20 to 10.0, 11 to 90.0, 21 to 10.0),
        ), tables))
        val first = DxfAnalyzer.analyze(f)
        assertEquals("LINETYPE~Gestrichelte Linien auf Schnittlayern~DASHED", first.layerDoubts)
        // Before any answer, the 80 mm dashed line counts as cut: 300 + 80 = 380.
        assertEquals(380.0, first.cutLengthMm, 1e-6)
        // The answer string LINETYPE=X leaves dashed lines out, bringing the cut back to the 300
        // mm perimeter.
        val chosen = DxfAnalyzer.analyze(f, "LINETYPE=X")
        assertEquals(300.0, chosen.cutLengthMm, 1e-6)
        // The question stays listed after it has been answered.
        assertEquals(first.layerDoubts, chosen.layerDoubts)
        assertTrue(chosen.contourNotes.any { it.contains("nach Auswahl") })
    }

    @Test
    fun unclearLayersBesideACutLayerAreAskedAndEngravedOnChoice() {
        // SKIZZE sits beside the cut layer KONTUR and holds a 20 × 10 rectangle with a perimeter
        // of 60.
        val f = file("layers.dxf", pairs(4, listOf(rect("KONTUR", 0.0, 0.0, 100.0, 50.0), rect("SKIZZE", 10.0, 10.0, 30.0, 20.0))))
        val first = DxfAnalyzer.analyze(f)
        assertEquals("LAYERS~Layer ohne eindeutige Rolle~SKIZZE", first.layerDoubts)
        // Unanswered, the SKIZZE rectangle is cut as well: 300 + 60 = 360.
        assertEquals(360.0, first.cutLengthMm, 1e-6)
        val engraved = DxfAnalyzer.analyze(f, "LAYERS=E")
        assertEquals(300.0, engraved.cutLengthMm, 1e-6)
        // With LAYERS=E, the rectangle moves to engraving as one contour of 60 mm.
        assertEquals("CONTOUR~1~60.00", engraved.engravingWork)
        // An xref-bound layer's name holds a pipe, which the question writes out replaced; the choice still reaches it.
        val xref = file("xref.dxf", pairs(4, listOf(rect("KONTUR", 0.0, 0.0, 100.0, 50.0), rect("XREF|SKIZZE", 10.0, 10.0, 30.0, 20.0))))
        assertEquals(300.0, DxfAnalyzer.analyze(xref, "LAYERS=E").cutLengthMm, 1e-6)
    }

    @Test
    fun emptyOrBrokenFilesGiveUnsupported() {
        val empty = DxfAnalyzer.analyze(File(dir, "empty.dxf").apply { writeText("") })
        assertFalse(empty.supported)
        assertTrue(empty.message.contains("keine lesbaren DXF-Daten"), empty.message)
        val broken = DxfAnalyzer.analyze(File(dir, "broken.dxf").apply { writeText("this is\nno dxf at all\n") })
        assertFalse(broken.supported)
        // A file holding only a text still lists that text, even though no part is found.
        val textOnly = DxfAnalyzer.analyze(file("text.dxf", pairs(4, listOf(e("TEXT", 8 to "0", 10 to 0.0, 20 to 0.0, 40 to 3.0, 1 to "Nur Text")))))
        assertFalse(textOnly.supported)
        assertEquals(listOf("Nur Text"), textOnly.texts.map { it.text })
    }
}
