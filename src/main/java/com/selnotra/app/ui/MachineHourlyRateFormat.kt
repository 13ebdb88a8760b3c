package com.selnotra.app.ui

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Shop rate: the form works in **€/hour** (human), the stored value is **Cent/hour** as text.
 */
object MachineHourlyRateFormat {

    /**
     * Stored string Cent/hour → Euro field with at least 2 decimal places (`180` → `1,80`, `4125` → `41,25`).
     * Blank → `""`; invalid → returned unchanged.
     */
    fun toEuroPerHour(storedCents: String): String {
        if (storedCents.isBlank()) return ""
        // A comma is accepted as the decimal separator, for example "4125" becomes 41.25.
        val cents = storedCents.trim().replace(',', '.').toBigDecimalOrNull() ?: return storedCents
        // Padding to scale 2 only widens the scale, so UNNECESSARY never throws: 18000 gives
        // "180,00" and 12.5 gives "0,125".
        return cents
            .movePointLeft(2)
            .stripTrailingZeros()
            .let { bd ->
                if (bd.scale() < 2) bd.setScale(2, java.math.RoundingMode.UNNECESSARY) else bd
            }
            .toPlainString()
            .replace('.', ',')
    }

    /**
     * Euro input (e.g. `1,20`) → stored string Cent/hour (`120`). Blank → `""`. Invalid, zero or negative → `null`.
     */
    fun toStoredCents(euroPerHour: String): String? {
        if (euroPerHour.isBlank()) return ""
        val eur = euroPerHour.trim().replace(',', '.').toBigDecimalOrNull() ?: return null
        // A blank value clears the field with "", while zero or a negative value gives null.
        if (eur.signum() <= 0) return null
        return eur.movePointRight(2).stripTrailingZeros().toPlainString()
    }
}
