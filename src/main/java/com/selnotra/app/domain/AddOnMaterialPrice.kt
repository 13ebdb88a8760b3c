/*
 * Pairs a material group with its unit price, kept as text.
 */
package com.selnotra.app.domain

data class AddOnMaterialPrice(
    val group: String,
    val unitPriceCents: String,
)
