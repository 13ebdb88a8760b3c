/*
 * Lists the pricing audit areas, each with a German title and a description. The seven constants'
 * declared order fixes their ordinals and the order of values().
 */
package com.selnotra.app.ui

internal enum class PricingAuditCategory(val title: String, val description: String) {
    MATERIAL("Material", "Materialpreise und Verschnitt"),
    LASER("Laser", "Schneiden und laserbezogene Kosten"),
    BENDING("Kanten", "Biege- und Rüstkosten"),
    MACHINES("Maschinen", "Eigene Maschinen und Betriebswerte"),
    TOOLS("Werkzeuge", "Werkzeugbestand und Zuordnung"),
    OTHER("Weitere Kosten", "Lieferung, Zuschläge und Steuer"),
    PROCESSES("Rohrlaser und Stanzen", "Stundensätze und Zeiten für Rohrlaser und Stanzmaschine"),
}
