/*
 * Board sort keys, each carrying a German display label for the UI.
 */
package com.selnotra.app.ui

/** Sortierschlüssel des Boards. */
enum class BoardSort(val label: String) {
    PRIORITY("Priorität"),
    RECEIVED("Eingangsdatum"),
    STATUS("Status"),
}
