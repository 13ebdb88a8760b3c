package com.selnotra.app.domain

import java.util.Locale
import kotlin.math.abs

/** Maps a legible bend word and a legible angle to one quotation text. The explicit drawing
 * instruction wins; otherwise the first inferred direction and the first plausible angle are
 * combined. */
object DrawingBendText {
    /**
     * Gives the direction first, then the angle, joined by one space. Either part may be absent,
     * and with neither the result is empty.
     */
    fun instruction(analysis: GeometryAnalysis): String {
        if (analysis.drawingBendInstruction.isNotBlank()) return analysis.drawingBendInstruction
        // Angles outside 1.0 to 179.9, such as 0 or 180, are skipped.
        val angle = analysis.bendAnglesDeg.firstOrNull { it in 1.0..179.9 }
        val direction = analysis.inferredBendDirections.firstOrNull().orEmpty().trim()
        return buildString {
            if (direction.isNotBlank()) append(direction)
            if (angle != null) {
                if (isNotEmpty()) append(' ')
                // Near-whole angles print without decimals (90.0 → "90"). Others get one decimal
                // with a US point (87.5 → "87.5").
                append(if (abs(angle - kotlin.math.round(angle)) < 0.000001) kotlin.math.round(angle).toInt()
                    else String.format(Locale.US, "%.1f", angle))
                append('°')
            }
        }.trim()
    }

    /** Rewrites the bend and angle evidence to the drawing text; without any text both are marked
     * missing. */
    fun instructionEvidence(analysis: GeometryAnalysis): List<GeometryEvidence> {
        val text = instruction(analysis)
        if (text.isBlank()) {
            return analysis.evidence.map { ev ->
                if (ev.key == "bends" || ev.key == "angles") {
                    ev.copy(source = "DRAWING_BEND_INSTRUCTION", state = EvidenceState.MISSING)
                } else ev
            }
        }
        // Both entries carry the same combined text under new keys. All other evidence is
        // unchanged.
        return analysis.evidence.map { ev ->
            when (ev.key) {
                "bends" -> ev.copy(
                    key = "drawing_bend",
                    label = "Biegeanweisung",
                    value = text,
                    source = "DRAWING_BEND_INSTRUCTION",
                    state = EvidenceState.UNKNOWN,
                )
                "angles" -> ev.copy(
                    key = "drawing_angle",
                    label = "Winkeltext",
                    value = text,
                    source = "DRAWING_ANGLE_TEXT",
                    state = EvidenceState.UNKNOWN,
                )
                else -> ev
            }
        }
    }
}
