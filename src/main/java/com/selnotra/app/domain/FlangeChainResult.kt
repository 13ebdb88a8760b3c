package com.selnotra.app.domain

/** Ergebnis der Flanschketten-Pruefung. */
data class FlangeChainResult(
    val lengthsMm: List<Double>,
    val expectedCount: Int,
    val flatLengthMm: Double,
    val valid: Boolean,
)
