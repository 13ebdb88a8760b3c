/*
 * Filters clarification questions against a geometry analysis: reconcile keeps a question unless
 * its key is CAD-answerable and answeredSecurely accepts it. answeredSecurely weighs matching
 * evidence first, then engine and format rules, and defers to valuePresent for a usable value.
 */
package com.selnotra.app.domain

/**
 * Entfernt Rückfragen, die durch den Geometriebefund bereits abschließend belegt sind.
 */
object ClarificationReconciler {
    private val answeredByCad = setOf(
        "width", "height", "thickness", "radii", "angles", "material", "bends",
    )

    fun reconcile(
        geometry: GeometryAnalysis,
        questions: List<ClarificationQuestion>,
    ): List<ClarificationQuestion> = questions.filterNot {
        it.key in answeredByCad && answeredSecurely(geometry, it.key)
    }

    fun answeredSecurely(geometry: GeometryAnalysis, key: String): Boolean {
        // Evidence matches case-insensitively, either exactly or as key plus underscore prefix, so
        // "radii_inner" counts for "radii".
        val related = geometry.evidence.filter {
            it.key.equals(key, ignoreCase = true) ||
                it.key.startsWith("${key}_", ignoreCase = true)
        }
        // Estimated evidence without any detected entry settles nothing, even when a confirmed
        // entry is also present.
        if (
            related.any { it.state == EvidenceState.ESTIMATED } &&
            related.none { it.state == EvidenceState.DETECTED }
        ) return false
        if (related.any { it.state == EvidenceState.DETECTED || it.state == EvidenceState.CONFIRMED }) {
            // Erkennung oder direkte Bauteilbestätigung genügt nur, wenn der benötigte Wert belastbar ist.
            return valuePresent(geometry, key)
        }
        // Reached only when no matching evidence exists; drawing display geometry then never
        // answers a question.
        if (geometry.geometryClass == "DRAWING_DISPLAY_GEOMETRY") return false
        if (geometry.cadEngine.equals("cadcore", ignoreCase = true) && geometry.bindingSolid) {
            return valuePresent(geometry, key)
        }
        val cadGeometry = geometry.format.equals("DXF", ignoreCase = true) &&
            geometry.clarificationQuestions.none { it.key == "dxf_units" }
        // DXF answers only width and height, and only while no dxf_units question is pending.
        if (cadGeometry && (key == "width" || key == "height")) return true
        return false
    }

    /**
     * Angles count only within 1.0 to 179.9 degrees, so 0.5 or 180.0 fail; unknown keys yield
     * false.
     */
    private fun valuePresent(geometry: GeometryAnalysis, key: String): Boolean = when (key) {
        "width" -> geometry.widthMm > 0.0
        "height" -> geometry.heightMm > 0.0
        "thickness" -> geometry.thicknessCandidateMm > 0.0
        "radii" -> geometry.bendRadiiMm.any { it > 0.0 }
        "angles" -> geometry.bendAnglesDeg.any { it in 1.0..179.9 }
        "bends" -> geometry.bendLines > 0
        "material" -> geometry.inferredMaterial.isNotBlank()
        else -> false
    }
}
