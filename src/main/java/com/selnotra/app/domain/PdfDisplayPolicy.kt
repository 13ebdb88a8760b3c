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
        val dimensionEvidence = emptyList<String>()
        val instruction = emptyList<ManualInstruction>()
        // Dimensions come from the text analysis, and segments and outer contour from the vector
        // one. Areas, counts, flat estimates and thickness are zeroed so none of it reads as
        // fabrication geometry. A scale factor of 0.0 means no unique scale was found.
        return text.copy(
            widthMm = text.widthMm,
            heightMm = text.heightMm,
            message = "Zeichnungsvektoren sind Darstellung, keine Fertigungsgeometrie$scaleNote · ${text.message}",
            estimatedOuterAreaMm2 = 0.0,
            convexHullAreaMm2 = 0.0,
            segments = vector.segments,
            usesVectorBending = true,
            lineCount = 0,
            curveCount = 0,
            holeCount = 0,
            dimensionEvidence = dimensionEvidence,
            manualInstructions = instruction,
            inferredOuterContour = vector.inferredOuterContour,
            deletedRedundantVectorPieces = 0,
            estimatedFlatLengthMm = "",
            estimatedFlatSource = "",
            estimatedFlatNote = "",
            measuredThicknessMm = 0.0,
            reviewRequiredCount = 0,
            confidence = "",
            geometryProvenance = PdfDisplayPolicy.DISPLAY,
            documentScaleFactor = scale ?: 0.0,
            bendInstructionEvidence = DrawingBendText.instructionEvidence(text),
            recognizedBendInstruction = DrawingBendText.instruction(text),
        )
    }

}
