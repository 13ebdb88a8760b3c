/*
 * Maps stored process codes and free order text to a manufacturing process, falling back to sheet
 * parts for stored values.
 */
package com.selnotra.app.domain

enum class ManufacturingProcess(val code: String, val label: String) {
    /**
     * The empty code is never matched by fromStored, so SHEET is reached only as its fallback.
     */
    SHEET("", "Blechteil (Laser, optional Kanten)"),
    TUBE_LASER("TUBE", "Rohrlaserteil"),
    PUNCH("PUNCH", "Stanzteil");

    companion object {
        fun of(draft: QuoteDraft): ManufacturingProcess = fromStored(draft.process)

        /** Unbekannte oder leere gespeicherte Werte ergeben [SHEET]. */
        fun fromStored(raw: String): ManufacturingProcess =
            entries.firstOrNull { it.code.isNotEmpty() && it.code.equals(raw.trim(), ignoreCase = true) }
                ?: SHEET

        /** Interpretiert einen Auftrags-/Angebotstext grob. */
        fun fromOrderText(text: String): ManufacturingProcess? {
            val value = text.lowercase()
            // Checks run in this order, so text naming both a tube part and punching, such as
            // "Rohrteil gestanzt", yields TUBE_LASER; null means no keyword matched.
            return when {
                "rohrlaser" in value || "rohrteil" in value || "rohr-laser" in value -> TUBE_LASER
                "stanz" in value || "nibbel" in value -> PUNCH
                "brennteil" in value || "laserteil" in value || "kantteil" in value ||
                    "schweißteil" in value || "schweissteil" in value -> SHEET
                else -> null
            }
        }
    }
}
