/*
 * Round-trips a GeometryAnalysis through DocumentAnalysisCache beside a tiny PDF. It also shows
 * that editing the PDF after saving makes load return null.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.GeometryAnalysis
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DocumentAnalysisCacheTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun unknownFlangeValuesReadBackAsUnknown() {
        val pdf = File(dir, "part.pdf").apply { writeText("%PDF-1.4") }
        // Null entries inside the flange-length and bend-direction lists stand for values that are
        // unknown, and they must come back as null in the same positions.
        val analysis = GeometryAnalysis(
            "PDF", 100.0, 60.0, 0, 0, 1, true, "PDF lokal geprüft",
            inferredFlangeLengthsMm = listOf(40.0, null, 60.0),
            inferredBendDirections = listOf("UP", null),
        )
        // getOrThrow fails the test if save returns a failed Result, rather than letting the load
        // checks run against nothing.
        DocumentAnalysisCache.save(pdf, analysis).getOrThrow()
        val loaded = DocumentAnalysisCache.load(pdf)!!
        assertEquals(listOf(40.0, null, 60.0), loaded.inferredFlangeLengthsMm)
        assertEquals(listOf("UP", null), loaded.inferredBendDirections)
        assertEquals(100.0, loaded.widthMm)
    }

    @Test
    fun aChangedSourceMissesTheCache() {
        val pdf = File(dir, "part.pdf").apply { writeText("%PDF-1.4") }
        DocumentAnalysisCache.save(pdf, GeometryAnalysis("PDF", 1.0, 1.0, 0, 0, 0, true, "")).getOrThrow()
        // Appending text alters the file after its entry was written, so the stored entry must no
        // longer match it.
        pdf.appendText("\n% changed")
        assertNull(DocumentAnalysisCache.load(pdf))
    }
}
