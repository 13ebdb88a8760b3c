package com.selnotra.app.domain

/**
 * A tooling setup (punch radius, die opening, force limit and available length)
 * that can be chosen for the recognition.
 */
data class ToolSetup(
    val name: String,
    val punchRadiusMm: Double,
    val dieOpeningMm: Double,
    val maxForceTonsPerMeter: Double,
    val availableLengthMm: Int,
    val validated: Boolean = false,
    /** Menge des gelagerten Werkzeugs (Standard 1). */
    val quantity: Int = 1,
    /** System des Setup‑Werkzeugs (Standard "Universal"). */
    val toolingSystem: String = "Universal",
    /** Herkunft des Werkzeugs (Standard leer). */
    val equipmentOrigin: String = "",
    /** Maschinen, die diesem Setup zugeordnet sind (Standard leer). */
    val machineIds: List<String> = emptyList(),
) {
    /** Park‑Zeile: Stempelradius, Matrizenöffnung (oder „Matrize fehlt“) und verfügbare Länge. */
    fun parkLine(): String =
        if (dieOpeningMm <= 0.0) {
            "R" + GeometryFormat.mm(punchRadiusMm) + " · Matrize fehlt · " + availableLengthMm + " mm"
        } else {
            "R" + GeometryFormat.mm(punchRadiusMm) + " · V" +
                GeometryFormat.mm(dieOpeningMm) + " · " + availableLengthMm + " mm"
        }
}
