package com.selnotra.app.ui

/** Gruppen der Technik-Übersicht mit ihrer Anzeigebezeichnung. */
enum class TechGroup(val label: String) {
    /**
     * Declaration order fixes ordinal and entries order, so reordering changes both.
     */
    NEW("Neue Anfragen"),
    WAITING("Wartet auf technische Prüfung"),
    IN_WORK("In Bearbeitung"),
    FEEDBACK("Wartet auf Rückmeldung"),
    DONE("Abgeschlossen"),
}
