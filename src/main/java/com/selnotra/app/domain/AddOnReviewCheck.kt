/*
 * Lists the review checks a service can pass, each with a German display label.
 */
package com.selnotra.app.domain

enum class AddOnReviewCheck(val label: String) {
    FEASIBLE("Technische Machbarkeit"),
    MATERIAL("Materialeignung"),
    PROCESS("Bearbeitungsverfahren verfügbar"),
    DRAWINGS("Zeichnungen vollständig"),
    PRICE_BASIS("Preisgrundlagen korrekt"),
    LEAD_TIME("Zusätzliche Fertigungszeit"),
    COMBINATION("Kombination mehrerer Bearbeitungen"),
}
