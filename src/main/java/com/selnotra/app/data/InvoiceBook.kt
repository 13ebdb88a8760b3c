/*
 * Keeps the invoice register for customer orders. It decides which orders may be invoiced,
 * computes the amounts to charge, issues an invoice record with a unique number, and cancels an
 * invoice by appending a counter-record instead of editing it. Data flows from an order through
 * preview, which builds the customer draft, the VAT decision, the amounts and the blocking
 * messages, into create, which refuses on any blocker and freezes seller, buyer and amounts into
 * an InvoiceRecord. Records are passed in and handed back as plain lists, and nothing is stored
 * here, so callers must persist what create and cancel return. The text, PDF and structured
 * e-invoice are all rendered from a finished record alone.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.AddOnGate
import com.selnotra.app.domain.AddOnLine
import com.selnotra.app.domain.AddOnRequests
import com.selnotra.app.domain.AmountLine
import com.selnotra.app.domain.Amounts
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.EInvoiceFormat
import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.InvoiceKind
import com.selnotra.app.domain.InvoiceParty
import com.selnotra.app.domain.InvoiceRecord
import com.selnotra.app.domain.InvoiceStatus
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.NextLayerConfig
import com.selnotra.app.domain.OrderAmounts
import com.selnotra.app.domain.OrderFlow
import com.selnotra.app.domain.OrderPositions
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.QuoteOfferVersion
import com.selnotra.app.domain.ShopPayment
import com.selnotra.app.domain.VatCountries
import com.selnotra.app.domain.VatDecision
import com.selnotra.app.domain.VatIdFormat
import com.selnotra.app.domain.VatLookup
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Rechnungsregister: vergibt Rechnungen zu Aufträgen und storniert sie per Stornorechnung statt Änderung.
 */
object InvoiceBook {

    /** Meldungen für Sperren und Fehler beim Vergeben und Stornieren. */
    const val NOT_AN_ORDER = "Nur ein Kundenauftrag kann berechnet werden."
    /**
     * These texts travel as exception messages: create and cancel raise them through error or
     * checkNotNull, and runCatching turns them into a failed Result carrying the text.
     */
    const val PRICE_PENDING = "Die Preisänderung ist vom Kunden noch nicht freigegeben."
    const val NO_PRICE = "Eine Position hat keinen Preis."
    const val NOT_RELEASED = "Der Auftrag ist technisch noch nicht freigegeben."
    const val REASON_MISSING = "Bitte den Grund der Stornierung angeben."
    const val ALREADY_CANCELLED = "Diese Rechnung ist bereits storniert."
    const val NOT_FOUND = "Die Rechnung ist nicht mehr vorhanden."

    /**
     * Only shapes output for germanDate. Input is always parsed as an ISO LocalDate first.
     */
    private val german = DateTimeFormatter.ofPattern("dd.MM.yyyy")

    /**
     * eInvoiceMissing returns this when the format is Peppol BIS and EInvoiceXml finds no endpoint
     * for the buyer. The seller text below is used the same way for the seller.
     */
    const val PEPPOL_BUYER_ID =
        "Peppol braucht eine registrierte Kennung des Kunden (USt-IdNr.) als elektronische Adresse — im Kundenkonto eintragen."
    const val PEPPOL_SELLER_ID =
        "Peppol braucht die USt-IdNr. des Betriebs als elektronische Adresse (Einstellungen)."

    // -------------------------------------------------------------------- sperre

    /** Die aktuell gültige Rechnung — eine vorige, die storniert wurde, gibt den Auftrag frei. */
    fun active(records: List<InvoiceRecord>, orderId: String): InvoiceRecord? =
        records.lastOrNull {
            // The last match in list order wins. A cancelled invoice has cancelledByNumber set by
            // cancel and is ignored, which makes its order invoiceable again. Cancellation records
            // never match because their kind is CANCELLATION.
            it.orderId == orderId && it.kind == InvoiceKind.INVOICE && it.cancelledByNumber.isBlank()
        }

    /**
     * Any one of three conditions is enough: explicit technical approval, AddOnGate reporting an
     * add-on-only order as settled, or a status of production, ready or shipped.
     */
    fun released(order: LocalOrder): Boolean =
        order.technicallyApproved || AddOnGate.addOnOnlySettled(order) ||
            order.status in setOf(OrderStatus.PRODUCTION, OrderStatus.READY, OrderStatus.SHIPPED)

    /** Freigegebene Aufträge ohne gültige Rechnung und ohne offene Preisfreigabe, neueste zuerst. */
    fun openOrders(orders: List<LocalOrder>, records: List<InvoiceRecord>): List<LocalOrder> =
        orders.filter {
            // All four conditions must hold. An order whose only invoice was cancelled reappears
            // here, because active returns null for it.
            OrderFlow.isOrder(it) && released(it) && !OrderFlow.priceApprovalPending(it) &&
                active(records, it.id) == null
        }.sortedByDescending { it.createdAt }

    // ----------------------------------------------------------------- betraege

    /**
     * Vorschau einer Rechnung mit Sperren und Vergleich zum vereinbarten Preis.
     *
     * @property agreedGrossCents       Was vereinbart wurde.
     * @property calculationGrossCents  Was die Kalkulation ergibt.
     */
    data class Preview(
        val draft: QuoteDraft,
        val vat: VatDecision,
        val amounts: Amounts?,
        val blockers: List<String>,
        val eInvoiceMissing: List<String>,
        val existing: InvoiceRecord?,
        val agreedGrossCents: Long,
        val calculationGrossCents: Long = amounts?.grossCents ?: 0,
    ) {
        /**
         * True only when amounts exist, a positive agreed price is known and the calculation gross
         * differs. For example, agreed 11900 with calculation 11800 gives true, while an agreed
         * price of 0 never flags.
         */
        val differsFromAgreed: Boolean
            get() = amounts != null && agreedGrossCents > 0 && calculationGrossCents != agreedGrossCents
    }

    /**
     * Die Beträge, mit denen berechnet wird — gerechnet mit dem Satz der Kalkulation, falls sie einen hat.
     *
     * Weicht der übergebene Satz davon ab, wird die Steuer jeder Zeile mit ihm neu berechnet.
     */
    fun amountsFor(order: LocalOrder, vatPercent: Double): Amounts? {
        // Computes first at the calculation's own rate, falling back to the requested rate when
        // the order has none. If that computation yields nothing, the whole result is null.
        val atCalc = amountsAt(order, OrderDocuments.vatPercentOf(order) ?: vatPercent) ?: return null
        val bp = OrderAmounts.basisPoints(vatPercent)
        // When the basis points agree nothing is recomputed. Otherwise each line keeps its net
        // cents and only its VAT is recalculated at the requested rate, so the net total stays as
        // calculated and the gross follows the new rate.
        if (bp == atCalc.vatBasisPoints) return atCalc
        return Amounts(atCalc.lines.map { it.copy(vatCents = OrderPositions.lineVat(it.netCents, bp)) }, bp)
    }

    /**
     * Was die Rechnung für die Gesamtposition verlangt.
     *
     * Es gilt der höhere von beauftragtem und freigegebenem Preis; ist der Preis nicht bindend beauftragt,
     * geht ein niedrigerer freigegebener Bruttobetrag vor. Ohne Vereinbarung gilt [LocalOrder.grossCents].
     */
    fun priceToInvoice(order: LocalOrder): Long {
        val commerce = order.commerce
        // Worked example: commissioned 12000 and approved 11000 give agreed 12000. If the
        // commission is not binding and the released gross is 11500, that value lies in 1 until
        // 12000 and is charged instead. With a binding commission, 12000 is charged. A released
        // gross of 0, or one at or above the agreed price, is ignored.
        val agreed = maxOf(commerce.commissionedGrossCents, commerce.approvedPriceCents)
        // When neither a commissioned nor an approved price is set, the order's own gross is
        // charged unchanged.
        if (agreed <= 0L) return order.grossCents
        if (!commerce.commissionedPriceBinding && commerce.releasedGrossCents in 1 until agreed) {
            return commerce.releasedGrossCents
        }
        return agreed
    }

    /**
     * Der Gesamtbetrag, der berechnet werden soll: bei mehreren Positionen deren Summe, sofern sie
     * einen Preis ergeben; sonst [priceToInvoice].
     */
    fun listAmount(order: LocalOrder): Long {
        val positions = order.positions
        // Only orders with more than one position use the summed positions. A null total (a
        // position without a price) and every single-position order fall back to priceToInvoice.
        if (positions.size > 1) OrderPositions.total(positions)?.let { return it }
        return priceToInvoice(order)
    }

    /**
     * Brutto des Kalkulationsteils — der Preis OHNE Zusatzleistungen.
     *
     * Abgezogen wird nur, wenn der Preis (auf 2 Cent genau) in Kalkulation und Zusatzleistungen zerfällt.
     */
    internal fun partGross(
        order: LocalOrder,
        accepted: QuoteOfferVersion?,
        addOnLines: List<AddOnLine>,
        bp: Int,
    ): Long {
        val priceToInvoice = priceToInvoice(order)
        // Without add-ons, or without a positive price, the price is returned whole.
        if (addOnLines.isEmpty() || priceToInvoice <= 0L) return priceToInvoice
        // Die Kalkulation ohne Zusatzleistungen: aus der angenommenen Version, sonst aus der
        // letzten Kalkulation, sonst der Auftragsbetrag.
        val agreedWithoutAddOns = accepted?.calculationEvidence?.grossCents
            ?: order.quoteEvidence.lastOrNull()?.grossCents
            ?: order.grossCents
        // Each add-on's gross is its net plus VAT computed per line at the same basis points,
        // matching how amountsAt prices these lines.
        val addOnGross = addOnLines.sumOf { line ->
            line.netCents + OrderPositions.lineVat(line.netCents, bp)
        }
        // Example: price 11900, calculation without add-ons 10710 and add-on gross 1190 give a
        // difference of 0, so 10710 is returned. Had the calculation been 10000, the difference of
        // 710 exceeds the 2-cent tolerance, and the full 11900 is kept as the part gross.
        val priceHoldsAddOns =
            kotlin.math.abs(priceToInvoice - (agreedWithoutAddOns + addOnGross)) <= 2L
        return if (priceHoldsAddOns) priceToInvoice - addOnGross else priceToInvoice
    }

    /** Der Rechnungsbetrag mit einem bestimmten Satz — die Positionen tragen ihre Anteile ausgewiesen. */
    private fun amountsAt(order: LocalOrder, vatPercent: Double): Amounts? {
        val bp = OrderAmounts.basisPoints(vatPercent)
        // Die Version der Angebotsentscheidung, sonst die letzte Version.
        val accepted = order.offerVersions.lastOrNull {
            "${it.offerNumber} · V${it.version}" == order.commerce.offerDecisionRef
        } ?: order.offerVersions.lastOrNull()
        // Add-ons priced in the chosen offer version take precedence, then the add-ons currently
        // offered on the order, otherwise none.
        val addOnLines = accepted?.addOnQuote?.priced
            ?: AddOnRequests.offered(order.addOns)?.priced
            ?: emptyList()
        // Orders with several positions use them as they stand. Only a single position is priced
        // from partGross, so add-ons contained in its price are not charged twice.
        val positions = if (order.positions.size > 1) order.positions else {
            // Einteiliger Auftrag: eine Position mit dem Kalkulationsteil als Preis.
            val gross = partGross(order, accepted, addOnLines, bp)
            // A part gross of zero or less leaves lineGrossCents null rather than writing a zero
            // or negative price.
            listOf(OrderAmounts.single(order).copy(lineGrossCents = gross.takeIf { it > 0L }))
        }
        // Ein reiner Zusatzleistungsauftrag berechnet nur die Zusatzleistungen.
        val schema = if (AddOnRequests.isAddOnOnly(order)) {
            // Add-on-only orders contribute no schema lines, so only the add-on lines below form
            // the invoice.
            emptyList()
        } else {
            // A null result from OrderAmounts.of ends the whole computation with null, which
            // preview reports as NO_PRICE.
            OrderAmounts.of(positions, vatPercent)?.lines ?: return null
        }
        // Eine Zusatzleistung ohne Preis macht den Betrag unberechenbar.
        if (addOnLines.any { it.netCents <= 0L }) return null
        // Each add-on becomes its own flat-rate line with quantity 1, taxed at the same basis
        // points as the rest. Its description is cut to 180 characters.
        val addOnLinesAmounts = addOnLines.map { line ->
            AmountLine(
                description = "Zusatzbearbeitung: ${AddOnRequests.describe(line)}".take(180),
                quantity = 1,
                unit = "psch",
                netCents = line.netCents,
                vatCents = OrderPositions.lineVat(line.netCents, bp),
            )
        }
        val lines = schema + addOnLinesAmounts
        // An empty line list, such as an add-on-only order without priced add-ons, yields null
        // rather than a zero invoice.
        return if (lines.isEmpty()) null else Amounts(lines, bp)
    }

    /** Wer die Rechnung erhält: der gespeicherte Empfänger — sonst der Kunde aus dem Auftrag. */
    fun recipientOf(order: LocalOrder, users: List<AppUser>, stored: InvoiceParty?): InvoiceParty =
        stored ?: buyer(DigitalInvoiceExporter.draftFromOrder(order, users))

    /** Der Empfänger ersetzt die Kundenangaben im Entwurf. */
    private fun withRecipient(draft: QuoteDraft, recipient: InvoiceParty?): QuoteDraft =
        recipient?.let {
            // The recipient's name replaces the company only when it is non-blank. Email, country,
            // VAT ID and address are taken as given, so a blank recipient field clears the
            // matching draft field. Country codes are upper-cased.
            draft.copy(
                customerCompany = it.name.ifBlank { draft.customerCompany },
                customerEmail = it.email.trim(),
                customerCountryCode = it.countryCode.trim().uppercase(),
                customerVatId = it.vatId.trim(),
                customerStreet = it.street.trim(),
                customerZip = it.zip.trim(),
                customerCity = it.city.trim(),
            )
        } ?: draft

    /**
     * Runs every check for an order without changing anything. create calls it and relies on its
     * result, so any rule that must stop an invoice from being issued has to appear in the
     * blockers built here.
     */
    fun preview(
        order: LocalOrder,
        company: CompanyProfile,
        users: List<AppUser>,
        records: List<InvoiceRecord>,
        /** Abweichender Rechnungsempfänger. */
        recipient: InvoiceParty? = null,
    ): Preview {
        val draft = withRecipient(
            DigitalInvoiceExporter.draftFromOrder(order, users),
            recipient,
        )
        // VAT is decided on the draft after the recipient override, so a different recipient
        // country or VAT ID can change the rate and the code.
        val vat = VatLookup.decide(company, draft)
        // With an UNKNOWN VAT code no amounts are computed, and NO_PRICE is not added below.
        // create still fails at its checkNotNull on the missing amounts.
        val amounts = if (vat.code == "UNKNOWN") null else amountsFor(order, vat.percent)
        val allBlockers = DigitalInvoiceExporter.blockers(draft, company)
        // Matching is by exact text. Only blockers whose wording equals one of eInvoiceOnly's
        // messages are moved aside, so both texts must stay identical or the item blocks issuing
        // again.
        val onlyForAFile = allBlockers.filter { it in eInvoiceOnly(draft, company) }

        val blockers = buildList {
            // Because of the else-if, something that is not an order gets only NOT_AN_ORDER, never
            // NOT_RELEASED as well.
            if (!OrderFlow.isOrder(order)) add(NOT_AN_ORDER)
            else if (!released(order)) add(NOT_RELEASED)
            if (OrderFlow.priceApprovalPending(order)) add(PRICE_PENDING)
            // Angaben, die nur die strukturierte Rechnung braucht, blockieren die Rechnung nicht;
            // sie prüft [eInvoice], sobald die Datei verlangt wird.
            addAll(allBlockers - onlyForAFile.toSet())
            // Eine Rechnung ohne berechenbaren Betrag darf nie vergeben werden.
            if (vat.code != "UNKNOWN" && (amounts == null || amounts.grossCents <= 0L)) add(NO_PRICE)
        }

        // This is the same maximum as in priceToInvoice but without the released-price exception,
        // so a lower released gross still shows as a difference.
        val agreed = maxOf(order.commerce.commissionedGrossCents, order.commerce.approvedPriceCents)
        // Zum Vergleich: die Kalkulation mit ihrem eigenen Satz.
        val evidencePercent = OrderDocuments.vatPercentOf(order)
        // If the order carries a calculation rate, amounts are recomputed at that rate for the
        // comparison. Otherwise the invoice gross itself is used.
        val calculationGross = evidencePercent?.let { amountsAt(order, it)?.grossCents }
            ?: amounts?.grossCents ?: 0L
        return Preview(
            draft = draft,
            vat = vat,
            amounts = amounts,
            blockers = blockers,
            eInvoiceMissing = onlyForAFile,
            existing = active(records, order.id),
            agreedGrossCents = agreed,
            calculationGrossCents = calculationGross,
        )
    }

    /**
     * Was nur die XRechnung verlangt: die E-Mail des Kunden sowie E-Mail, Telefon und IBAN des Betriebs.
     * Getrennt von [DigitalInvoiceExporter.blockers], damit das Vergeben der Rechnung daran nicht scheitert.
     */
    private fun eInvoiceOnly(draft: QuoteDraft, company: CompanyProfile): Set<String> = buildSet {
        if (draft.customerEmail.isBlank()) {
            add("E-Mail des Kunden fehlt — die XRechnung braucht seine elektronische Adresse.")
        }
        // E-Mail, Telefon und IBAN sind Pflichtangaben der XRechnung.
        if (company.email.isBlank() || company.phone.isBlank()) {
            add("E-Mail und Telefon des Betriebs sind Pflicht in der XRechnung (Einstellungen).")
        }
        if (company.iban.isBlank()) {
            add("IBAN des Betriebs fehlt — die XRechnung braucht eine Zahlungsanweisung (Einstellungen).")
        }
    }

    /**
     * Was der strukturierten Rechnung im gewählten Format fehlt: elektronische Adressen der
     * Beteiligten und die Pflichtangaben des Betriebs.
     */
    fun eInvoiceMissing(
        record: InvoiceRecord,
        format: EInvoiceFormat,
    ): List<String> = buildList {
        // A missing buyer endpoint is reported for every format: Peppol BIS gets the Peppol text,
        // every other format gets the email text.
        if (EInvoiceXml.endpoint(record.buyer, format) == null) {
            add(
                if (format == EInvoiceFormat.PEPPOL_BIS) {
                    PEPPOL_BUYER_ID
                } else {
                    "E-Mail des Kunden fehlt — die XRechnung braucht seine elektronische Adresse."
                },
            )
        }
        // The seller endpoint is checked only for Peppol BIS.
        if (EInvoiceXml.endpoint(record.seller, format) == null && format == EInvoiceFormat.PEPPOL_BIS) {
            add(PEPPOL_SELLER_ID)
        }
        // EmailAddress/Telephone und IBAN stehen in der XRechnung verpflichtend.
        if (record.seller.email.isBlank() || record.seller.phone.isBlank()) {
            // These seller checks run for every format. They read the values frozen into the
            // record, not the current company profile.
            add("E-Mail und Telefon des Betriebs sind Pflicht in der XRechnung (Einstellungen).")
        }
        if (record.seller.iban.isBlank()) {
            add("IBAN des Betriebs fehlt — die XRechnung braucht eine Zahlungsanweisung (Einstellungen).")
        }
    }

    // ------------------------------------------------------------------ erzeugen

    private fun seller(company: CompanyProfile) = InvoiceParty(
        name = company.name,
        street = company.street,
        zip = company.zip,
        city = company.city,
        countryCode = company.countryCode.uppercase(),
        vatId = company.vatId.trim(),
        email = company.email.trim(),
        phone = company.phone.trim(),
        iban = company.iban.trim(),
    )

    /**
     * The buyer party gets no phone or IBAN from the draft, so text prints neither line for the
     * customer.
     */
    private fun buyer(draft: QuoteDraft) = InvoiceParty(
        name = draft.customerCompany,
        street = draft.customerStreet,
        zip = draft.customerZip,
        city = draft.customerCity,
        countryCode = draft.customerCountryCode.uppercase(),
        vatId = draft.customerVatId.trim(),
        email = draft.customerEmail.trim(),
    )

    /** Eine Nummer, die weder im Register noch unter den vergebenen vorkommt — höchstens 50 Versuche. */
    private fun freshNumber(records: List<InvoiceRecord>, taken: Set<String>, next: () -> String): String {
        // Asks the supplier at most 50 times. Blank candidates are skipped, as are numbers already
        // in the register or in taken, compared ignoring case, so "re-7" collides with "RE-7".
        repeat(50) {
            val candidate = next()
            if (
                candidate.isNotBlank() &&
                records.none { it.number.equals(candidate, ignoreCase = true) } &&
                taken.none { it.equals(candidate, ignoreCase = true) }
            ) return candidate
        }
        // After 50 misses this throws IllegalStateException, which create and cancel turn into a
        // failed Result through runCatching.
        error("Es konnte keine freie Rechnungsnummer vergeben werden.")
    }

    /**
     * Vergibt die Rechnung und liefert sie zurück.
     *
     * @param orders Alle Aufträge — deren Rechnungsnummern, um keine mehrfach zu vergeben.
     * @param nextNumber Liefert die nächste Nummer aus dem Fortschaltwerk.
     */
    fun create(
        order: LocalOrder,
        company: CompanyProfile,
        users: List<AppUser>,
        records: List<InvoiceRecord>,
        orders: List<LocalOrder>,
        now: Long,
        actor: String,
        zone: ZoneId = ZoneId.systemDefault(),
        recipient: InvoiceParty? = null,
        nextNumber: () -> String,
    ): Result<InvoiceRecord> = runCatching {
        // Reuses the full preview, so the record is built from exactly the draft, VAT decision and
        // amounts that the preview shows.
        val previous = preview(order, company, users, records, recipient)
        // The existing-invoice check comes before the blockers, so its message wins. Of the
        // blockers, only the first is reported.
        previous.existing?.let { error("Für diesen Auftrag gibt es bereits die Rechnung ${it.number}.") }
        previous.blockers.firstOrNull()?.let { error(it) }
        // Ohne Betrag keine Rechnung.
        val amounts = checkNotNull(previous.amounts) { NO_PRICE }

        // The order itself is excluded, so its own stored number does not count as taken. That
        // stored number is kept when no register record and no other order uses it (ignoring
        // case); otherwise a fresh one is drawn.
        val usedByOrders = orders.filter { it.id != order.id }
            .map { it.invoiceNumber }
            .filter { it.isNotBlank() }
            .toSet()

        // Die am Auftrag stehende Nummer wird übernommen, sofern sie nirgends sonst vorkommt.
        val number = order.invoiceNumber
            .takeIf { it.isNotBlank() && records.none { r -> r.number.equals(it, ignoreCase = true) } &&
                usedByOrders.none { n -> n.equals(it, ignoreCase = true) } }
            ?: freshNumber(records, usedByOrders, nextNumber)

        // The issue date is the calendar day of now in the given zone, so the same instant can
        // yield different dates in different zones.
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // Seller and buyer are built from the profile and draft values read at this moment, so
        // later edits to the company settings do not alter this record.
        val record = InvoiceRecord(
            number = number,
            kind = InvoiceKind.INVOICE,
            orderId = order.id,
            requestNumber = order.requestNumber.ifBlank { order.id },
            // Nur eine verbindliche Angebotsentscheidung wird festgehalten — eine Referenz
            // allein behauptet keine Annahme.
            offerReference = order.commerce.offerDecisionRef.trim()
                .takeIf { order.commerce.offerDecision == "ACCEPTED" }
                .orEmpty(),
            issuedAtEpochMs = now,
            issueDate = today.toString(),
            serviceDate = order.serviceDate.trim(),
            seller = seller(company),
            buyer = buyer(previous.draft),
            reference = order.reference,
            vatCode = previous.vat.code,
            legalNote = DigitalInvoiceExporter.legalNote(previous.vat, company),
            amounts = amounts,
            createdBy = actor,
            language = order.documentLanguage,
        )
        // Nothing is stored here. The caller must add the returned record to the register.
        record
    }

    // --------------------------------------------------------------- stornieren

    /**
     * Storniert eine Rechnung: sie wird nicht gelöscht, sondern bekommt ihre Gegenrechnung
     * mit negierten Beträgen und einer eigenen Nummer aus dem Fortschaltwerk.
     */
    fun cancel(
        records: List<InvoiceRecord>,
        number: String,
        reason: String,
        now: Long,
        actor: String,
        takenNumbers: Set<String> = emptySet(),
        zone: ZoneId = ZoneId.systemDefault(),
        nextNumber: () -> String,
    ): Result<List<InvoiceRecord>> = runCatching {
        // Only INVOICE records match, and the number comparison is exact, unlike the
        // case-insensitive check in freshNumber. Trying to cancel a cancellation record gives
        // NOT_FOUND.
        val original = records.firstOrNull { it.number == number && it.kind == InvoiceKind.INVOICE }
            ?: error(NOT_FOUND)
        // The checks run in this order, so an already cancelled invoice reports ALREADY_CANCELLED
        // even when the reason is blank.
        if (original.cancelledByNumber.isNotBlank()) error(ALREADY_CANCELLED)
        if (reason.isBlank()) error(REASON_MISSING)

        val cancellationNumber = freshNumber(records, takenNumbers, nextNumber)
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        // The counter-record copies everything from the original, including order, parties, VAT
        // code and legal note. It overrides only number, kind, dates, reason and author, negates
        // the amounts at the original rate, and links the pair both ways.
        val cancellation = original.copy(
            number = cancellationNumber,
            kind = InvoiceKind.CANCELLATION,
            issuedAtEpochMs = now,
            issueDate = today.toString(),
            // Immer gegen den Satz der stornierten Rechnung.
            amounts = original.amounts.negated(),
            cancelsNumber = original.number,
            cancelsIssueDate = original.issueDate,
            reason = reason.trim().take(500),
            cancelledByNumber = "",
            createdBy = actor,
        )

        // Returns the whole register with the original marked by the new number and the
        // cancellation appended at the end. The input list is not changed, so the caller must
        // store the returned list.
        records.map {
            if (it.number == original.number && it.kind == InvoiceKind.INVOICE) {
                it.copy(cancelledByNumber = cancellation.number)
            } else {
                it
            }
        } + cancellation
    }

    // ------------------------------------------------------------------ filtern

    fun filter(records: List<InvoiceRecord>, query: String, status: InvoiceStatus?): List<InvoiceRecord> {
        // The query is split on whitespace into lower-case words. Every word must appear in at
        // least one field, and an empty query keeps every record that passes the status filter.
        val words = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotBlank() }
        return records
            .filter { status == null || it.status == status }
            .filter { record ->
                words.all { word ->
                    sequenceOf(
                        record.number,
                        record.buyer.name,
                        record.buyer.email,
                        record.requestNumber,
                        record.reference,
                        record.cancelsNumber,
                        record.cancelledByNumber,
                        record.issueDate,
                        germanDate(record.issueDate),
                    ).plus(record.amounts.lines.map { it.fileName })
                        .any { it.lowercase().contains(word) }
                }
            }
            .sortedByDescending { it.issuedAtEpochMs }
    }

    /**
     * Input that is not an ISO date comes back unchanged, so a blank date stays blank.
     */
    fun germanDate(iso: String): String =
        runCatching { LocalDate.parse(iso).format(german) }.getOrDefault(iso)

    // -------------------------------------------------------------------- dokument

    fun title(record: InvoiceRecord): String {
        val language = DocumentLanguage(record.language)
        // Upper-case heading for the PDF title. The text body uses the mixed-case word.
        val word = if (record.kind == InvoiceKind.CANCELLATION) "STORNORECHNUNG" else "RECHNUNG"
        return "${language.t(word)} ${record.number}"
    }

    /** Zeichen außer Buchstaben, Ziffern und Bindestrich werden im Dateinamen durch '-' ersetzt. */
    fun pdfFileName(record: InvoiceRecord): String {
        val prefix = if (record.kind == InvoiceKind.CANCELLATION) "Stornorechnung_" else "Rechnung_"
        // Example: the number "RE/17 A" gives "Rechnung_RE-17-A.pdf".
        return prefix + record.number.replace(Regex("[^A-Za-z0-9-]"), "-") + ".pdf"
    }

    fun text(
        record: InvoiceRecord,
        nextLayer: NextLayerConfig = NextLayerConfig(),
        language: DocumentLanguage = DocumentLanguage(record.language),
    ): String = buildString {
        val money = language::money
        val cancellation = record.kind == InvoiceKind.CANCELLATION

        // Sections follow in a fixed order: heading, cancellation link and reason, dates and
        // references, both parties, line items, totals, legal note, and the payment block for
        // invoices only.
        appendLine("${language.t(if (cancellation) "Stornorechnung" else "Rechnung")} ${record.number}")

        if (cancellation) {
            appendLine(
                language.f(
                    "Storniert die Rechnung {0} vom {1}",
                    record.cancelsNumber,
                    textDate(language, record.cancelsIssueDate),
                ),
            )
            appendLine("${language.t("Grund")}: ${record.reason}")
        }

        appendLine("${language.t("Rechnungsdatum")}: ${textDate(language, record.issueDate)}")
        // A blank or unparseable service date comes back blank or raw from textDate. A blank value
        // is shown as the translated "nicht angegeben".
        val service = textDate(language, record.serviceDate).ifBlank { language.t("nicht angegeben") }
        appendLine("${language.t("Leistungsdatum")}: $service")
        if (record.requestNumber.isNotBlank()) appendLine("${language.t("Vorgang")}: ${record.requestNumber}")
        if (record.offerReference.isNotBlank()) appendLine("${language.t("Angebot")}: ${record.offerReference}")
        if (record.reference.isNotBlank()) {
            appendLine("${language.t("Referenz des Kunden")}: ${record.reference}")
        }
        appendLine()

        // Prints the name, then a combined street and zip-city line only when something is set,
        // the country name when the code is known, and each optional field only when it is
        // non-blank.
        fun party(title: String, party: InvoiceParty) {
            appendLine(language.t(title))
            appendLine(party.name)
            (listOf(party.zip, party.city).filter { it.isNotBlank() }.joinToString(" ").let { cityLine ->
                listOf(party.street, cityLine).filter { it.isNotBlank() }.joinToString(", ")
            }).takeIf { it.isNotBlank() }?.let { appendLine(it) }
            VatCountries.byCode(party.countryCode)?.let { appendLine(QuotePdfExporter.countryName(it, language)) }
            if (party.vatId.isNotBlank()) appendLine("${language.t("USt-IdNr.")}: ${party.vatId}")
            if (party.email.isNotBlank()) appendLine("${language.t("E-Mail")}: ${party.email}")
            if (party.phone.isNotBlank()) appendLine("${language.t("Telefon")}: ${party.phone}")
            if (party.iban.isNotBlank()) appendLine("IBAN: ${party.iban}")
            appendLine()
        }

        party("Verkäufer", record.seller)
        party("Kunde", record.buyer)

        // One rate, taken from the record's amounts, is printed for every line and for the totals.
        val percent = VatLookup.formatPercent(record.amounts.vatPercent)
        record.amounts.lines.forEachIndexed { index, line ->
            appendLine(
                if (line.description.startsWith("Pos. ")) {
                    language.description(line.description)
                } else {
                    "${language.t("Pos.")} ${index + 1}: ${language.description(line.description)}"
                },
            )
            appendLine(
                "${language.t("Menge")}: ${line.quantity} ${language.t(line.unit)} · " +
                    "${language.t("Einzelpreis netto")}: ${OrderAmounts.unitText(line, money, language::t)}",
            )
            appendLine(
                "${language.t("Netto")}: ${money(line.netCents)} · " +
                    "${language.f("MwSt. {0} %", percent)}: ${money(line.vatCents)} · " +
                    "${language.t("Brutto")}: ${money(line.grossCents)}",
            )
            appendLine()
        }

        appendLine("${language.t("Summe netto")}: ${money(record.netCents)}")
        appendLine("${language.f("MwSt. {0} %", percent)}: ${money(record.vatCents)}")
        appendLine("${language.t("Gesamtbetrag")}: ${money(record.grossCents)}")
        if (record.legalNote.isNotBlank()) appendLine(language.legal(record.legalNote))

        // Cancellation records print no payment block.
        if (!cancellation) {
            appendLine()
            // Payment details come from the seller frozen in the record, not from the current
            // settings, so they match the issued invoice.
            val paymentCompany = CompanyProfile(
                name = record.seller.name,
                street = record.seller.street,
                zip = record.seller.zip,
                city = record.seller.city,
                countryCode = record.seller.countryCode,
                vatId = record.seller.vatId,
                email = record.seller.email,
                phone = record.seller.phone,
                iban = record.seller.iban,
            )
            appendLine(
                language.payment(
                    ShopPayment.prepare(record.number, record.grossCents, paymentCompany, nextLayer),
                    record.number,
                ),
            )
        }
    }.trimEnd()

    fun pdf(
        record: InvoiceRecord,
        company: CompanyProfile,
        nextLayer: NextLayerConfig = NextLayerConfig(),
    ): ByteArray {
        // The same language object drives the title, the body text and the PDF layout.
        val language = DocumentLanguage(record.language)
        return QuotePdfExporter.textPdf(
            company = company,
            title = title(record),
            text = text(record, nextLayer, language),
            language = language,
        )
    }

    /** Die strukturierte Rechnung — dieselben Daten wie das PDF, maschinenlesbar. */
    fun eInvoice(record: InvoiceRecord, format: EInvoiceFormat): Result<String> = runCatching {
        // The first missing item becomes the failure message. Only a complete record reaches
        // EInvoiceXml.ubl.
        eInvoiceMissing(record, format).firstOrNull()?.let { error(it) }
        EInvoiceXml.ubl(record, format)
    }

    /** Ob die USt-IdNr. plausibel ist; leer oder ohne bekanntes Länderpräfix gilt sie als plausibel. */
    fun vatIdPlausible(party: InvoiceParty): Boolean =
        party.vatId.isBlank() || VatIdFormat.prefixFor(party.countryCode) == null ||
            VatIdFormat.plausibleFor(party.vatId, party.countryCode)

    private fun textDate(language: DocumentLanguage, iso: String): String {
        // German uses the fixed dd.MM.yyyy pattern. Other languages go through I18n, and a date
        // that cannot be parsed is shown as stored.
        if (language.code == "de") return germanDate(iso)
        return runCatching { I18n.dateIn(LocalDate.parse(iso), language.code) }.getOrDefault(iso)
    }
}
