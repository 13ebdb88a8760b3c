/*
 * Exports GoldenPdf's template draft as a STEP solid through ReconstructionStepExporter and as a
 * flat DXF through FlatPatternDxfExporter, then reads each back with CadAnalyzer. The checks cover
 * size, thickness and bend count. A fold whose flanges would collide must yield a reason and no
 * STEP text.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.BendDevelopmentCalculator
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** A draft exported as a reconstructed STEP and as a flat-pattern DXF, both read back. */
class ReconstructionExportTest {
    @TempDir
    lateinit var dir: File

    private val draft = GoldenPdf.templateDraft

    @Test
    fun draftBecomesAStepSolidThatImportsAgain() {
        val outcome = ReconstructionStepExporter.export(draft)
        assertNull(outcome.reason)
        val report = outcome.report!!
        // The largest extent of the reconstructed solid is 100 mm, whichever axis it lies on.
        assertEquals(100.0, maxOf(report.sizeX, report.sizeY, report.sizeZ), 1e-6)
        val step = File(dir, "rekonstruiert.step").apply { writeText(outcome.step!!) }
        val g = CadAnalyzer.analyzeAsync(step)
        // Reading the file back must find the 2 mm sheet and one bend line.
        assertEquals(2.0, g.thicknessCandidateMm, 1e-6)
        assertEquals(1, g.bendLines)
    }

    @Test
    fun draftBecomesAFlatDxfOfTheDevelopedSize() {
        val dxf = File(dir, "zuschnitt.dxf").apply { writeText(FlatPatternDxfExporter.build(draft)!!) }
        val flat = BendDevelopmentCalculator.calculateChain(draft).flatLengthMm
        val g = CadAnalyzer.analyzeAsync(dxf)
        // Both sides are sorted, so the check holds whichever way the DXF is oriented: the
        // developed flat length and the 100 mm width.
        assertEquals(listOf(flat, 100.0).sorted()[0], minOf(g.widthMm, g.heightMm), 0.01)
        assertEquals(listOf(flat, 100.0).sorted()[1], maxOf(g.widthMm, g.heightMm), 0.01)
        assertTrue(g.supported)
    }

    @Test
    fun aCollidingFoldGivesNoSolid() {
        // This chain has two bends in the same direction around a 3 mm middle flange, and the
        // exporter is expected to report a collision instead of a solid.
        val outcome = ReconstructionStepExporter.export(draft.copy(flangeChainMm = "40;3;40", detectedBendLines = 2, bendDirections = "+;+", bendAngleDeg = "30"))
        assertNull(outcome.step)
        assertNotNull(outcome.reason)
    }
}
