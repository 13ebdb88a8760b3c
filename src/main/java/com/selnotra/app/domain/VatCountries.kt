/*
 * Fixed table of countries, each with a standard VAT rate in percent and a flag that is true for
 * the EU states and Monaco and false for the rest, looked up by code. byCode trims and upper-cases
 * its input before the map lookup, so case and surrounding spaces do not matter.
 */
package com.selnotra.app.domain

/** Die Länder mit ihrem Regelsteuersatz: die EU-Staaten und die wichtigsten Länder außerhalb. */
object VatCountries {
    /**
     * Rates are percent values, e.g. 19.0 for DE and 8.1 for CH; the EU entries come first in code
     * order, then Monaco, then the countries outside the EU.
     */
    val all: List<VatCountry> = listOf(
        VatCountry("AT", "Österreich", 20.0, true),
        VatCountry("BE", "Belgien", 21.0, true),
        VatCountry("BG", "Bulgarien", 20.0, true),
        VatCountry("CY", "Zypern", 19.0, true),
        VatCountry("CZ", "Tschechien", 21.0, true),
        VatCountry("DE", "Deutschland", 19.0, true),
        VatCountry("DK", "Dänemark", 25.0, true),
        VatCountry("EE", "Estland", 24.0, true),
        VatCountry("ES", "Spanien", 21.0, true),
        VatCountry("FI", "Finnland", 25.5, true),
        VatCountry("FR", "Frankreich", 20.0, true),
        VatCountry("GR", "Griechenland", 24.0, true),
        VatCountry("HR", "Kroatien", 25.0, true),
        VatCountry("HU", "Ungarn", 27.0, true),
        VatCountry("IE", "Irland", 23.0, true),
        VatCountry("IT", "Italien", 22.0, true),
        VatCountry("LT", "Litauen", 21.0, true),
        VatCountry("LU", "Luxemburg", 17.0, true),
        VatCountry("LV", "Lettland", 21.0, true),
        VatCountry("MT", "Malta", 18.0, true),
        VatCountry("NL", "Niederlande", 21.0, true),
        VatCountry("PL", "Polen", 23.0, true),
        VatCountry("PT", "Portugal", 23.0, true),
        VatCountry("RO", "Rumänien", 21.0, true),
        VatCountry("SE", "Schweden", 25.0, true),
        VatCountry("SI", "Slowenien", 22.0, true),
        VatCountry("SK", "Slowakei", 23.0, true),
        // Monaco gehört über Frankreich zum EU-Steuergebiet (USt-IdNr. mit FR).
        VatCountry("MC", "Monaco", 20.0, true),
        VatCountry("CH", "Schweiz", 8.1, false),
        VatCountry("LI", "Liechtenstein", 8.1, false),
        VatCountry("NO", "Norwegen", 25.0, false),
        VatCountry("IS", "Island", 24.0, false),
        VatCountry("GB", "Vereinigtes Königreich", 20.0, false),
        VatCountry("TR", "Türkei", 20.0, false),
        VatCountry("US", "Vereinigte Staaten", 0.0, false),
    )

    /**
     * associateBy keeps the last entry for a repeated code. Codes are stored in upper case, so
     * byCode(" el ") becomes "EL", maps to "GR" and returns Griechenland, while an unknown code
     * gives null.
     */
    private val byIso = all.associateBy { it.code }

    /** ISO-Code, groß oder klein; "EL" (Präfix der griechischen USt-IdNr.) steht für Griechenland. */
    fun byCode(code: String): VatCountry? =
        code.trim().uppercase().let { byIso[if (it == "EL") "GR" else it] }
}
