package com.selnotra.app.domain

/**
 * VAT-ID format plausibility per country (pure Kotlin, offline). Conservative
 * regexes that only reject *malformed* strings; DE additionally checks the
 * public algorithmic check digit. This is NOT an official VIES validation.
 */
object VatIdFormat {

    /** VAT prefix → regex the whole normalized ID must match (uppercase, no separators). */
    private val patterns: Map<String, Regex> = mapOf(
        "AT" to Regex("""ATU\d{8}"""),
        "BE" to Regex("""BE[01]\d{9}"""),
        "BG" to Regex("""BG\d{9,10}"""),
        "CY" to Regex("""CY\d{8}[A-Z]"""),
        "CZ" to Regex("""CZ\d{8,10}"""),
        "DE" to Regex("""DE[1-9]\d{8}"""),
        "DK" to Regex("""DK\d{8}"""),
        "EE" to Regex("""EE\d{9}"""),
        "EL" to Regex("""EL\d{9}"""),
        "ES" to Regex("""ES[A-Z0-9]\d{7}[A-Z0-9]"""),
        "FI" to Regex("""FI\d{8}"""),
        "FR" to Regex("""FR[A-HJ-NP-Z0-9]{2}\d{9}"""),
        "HR" to Regex("""HR\d{11}"""),
        "HU" to Regex("""HU\d{8}"""),
        "IE" to Regex("""IE\d[A-Z0-9+*]\d{5}[A-W][A-I]?"""),
        "IT" to Regex("""IT\d{11}"""),
        "LT" to Regex("""LT(\d{9}|\d{12})"""),
        "LU" to Regex("""LU\d{8}"""),
        "LV" to Regex("""LV\d{11}"""),
        "MT" to Regex("""MT\d{8}"""),
        "NL" to Regex("""NL\d{9}B\d{2}"""),
        "PL" to Regex("""PL\d{10}"""),
        "PT" to Regex("""PT\d{9}"""),
        "RO" to Regex("""RO[1-9]\d{1,9}"""),
        "SE" to Regex("""SE\d{10}01"""),
        "SI" to Regex("""SI\d{8}"""),
        "SK" to Regex("""SK\d{10}"""),
    )

    /** The expected VAT-ID country prefix for an ISO-2 country (GR → EL). */
    fun prefixFor(countryCode: String): String? = when (val c = countryCode.trim().uppercase()) {
        "GR" -> "EL"
        "MC" -> "FR" // Monaco uses the French prefix
        else -> c.takeIf { patterns.containsKey(it) }
    }

    /** Uppercase, keep only letters, digits, '+' and '*'. */
    fun normalize(raw: String): String = raw.uppercase().filter { it.isLetterOrDigit() || it == '+' || it == '*' }

    /**
     * Is [raw] a structurally plausible VAT-ID (its own prefix is a known EU
     * code whose format matches, and — for DE — the check digit holds)?
     */
    fun plausible(raw: String): Boolean {
        val id = normalize(raw)
        // The shortest accepted ID is four characters ("RO" plus two digits), so anything shorter
        // cannot match any pattern.
        if (id.length < 4) return false
        val country = id.take(2)
        // Only the keys count as prefixes. A "GR…" ID is rejected because Greece's key is "EL".
        val pattern = patterns[country] ?: return false
        // matches() needs the whole normalized string to fit, not just a part of it.
        if (!pattern.matches(id)) return false
        // Only DE gets the check-digit test. All other countries pass on format alone.
        return if (country == "DE") germanCheckDigitOk(id.drop(2)) else true
    }

    /** Does [raw] look like a valid ID of the buyer's country? */
    fun plausibleFor(raw: String, countryCode: String): Boolean {
        // An unknown buyer country gives false, so no reverse charge can follow from it.
        val expected = prefixFor(countryCode) ?: return false
        val id = normalize(raw)
        // The prefix must be the buyer country's own, so a Monaco buyer needs an "FR…" ID.
        // plausible() normalizes again, which changes nothing.
        return id.startsWith(expected) && plausible(id)
    }

    /**
     * German USt-IdNr. check digit: product method + ISO 7064 MOD 11,10.
     * [digits] is the 9 digits after "DE".
     */
    fun germanCheckDigitOk(digits: String): Boolean {
        // The guard keeps the digit arithmetic below from reading non-digits or going out of
        // range.
        if (digits.length != 9 || digits.any { !it.isDigit() }) return false
        var product = 10
        for (i in 0 until 8) {
            // A sum of 0 becomes 10, so product stays in 1..10. For example, a leading 0 gives
            // (0+10)%10=0, then 10, then product 20%11=9.
            var sum = (digits[i] - '0' + product) % 10
            if (sum == 0) sum = 10
            product = (sum * 2) % 11
        }
        // Because product is 1..10, check is 1..10, and 10 is written as 0.
        val check = (11 - product).let { if (it == 10) 0 else it }
        return check == (digits[8] - '0')
    }
}
