/*
 * Turns a .dwg file into a GeometryAnalysis by trying, in order, a same-named .dxf beside it, then
 * content that is really ASCII DXF, and finally a text scrape of a binary file whose header starts
 * with "AC". The first two paths hand the work to DxfAnalyzer and only relabel the format and
 * message. The scrape path collects printable strings and passes them through TechnicalTextParser,
 * OfflineSheetReader and CadCompleteness, then clears the geometry fields again. Files with
 * another extension, unreadable files and files without the "AC" header are returned as
 * unsupported with zeroed dimensions.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.ClarificationQuestion
import com.selnotra.app.domain.GeometryAnalysis
import java.io.File

/**
 * Echte DWG-Dateien (AutoCAD Binary, Kopf beginnt mit `AC`) werden in SelnoTra NICHT als Geometrie verwendet.
 *
 * - ASCII-DXF, das inhaltlich als `.dwg` benannt wurde, wird wie DXF analysiert.
 * - Liegt neben der DWG eine gleichnamige `.dxf` im selben Ordner, wird diese als
 *   ASCII-DXF gelesen.
 * - Echtes DWG wird nur nach Texten durchsucht, niemals als Kontur verwendet.
 */
object DwgAnalyzer {
    const val BINARY_DWG_HARD_BLOCK_MESSAGE =
        "DWG wird nicht als Geometrie verwendet. Bitte im CAD-Programm als DXF (oder STEP) speichern. " +
            "Eine gleichnamige .dxf neben der .dwg wird automatisch gelesen."

    /**
     * The companion check runs before the file's own bytes are read, so an unreadable DWG with a
     * usable .dxf beside it still yields geometry.
     */
    fun analyze(file: File): GeometryAnalysis {
        if (!file.extension.equals("dwg", ignoreCase = true)) {
            return GeometryAnalysis("DWG", 0.0, 0.0, 0, 0, 0, false, "Keine DWG-Datei")
        }

        companionDxf(file)?.let { dxfPath ->
            val dxf = DxfAnalyzer.analyze(dxfPath)
            // A companion that gives neither support nor segments is ignored, and the DWG's own
            // bytes are examined instead.
            if (dxf.supported || dxf.segments.isNotEmpty()) {
                return dxf.copy(
                    format = "DWG",
                    message = "DWG-Begleitdatei ${dxfPath.name} als ASCII-DXF gelesen · ${dxf.message}",
                )
            }
        }

        val bytes = runCatching { file.readBytes() }.getOrElse {
            return GeometryAnalysis("DWG", 0.0, 0.0, 0, 0, 0, false, "DWG konnte nicht gelesen werden")
        }

        // Both strings are decoded as ISO-8859-1, so every byte maps to exactly one character and
        // decoding cannot fail.
        val marker = String(bytes.take(6).toByteArray(), Charsets.ISO_8859_1)
        val asciiPreview = String(bytes.copyOfRange(0, minOf(bytes.size, 64)), Charsets.ISO_8859_1)
        // Only the first 64 bytes are searched, so a DXF whose first SECTION appears later falls
        // through to the header check; this test runs before the "AC" test.
        if (asciiPreview.contains("SECTION")) {
            // DxfAnalyzer takes a File, so the bytes are written to a temporary file first and
            // deleted after analysis.
            val tmpDxf = File.createTempFile("dwg-as", ".dxf").apply { writeBytes(bytes) }
            val dxf = DxfAnalyzer.analyze(tmpDxf)
            tmpDxf.delete()
            return dxf.copy(
                format = "DWG",
                message = "DWG enthielt ASCII-DXF-Daten und wurde als DXF gelesen",
            )
        }

        if (!marker.startsWith("AC")) {
            return GeometryAnalysis(
                format = "DWG",
                widthMm = 0.0,
                heightMm = 0.0,
                closedContours = 0,
                holes = 0,
                bendLines = 0,
                supported = false,
                message = "Kein AutoCAD-DWG-Kopf. Bitte im CAD-Programm als DXF (oder STEP) speichern.",
            )
        }

        return analyzeBinaryScrape(bytes, marker)
    }

    /**
     * Requires at least 64 bytes and looks at the first 800 characters only; a read error gives an
     * empty head and therefore false. SECTION plus one of HEADER, ENTITIES or TABLES must appear.
     */
    internal fun looksLikeAsciiDxf(file: File): Boolean {
        if (!file.isFile || file.length() < 64) return false
        val head = runCatching {
            file.bufferedReader(Charsets.ISO_8859_1).use { it.readText().take(800) }
        }.getOrDefault("")
        return head.contains("SECTION") && (
            head.contains("HEADER") || head.contains("ENTITIES") || head.contains("TABLES")
            )
    }

    /**
     * Three spellings of the extension are tried because file names can be case-sensitive;
     * candidates of 32 bytes or less are skipped. A file without a parent directory has no
     * companion.
     */
    private fun companionDxf(dwg: File): File? {
        val stem = dwg.nameWithoutExtension
        val parent = dwg.parentFile ?: return null
        return listOf(
            File(parent, "$stem.dxf"),
            File(parent, "$stem.DXF"),
            File(parent, "$stem.Dxf"),
        ).firstOrNull { it.isFile && it.length() > 32 }
    }

    /**
     * Text-derived values such as thickness, material and dimensions are kept, but the geometry
     * lists are cleared both before and after CadCompleteness.enrich, so neither enrichment step
     * can bring contours back.
     */
    private fun analyzeBinaryScrape(bytes: ByteArray, marker: String): GeometryAnalysis {
        val texts = extractStrings(bytes)
        val combined = texts.joinToString("\n")
        val technical = TechnicalTextParser.parse(combined)
        val offline = OfflineSheetReader.enrich(
            GeometryAnalysis(
                format = "DWG",
                widthMm = 0.0,
                heightMm = 0.0,
                closedContours = 0,
                holes = 0,
                bendLines = 0,
                supported = false,
                message = BINARY_DWG_HARD_BLOCK_MESSAGE,
                thicknessCandidateMm = technical.thicknessMm,
                inferredMaterial = technical.material,
                inferredDimensionBasis = technical.dimensionBasis,
                clarificationQuestions = listOf(
                    ClarificationQuestion(
                        key = "export",
                        question = "Bitte im CAD-Programm als DXF (oder STEP) speichern.",
                        reason = "Binäres DWG ($marker) wird von SelnoTra nicht gelesen.",
                    )
                ),
                automaticFoldConfidence = 0,
            ),
            combined,
        )

        return offline.copy(
            supported = false,
            message = BINARY_DWG_HARD_BLOCK_MESSAGE,
            widthMm = technical.widthMm,
            heightMm = technical.heightMm,
            holes = 0,
            bendLines = 0,
            areaMm2 = 0.0,
            circles = emptyList(),
            cutArcs = emptyList(),
            depthMm = technical.depthMm,
            bendRadiiMm = technical.radiiMm,
            segments = emptyList(),
            detectedBends = emptyList(),
            contourLoops = emptyList(),
            automaticFoldConfidence = 0,
            dxfUnitStatus = "",
            measuredFlatLengthMm = 0.0,
        ).let { enriched ->
            val finalized = CadCompleteness.enrich(enriched)
            finalized.copy(
                supported = false,
                confidencePercent = minOf(35, finalized.confidencePercent.takeIf { it > 0 } ?: 20),
                segments = emptyList(),
                detectedBends = emptyList(),
                contourLoops = emptyList(),
                automaticFoldConfidence = 0,
            )
        }
    }

    /**
     * Makes two passes over the same bytes, one for single-byte printable runs and one for
     * UTF-16LE runs, then merges the results.
     */
    internal fun extractStrings(bytes: ByteArray): List<String> {
        val ascii = mutableListOf<String>()
        val current = StringBuilder()
        fun flush() {
            val value = current.toString().trim()
            // Runs shorter than three characters or without any letter are dropped, so "12" and
            // "5.0" are discarded while "S235" is kept.
            if (value.length >= 3 && value.any { it.isLetter() || it == 'Ø' }) {
                ascii += value
            }
            current.clear()
        }

        for (b in bytes) {
            val code = b.toInt() and 0xff
            // 0xB0 ist das Gradzeichen in Latin-1
            if (code in 32..126 || code == 0xB0) {
                current.append(code.toChar())
            } else {
                if (current.isNotEmpty()) flush()
            }
        }
        if (current.isNotEmpty()) flush()

        // UTF-16LE-Texte: druckbares ASCII-Zeichen gefolgt von einem Nullbyte
        val utf16 = StringBuilder()
        val wide = mutableListOf<String>()
        var i = 0
        while (i + 1 < bytes.size) {
            val lo = bytes[i].toInt() and 0xff
            val hi = bytes[i + 1].toInt() and 0xff
            // A matching pair advances by two bytes. On a mismatch only one byte is skipped, so a
            // run that starts at an odd offset is still found. Unlike the first pass, no letter is
            // required here.
            if (hi == 0 && lo in 32..126) {
                utf16.append(lo.toChar())
                i += 2
            } else {
                val value = utf16.toString().trim()
                if (value.length >= 3) wide += value
                utf16.clear()
                i++
            }
        }
        if (utf16.length >= 3) wide += utf16.toString().trim()

        // Strings found by both passes appear only once, and strings longer than 80 characters are
        // dropped after the merge.
        return (ascii + wide).distinct().filter { it.length <= 80 }
    }
}
