/*
 * Sorts orders into office and workshop groups, flags overdue ones, and pulls display values such
 * as file count, steps, pieces and price out of an order. Both grouping methods build on isNew and
 * on the stage that OrderFlow.stage reports. apply, counts and techQueue call these checks once
 * per order. The sorting keys call them again on every comparison. The only shared state is the
 * set of arrival events, which isNew and responsible both read. Time reaches the methods as now
 * and zone, so results depend on what callers pass in.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.InvoiceBook
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderFlow
import com.selnotra.app.domain.OrderStage
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.QuoteProcessStepState
import com.selnotra.app.domain.ShopNotice
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Auftragsleitung — gemeinsame Grundlage der Arbeitsansichten.
 *
 * Die OFFICE-Sicht ordnet die Aufträge in Bürogruppen, die TECH-Sicht
 * trennt dieselben Aufträge nach Datenlage.
 */
object RequestBoard {

    /** "Angebot angefordert" oder Direktauftrag — nie bearbeitet, ohne Angebot. */
    fun isNew(order: LocalOrder): Boolean =
        order.status == OrderStatus.REQUESTED &&
            !order.technicallyApproved &&
            order.offerVersions.isEmpty() &&
            order.shopReply.isBlank() &&
            OrderFlow.stage(order) in setOf(OrderStage.REQUEST, OrderStage.COMMISSIONED) &&
            order.commerce.log.all { it.event in arrivalEvents }

    fun officeGroup(order: LocalOrder): OfficeGroup {
        // isNew already limits the stage to REQUEST or COMMISSIONED. An order that passes isNew
        // but has a commissioning timestamp falls through to the stage mapping below.
        if (isNew(order) && order.commerce.commissionedAt == 0L) return OfficeGroup.NEW
        // This when has no else branch, so it must list every OrderStage. A new stage has to be
        // given a group here before the code compiles.
        return when (OrderFlow.stage(order)) {
            OrderStage.CANCELLED,
            OrderStage.DELIVERED,
            OrderStage.OFFER_REJECTED,
            -> OfficeGroup.DONE
            OrderStage.PRICE_APPROVAL,
            OrderStage.OFFER_SENT,
            -> OfficeGroup.AWAITING_CUSTOMER
            OrderStage.COMMISSIONED,
            OrderStage.RELEASED,
            OrderStage.PRODUCTION,
            OrderStage.FINISHED,
            -> OfficeGroup.CONFIRMED
            OrderStage.REVISION_REQUESTED -> OfficeGroup.OFFER_WORK
            // Technical approval or any offer version is enough for OFFER_WORK; the reply text
            // plays no part. The sort in apply uses the declaration order of OfficeGroup, so
            // reordering that enum changes board order.
            OrderStage.REQUEST,
            OrderStage.OFFER_IN_PROGRESS,
            ->
                if (order.technicallyApproved || order.offerVersions.isNotEmpty()) {
                    OfficeGroup.OFFER_WORK
                } else {
                    // Empfangen, aber technisch nicht angesehen — getrennt
                    // sichtbar statt unter "Angebote".
                    OfficeGroup.TECH_OPEN
                }
        }
    }

    /**
     * Fertigungssicht, abgeleitet aus denselben Zuständen:
     *  NEW       — keinerlei Bearbeitung
     *  IN_WORK   — am Tisch, nicht „gewartet"
     *  FEEDBACK  — wartet auf den Kunden
     *  WAITING   — liegt bei uns, aber nicht aktiv bearbeitet
     *  DONE      — fertig, bestellt, verworfen
     */
    fun techGroup(order: LocalOrder): TechGroup =
        when {
            // The branches are checked top to bottom. FINISHED and PRODUCTION count as DONE here,
            // although the office view calls them CONFIRMED. Because the stage checks come first,
            // an approved order waiting on the customer shows as FEEDBACK, not DONE.
            OrderFlow.stage(order) in
                setOf(
                    OrderStage.CANCELLED,
                    OrderStage.DELIVERED,
                    OrderStage.OFFER_REJECTED,
                    OrderStage.FINISHED,
                    OrderStage.PRODUCTION,
                )
            -> TechGroup.DONE
            OrderFlow.stage(order) in setOf(OrderStage.PRICE_APPROVAL, OrderStage.OFFER_SENT) ->
                TechGroup.FEEDBACK
            // This catches approved orders in the other stages, for example OFFER_IN_PROGRESS.
            // isNew rejects approved orders anyway, so the next branch never sees them.
            order.technicallyApproved -> TechGroup.DONE
            isNew(order) -> TechGroup.NEW
            // Any order not yet placed that is neither new nor in REVIEW status ends up as
            // WAITING.
            order.status == OrderStatus.REVIEW -> TechGroup.IN_WORK
            else -> TechGroup.WAITING
        }

    // --- SLA / Überfälligkeit -------------------------------------------

    private fun day(ms: Long, zone: ZoneId): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    /**
     * Returns true if the wished date, read in the given zone, is before today, or if the order is
     * still new after 48 hours. Any other open order returns false.
     */
    fun isOverdue(
        order: LocalOrder,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Boolean {
        val stage = OrderFlow.stage(order)
        // FINISHED, PRODUCTION and the other open stages can still be overdue; only these three
        // can never be.
        if (stage in setOf(OrderStage.CANCELLED, OrderStage.DELIVERED, OrderStage.OFFER_REJECTED)) return false
        val today = day(now, zone)
        // First tries ISO form, then day.month.year with one- or two-digit day and month. A blank
        // or unparseable value gives null, which leaves only the 48-hour rule.
        val wished =
            order.requestedDeliveryDate.trim().let { raw ->
                runCatching { LocalDate.parse(raw) }.getOrNull()
                    ?: runCatching {
                        LocalDate.parse(
                            raw,
                            java.time.format.DateTimeFormatter
                                .ofPattern("d.M.uuuu"),
                        )
                    }.getOrNull()
            }
        // A wished date equal to today is not overdue yet; only earlier days count.
        if (wished != null && wished.isBefore(today)) return true
        // Neu ohne jede Reaktion nach zwei Tagen.
        return isNew(order) && now - order.createdAt > 48L * 60 * 60 * 1000
    }

    /** Zeitpunkt der letzten Änderung. */
    fun lastChange(order: LocalOrder): Long =
        maxOf(
            order.createdAt,
            order.approvedAt,
            order.commerce.log.maxOfOrNull { it.atEpochMs } ?: 0L,
            order.commerce.commissionedAt,
            order.commerce.cancelledAt,
        )

    /** Wer zuletzt einen Vorgang gesetzt hat — im Log, nie geraten. */
    fun responsible(order: LocalOrder): String =
        order.commerce.log
            .lastOrNull {
                // Picks the last log entry whose actor is not blank, not "System" in any case, not
                // an arrival event and not the customer's own company. If no entry qualifies, the
                // result is an empty string.
                it.actor.isNotBlank() &&
                    !it.actor.equals("System", true) &&
                    it.event !in arrivalEvents &&
                    !it.actor.equals(order.company, true)
            }?.actor
            .orEmpty()

    /** Dateien je Auftrag. */
    fun fileCount(order: LocalOrder): Int {
        // When positions exist, their count is the answer, whatever files are attached.
        if (order.positions.size > 0) return order.positions.size
        val all =
            listOf(order.localFilePath.ifBlank { order.fileName }) +
                order.originalAttachmentPaths
        // Counts distinct base file names, compared in lower case, so "A.pdf" and "dir/a.PDF"
        // count as one. The result is never below 1, even when every path is blank.
        return all
            .filter { it.isNotBlank() }
            .map { java.io.File(it).name.lowercase() }
            .distinct()
            .size
            .coerceAtLeast(1)
    }

    /** Bearbeitungsschritte EINES Auftrags — nicht die globale Optionsliste. */
    fun workSteps(order: LocalOrder): List<String> {
        // Operations of all positions, each kept once, in the order they first appear.
        val fromPositions = order.positions.flatMap { it.operations }.distinct()
        if (fromPositions.isNotEmpty()) return fromPositions
        // Falls back to the newest quote evidence. Steps marked NOT_REQUIRED or costing zero or
        // less are dropped. A step with no cost is kept, since null is treated as 1.0. If there is
        // no evidence, the list is empty.
        return order.quoteEvidence.lastOrNull()?.processSteps
            ?.filter { it.state != QuoteProcessStepState.NOT_REQUIRED && (it.costCents ?: 1.0) > 0.0 }
            ?.map { it.label }
            ?.distinct()
            .orEmpty()
    }

    fun pieces(order: LocalOrder): Int =
        if (order.positions.isNotEmpty()) {
            order.positions.sumOf { it.quantity }
        } else {
            // Without positions, the quantity text is parsed: " 12 " gives 12, while "12 Stk" or a
            // blank gives 0.
            order.quantity.trim().toIntOrNull() ?: 0
        }

    fun materials(order: LocalOrder): String {
        val parts =
            order.positions.map { it.material }.ifEmpty { listOf(order.material) }.filter { it.isNotBlank() }.distinct()
        return parts.joinToString(", ")
    }

    fun thicknesses(order: LocalOrder): String {
        val parts =
            order.positions.map { it.thicknessMm }.ifEmpty { listOf(order.thicknessMm) }.filter { it.isNotBlank() }
                .distinct()
        // Thicknesses "2" and "3" give "2 mm, 3 mm"; no thickness gives "".
        return parts.joinToString(", ") { "$it mm" }
    }

    /** Preis — als „Richtwert der Maschine", bis verbindlich freigegeben. */
    fun price(order: LocalOrder): Pair<Long, Boolean> {
        // The amount comes from InvoiceBook.listAmount either way. The flag only tells callers
        // whether to show it as binding: true once commissioned, once a price is approved, or once
        // any offer version exists.
        val committed =
            order.commerce.commissionedAt > 0 ||
                order.commerce.approvedPriceCents > 0 ||
                order.offerVersions.isNotEmpty()
        return InvoiceBook.listAmount(order) to committed
    }

    // --- Filtern / Sortieren --------------------------------------------

    fun matches(
        order: LocalOrder,
        query: String,
    ): Boolean {
        val q = query.trim()
        // A blank query matches every order.
        if (q.isEmpty()) return true
        val hay =
            listOf(
                order.requestNumber,
                order.id,
                order.company,
                order.email,
                order.reference,
                order.fileName,
                order.invoiceNumber,
            ) + order.positions.map { it.fileName } +
                order.originalAttachmentPaths.map { java.io.File(it).name } +
                order.offerVersions.map { it.offerNumber }
        // Case-insensitive substring search. For example, "ab-1" matches request number "AB-12".
        // Attachments are searched by base name only, not by folder.
        return hay.any { it.contains(q, ignoreCase = true) }
    }

    fun apply(
        orders: List<LocalOrder>,
        filter: BoardFilter,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<LocalOrder> {
        // A period of N days keeps orders created on or after today minus N days. Seven days keeps
        // an order from seven days ago and drops one from eight. A null period applies no limit.
        val today = day(now, zone)
        val filtered =
            orders.filter { order ->
                matches(order, filter.query) &&
                    (filter.group == null || officeGroup(order) == filter.group) &&
                    (filter.customer.isBlank() || order.company.equals(filter.customer, ignoreCase = true)) &&
                    (!filter.overdueOnly || isOverdue(order, now, zone)) &&
                    (
                        filter.period.days == null ||
                            !day(order.createdAt, zone)
                                .isBefore(today.minusDays(filter.period.days.toLong()))
                    )
            }
        return when (filter.sort) {
            // false sorts before true, so open orders come before DONE and overdue before on-time.
            // Ties go by group order, then newest first.
            BoardSort.PRIORITY ->
                filtered.sortedWith(
                    compareBy<LocalOrder> { officeGroup(it) == OfficeGroup.DONE }
                        .thenBy { !isOverdue(it, now, zone) }
                        .thenBy { officeGroup(it).ordinal }
                        .thenByDescending { it.createdAt },
                )
            // Newest creation time first, ignoring group and deadlines.
            BoardSort.RECEIVED -> filtered.sortedByDescending { it.createdAt }
            // Group declaration order, then newest first within each group.
            BoardSort.STATUS ->
                filtered.sortedWith(
                    compareBy<LocalOrder> { officeGroup(it).ordinal }.thenByDescending { it.createdAt },
                )
        }
    }

    /** Zählungen je Bürogruppe und der überfälligen Aufträge. */
    fun counts(
        orders: List<LocalOrder>,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): Map<String, Int> =
        OfficeGroup.entries.associate { group -> group.name to orders.count { officeGroup(it) == group } } +
            ("OVERDUE" to orders.count { isOverdue(it, now, zone) })

    /**
     * Optional query and workshop group filter, then sorted by TechGroup declaration order and
     * newest first.
     */
    fun techQueue(
        orders: List<LocalOrder>,
        query: String = "",
        group: TechGroup? = null,
    ): List<LocalOrder> =
        orders
            .filter { matches(it, query) && (group == null || techGroup(it) == group) }
            .sortedWith(compareBy<LocalOrder> { techGroup(it).ordinal }.thenByDescending { it.createdAt })

    /** Meldungen je Anfrage zusammenfassen, neueste zuerst. */
    fun noticesByRequest(notices: List<ShopNotice>): List<Pair<ShopNotice, List<ShopNotice>>> =
        notices
            .groupBy { it.orderId.ifBlank { it.id } }
            .values
            .map { group -> group.sortedByDescending { it.createdAt } }
            .map { sorted -> sorted.first() to sorted.drop(1) }
            .sortedByDescending { it.first.createdAt }

    /**
     * Event names are compared exactly and are case-sensitive. isNew requires every log entry to
     * be in this set, so an empty log passes. responsible skips these events.
     */
    private val arrivalEvents = setOf("Angebot angefordert", "Direktauftrag des Kunden")
}
