package com.selnotra.app.ui

/**
 * The groups of office requests, each with its display label.
 */
enum class OfficeGroup(val label: String) {
    /**
     * The labels are German display text and are shown unchanged.
     */
    NEW("Neue Anfragen"),
    TECH_OPEN("Technische Prüfung offen"),
    OFFER_WORK("Angebote in Bearbeitung"),
    AWAITING_CUSTOMER("Wartet auf Kundenentscheidung"),
    CONFIRMED("Bestätigte Aufträge"),
    DONE("Abgeschlossen"),
}
