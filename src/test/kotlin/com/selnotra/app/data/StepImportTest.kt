/*
 * Analyses STEP files with CadAnalyzer and checks the reported format, size, thickness, bends,
 * holes, flat size, tube profile and ProductGates' CAD blocker. The inputs are the golden sample,
 * a plate built by SheetSolid, an unreadable file, the golden STEP with its golden DXF beside it,
 * and a tube resource.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.ProductGates
import com.selnotra.app.domain.TubeProfile
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** STEP import through CadAnalyzer, CadCoreBridge and the cad_report stand-in (SELNOTRA_CAD_REPORT, set by the build). */
class StepImportTest {
    @TempDir
    lateinit var dir: File

    /**
     * Builds a flat 120×80 mm plate, 3 mm thick, with one hole and no bends. The cast to Ok fails
     * the test if SheetSolid refuses it.
     */
    private fun plate(name: String): File {
        val outline = listOf(SheetSolid.V2(0.0, 0.0), SheetSolid.V2(120.0, 0.0), SheetSolid.V2(120.0, 80.0), SheetSolid.V2(0.0, 80.0))
        val flat = SheetSolid.Flat(outline, 3.0, 0.33, holes = listOf(SheetSolid.Hole(30.0, 40.0, 4.0)))
        return File(dir, name).apply { writeText((SheetSolid.build(flat) as SheetSolid.Result.Ok).step) }
    }

    @Test
    fun sampleStepGivesSizeThicknessBendsAndMeshWithTheWantedK() {
        val step = File(dir, GoldenStep.FILE_NAME).apply { writeText(GoldenStep.content) }
        // The requested K factor of 0.41 must come back as coreKFactor.
        val g = CadAnalyzer.analyzeWithKFactor(step, 0.41)
        assertEquals("STEP", g.format)
        assertEquals(40.0, g.heightMm, 1e-6)
        assertEquals(2.0, g.thicknessCandidateMm, 1e-6)
        assertEquals(2, g.bendLines)
        assertEquals(listOf(2.0), g.bendRadiiMm)
        assertTrue(g.stepMesh.isNotEmpty())
        assertEquals(0.41, g.coreKFactor, 1e-9)
        // A null blocker means the sample passes the CAD gate.
        assertNull(ProductGates.cadCoreBlocker(g, step.name))
    }

    @Test
    fun ownPlateGivesItsHoleAndFlatSize() {
        val g = CadAnalyzer.analyzeAsync(plate("plate.stp"))
        assertEquals(1, g.holes)
        assertEquals(3.0, g.thicknessCandidateMm, 1e-6)
        // With no bends, the measured flat size equals the 120×80 outline.
        assertEquals(120.0, g.measuredFlatLengthMm, 0.01)
        assertEquals(80.0, g.measuredFlatWidthMm, 0.01)
        assertEquals(0, g.bendLines)
    }

    @Test
    fun unreadableStepIsNotABindingSolid() {
        val g = CadAnalyzer.analyzeAsync(File(dir, "broken.step").apply { writeText("not a step file") })
        assertFalse(g.bindingSolid)
        assertFalse(g.supported)
        // A non-null blocker means the unreadable file is stopped at the CAD gate.
        assertTrue(ProductGates.cadCoreBlocker(g, "broken.step") != null)
    }

    @Test
    fun companionDxfBringsItsFlatPattern() {
        val step = File(dir, GoldenStep.FILE_NAME).apply { writeText(GoldenStep.content) }
        // The DXF is written next to the STEP under its golden name, and analysing the STEP then
        // reports the DXF's 100×40 flat size and segments.
        File(dir, GoldenDxf.FILE_NAME).writeText(GoldenDxf.content)
        val g = CadAnalyzer.analyzeAsync(step)
        assertEquals(100.0, g.measuredFlatLengthMm, 1e-6)
        assertEquals(40.0, g.measuredFlatWidthMm, 1e-6)
        assertTrue(g.segments.isNotEmpty())
    }

    @Test
    fun tubeStepGivesItsProfile() {
        // Reads tube.step from the test resources. Each !! fails the test if the resource or the
        // decoded tube spec is missing.
        val step = File(dir, "tube.step").apply { writeText(StepImportTest::class.java.getResource("/tube.step")!!.readText()) }
        val tube = TubeProfile.decode(CadAnalyzer.analyzeAsync(step).tubeSpec)!!
        assertEquals(TubeProfile.Shape.ROUND, tube.shape)
        assertEquals(40.0, tube.widthMm, 1e-6)
        assertEquals(2.0, tube.wallMm, 1e-6)
        assertEquals(500.0, tube.lengthMm, 1e-6)
    }
}
