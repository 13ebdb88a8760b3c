/*
 * Reads a PDF drawing locally into a GeometryAnalysis. The text-level reading covers page count,
 * sheet size, arrow dimensions, reconstructed or literal drawing text and an OCR fallback. It is
 * built once and cached beside the file, while vector or raster geometry is attached anew on every
 * call. readText parses the text into values, evidence rows and clarification questions for
 * anything missing, then adds sheet and title-block data. The literal-text helpers walk
 * parenthesised strings, TJ arrays and hex strings and resolve backslash and octal escapes; any
 * exception while reading becomes an unsupported result.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.ClarificationQuestion
import com.selnotra.app.domain.EvidenceState
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.GeometryEvidence
import com.selnotra.app.domain.TitleBlockReader
import java.io.File

/** Lokale PDF-Analyse fuer Desktop. */
internal object DesktopPdfAnalyzer {
    /**
     * An unsupported text result returns before any vector work. Otherwise vector geometry is
     * tried first, raster ink geometry only for image PDFs, and the plain text result last; the
     * companion gate then applies to whichever of these was chosen.
     */
    fun analyze(file: File): GeometryAnalysis {
        // The text reading (OCR included) is cached beside the file; the drawing's vectors are read anew.
        val text = DocumentAnalysisCache.load(file) ?: readText(file).also {
            // Only supported readings are cached, so a failed or non-PDF reading is redone on the
            // next call.
            if (it.supported) DocumentAnalysisCache.save(file, it)
        }
        if (!text.supported) return text
        // An unreadable file yields an empty byte array here rather than an exception, because the
        // text result may already have come from the cache.
        val bytes = runCatching { file.readBytes() }.getOrDefault(ByteArray(0))
        val raw = PdfStreamDecoder.inflate(bytes)
        // Vectors are read from the content streams alone (binary streams in the raw file would
        // swallow them), with the page's MediaBox in front.
        val box = Regex("""/MediaBox\s*\[[^\]]*]""").find(raw)?.value.orEmpty()
        // When the vector attach gives null, the raster path runs only if the inflated file is an
        // image PDF and a raster image is obtained; its luminance callback samples the image's RGB
        // value at each pixel.
        val drawn = PdfVectorGeometry.attach(text, box + "\n" + PdfStreamDecoder.inflateStreams(bytes))
            ?: (if (PdfStreamDecoder.isImagePdf(raw)) DesktopDrawingOcr.raster(file) else null)?.let { image ->
                RasterInkGeometry.attach(text, image.width, image.height, { x, y -> DesktopDrawingOcr.luminance(image.getRGB(x, y)) })
            }
            ?: text
        // Without a STEP or DXF beside it, a PDF stays text-only.
        return if (PdfManufacturingGate.companionGeometry(file) == null) PdfManufacturingGate.applyTextOnlyGate(drawn) else drawn
    }

    /**
     * The whole body runs inside runCatching, so any thrown error turns into an unsupported result
     * carrying the error message, or else the class name.
     */
    private fun readText(file: File): GeometryAnalysis = runCatching {
        val bytes = file.readBytes()
        // Komprimierte Inhaltsstreams dekodieren.
        val raw = PdfStreamDecoder.inflate(bytes)
        // This return leaves readText directly with an unsupported result, so nothing after it is
        // parsed.
        if (!raw.startsWith("%PDF-")) return unsupported("Keine gültige PDF-Kennung gefunden")
        // The negative lookahead keeps /Type /Pages from being counted; a file with no page
        // objects still reports 1 page.
        val pageCount = Regex("""/Type\s*/Page(?!s)\b""").findAll(raw).count().coerceAtLeast(1)
        // Only the third and fourth numbers of the first MediaBox are captured, so [0 0 595 842]
        // gives 595 by 842 points and the lower-left corner is ignored.
        val mediaBox = Regex(
            """/MediaBox\s*\[\s*[-+0-9.]+\s+[-+0-9.]+\s+([-+0-9.]+)\s+([-+0-9.]+)\s*]""",
            RegexOption.IGNORE_CASE,
        ).find(raw)
        val pageWidth = mediaBox?.groupValues?.getOrNull(1)?.toDoubleOrNull() ?: 0.0
        val pageHeight = mediaBox?.groupValues?.getOrNull(2)?.toDoubleOrNull() ?: 0.0
        // Whitespace-delimited path operators in the raw text are counted only for the status
        // message.
        val vectorCommands = Regex("""\s(?:m|l|c|re|h|S|f)\s""").findAll(raw).count()
        val imagePdf = PdfStreamDecoder.isImagePdf(raw)
        val hasImage = imagePdf || raw.contains("/DCTDecode", ignoreCase = true)
        // PDF units are 1/72 inch: 595 × 25.4 / 72 ≈ 209.9 mm, which the message prints as 210.
        val widthMm = pageWidth * 25.4 / 72.0
        val heightMm = pageHeight * 25.4 / 72.0
        // Text and dimensions come from the content streams; image and font streams hold none.
        val content = PdfStreamDecoder.inflateStreams(bytes)
        val dimensions = DimensionArrowReader.fromPdfContent(content)
        // Rekonstruierter Zeichnungstext hat Vorrang, sonst die rohen PDF-Literale.
        val assembled = PdfDrawingText.extractAssembledText(content)
        val literal = extractPdfLiteralText(content)
        // Reconstructed text wins as soon as any single line has four or more characters after
        // trimming.
        val textReconstructed = assembled.lineSequence().any { it.trim().length >= 4 }
        val text = if (textReconstructed) assembled else literal

        // Leerer Text -> leeres Parse-Ergebnis.
        var parsed = if (text.isBlank()) ParsedTechnicalText() else
            DrawingFoldInterpreter.refine(text, TechnicalTextParser.parse(text), emptyList(), dimensions)

        // Screenshot-Fallback: OCR, falls Text duennwertig oder das PDF nur ein Bild ist.
        var ocrNote = ""
        // OCR is tried for image PDFs, when fewer than two flange lengths were found, or when fold
        // confidence is below 70.
        val needOcr = imagePdf || parsed.flangeLengthsMm.size < 2 || parsed.foldConfidence < 70
        if (needOcr) {
            DesktopDrawingOcr.readPdf(file)?.let { ocr ->
                // OCR nur uebernehmen, wenn sie mindestens so viele (und mindestens zwei) Schenkelmasse liefert.
                if (ocr.flangeLengthsMm.size >= parsed.flangeLengthsMm.size && ocr.flangeLengthsMm.size >= 2) {
                    parsed = ocr
                    ocrNote = " · Screenshot/Zeichnung per OCR gelesen"
                }
            }
        }
        // Ohne Schenkelmasse aus dem Text: Pfeilbemassungen ueber 3 mm als Schenkel nehmen.
        val flanges = parsed.flangeLengthsMm.ifEmpty {
            // Example: dimensions 2.5, 40, 40, 25 give flanges 40, 25, because values of 3 mm or
            // less are dropped, duplicates keep their first position, and at most 12 are taken.
            dimensions.map { it.valueMm }.filter { it > 3.0 }.distinct().take(12)
        }
        // Zero or negative parsed sizes both become 0.0, which the evidence rows and questions
        // below treat as missing.
        val width = parsed.widthMm.takeIf { it > 0.0 } ?: 0.0
        val height = parsed.heightMm.takeIf { it > 0.0 } ?: 0.0
        val thickness = parsed.thicknessMm
        val radii = parsed.radiiMm
        val angles = parsed.anglesDeg
        val bends = parsed.bendCount

        // Width and height use the parser's dimension confidence, while the other rows use fixed
        // scores when detected and 0 when missing.
        val evidence = listOf(
            GeometryEvidence("width", "Bauteilbreite", if (width > 0) "$width mm" else "fehlt", "PDF-Zeichnungstext", parsed.dimensionConfidence, if (width > 0) EvidenceState.DETECTED else EvidenceState.MISSING),
            GeometryEvidence("height", "Bauteilhöhe", if (height > 0) "$height mm" else "fehlt", "PDF-Zeichnungstext", parsed.dimensionConfidence, if (height > 0) EvidenceState.DETECTED else EvidenceState.MISSING),
            GeometryEvidence("thickness", "Blechdicke", if (thickness > 0) "$thickness mm" else "fehlt", "PDF-Zeichnungstext", if (thickness > 0) 72 else 0, if (thickness > 0) EvidenceState.DETECTED else EvidenceState.MISSING),
            GeometryEvidence("radii", "Innenradius", if (radii.isNotEmpty()) radii.joinToString { "R$it" } else "fehlt", "PDF-Zeichnungstext", if (radii.isNotEmpty()) 70 else 0, if (radii.isNotEmpty()) EvidenceState.DETECTED else EvidenceState.MISSING),
            GeometryEvidence("angles", "Sollwinkel", if (angles.isNotEmpty()) angles.joinToString { "$it°" } else "fehlt", "PDF-Zeichnungstext", if (angles.isNotEmpty()) 70 else 0, if (angles.isNotEmpty()) EvidenceState.DETECTED else EvidenceState.MISSING),
            GeometryEvidence("bends", "Anzahl Biegungen", if (bends > 0) bends.toString() else "fehlt", "PDF-Zeichnungstext", if (bends > 0) 80 else 0, if (bends > 0) EvidenceState.DETECTED else EvidenceState.MISSING),
        )
        // There is one question per missing value, keyed like the evidence rows, so a drawing with
        // nothing recognised gets six questions.
        val questions = buildList {
            if (width <= 0.0) add(ClarificationQuestion("width", "Wie breit ist das Bauteil?", "Im PDF-Text fehlt die Breite."))
            if (height <= 0.0) add(ClarificationQuestion("height", "Wie hoch ist das Bauteil?", "Im PDF-Text fehlt die Höhe."))
            if (thickness <= 0.0) add(ClarificationQuestion("thickness", "Welche Blechdicke gilt für diese Zeichnung?", "Im lesbaren PDF-Text wurde keine eindeutige Dicke gefunden."))
            if (radii.isEmpty()) add(ClarificationQuestion("radii", "Welcher Innenradius ist vorgesehen?", "Es wurde keine eindeutige Radiusangabe erkannt."))
            if (angles.isEmpty()) add(ClarificationQuestion("angles", "Welche Sollwinkel gelten für die Biegungen?", "Es wurden keine eindeutigen Winkelangaben erkannt."))
            if (bends <= 0) add(ClarificationQuestion("bends", "Wie viele Kantungen hat das Teil?", "Die Biegeanzahl fehlt im PDF-Text."))
        }
        // Contours and holes stay 0 here because the text reading traces no outline; geometry is
        // attached afterwards in analyze.
        GeometryAnalysis(
            format = "PDF",
            widthMm = width,
            heightMm = height,
            closedContours = 0,
            holes = 0,
            bendLines = bends,
            supported = true,
            message = "PDF lokal geprüft · $pageCount Seite(n) · ${if (textReconstructed) "Zeichnungstext rekonstruiert" else if (vectorCommands > 0) "$vectorCommands Vektorzüge" else "ohne Vektorskizze"} · Blatt ${"%.0f".format(widthMm)}×${"%.0f".format(heightMm)} mm · ${evidence.count { it.state == EvidenceState.DETECTED }} Biegeangaben" +
                (if (dimensions.any { it.arrowed }) " · Maßpfeile gelesen" else "") + ocrNote + (if (hasImage) " · Rasterzeichnung: Kontur bitte als DXF/STEP mitliefern (Pfeil-Vektoren sind keine Außenkontur)" else ""),
            depthMm = parsed.depthMm,
            bendRadiiMm = radii,
            confidencePercent = when {
                // The tiers are checked in order: strong fold confidence first, then any thickness
                // or material, then a readable sheet box, else 40.
                parsed.foldConfidence >= 85 -> 90
                thickness > 0 || parsed.material.isNotBlank() -> 70
                mediaBox != null -> 55
                else -> 40
            },
            thicknessCandidateMm = thickness,
            bendAnglesDeg = angles,
            pageCount = pageCount,
            evidence = evidence,
            clarificationQuestions = questions,
            inferredFlangeLengthsMm = flanges,
            inferredBendDirections = parsed.bendDirections,
            automaticFoldConfidence = parsed.foldConfidence,
            inferredBendLengthMm = parsed.bendLengthMm,
            inferredMaterial = parsed.material,
            inferredDimensionBasis = parsed.dimensionBasis,
            inferredCountersinkNote = parsed.countersinkNote,
            inferredCountersinkAngleDeg = parsed.countersinkAngleDeg,
            inferredCountersinkOuterDiaMm = parsed.countersinkOuterDiaMm,
        ).let { analysis ->
            val enriched = OfflineSheetReader.enrich(analysis, text)
            // Schriftfeldangaben aus dem Zeichnungstext ergaenzen.
            TitleBlockReader.attach(enriched, text)
        }
    }.getOrElse { error ->
        unsupported("PDF konnte nicht gelesen werden: ${error.message ?: error::class.simpleName ?: "unbekannter Fehler"}")
    }

    /** Extrahiert PDF-Literal-Strings inkl. geschachtelter Klammern und Backslash-Escapes. */
    private fun pdfLiterals(raw: String): List<String> = buildList {
        // The scan looks for '(' and reads up to the matching ')' while tracking nesting; a
        // backslash skips the next character so escaped parentheses leave the depth unchanged.
        var index = 0
        while (index < raw.length) {
            if (raw[index] != '(') { index++; continue }
            var depth = 1
            var cursor = index + 1
            while (cursor < raw.length && depth > 0) {
                when (raw[cursor]) {
                    '\\' -> cursor++
                    '(' -> depth++
                    ')' -> depth--
                }
                cursor++
            }
            // An unbalanced string ends the whole scan, so no literals after it are returned.
            if (depth != 0) break
            // The outer parentheses are excluded: (a(b)c) yields a(b)c.
            add(raw.substring(index + 1, cursor - 1))
            index = cursor
        }
    }

    /** Extrahiert Text aus PDF-Textoperatoren (Literale, TJ-Arrays, Hex-Strings). */
    private fun extractPdfLiteralText(raw: String): String {
        // pdfLiterals scans all of the content, including parentheses inside TJ arrays, so that
        // text can also appear in the tjArrays part below.
        val literals = pdfLiterals(raw).joinToString("\n") { unescapePdfString(it) }
        // Positionierte `[...] TJ`-Arrays (Kerning-Arrays) beruecksichtigen.
        val tjArrays = Regex("""\[([^\]]{0,4000}?)\]\s*TJ""").findAll(raw).joinToString("\n") { array ->
            // Sowohl Klartext als auch Hex-String-Teile aus demselben Kerning-Array zusammensetzen.
            pdfLiterals(array.groupValues[1]).joinToString("") { unescapePdfString(it) } +
                Regex("""<([0-9A-Fa-f\s]+)>""").findAll(array.groupValues[1]).joinToString("") { hex ->
                    hex.groupValues[1].replace(Regex("\\s"), "").chunked(2).map { it.toInt(16).toChar() }.joinToString("")
                }
        }
        // Only hex strings directly followed by Tj or a quote operator are taken here.
        val hexStrings = Regex("""<([0-9A-Fa-f\s]+)>\s*(?:Tj|')""").findAll(raw).joinToString("\n") { match ->
            match.groupValues[1].replace(Regex("\\s"), "")
                .chunked(2)
                .map { it.toInt(16).toChar() }
                .joinToString("")
        }
        // Blank parts are dropped so no empty lines separate the three sources.
        return listOf(literals, tjArrays, hexStrings).filter { it.isNotBlank() }.joinToString("\n")
    }

    /** Behandelt Backslash-Escapes, inklusive Oktalzeichen. */
    private fun unescapePdfString(value: String): String = buildString {
        var index = 0
        while (index < value.length) {
            // A backslash in the last position has nothing to escape and is copied as is.
            if (value[index] == '\\' && index != value.lastIndex) {
                val next = value[index + 1]
                if (next in '0'..'7') {
                    // At most three octal digits are read: \101 gives 'A' (65), and \0 gives
                    // character 0.
                    val octal = value.substring(index + 1).takeWhile { it in '0'..'7' }.take(3)
                    append(octal.toInt(8).toChar())
                    index += 1 + octal.length
                } else {
                    // Apart from n, r and t, the escaped character itself is kept, so \\, \( and
                    // \) become \, ( and ).
                    append(when (next) { 'n' -> '\n'; 'r' -> '\r'; 't' -> '\t'; else -> next })
                    index += 2
                }
            } else {
                append(value[index])
                index++
            }
        }
    }

    /**
     * This is the minimal failure result: all sizes and counts are zero and only the message
     * carries the reason.
     */
    private fun unsupported(message: String) = GeometryAnalysis(
        format = "PDF",
        widthMm = 0.0,
        heightMm = 0.0,
        closedContours = 0,
        holes = 0,
        bendLines = 0,
        supported = false,
        message = message,
    )
}
