package com.selnotra.app.domain

/** A surcharge with its price components: per order, per unit, percent and per piece. */
data class AddOnSurcharge(
    val label: String,
    val perOrderCents: String = "",
    val perUnitCents: String = "",
    val percent: String = "",
    val perPieceCents: String = "",
)
