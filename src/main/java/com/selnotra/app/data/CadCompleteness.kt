/*
 * Adds completeness data to DXF and DWG geometry analyses and passes every other format through
 * unchanged. enrich first asks isDwgScrapeBlocked whether a DWG read failed. If it did, it clears
 * the inferred flanges, directions, radii, angles, holes, bends and fold confidence. It then
 * derives one confidence tier and builds default evidence entries and clarification questions, but
 * only where the analysis has none. A status label comes from the tier and the questions, and the
 * result is returned as a copy.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.ClarificationQuestion
import com.selnotra.app.domain.EvidenceState
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.GeometryEvidence

object CadCompleteness {

    /**
     * True when a DWG could not be read, was read only partially, or yielded no usable geometry.
     */
    fun isDwgScrapeBlocked(analysis: GeometryAnalysis): Boolean {
        // Non-DWG formats are never blocked, so DXF input always takes the unblocked path in
        // enrich.
        if (!analysis.format.equals("DWG", ignoreCase = true)) return false
        // Because && binds tighter than ||, the last clause needs fold confidence below 85
        // together with empty flanges and empty segments. For example, a supported DWG with fold
        // 80, no flanges and no segments counts as blocked.
        return !analysis.supported ||
            analysis.message.contains("nicht als Geometrie", ignoreCase = true) ||
            analysis.message.contains("teilweise", ignoreCase = true) ||
            analysis.automaticFoldConfidence < 85 && analysis.inferredFlangeLengthsMm.isEmpty() && analysis.segments.isEmpty()
    }

    /**
     * Fills in evidence, clarification questions and confidence for DXF/DWG analyses.
     */
    fun enrich(analysis: GeometryAnalysis): GeometryAnalysis {
        val format = analysis.format.uppercase()
        // The check runs on the uppercased format, so a lowercase "dxf" is still enriched.
        if (format !in setOf("DXF", "DWG")) return analysis

        val dwgScrapeBlocked = isDwgScrapeBlocked(analysis)
        val flanges = if (dwgScrapeBlocked) emptyList() else analysis.inferredFlangeLengthsMm
        val directions = if (dwgScrapeBlocked) emptyList() else analysis.inferredBendDirections
        // Thickness is kept as reported even when the read is blocked.
        val thickness = analysis.thicknessCandidateMm
        val radii = if (dwgScrapeBlocked) emptyList() else analysis.bendRadiiMm
        val angles = if (dwgScrapeBlocked) emptyList() else analysis.bendAnglesDeg
        val holes = if (dwgScrapeBlocked) 0 else analysis.holes
        // A negative bend count is clamped to 0.
        val bends = if (dwgScrapeBlocked) 0 else analysis.bendLines.coerceAtLeast(0)
        val fold = if (dwgScrapeBlocked) 0 else analysis.automaticFoldConfidence
        // The first matching branch wins. With fold 92, thickness 2.0 and no angles the result is
        // 92; with fold 86 it is 88 whatever the thickness.
        val confidence = when {
            dwgScrapeBlocked -> 20
            fold >= 90 && thickness > 0.0 && angles.isNotEmpty() -> 96
            fold >= 90 && thickness > 0.0 -> 92
            fold >= 85 -> 88
            fold >= 70 -> 78
            flanges.size >= 2 -> 68
            // This branch is reached only when fold is below 70 and there are fewer than two
            // flanges.
            analysis.segments.isEmpty() && analysis.circles.isEmpty() -> if (analysis.supported) 40 else 20
            else -> 55
        }
        val hasBendFacts = bends > 0 || flanges.size >= 2 || directions.isNotEmpty() || radii.isNotEmpty() || angles.isNotEmpty() || analysis.drawingBendInstruction.isNotBlank()
        val hasGeometry = analysis.supported && !dwgScrapeBlocked && (analysis.segments.isNotEmpty() || analysis.circles.isNotEmpty())
        // A part with readable geometry and no bend facts counts as flat. Its bends entry is
        // marked detected with count 0, and the flange, direction, radius and angle entries are
        // dropped.
        val isFlatVerifiedDxf = hasGeometry && !hasBendFacts && !dwgScrapeBlocked

        // Evidence already on the analysis wins. Each default entry carries the overall confidence
        // when it is detected, and 0 otherwise.
        val evidence = analysis.evidence.ifEmpty {
            listOf(
                GeometryEvidence("flanges", "Flansche", if (flanges.size >= 2) flanges.joinToString(";") + " mm" else "fehlen", format, confidence.takeIf { flanges.size >= 2 } ?: 0, if (flanges.size >= 2) EvidenceState.DETECTED else EvidenceState.MISSING),
                GeometryEvidence("directions", "Biegerichtungen", if (directions.isNotEmpty()) directions.joinToString(";") else "fehlen", format, confidence.takeIf { directions.isNotEmpty() } ?: 0, if (directions.isNotEmpty()) EvidenceState.DETECTED else EvidenceState.MISSING),
                GeometryEvidence("thickness", "Blechdicke", if (thickness > 0.0) "$thickness mm" else "fehlt", "Zeichnungstext / Layer", if (thickness > 0.0) confidence else 0, if (thickness > 0.0) EvidenceState.DETECTED else EvidenceState.MISSING),
                GeometryEvidence("radii", "Innenradien", if (radii.isNotEmpty()) radii.joinToString { "R$it" } else "fehlen", format, confidence.takeIf { radii.isNotEmpty() } ?: 0, if (radii.isNotEmpty()) EvidenceState.DETECTED else EvidenceState.MISSING),
                GeometryEvidence("angles", "Sollwinkel", if (angles.isNotEmpty()) angles.joinToString { "$it°" } else "fehlen", "Zeichnungstext — kein Standardwinkel erfunden", confidence.takeIf { angles.isNotEmpty() } ?: 0, if (angles.isNotEmpty()) EvidenceState.DETECTED else EvidenceState.MISSING),
                GeometryEvidence("holes", "Bohrungen", if (holes > 0 || hasGeometry) "$holes" else "fehlen", format, if (holes > 0 || hasGeometry) confidence else 0, if (holes > 0 || hasGeometry) EvidenceState.DETECTED else EvidenceState.MISSING),
                GeometryEvidence("bends", "Kantungen", if (bends > 0 || isFlatVerifiedDxf) "$bends" else "fehlen", format, if (bends > 0 || isFlatVerifiedDxf) confidence else 0, if (bends > 0 || isFlatVerifiedDxf) EvidenceState.DETECTED else EvidenceState.MISSING),
            ).filterNot { isFlatVerifiedDxf && it.key in setOf("flanges", "directions", "radii", "angles") }
        }
        val questions = analysis.clarificationQuestions.ifEmpty {
            buildList {
                if (bends > 0 && flanges.size < 2) add(ClarificationQuestion("flanges", "Welche Flanschlängen hat das Teil?", "Ohne Flanschkette ist die Abwicklung nicht eindeutig."))
                // A chain of n flanges expects n−1 directions; for example, 3 flanges need 2
                // directions.
                if (directions.size != (flanges.size - 1).coerceAtLeast(0) && flanges.size >= 2) add(ClarificationQuestion("directions", "Welche Biegerichtungen gelten (UP/DOWN)?", "Die Kantlagen fehlen oder passen nicht zur Flanschkette."))
                if (thickness <= 0.0) add(ClarificationQuestion("thickness", "Welche Blechdicke gilt?", "Im $format steht keine eindeutige Dicke."))
                if (radii.isEmpty() && bends > 0) add(ClarificationQuestion("radii", "Welcher Innenradius gilt?", "Keine Radiusangabe erkannt — es wird keiner erfunden."))
                if (angles.isEmpty() && bends > 0) add(ClarificationQuestion("angles", "Welche Sollwinkel gelten?", "Kein Winkel auf der Zeichnung — 90° wird nicht angenommen."))
                // An export request is added when the file is unsupported, or when it has no
                // segments or circles and fewer than two flanges.
                if (!analysis.supported || (analysis.segments.isEmpty() && analysis.circles.isEmpty() && flanges.size < 2)) {
                    add(ClarificationQuestion("export", if (format == "DWG") "Bitte zusätzlich ASCII-DXF oder STEP speichern." else "Bitte eine lesbare DXF-Abwicklung oder STEP liefern.", "Die Datei liefert keine sichere Geometrie für Millimetermaße."))
                }
            }
        }
        val readyKeys = setOf("thickness", "angles", "radii", "flanges")
        // Supplied questions count as well, so any question keyed thickness, angles, radii or
        // flanges blocks the VOLL label.
        val missingCritical = questions.any { it.key in readyKeys }
        // Order matters here. A blocked read always gives NACHFRAGEN, and confidence 92 with an
        // open thickness question falls through to GEPRÜFT.
        val label = when {
            dwgScrapeBlocked -> "NACHFRAGEN"
            confidence >= 90 && !missingCritical -> "VOLL"
            confidence >= 70 -> "GEPRÜFT"
            questions.isNotEmpty() -> "NACHFRAGEN"
            else -> "OFFEN"
        }
        // If the label is already in the message it is not appended again, so a repeated enrich
        // does not stack suffixes.
        val message = if (analysis.message.contains("· $label")) analysis.message else analysis.message + " · $label · Sicherheit $confidence %"
        return analysis.copy(
            bendRadiiMm = radii,
            bendAnglesDeg = angles,
            evidence = evidence,
            clarificationQuestions = questions,
            confidencePercent = analysis.confidencePercent.takeIf { it > 0 && !dwgScrapeBlocked } ?: confidence,
            message = message,
            inferredFlangeLengthsMm = flanges,
            inferredBendDirections = directions,
            automaticFoldConfidence = fold,
        )
    }
}
