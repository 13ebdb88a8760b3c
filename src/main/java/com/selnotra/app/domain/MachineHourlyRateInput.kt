/*
 * Converts an hourly rate between euro input with comma decimals and stored cents text. "12,5" is
 * stored as "1250", and "1250" reads back as "12,50", always with at least two decimals.
 */
package com.selnotra.app.domain

import java.math.RoundingMode

object MachineHourlyRateInput {
    /**
     * Blank input gives "", while input that does not parse or is zero or less gives null.
     */
    fun toStoredCents(euroPerHour: String): String? {
        if (euroPerHour.isBlank()) return ""
        val cents = euroPerHour.trim().replace(',', '.').toBigDecimalOrNull() ?: return null
        if (cents.signum() <= 0) return null
        return cents.movePointRight(2).stripTrailingZeros().toPlainString()
    }

    fun toEuroPerHour(storedCents: String): String {
        if (storedCents.isBlank()) return ""
        val cents = storedCents.trim().replace(',', '.').toBigDecimalOrNull() ?: return storedCents
        return cents.movePointLeft(2)
            .stripTrailingZeros()
            .setScale(maxOf(2, cents.movePointLeft(2).stripTrailingZeros().scale()), RoundingMode.UNNECESSARY)
            .toPlainString()
            .replace('.', ',')
    }
}
