package com.selnotra.app.data

/** Ein zusammenhängendes Text-Segment mit Position und Schriftgröße aus dem PDF-Content-Stream. */
data class PdfRun(
    val text: String,
    val x: Float,
    val y: Float,
    val size: Float,
    /** True wenn die Schrift als fett erkannt wurde. */
    val bold: Boolean,
)
