/*
 * Renders German source text for generated documents in a selected display language. German
 * strings are the lookup keys: t translates them and f fills placeholders afterwards, while
 * description, payment, date, money and number build on these and on I18n locale helpers. A
 * companion set shared by all instances collects German texts that had no translation. legalUsed
 * marks that legal text was shown in a language other than German.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.AppLanguage
import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.PaymentIntent
import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Collections

/**
 * Resolves the visible PDF language while keeping German as the canonical input.
 */
class DocumentLanguage(code: String = "de") {
    /**
     * A blank code falls back to "de" before AppLanguage normalizes it.
     */
    val code: String = AppLanguage.fromStored(code.ifBlank { "de" }).code
    val rtl: Boolean get() = code == "ar"
    var legalUsed = false
        private set

    fun t(text: String): String {
        if (code == "de" || text.isBlank()) return text
        val wording = text.replace(Regex("\\{\\d+}"), "")
        // Unknown texts are recorded only if, after removing {n} placeholders, they hold letters
        // and no digits: "Summe {0}" is recorded, "Pos. 3" is not.
        if (!I18n.knows(text, code) && wording.any { it.isLetter() } && wording.none { it.isDigit() }) {
            untranslated.add(text)
        }
        return I18n.tIn(text, code)
    }

    fun f(template: String, vararg args: String): String {
        // First resolve the German sentence skeleton and then insert runtime values unchanged.
        var value: String = t(template)
        // Arguments go in after translation, so runtime values are never looked up.
        for (index in args.indices.reversed()) value = value.replace("{$index}", args[index])
        return value
    }

    fun money(cents: Long): String = I18n.moneyIn(cents, code)

    fun number(value: Double, decimals: Int): String =
        NumberFormat.getNumberInstance(I18n.locale(code)).apply {
            minimumFractionDigits = decimals
            maximumFractionDigits = decimals
            // Grouping is off, so 1234.5 with 2 decimals gives "1234.50" in an English locale.
            isGroupingUsed = false
        }.format(value)

    // Translates only text the lookup table knows; anything else is returned unchanged.
    fun known(text: String): String = if (code == "de" || text.isBlank() || !I18n.knows(text, code)) text else I18n.tIn(text, code)

    // Translates the known wrappers and parts of a description; other parts stay as they are.
    fun description(text: String): String {
        if (code == "de" || text.isBlank()) return text
        // Prefixes unwrap recursively, so "Zusatzbearbeitung: Pos. 2: X" translates both prefixes
        // and then X.
        Regex("^Zusatzbearbeitung: (.*)$", RegexOption.DOT_MATCHES_ALL).matchEntire(text)?.let {
            return f("Zusatzbearbeitung: {0}", description(it.groupValues[1]))
        }
        Regex("^Pos\\. (\\d+): (.*)$", RegexOption.DOT_MATCHES_ALL).matchEntire(text)?.let {
            return "${t("Pos.")} ${it.groupValues[1]}: ${description(it.groupValues[2])}"
        }
        // Parts such as "5 Stk." become "5 " plus the translated unit; other parts go through
        // known, so they are never recorded as untranslated.
        return text.split(DESCRIPTION_PARTS).joinToString("") { part ->
            Regex("^(\\d+) Stk\\.?$").matchEntire(part)?.let {
                "${it.groupValues[1]} ${t("Stk")}"
            } ?: known(part)
        }
    }

    fun payment(intent: PaymentIntent, reference: String): String = buildString {
        // A checkout URL replaces the bank transfer line.
        if (intent.checkoutUrl.isNotBlank()) appendLine(f("Online bezahlen: {0}", intent.checkoutUrl))
        else appendLine("${t("Zahlungsweg")}: ${t("Überweisung")}")
        if (intent.iban.isNotBlank()) appendLine("IBAN: ${intent.iban}")
        if (reference.isNotBlank()) appendLine("${t("Verwendungszweck")}: $reference")
        append("${t("Betrag")}: ${money(intent.grossCents)}")
    }

    fun legal(text: String): String {
        // German output never sets the flag.
        if (code != "de" && text.isNotBlank()) legalUsed = true
        return t(text)
    }

    // Accepts German (dd.MM.yyyy) or ISO dates; unparsable text is returned unchanged.
    fun date(text: String): String {
        val value = text.trim()
        // The German pattern is tried first, then ISO yyyy-MM-dd.
        val parsed = runCatching { LocalDate.parse(value, DateTimeFormatter.ofPattern("dd.MM.yyyy")) }.getOrNull()
            ?: runCatching { LocalDate.parse(value) }.getOrNull()
        return parsed?.let { I18n.dateIn(it, code) } ?: text
    }

    companion object {
        /**
         * Shared by every instance; the synchronized wrapper locks each add.
         */
        val untranslated: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
        const val LEGAL_NOTE = "Übersetzung der rechtlichen Hinweise noch nicht geprüft; maßgeblich ist die deutsche Fassung."
    }
}
