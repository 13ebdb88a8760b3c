package com.selnotra.app.domain

import kotlin.math.ceil
import kotlin.math.round

/** Menschliche Darstellung für Minutenwerte. */
fun formatMinutes(minutes: Double): String {
    val safeMinutes = minutes.coerceAtLeast(0.0)
    // Values below one minute round up to tenths, so 0.04 shows as "0,1 min" rather than zero.
    val rounded = if (safeMinutes < 1.0) {
        ceil(safeMinutes * 10.0) / 10.0
    } else {
        round(safeMinutes)
    }

    val wholeMinutes = rounded.toInt()
    return if (wholeMinutes < 60) {
        // Uses a decimal comma for the fractional case.
        if (rounded < 1.0) "${"%.1f".format(rounded).replace('.', ',')} min"
        else "$wholeMinutes min"
    } else {
        val hours = wholeMinutes / 60
        val leftoverMinutes = wholeMinutes % 60
        // 125 minutes gives "2 Std. 5 min"; 59.6 rounds to "1 Std.".
        if (leftoverMinutes == 0) "$hours Std." else "$hours Std. $leftoverMinutes min"
    }
}
