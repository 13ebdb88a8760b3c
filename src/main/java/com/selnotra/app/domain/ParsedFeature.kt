package com.selnotra.app.domain

/**
 * Ein erkanntes Teilmerkmal mit Art, optionaler Position und zwei Zahlenwerten.
 *
 * @property x X-Position, `null` wenn nicht gesetzt.
 * @property y Y-Position, `null` wenn nicht gesetzt.
 * @property primary Hauptwert je Merkmalsart.
 * @property secondary Zusatzwert je Merkmalsart.
 */
data class ParsedFeature(
    val kind: String,
    val x: Double?,
    val y: Double?,
    val primary: Double,
    val secondary: Double,
)
