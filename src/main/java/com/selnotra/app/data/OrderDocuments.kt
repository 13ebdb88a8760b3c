/*
 * Builds the customer order confirmation as a PDF, plus its file name. confirmationPdf returns
 * null unless OrderFlow treats the record as an order. Otherwise it picks a date format for the
 * document language and derives the binding gross price. It takes net and VAT amounts from
 * InvoiceBook only when their gross equals that price. It then assembles titled sections of
 * label/value rows (order, customer, positions or single part, price, dimension changes, then
 * confirmations and history from confirmationSections) and hands them to
 * QuotePdfExporter.documentPdf. vatPercentOf supplies the VAT rate, and evidenceText rewrites
 * known German evidence phrases for other languages.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.CommissionChannel
import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.DimensionChanges
import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderAmounts
import com.selnotra.app.domain.OrderFlow
import com.selnotra.app.domain.OrderPositions
import com.selnotra.app.domain.VatLookup
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Die Auftragsbestätigung als Kundendokument.
 */
internal object OrderDocuments {

    /**
     * Fixed pattern used only when the language code is "de"; DateTimeFormatter is immutable, so
     * one shared instance serves every call.
     */
    private val dates = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")

    /** Dateiname der Auftragsbestätigung. */
    fun fileName(order: LocalOrder): String {
        // A blank request number falls back to the order id.
        val nr = order.requestNumber.ifBlank { order.id }
        // Every character outside ASCII letters, digits and hyphen becomes a hyphen, so "R 12/7"
        // gives "Auftragsbestaetigung_R-12-7.pdf"; umlauts are replaced too.
        return "Auftragsbestaetigung_${nr.replace(Regex("[^A-Za-z0-9-]"), "-")}.pdf"
    }

    /**
     * Bestätigungs-PDF, oder null wenn der Vorgang noch kein Auftrag ist.
     */
    fun confirmationPdf(
        order: LocalOrder,
        company: CompanyProfile,
        zone: ZoneId = ZoneId.systemDefault(),
        language: String = order.documentLanguage,
    ): ByteArray? {
        // Returns before any formatting or amount lookup.
        if (!OrderFlow.isOrder(order)) return null
        val d = DocumentLanguage(language)
        val c = order.commerce
        // Other codes use a localized medium date with short time for the locale from I18n.
        val dateFormat = if (d.code == "de") dates else DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT).withLocale(I18n.locale(d.code))

        // Local so that zone and format are captured; it is also handed to confirmationSections
        // for the timestamps there.
        fun at(ms: Long): String = Instant.ofEpochMilli(ms).atZone(zone).format(dateFormat)

        // Der zuletzt verbindliche Preis: Freigabe schlägt Auftragsgesamtpreis.
        val binding = when {
            // An approved price above zero always wins; zero means no approval.
            c.approvedPriceCents > 0 -> d.money(c.approvedPriceCents) + " (${d.legal("vom Kunden nach der technischen Prüfung freigegeben")})"
            c.commissionedGrossCents > 0 -> d.money(c.commissionedGrossCents) + " (${d.legal(if (c.commissionedPriceBinding) "verbindlich" else "Richtpreis; ein höherer Preis gilt erst nach Ihrer Freigabe")})"
            else -> d.t("nach Vereinbarung")
        }
        // Mirrors the choice in binding; it is 0 when neither price is set.
        val amountCents = if (c.approvedPriceCents > 0) c.approvedPriceCents else c.commissionedGrossCents
        val vat = vatPercentOf(order)
        // Amounts are dropped when their gross differs from the shown total: an approval of 11900
        // cents against an InvoiceBook gross of 11800 leaves amounts null, so no net or VAT rows
        // appear.
        val amounts = vat
            ?.let { InvoiceBook.amountsFor(order, it) }
            ?.takeIf { it.grossCents == amountCents }
        val nr = order.requestNumber.ifBlank { order.id }

        // listOfNotNull removes absent sections and, inside each, absent rows.
        val sections = listOfNotNull(
            "Auftrag" to listOfNotNull(
                "Vorgangsnummer" to nr,
                if (c.commissionedAt > 0) "Beauftragt am" to at(c.commissionedAt) else null,
                if (c.channel.isNotBlank()) "Bestellweg" to (CommissionChannel.of(c.channel)
                    ?.label?.let(d::t)
                    ?: c.channel) else null,
                if (c.evidence.isNotBlank()) "Nachweis" to evidenceText(c.evidence, d) else null,
                "Stand" to d.t(OrderFlow.stage(order).label),
            ),
            "Kunde" to listOfNotNull(
                "Firma" to order.company,
                if (order.email.isNotBlank()) "E-Mail" to order.email else null,
            ),
            if (order.positions.size > 1) {
                "Positionen" to (
                    if (amounts != null && vat != null) {
                        // Two rows per amount line, the second with an empty label;
                        // substringAfter(": ") strips a prefix such as "Pos. 1: " and keeps the
                        // whole text when there is no ": ".
                        amounts.lines.flatMapIndexed { index, line ->
                            listOf(
                                "${d.t("Pos.")} ${index + 1}" to d.description(line.description.substringAfter(": ")),
                                "" to OrderAmounts.lineText(line, vat, d::money, d::t),
                            )
                        }
                    } else {
                        // Without matching amounts each position shows its own lineGrossCents, or
                        // the price-after-review text when that is null.
                        order.positions.mapIndexed { i, p ->
                            "${d.t("Pos.")} ${i + 1}" to
                                "${d.description(OrderPositions.describe(i, p).substringAfter(": "))} - " +
                                (p.lineGrossCents?.let(d::money) ?: d.t("Preis nach Prüfung"))
                        }
                    } + listOfNotNull(
                        if (order.requestedDeliveryDate.isNotBlank()) "Termin" to d.date(order.requestedDeliveryDate) else null,
                    )
                )
            } else {
                "Bauteil" to listOfNotNull(
                    "Datei" to order.fileName,
                    "Material" to order.material,
                    "Dicke" to "${order.thicknessMm} mm",
                    "Stückzahl" to "${order.quantity}",
                    if (order.requestedDeliveryDate.isNotBlank()) "Termin" to d.date(order.requestedDeliveryDate) else null,
                )
            },
            "Preis" to (
                if (amounts != null && vat != null) {
                    // With several positions the lines are already listed under Positionen, so the
                    // price section keeps only the totals.
                    val lines = if (order.positions.size > 1) {
                        emptyList()
                    } else {
                        // A line with a file name is labelled as a position; any other line is an
                        // extra charge prefixed by its description.
                        amounts.lines.map { line ->
                            val area = line.fileName.isNotBlank()
                            (if (area) "Position" else "Zusatz") to
                                ((if (area) "" else "${d.description(line.description)} · ") +
                                    OrderAmounts.lineText(line, vat, d::money, d::t))
                        }
                    }
                    lines + listOf(
                        "Summe netto" to d.money(amounts.netCents),
                        d.f("MwSt. {0} %", VatLookup.formatPercent(vat)) to d.money(amounts.vatCents),
                    )
                } else {
                    emptyList()
                } + ("Gesamt (brutto)" to binding)
            ),
            DimensionChanges.applied(order.dimensionChanges)
                .takeIf { it.isNotEmpty() }
                ?.let {
                    "Maßänderungen" to it.map { e ->
                        "" to d.f("F{0} geändert von {1} auf {2} mm wegen {3}", e.flange.toString(), e.fromMm, e.toMm, d.known(e.reason))
                    }
                },
        ) + confirmationSections(order, at = { at(it) }, d = d)

        return QuotePdfExporter.documentPdf(
            company,
            d.t("AUFTRAGSBESTÄTIGUNG"),
            sections,
            d.legal(
                if (order.technicallyApproved) {
                    "Technisch freigegeben. Erstellt mit SelnoTra."
                } else {
                    "Die Fertigung beginnt nach der technischen Prüfung durch den Betrieb. Erstellt mit SelnoTra."
                },
            ), d,
        )
    }

    /**
     * German documents keep the text as stored. Two known phrases are matched whole, and their
     * variable parts (offer reference, staff note) are passed through unchanged. Anything else
     * goes to d.known.
     */
    internal fun evidenceText(evidence: String, d: DocumentLanguage): String {
        if (d.code == "de") return evidence
        val offer = Regex("^Angebot (.+) vom Kunden angenommen$").matchEntire(evidence)
        if (offer != null) return d.f("Angebot {0} vom Kunden angenommen", offer.groupValues[1])
        // DOT_MATCHES_ALL lets the free text after the colon span line breaks; the parenthesised
        // part cannot contain ")".
        val staff = Regex("^Vom Betrieb erfasst \\(([^)]*)\\): (.*)$", RegexOption.DOT_MATCHES_ALL).matchEntire(evidence)
        if (staff != null) return d.f("Vom Betrieb erfasst ({0}): {1}", d.known(staff.groupValues[1]), staff.groupValues[2])
        return d.known(evidence)
    }

    /** Steuersatz des verbindlichen Preises. */
    fun vatPercentOf(order: LocalOrder): Double? {
        // Prefers the last offer version whose reference matches the decision, e.g. offerNumber
        // "A-7" and version 2 give "A-7 · V2"; otherwise the last version.
        val binding = order.offerVersions.lastOrNull {
            "${it.offerNumber} · V${it.version}" == order.commerce.offerDecisionRef
        } ?: order.offerVersions.lastOrNull()
        // The chosen version's VAT wins, then the last quote evidence; null when neither has one,
        // which leaves the document without net and VAT rows.
        binding?.calculationEvidence?.costBreakdown?.vatPercent?.let { return it }
        return order.quoteEvidence.lastOrNull()?.costBreakdown?.vatPercent
    }

    /** Bestätigungen und Verlauf mit den hinterlegten Zeitpunkten. */
    private fun confirmationSections(
        order: LocalOrder,
        at: (Long) -> String,
        d: DocumentLanguage = DocumentLanguage(),
    ): List<Pair<String, List<Pair<String, String>>>> {
        val c = order.commerce
        // Each confirmation row is labelled with its kind and time. Its value carries the gross
        // amount (only when above zero), the text id, the SHA-256 value and the full text. Unknown
        // kinds show their raw kind string.
        val confirmed = c.confirmations
            .map { r ->
            val label = when (r.kind) {
                "OFFER_ACCEPTED" -> "${d.t("Annahme")} ${r.offerRef}"
                "DIRECT_ORDER" -> d.t("Direktauftrag")
                "OFFER_REJECTED" -> "${d.t("Ablehnung")} ${r.offerRef}"
                "OFFER_REVISION" -> "${d.t("Überarbeitung angefordert")} ${r.offerRef}"
                "CANCELLED" -> d.t("Stornierung")
                "PRICE_CHANGE" -> d.t("Preisfreigabe")
                else -> r.kind
            }
            "$label, ${at(r.atEpochMs)}" to ("${if (r.grossCents > 0) "${d.money(r.grossCents)} · " else ""}${d.t("Text")} ${r.textId} (SHA-256 ${r.textSha256}): ${r.text}")
        }
        val log = c.log
            .map {
            // Rows are keyed by the formatted time; blank parts are dropped before joining with "
            // · ", and the from -> to part appears only when either side is non-blank.
            at(it.atEpochMs) to listOf(
                d.known(it.event),
                if (it.from.isBlank() && it.to.isBlank()) "" else "${d.known(it.from)} -> ${d.known(it.to)}",
                d.known(it.actor),
                it.note,
            ).filter(String::isNotBlank).joinToString(" · ")
        }
        // Several positions contribute each position's file name, otherwise the order's single
        // file name; blank names are removed.
        val confirmationFiles = (if (order.positions.size > 1) order.positions.map { it.fileName } else listOf(order.fileName))
            .filter(String::isNotBlank)
        // The confirmations section exists only when there are confirmations, and only then gets
        // the file list (possibly empty) and the fixed document version row; history appears only
        // for a non-empty log.
        return listOfNotNull(
            confirmed.takeIf { it.isNotEmpty() }?.let {
                "Bestätigungen und Erklärungen" to (it + ("Dateien" to confirmationFiles.joinToString(", ")) + ("Dokumentfassung" to "ORDER_CONFIRMATION_V1"))
            },
            log.takeIf { it.isNotEmpty() }?.let { "Verlauf" to it },
        )
    }
}
