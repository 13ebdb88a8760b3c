/*
 * Holds the seller's fixed legal details; placeholdersLeft is true only while one of the five
 * strings starts with '['.
 */
package com.selnotra.app.domain

/** Verkäuferdaten. */
object Vendor {
    const val NAME = "Beispielfirma, Inhaber Max Muster (Einzelunternehmen)"
    const val ADDRESS = "Musterstrasse 1, 1000 Musterstadt, Belgien"
    const val EMAIL = "info@vendor.example"
    const val TAX = "Unternehmensnummer (KBO) 0000.000.000"
    const val COURT = "Gerichte des Gerichtsbezirks Eupen (Belgien)"

    /** True while any vendor field is still a `[...]` placeholder. */
    val placeholdersLeft: Boolean
        get() = listOf(NAME, ADDRESS, EMAIL, TAX, COURT).any { it.startsWith("[") }
}
