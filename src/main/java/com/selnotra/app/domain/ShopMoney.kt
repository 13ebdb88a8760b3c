package com.selnotra.app.domain

/** Conversions between euro text and whole cents, plus strict parsing of money input fields. */
object ShopMoney {
    /** Input hint for money fields. */
    const val INPUT_HINT = "Bitte eine Zahl ab 0 eingeben, z. B. 12,5 (ohne Minus, ohne Tausenderpunkt, ohne Einheit)."

    /**
     * Unparseable text yields 0 rather than failing. kotlin.math.round rounds ties to even, e.g.
     * "12,5 €" gives 1250.
     */
    fun euroToCents(euro: String): Long =
        euro.trim()
            .replace("€", "")
            .replace(" ", "")
            .replace(',', '.')
            .toDoubleOrNull()
            ?.let { kotlin.math.round(it * 100.0).toLong() }
            ?: 0L

    fun centsToEuro(cents: String): String {
        // Fractional cents are cut toward zero, and bad input shows as "0,00". For example,
        // "-1234" gives "-12,34" and "5" gives "0,05".
        val c = cents.replace(',', '.').toDoubleOrNull()?.toLong() ?: 0
        val abs = kotlin.math.abs(c)
        val sign = if (c < 0) "-" else ""
        return "$sign${abs / 100},${(abs % 100).toString().padStart(2, '0')}"
    }

    fun centsToEuroOrNull(cents: String): String? = cents.takeIf { it.isNotBlank() }?.let(::centsToEuro)

    fun parseNumber(raw: String, fallback: Double): Double = raw.replace(',', '.').toDoubleOrNull() ?: fallback

    /**
     * Strict form input: at most one comma or dot, no sign, no thousands separator; every €, %, space
     * and non-breaking space is removed first. Accidental values such as "1.2,34" are rejected instead
     * of being silently interpreted in some other locale.
     */
    fun parseInput(raw: String): Double? {
        val normalized = raw.trim()
            .replace("€", "")
            .replace("%", "")
            .replace(" ", "")
            .replace("\u00A0", "")
        // This rejects signs, exponents and a second separator, so "1.2,34" and "-3" return null.
        if (!normalized.matches(Regex("""\d+([.,]\d+)?|[.,]\d+"""))) return null
        val value = normalized.replace(',', '.').toDoubleOrNull()
        // A very long digit string parses to infinity and is rejected here.
        return value?.takeIf { it.isFinite() && it >= 0.0 }
    }

    /** True while a field is either empty or strictly parseable. */
    fun isValidInput(raw: String): Boolean = raw.isBlank() || parseInput(raw) != null
}
