package com.selnotra.app.ui

import com.selnotra.app.domain.AddOnCatalog
import com.selnotra.app.domain.AddOnComponentType
import com.selnotra.app.domain.AddOnKind
import com.selnotra.app.domain.AddOnLine
import com.selnotra.app.domain.AddOnLineState
import com.selnotra.app.domain.AddOnNumbers
import com.selnotra.app.domain.AddOnOrder
import com.selnotra.app.domain.AddOnPart
import com.selnotra.app.domain.AddOnPriceComponent
import com.selnotra.app.domain.AddOnPricing
import com.selnotra.app.domain.AddOnSchedule
import com.selnotra.app.domain.AddOnService
import com.selnotra.app.domain.AddOnUnit
import com.selnotra.app.domain.DeliveryDatePlanner
import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.LM
import com.selnotra.app.domain.QuoteDraft

import java.text.NumberFormat
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Labels, messages and quote previews for optional add-on processing.
 */

/** The stored label of every add-on kind. */
val KIND_LABELS = AddOnKind.entries.map { it.label }.toSet()

/** RAL-Farbcodes bleiben unverändert; alle anderen Namen werden übersetzt. */
private val RAL_CODE = Regex("""^RAL \d{4}( .+)?$""")

/** Display name of a selectable service, shown translated for the active language. */
fun addOnName(service: AddOnService): String =
    if (service.kind == AddOnKind.CUSTOM) service.name else L(service.kind.label)

/** Display name of a chosen line: a catalogue kind is localised, a typed name is free text. */
fun addOnLineName(line: AddOnLine): String =
    if (line.kind == AddOnKind.CUSTOM) line.name else L(line.kind.label)

/**
 * Display label of a surcharge option or a shop service variant. RAL codes like
 * "RAL 9005 Schwarz" are kept as they are; all other names are run through translation.
 */
fun optionLabel(label: String): String =
    if (RAL_CODE.matches(label)) label else L(label)

/**
 * A `DD.MM.YYYY` date used by pricing state, shown in the date format of
 * the active language. Unparsable text is shown unchanged.
 */
fun addOnDateLabel(ddmmyyyy: String): String {
    // Blank input gives an empty label, not the raw whitespace.
    if (ddmmyyyy.isBlank()) return ""
    // "uuuu" is the proleptic year. Any text that fails to parse is returned unchanged instead of
    // throwing.
    val parsed = runCatching { LocalDate.parse(ddmmyyyy, DateTimeFormatter.ofPattern("dd.MM.uuuu")) }
        .getOrNull() ?: return ddmmyyyy
    return isoDateLabel(parsed)
}

/**
 * A local (ISO) calendar date in the active language's date format. German gets
 * explicit DD.MM.YYYY digits; other languages use their localised medium format.
 * BiDi marks are removed.
 */
internal fun isoDateLabel(date: LocalDate): String {
    // German always shows two-digit day and month with a four-digit year, e.g. 05.03.2025.
    val formatter = if (I18n.currentCode == "de") {
        DateTimeFormatter.ofPattern("dd.MM.yyyy")
    } else {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(I18n.locale())
    }
    // Strips LRM, RLM and ALM marks that some locales' medium format may insert.
    return formatter.format(date)
        .replace(Regex("[\u200E\u200F\u061C]"), "")
}

/** Formats cents in the active language and currency. */
fun money(cents: Long): String = I18n.money(cents)

/** A decimal rate shown as money in the active locale, or unchanged when unparsable. */
fun rateMoney(raw: String): String =
    AddOnNumbers.parse(raw)?.let { money(AddOnNumbers.cents(it)) } ?: raw

/** A decimal quantity localised, or unchanged when unparsable. */
fun quantityText(raw: String): String {
    val value = AddOnNumbers.parse(raw) ?: return raw
    // Up to six fraction digits in the locale's style. In English, 1234.5 shows as "1,234.5".
    return NumberFormat.getNumberInstance(I18n.locale()).apply { maximumFractionDigits = 6 }.format(value)
}

/** Human-friendly label for one price component on the quote preview. */
fun componentLabel(c: AddOnPriceComponent): String = when (c.type) {
    AddOnComponentType.BASE -> L("Grundpreis")
    AddOnComponentType.MATERIAL_BASE -> LF("Grundpreis {0}", L(c.label))
    AddOnComponentType.VARIANT_BASE -> LF("Ersatzpreis {0}", optionLabel(c.label))
    AddOnComponentType.VARIANT_UNIT,
    AddOnComponentType.VARIANT_PIECE -> LF("Aufpreis {0}", optionLabel(c.label))
    AddOnComponentType.VARIANT_ORDER,
    AddOnComponentType.SURCHARGE_ORDER -> LF("{0} je Auftrag", optionLabel(c.label))
    AddOnComponentType.VARIANT_PERCENT,
    AddOnComponentType.SURCHARGE_PERCENT ->
        LF("{0} ({1} %)", optionLabel(c.label), quantityText(c.rate))
    AddOnComponentType.SURCHARGE_UNIT,
    AddOnComponentType.SURCHARGE_PIECE -> optionLabel(c.label)
    AddOnComponentType.RUSH ->
        if (c.label == "EXPRESS") {
            LF("Eilzuschlag Express ({0} %)", quantityText(c.rate))
        } else {
            LF("Eilzuschlag Schnell ({0} %)", quantityText(c.rate))
        }
    AddOnComponentType.DISCOUNT -> LF("Mengenrabatt {0} %", quantityText(c.rate))
    AddOnComponentType.SETUP -> L("Rüstkosten")
    AddOnComponentType.MINIMUM ->
        if (c.label.isBlank()) {
            LF("Mindestpreis {0} angewendet", rateMoney(c.rate))
        } else {
            LF("Mindestpreis {0} ({1}) angewendet", rateMoney(c.rate), optionLabel(c.label))
        }
}

/** The right-hand line for one component: quantity and rate, or nothing for fixed prices. */
fun componentDetail(c: AddOnPriceComponent, unit: AddOnUnit): String = when (c.type) {
    AddOnComponentType.BASE,
    AddOnComponentType.MATERIAL_BASE,
    AddOnComponentType.VARIANT_BASE,
    AddOnComponentType.VARIANT_UNIT,
    AddOnComponentType.SURCHARGE_UNIT -> if (unit == AddOnUnit.FLAT) {
        ""
    } else {
        "${quantityText(c.quantity)} ${unitShort(unit)} × ${rateMoney(c.rate)}"
    }
    // Per-piece components always count in pieces, whatever the line's unit.
    AddOnComponentType.VARIANT_PIECE,
    AddOnComponentType.SURCHARGE_PIECE ->
        "${quantityText(c.quantity)} ${L("Stk.")} × ${rateMoney(c.rate)}"
    else -> ""
}

/** Short unit label shown after a quantity. */
fun unitShort(unit: AddOnUnit): String = when (unit) {
    AddOnUnit.PIECE -> L("Stk.")
    AddOnUnit.HOUR -> L("h")
    AddOnUnit.FLAT -> L("pauschal")
    else -> unit.symbol
}

/**
 * Localised form of a per-option finding label built by the pricing engine
 * ("Zuschlag X", "Mindestpreis X", "Preis X", or a bare option name). The prefix
 * is translated and the option name goes through [optionLabel].
 */
fun addOnLabel(label: String): String = when {
    label.startsWith("Zuschlag ") ->
        L("Zuschlag") + " " + optionLabel(label.removePrefix("Zuschlag "))
    label.startsWith("Mindestpreis ") ->
        L("Mindestpreis") + " " + optionLabel(label.removePrefix("Mindestpreis "))
    // Splits off "Preis " only when the full label has no translation of its own, so a whole-label
    // translation always wins.
    label.startsWith("Preis ") && L(label) == label ->
        L("Preis") + " " + optionLabel(label.removePrefix("Preis "))
    else -> L(label)
}

/**
 * Localised form of engine and server verdict sentences. Sentences with runtime
 * parts (dates, names, numbers) are matched as patterns and rebuilt from the
 * translated template; some parts stay verbatim.
 */
fun addOnMessage(message: String): String {
    // Order matters. Every specific pattern must come before the generic "<label>: <text>" rule
    // near the end, which would otherwise catch many of these sentences and translate them only in
    // part.
    matchGroups(message, """^Bitte (.+) wählen\.$""")?.let { m ->
        return LF("Bitte {0} wählen.", addOnMessageInSentence(L(m[1])))
    }
    matchGroups(message, """^(.+): Diese Variante wird nicht angeboten\.$""")?.let { m ->
        return LF("{0}: Diese Variante wird nicht angeboten.", L(m[1]))
    }
    matchGroups(message, """^Menge in (.+) angeben\.$""")?.let { m ->
        return LF("Menge in {0} angeben.", addOnMessageInSentence(L(m[1])))
    }
    matchGroups(message, """^(.+) ist keine gültige Zahl$""")?.let { m ->
        return LF("{0} ist keine gültige Zahl", addOnLabel(m[1]))
    }
    matchGroups(message, """^(.+): keine Variante freigegeben$""")?.let { m ->
        return LF("{0}: keine Variante freigegeben", L(m[1]))
    }
    matchGroups(message, """^(.+): keine Farbe für Kunden freigegeben$""")?.let { m ->
        return LF("{0}: keine Farbe für Kunden freigegeben", L(m[1]))
    }
    matchGroups(message, """^(.+): keine Farbe angelegt$""")?.let { m ->
        return LF("{0}: keine Farbe angelegt", L(m[1]))
    }
    // The colour name stays verbatim here, unlike the other variant messages.
    matchGroups(message, """^(.+): keine Oberfläche erlaubt – Kunden können diese Farbe nicht bestellen$""")?.let { m ->
        return LF("{0}: keine Oberfläche erlaubt – Kunden können diese Farbe nicht bestellen", m[1])
    }
    matchGroups(message, """^Mit den gewählten Zusatzbearbeitungen ist der früheste Termin der (\d{2}\.\d{2}\.\d{4})\.$""")?.let { m ->
        return LF("Mit den gewählten Zusatzbearbeitungen ist der früheste Termin der {0}.", addOnDateLabel(m[1]))
    }
    matchGroups(message, """^Ihr gewünschter Termin ist nach der aktuellen Berechnung nicht erreichbar\. Der früheste voraussichtliche Termin ist der (\d{2}\.\d{2}\.\d{4})\.$""")?.let { m ->
        return LF("Ihr gewünschter Termin ist nach der aktuellen Berechnung nicht erreichbar. Der früheste voraussichtliche Termin ist der {0}.", addOnDateLabel(m[1]))
    }
    matchGroups(message, """^Frühester voraussichtlicher Termin: (\d{2}\.\d{2}\.\d{4})\. Unverbindlich, bis der Betrieb ihn bestätigt\.$""")?.let { m ->
        return LF("Frühester voraussichtlicher Termin: {0}. Unverbindlich, bis der Betrieb ihn bestätigt.", addOnDateLabel(m[1]))
    }
    // Working-day counts stay as raw digits and are not localised.
    matchGroups(message, """^Arbeitstage für Zusatzbearbeitungen: \+(\d+)$""")?.let { m ->
        return LF("Arbeitstage für Zusatzbearbeitungen: +{0}", m[1])
    }
    matchGroups(message, """^Arbeitstage ab Eingang Ihrer Teile: (\d+)$""")?.let { m ->
        return LF("Arbeitstage ab Eingang Ihrer Teile: {0}", m[1])
    }
    matchGroups(message, """^Arbeitstage Fertigung: (\d+) · (.+) · Arbeitstage Zusatzbearbeitung: \+(\d+)$""")?.let { m ->
        return LF("Arbeitstage Fertigung: {0} · {1} · Arbeitstage Zusatzbearbeitung: +{2}", m[1], L(m[2]), m[3])
    }
    matchGroups(message, """^Nicht kombinierbar: (.+) \+ (.+)\.$""")?.let { m ->
        return LF("Nicht kombinierbar: {0} + {1}.", optionLabel(m[1]), optionLabel(m[2]))
    }
    matchGroups(message, """^(.+): unbekannter Ausschluss$""")?.let { m ->
        return LF("{0}: unbekannter Ausschluss", optionLabel(m[1]))
    }
    matchGroups(message, """^(.+): schließt sich selbst aus$""")?.let { m ->
        return LF("{0}: schließt sich selbst aus", optionLabel(m[1]))
    }
    // The material group name stays verbatim.
    matchGroups(message, """^Werkstoffgruppe (.+) ist nicht im Katalog$""")?.let { m ->
        return LF("Werkstoffgruppe {0} ist nicht im Katalog", m[1])
    }
    matchGroups(message, """^Reihenfolge: (.+) wartet auf eine unbekannte Bearbeitung$""")?.let { m ->
        return LF("Reihenfolge: {0} wartet auf eine unbekannte Bearbeitung", L(m[1]))
    }
    matchGroups(message, """^Reihenfolge: (.+) kann nicht auf sich selbst warten$""")?.let { m ->
        return LF("Reihenfolge: {0} kann nicht auf sich selbst warten", L(m[1]))
    }
    // Each step of the cycle, separated by " → ", is translated on its own.
    matchGroups(message, """^Reihenfolge bildet einen Kreis: (.+)$""")?.let { m ->
        return LF("Reihenfolge bildet einen Kreis: {0}", m[1].split(" → ").joinToString(" → ") { L(it) })
    }
    // Recurses so the blocked reason is itself matched against these patterns. "Angebot nicht
    // erstellt" below passes its reason straight to LM instead.
    matchGroups(message, """^Angebot gesperrt: (.+)$""")?.let { m ->
        return L("Angebot gesperrt:") + " " + addOnMessage(m[1])
    }
    matchGroups(message, """^Angebot nicht erstellt: (.+)$""")?.let { m ->
        return L("Angebot nicht erstellt:") + " " + LM(m[1])
    }
    matchGroups(message, """^Finales Angebot gesperrt: (.+)$""")?.let { m ->
        return L("Finales Angebot gesperrt:") + " " + addOnMessage(m[1])
    }
    matchGroups(message, """^Preisregeln gespeichert \(Version (\d+)\)\.$""")?.let { m ->
        return LF("Preisregeln gespeichert (Version {0}).", m[1])
    }
    matchGroups(message, """^Preisregeln auf dem QA-Server veröffentlicht: Version (\d+)\.$""")?.let { m ->
        return LF("Preisregeln auf dem QA-Server veröffentlicht: Version {0}.", m[1])
    }
    matchGroups(message, """^Preisregeln auf dem Server veröffentlicht: Version (\d+)\.$""")?.let { m ->
        return LF("Preisregeln auf dem Server veröffentlicht: Version {0}.", m[1])
    }
    // The offer number is kept exactly as given.
    matchGroups(message, """^Angebot (AN-[A-Z0-9-]+) für Zusatzbearbeitungen erstellt\. Bitte an den Kunden übertragen\.$""")?.let { m ->
        return LF("Angebot {0} für Zusatzbearbeitungen erstellt. Bitte an den Kunden übertragen.", m[1])
    }
    // Per-line conflicts arrive as "<German catalogue label>: <server text>".
    matchGroups(message, """^([^:]+): (.+)$""")?.let { m ->
        if (m[1] in KIND_LABELS) return L(m[1]) + ": " + addOnMessage(m[2])
    }
    // Fallback for everything unmatched, including "X: Y" where X is not a kind label. The whole
    // sentence is then translated as one message.
    return LM(message)
}

/**
 * Quote and schedule for the current draft.
 *
 * [handoverDays] is passed on to the schedule.
 */
fun addOnPreview(
    catalog: AddOnCatalog,
    draft: QuoteDraft,
    handoverDays: Int = 0,
): AddOnPreview {
    // The base working days come from the draft's delivery tier.
    val quote = AddOnPricing.quote(
        catalog = catalog,
        order = draft.addOns,
        part = AddOnPart.of(draft.addOns, draft),
        partDays = DeliveryDatePlanner.tierDays(draft.deliveryTier),
    )
    // Without chosen add-ons no extra working days apply.
    val extraDays = if (draft.addOns.isEmpty) 0 else quote.extraWorkingDays
    // With customer parts, the wish date from the add-on order replaces the draft's requested
    // delivery date.
    val requested = if (draft.addOns.customerParts) draft.addOns.wishDate else draft.requestedDeliveryDate
    return AddOnPreview(
        quote = quote,
        schedule = AddOnSchedule.plan(
            tier = draft.deliveryTier,
            requestedDate = requested,
            extraWorkingDays = extraDays,
            customerParts = draft.addOns.customerParts,
            handoverDays = handoverDays,
        ),
    )
}

/**
 * Everything that must hold before an offer request may be sent, as the one
 * reason to show. Empty means: sendable.
 */
fun addOnSendError(
    preview: AddOnPreview,
    addOns: AddOnOrder,
    checkDate: Boolean = true,
): String {
    // An empty order is always sendable, even if the schedule is invalid.
    if (addOns.isEmpty) return ""
    // Unavailable lines are reported before lines with missing input, across all lines. Only the
    // first message of the first such line is shown.
    preview.quote.lines.firstOrNull { it.state == AddOnLineState.NOT_AVAILABLE }?.let { line ->
        return "${addOnLineName(line)}: ${addOnMessage(line.messages.firstOrNull().orEmpty())}"
    }
    preview.quote.lines.firstOrNull { it.state == AddOnLineState.MISSING_INPUT }?.let { line ->
        return "${addOnLineName(line)}: ${addOnMessage(line.messages.firstOrNull().orEmpty())}"
    }
    // With checkDate false, an unreachable date does not block sending.
    if (checkDate && !preview.schedule.valid) return addOnMessage(preview.schedule.message)
    // Checked last, so a missing piece count is only reported once everything else passes.
    if (addOns.customerParts && AddOnNumbers.pieces(addOns.partPieces) == null) return L("Stückzahl der Teile angeben.")
    return ""
}

/**
 * German client wording for the add-on refusal codes of the pricing contract.
 * Returns null for unknown codes.
 */
fun addOnRefusalMessage(code: String): String? = when (code) {
    "addon_not_available" -> "Eine gewählte Zusatzbearbeitung oder Variante wird vom Betrieb nicht angeboten."
    "addon_input_missing" -> "Für eine Zusatzbearbeitung fehlen Angaben."
    "addon_rules_unavailable" -> RULES_UNAVAILABLE
    "addon_catalog_outdated" -> "Die Preisregeln des Betriebs wurden geändert. Bitte die Zusatzbearbeitungen prüfen und erneut senden."
    "addon_price_mismatch" -> "Der Preis der Zusatzbearbeitungen stimmt nicht mit den Preisregeln des Betriebs überein. Bitte neu berechnen und erneut senden."
    "addon_drawing_not_in_manifest", "invalid_pdf_drawing" -> "Die PDF-Zeichnung wurde nicht angenommen (keine gültige PDF oder aktive Inhalte)."
    "addon_drawings_unavailable" -> DRAWINGS_UNAVAILABLE
    "file_too_large" -> fileTooLargeMessage(0L)
    else -> null
}

/**
 * The placeholder is filled with String.replace, not LF, so the text stays German and matches
 * FILE_TOO_LARGE_WITH_LIMIT.
 */
private const val FILE_TOO_LARGE_LIMIT = "Eine Datei ist zu groß. Der Server nimmt höchstens {0} MB je Datei an."
private const val FILE_TOO_LARGE = "Eine Datei ist zu groß für den Server."

/**
 * Accepts any digit count, so the limited wording is recognised whatever limit was filled in.
 */
private val FILE_TOO_LARGE_WITH_LIMIT =
    Regex("^Eine Datei ist zu groß\\. Der Server nimmt höchstens \\d+ MB je Datei an\\.$")

/** The file-too-large wording; a limit of at least 1 MB is named in whole MB. */
fun fileTooLargeMessage(maxBytes: Long): String = if (maxBytes >= 1_048_576) {
    // Integer division rounds down to whole MiB: 5_500_000 bytes gives "5 MB". Anything below
    // 1_048_576 bytes, including 0, falls back to the wording without a number.
    FILE_TOO_LARGE_LIMIT.replace("{0}", (maxBytes / 1_048_576).toString())
} else {
    FILE_TOO_LARGE
}

/**
 * Server-only codes are checked first. "file_too_large" is answered here with the real limit, so
 * addOnRefusalMessage's limitless wording only applies when called directly.
 */
fun serverRefusalMessage(code: String, maxBytes: Long = 0L): String? = when (code) {
    "document_text_not_printable" -> DOCUMENT_TEXT_NOT_PRINTABLE
    "cad_content_mismatch" -> CAD_CONTENT_MISMATCH
    "file_too_large" -> fileTooLargeMessage(maxBytes)
    else -> addOnRefusalMessage(code)
}

/** True when [text] is one of the known client-side add-on refusal wordings. */
fun isAddOnRefusalMessage(text: String): Boolean = ADD_ON_REFUSAL_CODES.any {
    // Compares against the German wording of each listed code. For "file_too_large" this is only
    // the limitless form; the limited form is covered by the regex.
    addOnRefusalMessage(it) == text
} || FILE_TOO_LARGE_WITH_LIMIT.matches(text) || text == CAD_CONTENT_MISMATCH

/**
 * Must list every code addOnRefusalMessage answers, or isAddOnRefusalMessage will not recognise
 * that code's wording.
 */
private val ADD_ON_REFUSAL_CODES = listOf(
    "addon_catalog_outdated", "addon_price_mismatch", "addon_not_available",
    "addon_input_missing", "addon_drawing_not_in_manifest", "invalid_pdf_drawing",
    "addon_drawings_unavailable", "addon_rules_unavailable", "file_too_large",
)

const val RULES_UNAVAILABLE = "Die Preisregeln für Zusatzbearbeitungen sind beim Betrieb gerade nicht verfügbar. Bitte später erneut senden oder den Betrieb kontaktieren."

const val DRAWINGS_UNAVAILABLE = "Der Betrieb kann PDF-Zeichnungen gerade nicht annehmen. Bitte die Anfrage ohne Zeichnung senden oder den Betrieb kontaktieren."

/** A CAD file whose content contradicts its file ending. */
const val CAD_CONTENT_MISMATCH = "Eine Datei ist keine echte STEP- oder DXF-Datei: Ihr Inhalt passt nicht zur Dateiendung. Bitte die Originaldatei erneut aus dem CAD-Programm exportieren."

/** The server could not render a name or text of this offer into the customer PDF. */
const val DOCUMENT_TEXT_NOT_PRINTABLE = "Das Kunden-PDF kann einen Namen oder Text dieses Angebots nicht darstellen " +
    "(z. B. ł, ř oder nicht lateinische Schrift). Es wurde nichts freigegeben. " +
    "Bitte die Schreibweise in lateinischen Buchstaben eintragen."

/**
 * matchEntire requires the whole message to match. Index 0 is the full text, so captures start at
 * index 1.
 */
private fun matchGroups(message: String, pattern: String): List<String>? =
    Regex(pattern).matchEntire(message)?.groupValues

/**
 * Outside German, a translated label inside a sentence gets a lowercase first letter, but only
 * when it starts with an uppercase letter followed by a lowercase one. For example, "Powder
 * coating" becomes "powder coating", while acronyms such as "RAL" stay as they are. German keeps
 * the capital because its nouns are capitalised.
 */
private fun addOnMessageInSentence(label: String): String =
    if (I18n.currentCode != "de" && label.length >= 2 &&
        label[0].isUpperCase() && label[1].isLowerCase()
    ) {
        // Lowercasing uses the active language's locale, so language-specific case rules apply to
        // the first letter.
        label.replaceFirstChar { it.lowercase(Locale.forLanguageTag(I18n.currentCode)) }
    } else {
        label
    }
