package com.selnotra.app.domain

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Currency
import java.util.Locale
import org.json.JSONObject

/**
 * Compose-aware translation. The German source string doubles as the lookup key. The language is held
 * as state, so language changes take effect immediately throughout the composition tree.
 */
object I18n {
    private var table: Map<String, Map<String, String>> = emptyMap() // key -> lang -> text
    private val languageState: MutableState<String> = mutableStateOf("de")
    private val language: String get() = languageState.value

    fun load(json: String, selected: String) {
        // The table is parsed only once. Later calls only switch the language, even if they pass
        // different JSON.
        if (table.isEmpty()) table = parse(json)
        setLanguage(selected)
    }

    fun setLanguage(selected: String) {
        // Writing the state recomposes every reader. Stored codes are normalised first.
        languageState.value = AppLanguage.fromStored(selected).code
    }

    /** Returns the text for the current language, falling back to English. German or a missing entry returns the key. */
    fun t(key: String): String {
        // German source text is the key itself, so no lookup is needed.
        if (language == "de") return key
        val row = table[key] ?: return key
        // Blank entries count as missing and fall through to English.
        return row[language]?.takeIf { it.isNotBlank() }
            ?: row["en"]?.takeIf { it.isNotBlank() }
            ?: key
    }

    /** Returns the translation for an explicit language code. */
    fun tIn(key: String, code: String): String {
        if (code == "de") return key
        val row = table[key] ?: return key
        return row[code]?.takeIf { it.isNotBlank() }
            ?: row["en"]?.takeIf { it.isNotBlank() }
            ?: key
    }

    /** Whether the language provides its own translation for the key, without a fallback through English. */
    fun knows(key: String, code: String): Boolean {
        if (code == "de") return true
        val row = table[key] ?: return false
        val text = row[code]
        return !text.isNullOrBlank()
    }

    /** Whether the table has already been loaded. */
    val loaded: Boolean get() = table.isNotEmpty()

    fun moneyIn(cents: Long, code: String): String {
        if (code == "de") return QuoteCalculator.euro(cents)
        // Cents become a Double amount, so 1999 gives 19.99.
        val amount = cents / 100.0
        val formatter = NumberFormat.getCurrencyInstance(locale(code))
        // The currency stays EUR whatever the locale, so English locales show euros rather than
        // their own currency.
        formatter.currency = Currency.getInstance("EUR")
        return formatter.format(amount)
    }

    /**
     * Dates follow the given language, not the system locale.
     */
    fun dateIn(date: LocalDate, code: String): String = if (code == "de") {
        // German dates are fixed day.month.year with leading zeros, so day 5 of month 3 starts
        // "05.03.".
        String.format("%02d.%02d.%04d", date.dayOfMonth, date.monthValue, date.year)
    } else {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale(code)).format(date)
    }

    /**
     * Returns the text for the current language with positional parameters {0}, {1}, ...
     * Higher indices are replaced first, so {10} is not mistaken for {1}.
     */
    fun f(key: String, vararg args: String): String {
        var text = t(key)
        args.indices.reversed().forEach { index -> text = text.replace("{$index}", args[index]) }
        return text
    }

    val currentCode: String get() = language
    /**
     * Arabic is given Latin digits through the "nu-latn" extension.
     */
    fun locale(code: String = language): Locale =
        Locale.forLanguageTag(if (code == "ar") "ar-u-nu-latn" else code)

    /** Formats whole cents according to the active language, with EUR as the currency. */
    fun money(cents: Long): String {
        if (language == "de") return QuoteCalculator.euro(cents)
        val amount = cents / 100.0
        val formatter = NumberFormat.getCurrencyInstance(locale())
        formatter.currency = Currency.getInstance("EUR")
        return formatter.format(amount)
    }

    /** Parses the JSON object into key -> language -> text. */
    private fun parse(json: String): Map<String, Map<String, String>> {
        // Malformed JSON throws here and leaves the table empty.
        val root = JSONObject(json)
        return root.keys().asSequence().associateWith { key ->
            val row = root.getJSONObject(key)
            row.keys().asSequence().associateWith { row.getString(it) }
        }
    }
}


fun L(key: String): String = I18n.t(key)

fun LF(key: String, vararg args: String): String = I18n.f(key, *args)

/**
 * Translates a German message. Messages without a direct translation are
 * retried as a template in which up to three numbers become positional
 * placeholders.
 */
fun LM(message: String): String {
    val direct = L(message)
    if (direct != message || I18n.currentCode == "de") return direct

    // Preserve numeric variables via positional placeholders.
    val numbers = Regex("\\d+").findAll(message).map { it.value }.toList()
    // Messages with no numbers or more than three are returned untranslated.
    if (numbers.isEmpty() || numbers.size > 3) return message
    var index = 0
    // Numbers are numbered in order of appearance, so "Seite 2 von 5" becomes "Seite {0} von {1}",
    // and 2 and 5 fill those slots.
    val template = Regex("\\d+").replace(message) { "{${index++}}" }
    val translated = L(template)
    return if (translated == template) message else LF(template, *numbers.toTypedArray())
}

/** Returns the country's name in the current language, falling back to the German name. */
fun countryName(country: VatCountry): String =
    if (I18n.currentCode == "de") country.nameDe
    else Locale("", country.code).getDisplayCountry(I18n.locale()).takeIf { it.isNotBlank() && !it.equals(country.code, ignoreCase = true) } ?: country.nameDe

/** Localize both fixed labels and labels carrying numbers or VAT country names. */
fun LV(label: String): String {
    if (I18n.currentCode == "de" || label.isBlank()) return label
    L(label).takeIf { it != label }?.let { return it }
    // Build one template for every known country and number in a single pass;
    // longer names come first so a name contained in another is not matched first.
    val all = VatCountries.all.sortedByDescending { it.nameDe.length }
    val combinedPattern = Regex(
        all.joinToString("|") { Regex.escape(it.nameDe) } + "|\\d+(?:,\\d+)?"
    )
    val values = mutableListOf<String>()
    // Country names become their localized names. Numbers, including decimal-comma values such as
    // "19,5", keep their text.
    val template = combinedPattern.replace(label) { match ->
        val country = all.firstOrNull { it.nameDe == match.value }
        val replacement = country?.let { countryName(it) } ?: match.value
        values += replacement
        "{${values.size - 1}}"
    }
    val translated = L(template)
    // If the template has no translation, the original German label is returned.
    return if (translated == template) label else LF(template, *values.toTypedArray())
}
