/*
 * Turns typed-in decimals, piece counts and day counts into numbers, or null when the text is not
 * accepted, and turns decimals back into whole cents or display text.
 */
package com.selnotra.app.domain

import java.math.BigDecimal
import java.math.RoundingMode

object AddOnNumbers {
    /** Разбирает десятичное число; разделителем может быть точка или запятая. */
    fun parse(raw: String): BigDecimal? {
        val trimmed = raw.trim()
        // Accepts up to 12 integer and 6 fraction digits with no sign, so a negative input returns
        // null.
        if (!decimal.matches(trimmed)) return null
        return BigDecimal(trimmed.replace(',', '.'))
    }

    fun pieces(raw: String): Int? {
        val trimmed = raw.trim()
        if (!Regex("^\\d{1,6}$").matches(trimmed)) return null
        // Zero pieces is not accepted and returns null.
        return trimmed.toInt().takeIf { it > 0 }
    }

    fun days(raw: String): Int? {
        val trimmed = raw.trim()
        return if (Regex("^\\d{1,3}$").matches(trimmed)) trimmed.toInt() else null
    }

    /**
     * Rounds half up, so 12.5 becomes 13; longValueExact throws if the result overflows Long.
     */
    fun cents(value: BigDecimal): Long = value.setScale(0, RoundingMode.HALF_UP).longValueExact()

    /** Число без лишних нулей, с запятой в качестве разделителя. */
    fun text(value: BigDecimal): String =
        value.stripTrailingZeros().let { n ->
            (if (n.scale() < 0) n.setScale(0) else n).toPlainString().replace('.', ',')
        }

    private val decimal = Regex("^\\d{1,12}([.,]\\d{1,6})?$")
}
