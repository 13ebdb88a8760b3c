/*
 * Renders offers and related documents as PDF bytes through a QuotePdfBuilder, with labels and
 * numbers localized by DocumentLanguage. pdfBytes fills the builder in a fixed order: company
 * header, offer status, customer, then either a position list or the single-part details, price,
 * delivery, add-ons with grand totals, schedule, notes, dimension changes, employee decision,
 * payment hint and footer; build() is called last. addOnOnlyPdfBytes and documentPdf follow the
 * same header pattern, and textPdf routes through documentPdf. pdfEscape, winAnsiByte and
 * winAnsiFallback at top level turn text into PDF literal strings made of single WinAnsi bytes.
 * offerMarks supplies the document metadata map.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.AddOnComponentType
import com.selnotra.app.domain.AddOnLine
import com.selnotra.app.domain.AddOnNumbers
import com.selnotra.app.domain.AddOnOrder
import com.selnotra.app.domain.AddOnPriceComponent
import com.selnotra.app.domain.AddOnQuote
import com.selnotra.app.domain.AddOnTotals
import com.selnotra.app.domain.AddOnUnit
import com.selnotra.app.domain.BendInputs
import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.CutFeatureCounts
import com.selnotra.app.domain.DimensionChanges
import com.selnotra.app.domain.EmployeeDecision
import com.selnotra.app.domain.EngravingWork
import com.selnotra.app.domain.FieldOriginStatus
import com.selnotra.app.domain.FilePosition
import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.NextLayerConfig
import com.selnotra.app.domain.OrderAmounts
import com.selnotra.app.domain.OrderPositions
import com.selnotra.app.domain.QuoteCalculator
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.QuoteResult
import com.selnotra.app.domain.ShopPayment
import com.selnotra.app.domain.VatCountries
import com.selnotra.app.domain.VatCountry
import java.math.BigDecimal
import java.math.RoundingMode
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.Normalizer
import java.util.Locale

/** Teilt vor und nach freistehenden Trennern („ · ", „ - ", „, "); die Trenner bleiben als eigene Teile erhalten. */
internal val DESCRIPTION_PARTS = """(?<= · | - |, )|(?= · | - |, )""".toRegex()

/**
 * Used only by winAnsiFallback, for characters not covered by the fixed table in winAnsiByte.
 */
private val WIN_ANSI: Charset = Charset.forName("windows-1252")

/** PDF-Rohstring: Klammern und Backslash maskieren, Zeilenumbrüche als Leerzeichen, Umlaute als WinAnsi-Oktalcodes. */
internal fun pdfEscape(text: String): String = buildString {
    // Backslash and parentheses are escaped because they delimit PDF literal strings. Each other
    // character becomes a WinAnsi code: codes 32 to 126 are appended as is, and everything else is
    // written as a backslash plus three octal digits. For example, code 200 becomes "\310".
    text.forEach { char ->
        when (char) {
            '\\' -> append("\\\\")
            '(' -> append("\\(")
            ')' -> append("\\)")
            '\n', '\r' -> append(' ')
            else -> {
                val code = winAnsiByte(char)
                if (code in 32..126) {
                    append(code.toChar())
                } else {
                    // padStart keeps the escape at exactly three octal digits, so code 9 becomes
                    // "\011" and is not mistaken for a shorter escape.
                    append('\\').append(code.toString(8).padStart(3, '0'))
                }
            }
        }
    }
}

/**
 * Printable ASCII maps to itself and each listed character to a fixed code. Anything else goes to
 * winAnsiFallback.
 */
private fun winAnsiByte(char: Char): Int = when {
    char.code in 32..126 -> char.code
    char == '€' -> 128
    char == '•' -> 149
    char == '–' -> 150
    char == '—' -> 151
    char == 'ß' -> 223
    char == 'Ä' -> 196
    char == 'Ö' -> 214
    char == 'Ü' -> 220
    char == 'ä' -> 228
    char == 'ö' -> 246
    char == 'ü' -> 252
    char == '°' -> 176
    char == '³' -> 179
    char == '²' -> 178
    char == '×' -> 215
    char == '·' -> 183
    else -> winAnsiFallback(char)
}

private fun winAnsiFallback(char: Char): Int {
    // A new encoder is created on each call. The encoded byte is masked with 0xFF because Kotlin
    // bytes are signed, which keeps the result in 0..255.
    val encoder = WIN_ANSI.newEncoder()
    if (encoder.canEncode(char)) return encoder.encode(CharBuffer.wrap(charArrayOf(char))).get().toInt() and 0xFF
    // Nicht kodierbar: Buchstaben ohne Zerlegung direkt ersetzen, sonst der
    // lateinische Grundbuchstabe aus der NFD-Zerlegung, sonst „?".
    return when (char) {
        'Đ' -> 'D'.code
        'đ' -> 'd'.code
        'Ł' -> 'L'.code
        'ł' -> 'l'.code
        'ı' -> 'i'.code
        'ħ' -> 'h'.code
        else -> {
            // NFD splits an accented letter into its base letter plus combining marks. For
            // example, 'Č' (not in windows-1252) yields 'C'.
            val base = Normalizer.normalize(char.toString(), Normalizer.Form.NFD).firstOrNull()
            // The range 'A'..'z' also contains a few punctuation characters, and isLetter filters
            // them out. Non-Latin letters such as Cyrillic end up as '?'.
            if (base != null && base in 'A'..'z' && base.isLetter()) base.code else '?'.code
        }
    }
}

/**
 * Rendert einen Angebotsentwurf als einfaches, sauberes PDF.
 */
object QuotePdfExporter {

    /** Deutsche Zahlzeichen: Komma als Dezimal-, Punkt als Tausendertrenner. */
    private val GERMAN_NUMBERS = DecimalFormatSymbols(Locale.ROOT).apply {
        decimalSeparator = ','
        groupingSeparator = '.'
    }

    /**
     * Maschinenlesbare Dokument-Metadaten: Dokumentart sowie Vorgangs- und
     * Angebotsnummer, soweit gesetzt.
     */
    fun offerMarks(
        kind: String,
        requestNumber: String,
        offerNumber: String,
    ): Map<String, String> = buildMap {
        // The document kind is always present. Request and offer numbers are added only when
        // non-blank, so the map holds one to three entries.
        put("SelnoTraDocument", kind)
        if (requestNumber.isNotBlank()) put("SelnoTraRequest", requestNumber)
        if (offerNumber.isNotBlank()) put("SelnoTraOffer", offerNumber)
    }

    /**
     * Rendert einen Angebotsentwurf als PDF.
     *
     * @param decision  nullable EmployeeDecision — wenn gesetzt, werden offene Punkte,
     *                  Kundenrückfrage und Feldstatus als zusaetzliche Abschnitte angehaengt.
     */
    fun pdfBytes(
        draft: QuoteDraft,
        result: QuoteResult,
        company: CompanyProfile = CompanyProfile(),
        decision: EmployeeDecision? = null,
        nextLayer: NextLayerConfig = NextLayerConfig(),
        offerNumber: String = "",
        isDraft: Boolean = false,
        requestNumber: String = "",
        addOns: AddOnQuote? = null,
        addOnVatPercent: Double? = null,
        scheduledDate: String = "",
        /** Bei mehr als einer Position listet das Angebot alle Positionen mit
         *  ihren Betraegen statt der Angaben zum Einzelteil. */
        positions: List<FilePosition> = emptyList(),
        /** Dokumentensprache ("de","en"); Standard ist deutsch. */
        language: String = "de",
    ): ByteArray {
        // multi is true only for two or more positions. A single position is rendered with the
        // single-part layout.
        val d = DocumentLanguage(language)
        val multi = positions.size > 1
        val b = QuotePdfBuilder(d)
        // A draft is always marked DRAFT_OFFER whatever its binding flag. Otherwise result.binding
        // chooses between FINAL_OFFER and OFFER_NOT_RELEASED.
        b.marks = offerMarks(
            kind = if (isDraft) "DRAFT_OFFER" else if (result.binding) "FINAL_OFFER" else "OFFER_NOT_RELEASED",
            requestNumber = requestNumber,
            offerNumber = offerNumber,
        )

        b.heading(company.name.ifBlank { "SelnoTra " + d.t("Angebot") })
        if (company.addressLine.isNotBlank()) b.muted(company.addressLine)
        // Blank email and phone values are dropped before joining. When both are blank, the
        // contact line is skipped.
        val contact = listOf(company.email, company.phone).filter { it.isNotBlank() }.joinToString(" · ")
        if (contact.isNotBlank()) b.muted(contact)
        if (company.vatId.isNotBlank()) b.muted(d.t("USt-IdNr.") + " " + company.vatId)
        if (company.iban.isNotBlank()) b.muted("IBAN " + company.iban)
        b.gap()

        b.section(if (isDraft) "ANGEBOTSENTWURF · UNVERBINDLICH" else "ANGEBOT")
        if (requestNumber.isNotBlank()) b.line("Vorgangsnummer", requestNumber)
        if (offerNumber.isNotBlank()) b.line("Angebotsnummer", offerNumber)
        // Only non-drafts get a release status line. The draft section heading already marks the
        // document as non-binding.
        if (!isDraft) {
            b.line(
                "Freigabestatus",
                d.t(
                    if (result.binding) "VERBINDLICH FREIGEGEBEN"
                    else "NICHT FREIGEGEBEN",
                ),
            )
        }

        b.section("Kunde")
        b.line("Firma", draft.customerCompany.ifBlank { "—" })
        if (draft.customerEmail.isNotBlank()) b.line("E-Mail", draft.customerEmail)
        val place = listOf(draft.customerZip, draft.customerCity).filter { it.isNotBlank() }.joinToString(" ")
        // Zip and city are joined with a space and then joined to the street with ", ". If only
        // zip and city are set, the line reads "zip city" with no leading comma.
        val street = listOf(draft.customerStreet, place).filter { it.isNotBlank() }.joinToString(", ")
        if (street.isNotBlank()) b.line("Anschrift", street)
        VatCountries.byCode(draft.customerCountryCode)?.let { b.line("Land", countryName(it, d)) }
        if (draft.customerVatId.isNotBlank()) b.line("USt-IdNr.", draft.customerVatId)
        b.gap()

        if (multi) {
            b.section("Positionen")
            // Per-line amounts exist only when an add-on VAT percent is given. Lines are matched
            // to positions by index, and getOrNull falls back to the simple price line when the
            // list is shorter.
            val orderAmounts = addOnVatPercent?.let { OrderAmounts.of(positions, it) }
            positions.forEachIndexed { i, p ->
                b.wrap(d.description(OrderPositions.describe(i, p)))
                val price = p.lineGrossCents
                val line = orderAmounts?.lines?.getOrNull(i)
                if (line != null && addOnVatPercent != null) {
                    b.wrap(OrderAmounts.lineText(line, addOnVatPercent, d::money, d::t))
                } else {
                    // The fallback line shows unit gross (a dash if unknown) and line gross. A
                    // null line gross prints "nicht kalkuliert" instead.
                    b.line(
                        "Preis / Stück · Position (brutto)",
                        if (price == null) d.t("nicht kalkuliert")
                        else "${p.unitGrossCents?.let(d::money) ?: "—"} · ${d.money(price)}",
                    )
                }
            }
            if (draft.reference.isNotBlank()) b.line("Referenz", draft.reference)
            b.gap()
        } else {
            b.section("Bauteil")
            b.line("Datei", draft.fileName.ifBlank { "—" })
            if (draft.partNumber.isNotBlank()) b.line("Teilenummer", draft.partNumber)
            if (draft.revision.isNotBlank()) b.line("Revision", draft.revision)
            if (draft.reference.isNotBlank()) b.line("Referenz", draft.reference)
            b.line("Material", draft.material)
            b.line("Dicke", "${draft.thicknessMm} mm")
            b.line("Stückzahl", draft.quantity)
            b.gap()

            b.section("Maße & Bearbeitung")
            if (draft.bendLengthMm.isNotBlank()) b.line("Biegelänge", "${draft.bendLengthMm} mm")
            val bendCount = BendInputs.bendCount(draft)
            if (bendCount > 0) {
                b.line("Biegungen", "$bendCount × ${draft.bendAngleDeg}° · R ${draft.bendRadiusMm} mm")
            }
            when {
                draft.flangeChainMm.isNotBlank() -> b.line("Flansche", draft.flangeChainMm)
                draft.flangeLengthMm.isNotBlank() -> b.line("Schenkel", "${draft.flangeLengthMm} mm")
            }
            b.line("Löcher / Ausklinkungen", "${CutFeatureCounts.holes(draft)} / ${CutFeatureCounts.notches(draft)}")
            if (draft.cutLengthMm.isNotBlank()) b.line("Schnittlänge", "${pdfMm(draft.cutLengthMm)} mm")

            /** Zahl mit zwei Nachkommastellen im deutschen Format. */
            fun number(v: Double): String = String.format(Locale.GERMANY, "%.2f", v)

            val engraving = EngravingWork.of(draft)
            // Engraving is listed only when there is work and the process scope includes cutting.
            // The element count is always shown, while line length, area and character count
            // appear only when positive.
            if (!engraving.isEmpty && draft.processScope.includesCut) {
                b.line(
                    "Gravur / Markierung",
                    listOfNotNull(
                        d.f("{0} Element(e)", engraving.elements.toString()),
                        if (engraving.pathMm > 0) d.f(
                            "{0} mm Linien",
                            number(engraving.pathMm),
                        ) else null,
                        if (engraving.areaMm2 > 0) d.f(
                            "{0} mm² Fläche",
                            number(engraving.areaMm2),
                        ) else null,
                        if (engraving.textChars > 0) d.f(
                            "{0} Zeichen",
                            engraving.textChars.toString(),
                        ) else null,
                    ).joinToString(" · "),
                )
            }

            val mass = QuoteCalculator.sheetMass(draft)
            // German output uses QuoteCalculator.sheetLine. Other languages print a notice when
            // the area is not positive, or otherwise convert the area from mm² to m²: for example,
            // 1,250,000 mm² becomes 1.25 m², shown with three decimals.
            if (mass.kilograms > 0.0) {
                b.line(
                    "Gewicht",
                    when {
                        d.code == "de" -> QuoteCalculator.sheetLine(mass)
                        mass.areaMm2 <= 0.0 -> d.t(
                            "Ohne gemessene Abwicklung ist kein Materialgewicht in der Kalkulation.",
                        )
                        else -> d.f(
                            "{0} m² Abwicklung · {1} kg Material je Stück",
                            d.number(mass.areaMm2 / 1_000_000.0, 3),
                            d.number(mass.kilograms, 2),
                        )
                    },
                )
            }
            b.gap()
        }

        b.section("Preis")
        // A gross of zero or less prints a placeholder and skips all totals.
        if (result.grossCents <= 0) {
            b.line("Preis", d.t("Kein Preis – wird nach der technischen Prüfung ergänzt"))
        } else {
            if (!multi) {
                // A blank or unparseable quantity counts as 1, and zero or negative counts are
                // raised to 1, so the divisions below never divide by zero.
                val pieces = maxOf(draft.quantity.trim().toIntOrNull() ?: 1, 1)
                // Cents are turned into euros, divided by the piece count at six decimals, then
                // rounded to two. For example, 10000 cents for 3 pieces gives 33.333333 and then
                // 33.33. Because these differ, the rounding note is printed.
                val exactUnitGross = BigDecimal.valueOf(result.grossCents)
                    .movePointLeft(2)
                    .divide(BigDecimal.valueOf(pieces.toLong()), 6, RoundingMode.HALF_UP)
                val unitGross = exactUnitGross.setScale(2, RoundingMode.HALF_UP)
                val germanMoney = DecimalFormat("0.00", GERMAN_NUMBERS)
                b.line(
                    "Preis / Stück (brutto)",
                    if (d.code == "de") "${germanMoney.format(unitGross)} €"
                    else d.money(unitGross.movePointRight(2).toLong()),
                )
                if (exactUnitGross.compareTo(unitGross) != 0) {
                    b.line("", d.t("gerundet; maßgeblich ist der Gesamtpreis"))
                }
                // The net unit price is flagged "gerundet" when unit times pieces misses the net
                // total. For example, a unit value of 3333 for 10000 cents over 3 pieces gives
                // 9999, so the flag is shown.
                val unitNetCents = OrderAmounts.unitCents(result.netCents, pieces)
                b.line(
                    "Menge · Preis / Stück (netto)",
                    "$pieces ${d.t("Stk")} · ${d.money(unitNetCents)}" +
                        if (unitNetCents * pieces != result.netCents) " (${d.t("gerundet")})"
                        else "",
                )
                // The engraving share is shown only when no manual offer price is set. The Double
                // cost is scaled by the delivery multiplier (1.0 if absent) and rounded, so 1234.4
                // × 1.5 = 1851.6 becomes 1852 cents.
                if (draft.offerPriceEuro.isBlank()) {
                    result.costBreakdown.engraveCostCents
                        ?.takeIf { it > 0.0 }
                        ?.let {
                            b.line(
                                "darin Gravieren (netto)",
                                d.money(
                                    kotlin.math.round(
                                        it * (result.costBreakdown.deliveryMultiplier ?: 1.0),
                                    ).toLong(),
                                ),
                            )
                        }
                }
            } else b.line("Positionen", positions.size.toString())
            b.line("Gesamt (netto)", d.money(result.netCents))
            b.line("MwSt.", d.money(result.vatCents))
            b.line("Gesamt (brutto)", d.money(result.grossCents))
        }
        // The requested date is formatted with d.date. A blank date, or one that d.date cannot
        // format (returns null), falls back to the delivery tier title.
        val selectedDate =
            draft.requestedDeliveryDate
                .takeIf { it.isNotBlank() }
                ?.let { d.date(it) ?: d.t(draft.deliveryTier.title) }
                ?: d.t(draft.deliveryTier.title)
        b.line(
            draft.handover.title,
            "${d.t(draft.deliveryTier.title)} · $selectedDate",
        )
        b.gap()

        // Zusatzbearbeitungen mit Formel
        val addOnPriced = addOns?.priced.orEmpty()
        if (addOnPriced.isNotEmpty()) {
            // A non-empty priced list implies addOns is non-null here. The grand totals add the
            // add-ons to the base net and VAT via AddOnTotals.of.
            addOnSection(b, addOnPriced, addOns!!.catalogVersion, d)
            val grand = AddOnTotals.of(
                result.netCents, result.vatCents, addOns, addOnVatPercent,
            )
            b.section("Gesamtpreis inkl. Zusatzbearbeitungen")
            b.line("Gesamt (netto)", d.money(grand.netCents))
            b.line("MwSt.", d.money(grand.vatCents))
            b.line("Gesamt (brutto)", d.money(grand.grossCents))
            b.gap()
        }

        if (scheduledDate.isNotBlank()) {
            b.line("Voraussichtlicher Liefer- oder Abholtermin", d.date(scheduledDate))
            b.gap()
        }

        if (draft.customerNote.isNotBlank()) {
            b.section("Hinweise")
            b.wrap(draft.customerNote)
            b.gap()
        }

        // Maß-Änderungen: übernommene zuerst, dann offene Vorschläge
        val dimChanges = DimensionChanges.parse(draft.dimensionChanges)
        if (dimChanges.isNotEmpty()) {
            // The proposal flag splits the parsed entries. Both groups use the same sentence of
            // flange number, old and new size, and a reason passed through d.known.
            val accepted = dimChanges.filterNot(DimensionChanges.Entry::proposal)
            if (accepted.isNotEmpty()) {
                b.section("Maßänderungen")
                accepted.forEach { c ->
                    b.wrap("• " + d.f(
                        "F{0} geändert von {1} auf {2} mm wegen {3}",
                        c.flange.toString(),
                        c.fromMm,
                        c.toMm,
                        d.known(c.reason),
                    ))
                }
                b.gap()
            }
            val proposals = dimChanges.filter(DimensionChanges.Entry::proposal)
            if (proposals.isNotEmpty()) {
                b.section("Maßänderung vorgeschlagen (noch nicht freigegeben)")
                proposals.forEach { c ->
                    b.wrap("• " + d.f(
                        "F{0} geändert von {1} auf {2} mm wegen {3}",
                        c.flange.toString(),
                        c.fromMm,
                        c.toMm,
                        d.known(c.reason),
                    ))
                }
                b.gap()
            }
        }

        // Offene Punkte / Kundenrückfrage / Feldstatus (nur wenn decision gesetzt)
        if (decision != null) {
            if (decision.openItems.isNotEmpty()) {
                b.section("Offene Punkte")
                // At most eight open items are printed, and the rest are dropped.
                decision.openItems.take(8).forEach { b.wrap("• $it") }
                b.gap()
            }
            if (decision.customerQueryText.isNotBlank()) {
                b.section("Kundenrückfrage (Anhang)")
                // pdfEscape turns newlines into spaces, so the query is split first to keep each
                // line as its own wrapped paragraph.
                decision.customerQueryText.split('\n').forEach { b.wrap(it) }
                b.gap()
            }
            b.section("Feldstatus (kurz)")
            // The fields shown are those that are commercially required or whose status is
            // conflict, unknown, user-corrected or estimated. At most ten go into the summary, and
            // the "Feldstatus" heading and traffic light are printed whenever a decision is given,
            // even if the summary is empty.
            val highlight = decision.fields.filter { f ->
                f.isRequiredCommercial || f.status in listOf(
                    FieldOriginStatus.CONFLICT,
                    FieldOriginStatus.UNKNOWN,
                    FieldOriginStatus.USER_CORRECTED,
                    FieldOriginStatus.ESTIMATED,
                )
            }
            val summary = highlight.take(10).joinToString(" · ") { "${it.label}: ${it.status.badgeDE}" }
            if (summary.isNotBlank()) b.muted(summary)
            b.muted("Ampel: ${decision.ampelTitleDE} (${decision.ampelCodeDE})")
        }

        // Zahlungshinweis nur, wenn der Zahlungslink armiert ist.
        val stubPayment = ShopPayment.prepare(
            draft.reference.ifBlank { draft.fileName },
            if (addOnPriced.isNotEmpty()) {
                AddOnTotals.of(result.netCents, result.vatCents, addOns!!, addOnVatPercent).grossCents
            } else result.grossCents,
            company,
            nextLayer,
        )
        if (stubPayment.slot.remoteArmed) {
            b.gap()
            // The payment text uses the offer number, or the request number when no offer number
            // is set.
            b.muted(d.payment(stubPayment, offerNumber.ifBlank { requestNumber }))
        }

        b.footer(d.legal("Preis gilt nach technischer Freigabe im Betrieb. Erstellt mit SelnoTra."))
        // Every builder call must happen before build(), which returns the finished bytes.
        return b.build()
    }

    /** Text für eine Rechenart-Zeile eines Zusatzauftrags. */
    internal fun componentText(
        c: AddOnPriceComponent,
        unit: AddOnUnit,
        d: DocumentLanguage = DocumentLanguage(),
    ): String {
        // Satz als Geldbetrag, sonst so wie erfasst
        fun rate(): String = AddOnNumbers.parse(c.rate)?.let { d.money(AddOnNumbers.cents(it)) } ?: c.rate

        // Pieces use the translated "Stk.", hours use "h", and every other unit uses its own
        // symbol.
        val unitLabel =
            when (unit) {
                AddOnUnit.PIECE -> d.t("Stk.")
                AddOnUnit.HOUR -> "h"
                else -> unit.symbol
            }
        // Each component type has its own wording. Percentage, rush and discount names include the
        // raw rate string, while MINIMUM shows the rate formatted as money.
        val name = when (c.type) {
            AddOnComponentType.BASE -> d.t("Grundpreis")
            AddOnComponentType.MATERIAL_BASE -> d.t("Grundpreis") + " ${c.label}"
            AddOnComponentType.VARIANT_BASE -> d.t("Ersatzpreis") + " ${c.label}"
            AddOnComponentType.VARIANT_UNIT, AddOnComponentType.VARIANT_PIECE ->
                d.t("Aufpreis") + " ${c.label}"
            AddOnComponentType.VARIANT_ORDER, AddOnComponentType.SURCHARGE_ORDER ->
                d.f("{0} je Auftrag", c.label)
            AddOnComponentType.VARIANT_PERCENT, AddOnComponentType.SURCHARGE_PERCENT ->
                "${c.label} (${c.rate} %)"
            AddOnComponentType.SURCHARGE_UNIT, AddOnComponentType.SURCHARGE_PIECE -> c.label
            AddOnComponentType.RUSH ->
                if (c.label == "EXPRESS") d.f("Eilzuschlag Express ({0} %)", c.rate)
                else d.f("Eilzuschlag Schnell ({0} %)", c.rate)
            AddOnComponentType.DISCOUNT -> d.f("Mengenrabatt {0} %", c.rate)
            AddOnComponentType.SETUP -> d.t("Rüstkosten")
            AddOnComponentType.MINIMUM -> d.f("Aufschlag auf den Mindestpreis {0}", rate())
        }
        // Unit-based types show "quantity unit × rate", except for flat units or a blank quantity.
        // Piece types always show a piece count, and all other types show no basis.
        val basis = when (c.type) {
            AddOnComponentType.BASE, AddOnComponentType.MATERIAL_BASE,
            AddOnComponentType.VARIANT_BASE, AddOnComponentType.VARIANT_UNIT,
            AddOnComponentType.SURCHARGE_UNIT ->
                if (unit == AddOnUnit.FLAT || c.quantity.isBlank()) ""
                else ": ${c.quantity} $unitLabel × ${rate()}"
            AddOnComponentType.VARIANT_PIECE, AddOnComponentType.SURCHARGE_PIECE ->
                ": ${c.quantity} ${d.t("Stk.")} × ${rate()}"
            else -> ""
        }
        // A negative amount is printed as U+2212 plus the positive money value, so −500 cents
        // becomes "−" + money(500).
        val amount = if (c.cents < 0L) "−" + d.money(-c.cents) else d.money(c.cents)
        return "$name$basis = $amount"
    }

    /**
     * Abschnitt Zusatzbearbeitungen: je Zeile Betrag, Menge und Bestandteile;
     * ohne Bestandteile eine Kurzform aus Rabatt, Zuschlägen und Mindestpreis.
     */
    private fun addOnSection(
        b: QuotePdfBuilder,
        lines: List<AddOnLine>,
        catalogVersion: Int,
        d: DocumentLanguage,
    ) {
        b.section("Zusatzbearbeitungen")
        for (line in lines) {
            // Only units other than flat, hour and piece, with a non-blank amount, get an amount
            // suffix.
            val amount =
                if (line.amount.isBlank() || line.unit == AddOnUnit.FLAT ||
                    line.unit == AddOnUnit.HOUR || line.unit == AddOnUnit.PIECE
                ) ""
                else " · ${line.amount} ${line.unit.symbol}"
            val paid = line.pieces?.let { " · $it ${d.t("Stk.")}" }.orEmpty()
            val variants = line.optionLabels
                .takeIf(List<String>::isNotEmpty)
                ?.joinToString(prefix = " · ", separator = ", ")
                .orEmpty()
            b.line(line.name, "${d.money(line.netCents)} ${d.t("netto")}")
            // Replacing "   · " removes the leading separator when there are no variants, so "   ·
            // 3 Stk." becomes "   3 Stk.". trimEnd leaves just the indent when every part is
            // empty.
            b.muted("   $variants$amount$paid".replace("   · ", "   ").trimEnd())
            // A component breakdown takes precedence over the summary. The summary of discount,
            // surcharges and minimum appears only when at least one of them is positive; otherwise
            // nothing follows the line.
            if (line.components.isNotEmpty()) {
                line.components.forEach { b.muted("   " + componentText(it, line.unit, d)) }
            } else if (line.surchargeCents > 0 || line.minimumTopUpCents > 0 ||
                line.discountCents > 0
            ) {
                val summary = listOfNotNull(
                    line.discountCents.takeIf { it > 0 }
                        ?.let { d.t("Mengenrabatt") + " −" + d.money(it) },
                    line.surchargeCents.takeIf { it > 0 }
                        ?.let { d.t("Zuschläge") + " " + d.money(it) },
                    if (line.minimumTopUpCents > 0) d.t("Mindestpreis angewendet") else null,
                )
                b.muted("   " + summary.joinToString(" · "))
            }
        }
        // The catalog version is printed once, after all lines.
        b.muted(d.f("Preisregel-Version {0}", catalogVersion.toString()))
        b.gap()
    }

    /** PDF nachgelagert angefuegter Zusatzbearbeitungen: derselbe Aufbau wie
     *  das Angebot, nur die Zusatzbearbeitungen. */
    fun addOnOnlyPdfBytes(
        company: CompanyProfile,
        customerCompany: String,
        customerEmail: String,
        part: AddOnOrder,
        addOns: AddOnQuote,
        vatPercent: Double?,
        offerNumber: String,
        requestNumber: String,
        scheduledDate: String,
        language: String = "de",
    ): ByteArray {
        val d = DocumentLanguage(language)
        val b = QuotePdfBuilder(d)
        // This document is always marked final and released, and it always prints the offer
        // number, even when blank.
        b.marks = offerMarks("FINAL_OFFER", requestNumber, offerNumber)
        b.heading(company.name.ifBlank { "SelnoTra " + d.t("Angebot") })
        if (company.addressLine.isNotBlank()) b.muted(company.addressLine)
        if (company.vatId.isNotBlank()) b.muted(d.t("USt-IdNr.") + " " + company.vatId)
        b.gap()
        b.section("ANGEBOT")
        if (requestNumber.isNotBlank()) b.line("Vorgangsnummer", requestNumber)
        b.line("Angebotsnummer", offerNumber)
        b.line("Freigabestatus", d.t("VERBINDLICH FREIGEGEBEN"))

        b.section("Kunde")
        b.line("Firma", customerCompany.ifBlank { "—" })
        if (customerEmail.isNotBlank()) b.line("E-Mail", customerEmail)
        b.gap()

        b.section("Angelieferte Teile")
        if (part.partDescription.isNotBlank()) b.wrap(part.partDescription)
        if (part.partMaterial.isNotBlank()) b.line("Material", part.partMaterial)
        if (part.partThicknessMm.isNotBlank()) b.line("Dicke", "${part.partThicknessMm} mm")
        b.line("Stückzahl", part.partPieces)
        b.gap()

        addOnSection(b, addOns.priced, addOns.catalogVersion, d)

        // The base net and VAT are zero, so the totals cover only the add-ons.
        val totals = AddOnTotals.of(0, 0, addOns, vatPercent)
        b.section("Preis")
        b.line("Gesamt (netto)", d.money(totals.netCents))
        b.line("MwSt.", d.money(totals.vatCents))
        b.line("Gesamt (brutto)", d.money(totals.grossCents))

        if (scheduledDate.isNotBlank()) {
            b.line(
                "Voraussichtlicher Liefer- oder Abholtermin",
                d.date(scheduledDate) + " (${d.t("nach Eingang der Teile")})",
            )
        }
        b.footer(d.legal("Preis gilt nach technischer Freigabe im Betrieb. Erstellt mit SelnoTra."))
        return b.build()
    }

    /** Maßangabe mit einer Nachkommastelle und Dezimalkomma (78.50 → 78,5). */
    private fun pdfMm(raw: String): String {
        // A comma is accepted as the decimal mark and the value is rounded half-up to one decimal,
        // so "12,04" becomes "12,0". Unparseable input is returned unchanged.
        val v = raw.trim().replace(',', '.').toBigDecimalOrNull()
            ?.setScale(1, java.math.RoundingMode.HALF_UP)
            ?.toPlainString()
        return v?.replace('.', ',') ?: raw
    }

    /**
     * Allgemeines Dokument-PDF mit demselben Firmenkopf wie ein Angebot:
     * Titel und Abschnitte aus Beschriftung/Wert-Paaren.
     */
    fun documentPdf(
        company: CompanyProfile,
        title: String,
        sections: List<Pair<String, List<Pair<String, String>>>>,
        footer: String = "",
        language: DocumentLanguage = DocumentLanguage(),
    ): ByteArray {
        val d = language
        val b = QuotePdfBuilder(d)
        b.heading(company.name.ifBlank { "SelnoTra" })
        if (company.addressLine.isNotBlank()) b.muted(company.addressLine)
        val contact = listOf(company.email, company.phone).filter { it.isNotBlank() }.joinToString(" · ")
        if (contact.isNotBlank()) b.muted(contact)
        if (company.vatId.isNotBlank()) b.muted(d.t("USt-IdNr.") + " " + company.vatId)
        b.gap()
        // The title is added with sectionAsIs. Sections with a blank title get no heading, rows
        // with a blank label are wrapped as free text, and a gap follows each section.
        b.sectionAsIs(title)
        sections.forEach { (title, rows) ->
            if (title.isNotBlank()) b.section(title)
            rows.forEach { (label, value) ->
                if (label.isBlank()) b.wrap(value)
                else b.line(label, value)
            }
            b.gap()
        }
        if (footer.isNotBlank()) b.footer(footer)
        return b.build()
    }

    /** Einfaches Text-PDF. */
    fun textPdf(
        company: CompanyProfile,
        title: String,
        text: String,
        language: DocumentLanguage = DocumentLanguage(),
    ): ByteArray = documentPdf(
        company,
        title,
        listOf("" to text.lines().map { "" to it.ifBlank { " " } }),
        language = language,
    )

    /**
     * Non-German names come from the JDK country display name in the document locale. If that name
     * is blank or just repeats the code, the German name is used.
     */
    internal fun countryName(country: VatCountry, d: DocumentLanguage): String {
        if (d.code == "de") return country.nameDe
        val translated = Locale("", country.code).getDisplayCountry(I18n.locale(d.code))
        return translated.takeIf { it.isNotBlank() && !it.equals(country.code, true) }
            ?: country.nameDe
    }

    /** "SelnoTra_<Firma>[_<Angebotsnr>].pdf" */
    fun fileName(forDraft: QuoteDraft, offerNumber: String = ""): String {
        // A blank company name becomes "Angebot", slashes become dashes and spaces underscores.
        // For example, "A B/C" with offer number 17 gives "SelnoTra_A_B-C_17.pdf".
        val name = forDraft.customerCompany.ifBlank { "Angebot" }
            .replace('/', '-').replace(' ', '_')
        val nr = if (offerNumber.isNotBlank()) "_$offerNumber" else ""
        return "SelnoTra_$name${nr}.pdf"
    }

}
