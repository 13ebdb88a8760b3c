package com.selnotra.app.domain

/**
 * Pure parsing for MEASURED fields — a typing intermediate ("1", "1,") must NOT be read with
 * `toDoubleOrNull` (which would invent a value). The live variants additionally refuse values
 * that are still ambiguous after a single keystroke.
 */
object MeasureInput {
    /** True for strings that still mean "the user is mid-typing" — never interpret as a number. */
    fun isPartial(raw: String): Boolean {
        val t = raw.trim()
        // A trailing separator means more digits may follow, so "12," is partial, while "12,5" is
        // complete once the comma becomes a dot.
        return t.isEmpty() || t == "-" || t == "," || t == "." || t.endsWith(',') || t.endsWith('.') ||
            t.replace(',', '.').toDoubleOrNull() == null
    }

    /** A complete length > 0. */
    fun lengthMm(raw: String): Double? {
        if (isPartial(raw)) return null
        val v = raw.trim().replace(',', '.').toDoubleOrNull()
        return if (v != null && v > 0) v else null
    }

    /** The LIVE length. A bare first digit (e.g. "1" on the way to "150") is ambiguous, so a second
     *  digit or an explicit decimal separator is required before a value is returned. */
    fun liveLength(raw: String): Double? {
        val v = lengthMm(raw) ?: return null
        val digits = raw.count { it.isDigit() }
        // "5" yields null, "50" yields 50.0, and ",5" yields 0.5 because the separator makes the
        // input explicit.
        if (digits < 2 && !raw.contains(',') && !raw.contains('.')) return null
        return v
    }

    /** A complete included angle between 1 and 179.9°. */
    fun angleDeg(raw: String): Double? {
        if (isPartial(raw)) return null
        val v = raw.trim().replace(',', '.').toDoubleOrNull()
        return if (v != null && v in 1.0..179.9) v else null
    }

    /** Live angle edit — at least 20° and two digits avoid one-key jumps while still following complete inputs. */
    fun liveAngle(raw: String): Double? {
        val v = angleDeg(raw) ?: return null
        // Angles under 20° are never applied live, even when complete, so "09" and "5" both stay
        // null.
        return if (v >= 20.0 && raw.count { it.isDigit() } >= 2) v else null
    }
}
