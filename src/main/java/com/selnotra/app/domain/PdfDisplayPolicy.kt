package com.selnotra.app.domain

/**
 * Behandelt die Vektoren einer PDF-Zeichnung als reine Darstellung,
 * nicht als Fertigungsgeometrie.
 */
object PdfDisplayPolicy {

    const val CAD = "CAD_CONFIRMED_GEOMETRY"
    const val DISPLAY = "DRAWING_DISPLAY_GEOMETRY"
    const val ESTIMATED = "ESTIMATED_GEOMETRY"
    const val DIMENSION = "DRAWING_DIMENSION"

    /**
     * Erkennt eine Maßstabsangabe wie "Maßstab 1 : 5" oder "Scale 1:5".
     * Nur eine eindeutige Angabe zählt; mehrere verschiedene Werte im Text
     * bleiben offen.
     */
    fun recognizeScale(text: String): Double? {
        if (text.isBlank()) return null
        val matches = Regex(
            """(?:Ma(?:ss|ß)stab|scale)\s*[:=]?\s*(\d+(?:[.,]\d+)?)\s*[:/]\s*(\d+(?:[.,]\d+)?)""",
            RegexOption.IGNORE_CASE,
        ).findAll(text)
        val factors = matches
            .mapNotNull { match ->
                val differingFrom = match.groupValues[1].replace(',', '.').toDoubleOrNull()
                val target = match.groupValues[2].replace(',', '.').toDoubleOrNull()
                if (differingFrom == null || target == null ||
                    differingFrom <= 0.0 || target <= 0.0
                ) return@mapNotNull null
                // The factor is target over source: "1 : 5" gives 5.0 and "2:1" gives 0.5. Commas
                // become decimal points first, and zero, negative or unparsable pairs are dropped.
                target / differingFrom
            }
            .distinct()
        // Repeats of the same factor collapse through distinct; no match or two different factors
        // give null.
        return factors.singleOrNull()
    }

    /**
     * 5.0 prints as "1:5" and 0.5 as "2:1".
     */
    private fun formatScale(factor: Double): String =
        if (factor >= 1.0) "1:${factor.toInt()}" else "${(1.0 / factor).toInt()}:1"

    fun hold(vector: GeometryAnalysis, text: GeometryAnalysis, drawingText: String = ""): GeometryAnalysis {
        // Ein erkannter Maßstab wird nur als Hinweis ausgewiesen,
        // nie zu Fertigungsmaßen umgerechnet.
        val scaleSource = if (drawingText.isBlank()) text.message else drawingText
        val scale = recognizeScale(scaleSource)
        val scaleNote = if (scale != null) " · Maßstab erkannt ${formatScale(scale)} (nicht in Fertigungsmaße umgerechnet)" else ""
        // Dimensions, thickness and notes come from the text analysis, and segments and outer
        // contour from the vector one. Areas, counts and flat estimates are zeroed so none of it
        // reads as fabrication geometry. A scale factor of 0.0 means no unique scale was found.
        return text.copy(
            widthMm = text.widthMm,
            heightMm = text.heightMm,
            message = "Zeichnungsvektoren sind Darstellung, keine Fertigungsgeometrie$scaleNote · ${text.message}",
            areaMm2 = 0.0,
            cutLengthMm = 0.0,
            segments = vector.segments,
            closedContours = 0,
            holes = 0,
            inferredOuterContour = vector.inferredOuterContour,
            estimatedFlatLengthMm = 0.0,
            estimatedFlatSource = "",
            geometryClass = PdfDisplayPolicy.DISPLAY,
            drawingScale = scale ?: 0.0,
            evidence = DrawingBendText.instructionEvidence(text),
            drawingBendInstruction = DrawingBendText.instruction(text),
        )
    }

}
