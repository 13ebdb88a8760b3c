/*
 * Turns millimetre values into short display text.
 */
package com.selnotra.app.domain

import java.util.Locale
import kotlin.math.abs

object GeometryFormat {
    fun mm(value: Double): String {
        // Whole values print as integers (3.0 gives "3"); others get two decimals and a comma (2.5
        // gives "2,50").
        return if (abs(value % 1.0) < 1e-9) {
            value.toInt().toString()
        } else {
            String.format(Locale.US, "%.2f", value).replace('.', ',')
        }
    }
}
