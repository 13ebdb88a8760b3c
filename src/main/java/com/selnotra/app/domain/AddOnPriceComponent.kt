package com.selnotra.app.domain

/** Eine Position der Auftrags-Preiszusammensetzung (intern in Cent). */
data class AddOnPriceComponent(
    val type: AddOnComponentType,
    val label: String,
    val cents: Long,
    val quantity: String = "",
    val rate: String = "",
)
