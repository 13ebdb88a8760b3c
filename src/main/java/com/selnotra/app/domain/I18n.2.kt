package com.selnotra.app.domain

import java.util.Locale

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
