/*
 * Turns a drawing PDF or a sketch photo into parsed sheet-metal dimensions by rasterizing it,
 * running OCR and tracing dark strokes. The raster is written to a temporary PNG for MacVisionOcr,
 * with WindowsOcr as the fallback. The recognized labels and the sampled ink segments feed
 * DimensionArrowReader, TechnicalTextParser and DrawingFoldInterpreter. Two text candidates are
 * each refined, and the one yielding more flange lengths wins. readImage additionally rescales the
 * photo, detects holes and wraps everything in a GeometryAnalysis with German evidence and
 * clarification questions. Any exception inside the pipeline yields null, and the temporary PNG is
 * deleted afterwards.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.ClarificationQuestion
import com.selnotra.app.domain.EvidenceState
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.GeometryEvidence
import java.awt.Graphics2D
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer

object DesktopDrawingOcr {

    /**
     * Returns null when the PDF cannot be rasterized, when no OCR engine returns a result, or when
     * any later step throws.
     */
    fun readPdf(file: File): ParsedTechnicalText? {
        val image = raster(file) ?: return null
        val png = File.createTempFile("selnotra-ocr", ".png")
        return runCatching {
            ImageIO.write(image, "png", png)
            // Windows OCR is only tried when Mac Vision returns null; if both return null, readPdf
            // gives up, unlike readImage.
            val recognized = MacVisionOcr.recognize(png) ?: WindowsOcr.recognize(png) ?: return@runCatching null
            // Each label adds a short segment just below it, so labels count as ink for the arrow reader.
            val ink = darkRuns(image) + recognized.labels.map {
                // For example, a label at (100, 50) contributes the segment (92, 56) to (108, 56).
                GraphicSegment(it.x - 8, it.y + 6, it.x + 8, it.y + 6)
            }
            val arrowed = DimensionArrowReader.associate(recognized.labels, ink)
            // Candidates are the raw OCR text and the labels joined one per line; on a tie, maxBy
            // keeps the first one, the raw text.
            val blob = listOf(recognized.text, recognized.labels.joinToString("\n") { it.text })
                .maxBy { candidate ->
                    val parsed = TechnicalTextParser.parse(candidate)
                    DrawingFoldInterpreter.refine(candidate, parsed, recognized.labels, arrowed, ink).flangeLengthsMm.size
                }
            // The winning text is parsed and refined again because the selector above discards its
            // refined result.
            DrawingFoldInterpreter.refine(blob, TechnicalTextParser.parse(blob), recognized.labels, arrowed, ink)
        }.getOrNull().also {
            png.delete()
        }
    }

    /**
     * Renders only page 0 at 144 DPI, twice PDF's 72 points per inch, so an A4 page of 595 points
     * becomes about 1190 pixels wide; it returns null for empty documents or load failures.
     */
    internal fun raster(file: File): BufferedImage? = runCatching {
        PDDocument.load(file).use { document ->
            if (document.numberOfPages < 1) null else PDFRenderer(document).renderImageWithDPI(0, 144f)
        }
    }.getOrNull()

    /**
     * Samples a coarse grid, rows first and then columns, and records each run of pixels darker
     * than luminance 90 as an axis-aligned segment.
     */
    private fun darkRuns(bitmap: BufferedImage): List<GraphicSegment> {
        val result = mutableListOf<GraphicSegment>()
        // About 120 rows are scanned, and each row is sampled every width/400 pixels.
        val stepY = maxOf(1, bitmap.height / 120)
        val stepX = maxOf(1, bitmap.width / 400)
        for (y in 0 until bitmap.height step stepY) {
            var start = -1
            for (x in 0 until bitmap.width step stepX) {
                val dark = luminance(bitmap.getRGB(x, y)) < 90
                if (dark && start < 0) start = x
                // A run closes at the first light sample or at the row's last sample; a run still
                // dark at the end is extended to the image edge.
                if (!dark || x + stepX >= bitmap.width) {
                    if (start >= 0) {
                        val end = if (dark) bitmap.width - 1 else x
                        // A run is kept only if it spans at least 18 pixels or width/36, whichever
                        // is larger: 2000 px wide gives 55, and 400 px wide gives 18.
                        if (end - start >= maxOf(18, bitmap.width / 36)) {
                            result += GraphicSegment(start.toDouble(), y.toDouble(), end.toDouble(), y.toDouble())
                        }
                        start = -1
                    }
                }
            }
        }
        // The vertical pass mirrors the horizontal one, scanning about 120 columns sampled every
        // height/400 pixels with the same thresholds.
        val stepX2 = maxOf(1, bitmap.width / 120)
        val stepY2 = maxOf(1, bitmap.height / 400)
        for (x in 0 until bitmap.width step stepX2) {
            var start = -1
            for (y in 0 until bitmap.height step stepY2) {
                val dark = luminance(bitmap.getRGB(x, y)) < 90
                if (dark && start < 0) start = y
                if (!dark || y + stepY2 >= bitmap.height) {
                    if (start >= 0) {
                        val end = if (dark) bitmap.height - 1 else y
                        if (end - start >= maxOf(18, bitmap.height / 36)) {
                            result += GraphicSegment(x.toDouble(), start.toDouble(), x.toDouble(), end.toDouble())
                        }
                        start = -1
                    }
                }
            }
        }
        return result
    }

    /**
     * Returns null only when the file is not a readable image or a step throws; without OCR it
     * still produces an analysis from empty text.
     */
    fun readImage(file: File): GeometryAnalysis? {
        val source = ImageIO.read(file) ?: return null
        val image = scaleForReading(source)
        val png = File.createTempFile("selnotra-photo", ".png")
        return runCatching {
            ImageIO.write(image, "png", png)
            val recognized = MacVisionOcr.recognize(png) ?: WindowsOcr.recognize(png)
            val ink = darkRuns(image)
            val labels = recognized?.labels ?: emptyList()
            val arrowed = DimensionArrowReader.associate(labels, ink)
            // Blank candidates are dropped, so with no text at all textBlob is empty and the
            // default ParsedTechnicalText is used.
            val candidates = listOf(recognized?.text.orEmpty(), labels.joinToString("\n") { it.text })
                .filter { it.isNotBlank() }
            val textBlob = candidates.maxByOrNull { blob ->
                val parsed = TechnicalTextParser.parse(blob)
                DrawingFoldInterpreter.refine(blob, parsed, labels, arrowed, ink).flangeLengthsMm.size
            }.orEmpty()
            val parsed = if (textBlob.isBlank()) {
                ParsedTechnicalText()
            } else {
                DrawingFoldInterpreter.refine(textBlob, TechnicalTextParser.parse(textBlob), labels, arrowed, ink)
            }
            // Holes drawn in the sketch, scaled by its labelled dimensions.
            val circles = SketchHoleInterpreter.detectCircles(image.width, image.height) { x, y -> luminance(image.getRGB(x, y)) }
            val holes = SketchHoleInterpreter.specifications(
                parsed.flangeLengthsMm, labels, circles, ink, parsed.holeDiametersMm, parsed.bendLengthMm / 2,
            )
            photoAnalysis(image.width, image.height, parsed, textBlob.isNotBlank()).let {
                // Hole specifications come back as one '|'-separated string, so "a|b" counts as 2
                // holes.
                if (holes.isBlank()) it else it.copy(holes = holes.split('|').size, inferredHoleSpecifications = holes)
            }
        }.getOrNull().also {
            png.delete()
        }
    }

    /**
     * A longest side below 1600 is scaled up to 2000, and one above 2600 is scaled down to 2400;
     * anything in between is returned as is. For example, 1200x900 becomes 2000x1500, drawn into
     * an RGB image without alpha.
     */
    private fun scaleForReading(source: BufferedImage): BufferedImage {
    val longest = maxOf(source.width, source.height)
    val target = when {
        longest < 1600 -> 2000
        longest > 2600 -> 2400
        else -> return source
    }
    val scale = target.toDouble() / longest
    val width = (source.width * scale).toInt().coerceAtLeast(1)
    val height = (source.height * scale).toInt().coerceAtLeast(1)
    val output = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val graphics: Graphics2D = output.createGraphics()
    graphics.drawImage(source, 0, 0, width, height, null)
    graphics.dispose()
    return output
}

    /**
     * Each value that is zero, negative or empty becomes MISSING evidence and a clarification
     * question. Confidence is 84 with at least two flanges, 58 with text only, and 45 otherwise.
     */
    private fun photoAnalysis(width: Int, height: Int, parsed: ParsedTechnicalText, hadText: Boolean): GeometryAnalysis {
        val flanges = parsed.flangeLengthsMm
        val evidence = buildList {
            add(GeometryEvidence("width", "Bauteilbreite", if (parsed.widthMm > 0) "${parsed.widthMm} mm" else "fehlt", "lokale Bild-Texterkennung", parsed.dimensionConfidence, if (parsed.widthMm > 0) EvidenceState.DETECTED else EvidenceState.MISSING))
            add(GeometryEvidence("height", "Bauteilhöhe", if (parsed.heightMm > 0) "${parsed.heightMm} mm" else "fehlt", "lokale Bild-Texterkennung", parsed.dimensionConfidence, if (parsed.heightMm > 0) EvidenceState.DETECTED else EvidenceState.MISSING))
            // Thickness and bend count use fixed confidences of 60 and 70 instead of
            // parsed.dimensionConfidence.
            add(GeometryEvidence("thickness", "Blechdicke", if (parsed.thicknessMm > 0) "${parsed.thicknessMm} mm" else "fehlt", "lokale Bild-Texterkennung", if (parsed.thicknessMm > 0) 60 else 0, if (parsed.thicknessMm > 0) EvidenceState.DETECTED else EvidenceState.MISSING))
            add(GeometryEvidence("bends", "Anzahl Biegungen", if (parsed.bendCount > 0) "${parsed.bendCount}" else "fehlt", "lokale Bild-Texterkennung", if (parsed.bendCount > 0) 70 else 0, if (parsed.bendCount > 0) EvidenceState.DETECTED else EvidenceState.MISSING))
        }
        val questions = buildList {
            if (parsed.widthMm <= 0) add(ClarificationQuestion("width", "Wie breit ist das Bauteil in Millimetern?", "Dieses Maß ist in der Aufnahme nicht lesbar."))
            if (parsed.heightMm <= 0) add(ClarificationQuestion("height", "Wie hoch ist das Bauteil in Millimetern?", "Dieses Maß ist in der Aufnahme nicht lesbar."))
            if (parsed.thicknessMm <= 0) add(ClarificationQuestion("thickness", "Welche Blechdicke ist vorgesehen?", "Die Dicke steht nicht auf der Zeichnung."))
            if (parsed.bendCount <= 0) add(ClarificationQuestion("bends", "Wie viele Biegungen enthält das Bauteil?", "Aus den Maßen konnte keine Flanschkette gebildet werden."))
            if (parsed.radiiMm.isEmpty()) add(ClarificationQuestion("radii", "Welcher Innenradius gilt?", "Keine Radiusangabe wie R1.5 erkannt."))
            if (parsed.anglesDeg.isEmpty()) add(ClarificationQuestion("angles", "Welcher Sollwinkel gilt?", "Kein Winkel auf der Zeichnung erkannt. Der Blickwinkel wird nicht als Biegewinkel verwendet."))
        }
        val explanation = when {
            // Flange lengths are truncated to integers, so [40.5, 20.0] reads as "40·20".
            flanges.size >= 2 -> "Zeichnung gelesen · ${flanges.joinToString("·") { it.toInt().toString() }} mm · ${parsed.bendCount} Kantung(en)"
            hadText -> "Zeichnung gelesen, aber noch kein sicheres Biegeprofil. Bitte Maße scharf aufnehmen."
            else -> "Foto gespeichert. Keine lesbaren Maßzahlen. Pixel ohne Maßstab werden nicht zu Millimetern."
        }
        return GeometryAnalysis(
            format = "BILD",
            widthMm = parsed.widthMm, heightMm = parsed.heightMm, closedContours = 0,
            holes = 0, bendLines = parsed.bendCount, supported = true,
            message = explanation,
            bendRadiiMm = parsed.radiiMm,
            confidencePercent = if (flanges.size >= 2) 84 else if (hadText) 58 else 45,
            thicknessCandidateMm = parsed.thicknessMm, bendAnglesDeg = parsed.anglesDeg,
            pixelWidth = width, pixelHeight = height,
            evidence = evidence, clarificationQuestions = questions,
            inferredFlangeLengthsMm = flanges, inferredBendDirections = parsed.bendDirections,
            automaticFoldConfidence = parsed.foldConfidence,
            inferredBendLengthMm = parsed.bendLengthMm,
            inferredMaterial = parsed.material,
            inferredDimensionBasis = parsed.dimensionBasis,
        )
    }

    /**
     * Weights the RGB channels 299/587/114 per mille, ignoring alpha, for a result of 0 to 255.
     * Pure red gives 255*299/1000 = 76, which darkRuns treats as dark.
     */
    internal fun luminance(argb: Int): Int {
        val r = argb shr 16 and 0xff
        val g = argb shr 8 and 0xff
        val b = argb and 0xff
        return (r * 299 + g * 587 + b * 114) / 1000
    }
}
