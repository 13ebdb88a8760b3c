package com.selnotra.app.domain

/**
 * Prices are kept as raw strings; nothing here parses or validates them.
 */
data class MaterialRate(
    val name: String,
    val euroPerKg: String,
    // Optional thickness-specific price override.
    // Key = thickness in mm ("0.75"), value = €/kg string.
    val byThickness: Map<String, String> = emptyMap(),
)
