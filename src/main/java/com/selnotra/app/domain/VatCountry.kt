package com.selnotra.app.domain

/** USt-Land: Ländercode, deutscher Name, MwSt-Satz und EU-Zugehörigkeit. */
data class VatCountry(
    val code: String,
    val nameDe: String,
    val vatPercent: Double,
    val eu: Boolean,
) {
    /**
     * Derived on each read, so it is not part of equals or copy.
     */
    val percentText: String get() = VatLookup.formatPercent(vatPercent)
}
