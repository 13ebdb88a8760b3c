/*
 * Tests how QuotePipeline moves an imported file's GeometryAnalysis onto a QuoteDraft, along with
 * its small parsing helpers. applyImport replaces file and geometry fields, keeps customer and
 * quantity, and clears earlier confirmations. overlayDetectedGeometry fills only blank fields.
 * Numbers land as German text: whole values without decimals, others with two decimals and a
 * comma. The last test runs a real DXF through DxfAnalyzer, applyImport and QuoteCalculator.
 */
package com.selnotra.app.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class QuotePipelineTest {

    /**
     * A two-bend analysis with three inferred legs, hole text, thickness, angles, one radius and
     * measured flat extents.
     */
    private val analysis = GeometryAnalysis(
        format = "DXF", widthMm = 240.0, heightMm = 120.5, closedContours = 3, holes = 2, bendLines = 2,
        supported = true, message = "DXF gelesen", cutLengthMm = 1234.5, areaMm2 = 28000.0,
        inferredFlangeLengthsMm = listOf(40.0, 60.0, 40.0), inferredBendDirections = listOf("+", "-"),
        inferredHoleSpecifications = "Ø6,5|Ø6,5", inferredBendLengthMm = 120.5, inferredMaterial = "S235JR",
        thicknessCandidateMm = 2.0, bendAnglesDeg = listOf(90.0, 90.0), bendRadiiMm = listOf(2.0),
        contourNotes = listOf("Außenkontur geschlossen", "2 Bohrungen"), partCount = 1, measuredFlatLengthMm = 240.0,
        measuredFlatWidthMm = 120.5, flatExtentSource = "MEASURED_FLAT_EXTENT", coreKFactor = 0.33, partNumber = "4711",
    )
    /**
     * File name, path, MIME type, size in bytes, then the analysis.
     */
    private val asset = ImportedAsset("winkel.dxf", "/tmp/winkel.dxf", "application/dxf", 2048L, analysis)

    @Test
    fun `applyImport puts the file and its analysis on the draft`() {
        // Holds values from an earlier file (chain, hole count, confirmation) next to user inputs
        // (customer, quantity).
        val before = QuoteDraft(
            fileName = "alt.dxf", localFilePath = "/tmp/alt.dxf", customerCompany = "Kunde GmbH", quantity = "25",
            confirmedEvidenceKeys = setOf("material"), flangeChainMm = "10;10", holeCount = 9,
        )
        val d = QuotePipeline.applyImport(before, asset)
        assertEquals("winkel.dxf", d.fileName)
        assertEquals("/tmp/winkel.dxf", d.localFilePath)
        assertEquals("application/dxf", d.fileMimeType)
        assertEquals(2048L, d.fileSizeBytes)
        assertEquals("240", d.geometryWidthMm)
        // 120.5 becomes "120,50", while 240.0 becomes "240".
        assertEquals("120,50", d.geometryHeightMm)
        assertEquals(2, d.holeCount)
        assertEquals(2, d.detectedBendLines)
        assertEquals(3, d.closedContours)
        assertEquals("1234,50", d.cutLengthMm)
        assertEquals("28000", d.areaMm2)
        // Legs join with ";", directions likewise.
        assertEquals("40;60;40", d.flangeChainMm)
        assertEquals("+;-", d.bendDirections)
        assertEquals("Ø6,5|Ø6,5", d.holeSpecifications)
        assertEquals("S235JR", d.material)
        assertEquals("2", d.thicknessMm)
        assertEquals("90;90", d.bendAnglesDeg)
        assertEquals("2", d.bendRadiusMm)
        // The core K factor 0.33 becomes "0,33".
        assertEquals("0,33", d.flatKFactor)
        assertEquals("4711", d.partNumber)
        // Contour notes join with newlines.
        assertEquals("Außenkontur geschlossen\n2 Bohrungen", d.contourNotes)
        assertEquals("MEASURED_FLAT_EXTENT", d.flatExtentSource)
        assertEquals(1, d.filePartCount)
        // Customer and quantity stay; the previous file's confirmations go.
        assertEquals("Kunde GmbH", d.customerCompany)
        assertEquals("25", d.quantity)
        assertTrue(d.confirmedEvidenceKeys.isEmpty())
    }

    @Test
    fun `a file with no usable geometry leaves the scope open and one set for the same file stays`() {
        // An analysis with bend lines sets scope BOTH on a draft without one.
        val bent = QuotePipeline.applyImport(QuoteDraft(), asset)
        assertEquals(ProcessScope.BOTH, bent.processScope)
        // A new, unreadable file with no bends resets the scope to UNKNOWN. A scope the user set
        // is kept when the same file is imported again.
        val unread = ImportedAsset("platte.dwg", "/tmp/platte.dwg", "image/vnd.dwg", 64L, GeometryAnalysis("DWG", 0.0, 0.0, 0, 0, 0, false, "DWG konnte nicht gelesen werden"))
        assertEquals(ProcessScope.UNKNOWN, QuotePipeline.applyImport(bent, unread).processScope)
        assertEquals(ProcessScope.CUT, QuotePipeline.applyImport(bent.copy(processScope = ProcessScope.CUT), asset).processScope)
    }

    @Test
    fun `a part loaded after a dimension fix is checked with its own legs`() {
        val u = QuoteDraft(localFilePath = "/tmp/u.dxf", material = "S235JR", thicknessMm = "2", bendRadiusMm = "2", bendAngleDeg = "90",
            flangeChainMm = "20;30;50", bendDirections = "+;+", detectedBendLines = 2)
        // The fixed draft carries flangeLengthMm "20".
        val fixed = DimensionChanges.apply(u, 3, "40", "Kollision")!!
        assertEquals("20", fixed.flangeLengthMm)
        // Importing the asset afterwards replaces the chain with 40;60;40, so the leg check starts
        // from the new file's 40 mm and not from the earlier fix.
        val next = QuotePipeline.applyImport(fixed, asset)
        val legs = ManufacturabilityChecker.check(next, MachineProfile("LVD", "Easy-Form", 150, 3050), ToolSetup("R2 / V16", 2.0, 16.0, 100.0, 3050))
            .checks.single { it.title == "Schenkellänge" }
        assertTrue(legs.detail.startsWith("40 mm"), legs.detail)
    }

    @Test
    fun `overlay takes only the unsaved file values and keeps what the user entered`() {
        // The saved draft has a user material and an edited chain, but blank flat length and
        // source.
        val saved = QuotePipeline.applyImport(QuoteDraft(), asset)
            .copy(material = "1.4301", flangeChainMm = "41;60;40", measuredFlatLengthMm = "", flatExtentSource = "")
        // Only the blank fields are filled from the analysis; material and chain keep the user's
        // values.
        val d = QuotePipeline.overlayDetectedGeometry(saved, analysis)
        assertEquals("1.4301", d.material)
        assertEquals("41;60;40", d.flangeChainMm)
        assertEquals("240", d.measuredFlatLengthMm)
        assertEquals("MEASURED_FLAT_EXTENT", d.flatExtentSource)
        // Overlaying again changes nothing.
        assertEquals(d, QuotePipeline.overlayDetectedGeometry(d, analysis))
    }

    @Test
    fun `flange chains that are only the blank size are rejected`() {
        // Arguments are the chain, the blank width and height, and the bend count; a chain
        // different from the blank extents is kept.
        assertEquals(listOf(40.0, 60.0, 40.0), QuotePipeline.rejectBlankExtentFlanges(listOf(40.0, 60.0, 40.0), 140.0, 100.0, 2))
        // A chain equal to the 140 × 100 extents, a chain with a null leg, and a chain given with
        // zero bends each give an empty list.
        assertTrue(QuotePipeline.rejectBlankExtentFlanges(listOf(140.0, 100.0), 140.0, 100.0, 1).isEmpty())
        assertTrue(QuotePipeline.rejectBlankExtentFlanges(listOf(40.0, null), 140.0, 100.0, 1).isEmpty())
        assertTrue(QuotePipeline.rejectBlankExtentFlanges(listOf(40.0, 60.0), 140.0, 100.0, 0).isEmpty())
        val blank = QuoteDraft(geometryWidthMm = "140", geometryHeightMm = "100", flangeChainMm = "140;100", bendDirections = "+")
        // Sanitising clears a chain that is only the blank size.
        assertEquals("", QuotePipeline.sanitizeBlankExtentFlanges(blank).flangeChainMm)
        val real = blank.copy(flangeChainMm = "40;100")
        // A draft needing no change comes back as the same instance, not a copy.
        assertSame(real, QuotePipeline.sanitizeBlankExtentFlanges(real))
    }

    @Test
    fun `piece count and DWG without geometry`() {
        // Counts are trimmed; decimals, zero and empty text give null.
        assertEquals(12, QuotePipeline.parsePieceCount(" 12 "))
        assertNull(QuotePipeline.parsePieceCount("10,5"))
        assertNull(QuotePipeline.parsePieceCount("0"))
        assertNull(QuotePipeline.parsePieceCount(""))
        val dwg = QuoteDraft(fileName = "teil.DWG", geometryMessage = DWG_BLOCKED, geometryWidthMm = "100", geometryHeightMm = "50")
        // An upper-case ".DWG" with the blocking message counts even though width and height are
        // set. A DWG read through its companion DXF does not count, and neither does a .dxf name.
        assertTrue(QuotePipeline.dwgWithoutGeometry(dwg))
        assertFalse(QuotePipeline.dwgWithoutGeometry(dwg.copy(geometryMessage = "DWG-Begleitdatei teil.dxf als ASCII-DXF gelesen")))
        assertFalse(QuotePipeline.dwgWithoutGeometry(dwg.copy(fileName = "teil.dxf")))
    }

    @Test
    fun `a DXF read by the analyzer lands on the draft and is priced`(@TempDir dir: File) {
        // DXF group-code text for a LINE on layer 0: codes 10/20 hold the start, 11/21 the end.
        fun line(x1: Int, y1: Int, x2: Int, y2: Int) = "0\nLINE\n8\n0\n10\n$x1\n20\n$y1\n11\n$x2\n21\n$y2\n"
        // A CIRCLE at y = 50 with group 40 (radius) 5, giving Ø10.
        fun circle(x: Int) = "0\nCIRCLE\n8\n0\n10\n$x\n20\n50\n40\n5\n"
        val file = File(dir, "platte.dxf")
        // A 200 × 100 rectangle with two Ø10 holes at x = 30 and 170.
        file.writeText(
            "0\nSECTION\n2\nHEADER\n9\n\$INSUNITS\n70\n4\n0\nENDSEC\n0\nSECTION\n2\nENTITIES\n" +
                line(0, 0, 200, 0) + line(200, 0, 200, 100) + line(200, 100, 0, 100) + line(0, 100, 0, 0) +
                circle(30) + circle(170) + "0\nENDSEC\n0\nEOF\n",
        )
        val geometry = com.selnotra.app.data.DxfAnalyzer.analyze(file)
        val base = QuoteDraft(material = "S235JR", thicknessMm = "2", quantity = "10", processScope = ProcessScope.CUT)
        val draft = QuotePipeline.applyImport(base, ImportedAsset(file.name, file.path, "application/dxf", file.length(), geometry))
        assertEquals("200", draft.geometryWidthMm)
        assertEquals("100", draft.geometryHeightMm)
        assertEquals(2, draft.holeCount)
        val laser = MachineProfile(
            maker = "Test", model = "Laser", forceTons = 0, workingLengthMm = 3000, kind = MachineKind.LASER,
            laserPowerKw = 3.0, maxThicknessMm = 20.0,
        )
        // Default pricing rules and a laser only; the tool list argument is left out.
        val (result, _) = QuoteCalculator.calculate(draft, PricingRules(), listOf(laser))
        // Outline 600 mm plus two Ø10 holes, two pierces at 35 cents for each of the 10 pieces.
        assertEquals(600 + 2 * Math.PI * 10, result.costBreakdown.cutLengthMm!!, 0.01)
        assertEquals(700.0, result.costBreakdown.featureSurchargeCents)
        assertTrue(result.costBreakdown.materialCostCents!! > 0.0)
        assertEquals("Test Laser", result.times.laserLabel)
    }

    private companion object {
        /**
         * The full blocked-DWG text; a different DWG message is not treated as blocked, as the
         * second assertion shows.
         */
        const val DWG_BLOCKED = "DWG wird nicht als Geometrie verwendet. Bitte im CAD-Programm als DXF (oder STEP) speichern."
    }
}
