/*
 * Runs CadAnalyzer's entry points on small temp files. A minimal DXF is dispatched by its
 * extension and measured, and a line-choice string changes which lines count. Missing or unknown
 * files come back unsupported, with a message naming the file or the extension.
 */
package com.selnotra.app.data

import java.io.File
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CadAnalyzerTest {
    private val dir: File = Files.createTempDirectory("cad-test").toFile().apply { deleteOnExit() }

    @Test
    fun dxfIsDispatchedAndLineChoicesReachIt() {
        val f = File(dir, "part.DXF").apply {
            // Standard DXF group codes describe one LINE on layer 0 with linetype DASHED, running
            // from (0,0) to (50,0), which gives 50 mm of cut length.
            writeText(listOf("0", "SECTION", "2", "ENTITIES", "0", "LINE", "8", "0", "6", "DASHED",
                "10", "0", "20", "0", "11", "50", "21", "0", "0", "ENDSEC", "0", "EOF").joinToString("\n"))
        }
        val first = CadAnalyzer.analyzeAsync(f)
        assertEquals("DXF", first.format)
        assertEquals(50.0, first.cutLengthMm, 1e-6)
        // With the choice LINETYPE=X the same line no longer counts, so the cut length falls to 0.
        assertEquals(0.0, CadAnalyzer.analyzeWithLineChoices(f, "LINETYPE=X").cutLengthMm, 1e-6)
    }

    @Test
    fun missingOrForeignFilesGiveUnsupportedWithTheirMessage() {
        val missing = CadAnalyzer.analyzeWithKFactor(File(dir, "missing.dxf"), 0.4)
        assertFalse(missing.supported)
        assertTrue(missing.message.contains("missing.dxf"), missing.message)
        val foreign = CadAnalyzer.analyzeAsync(File(dir, "notes.txt").apply { writeText("x") })
        assertFalse(foreign.supported)
        assertTrue(foreign.message.contains(".txt"), foreign.message)
    }
}
