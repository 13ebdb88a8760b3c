package com.selnotra.app.domain

/** What an add-on quantity is counted in, with its display label and symbol. */
enum class AddOnUnit(val label: String, val symbol: String) {
    PIECE("Stück", "Stk."),
    HOUR("Stunde", "h"),
    METER("Meter", "m"),
    SQUARE_METER("Quadratmeter", "m²"),
    KILOGRAM("Kilogramm", "kg"),
    /**
     * FLAT has an empty symbol; only its label names it.
     */
    FLAT("Pauschale", ""),
}
