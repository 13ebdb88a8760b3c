package com.selnotra.app.data

/** A text label placed at a drawing position. */
data class PositionedLabel(val x: Double, val y: Double, val text: String)
