package com.selnotra.app.ui

/** Kennzahlen der Technik-Übersicht. */
data class TechnikFigures(
    val awaitingRelease: Int,
    val released: Int,
    val machinesReady: Int,
    val machinesTotal: Int,
    val toolsInStock: Int,
)
