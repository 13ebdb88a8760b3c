package com.selnotra.app.domain

/** Ermittelter MwSt-Satz mit Anzeigetext, Code und Bezeichnung. */
data class VatDecision(
    val percent: Double,
    val percentText: String,
    val code: String,
    val label: String,
)
