package com.selnotra.app.data

/** A rendered dimension with the arrow decision attached to the dimension itself. */
data class ArrowedDimension(val valueMm: Double, val label: String, val arrowed: Boolean)
