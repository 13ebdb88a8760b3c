package com.selnotra.app.domain

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Decisions of the order gate. */
object OrderFlow {

    // ------------------------------------------------------------------
    // User-facing German texts.
    // ------------------------------------------------------------------

    const val NOT_AN_ORDER =
        "Keine Fertigung: Das ist noch kein Kundenauftrag. Er entsteht erst " +
            "durch Direktauftrag, angenommenes Angebot oder einen vom Betrieb " +
            "erfassten Auftrag."

    const val NOT_RELEASED: String = "Keine Fertigung: Die technische Freigabe fehlt."

    const val PRICE_PENDING =
        "Keine Fertigung: Der Preis nach der technischen Pr\u00fcfung ist h\u00f6her als beauftragt. " +
            "Die Freigabe des Kunden fehlt."

    const val IS_CANCELLED: String = "Der Auftrag ist storniert."

    const val NO_EVIDENCE =
        "Bitte angeben, welche Best\u00e4tigung des Kunden vorliegt " +
            "(z. B. Datum und Inhalt des Anrufs, der E-Mail oder des Briefes)."

    const val ALREADY_ORDER: String = "Das ist bereits ein Kundenauftrag."

    const val NO_REASON: String = "Bitte einen Grund f\u00fcr die Stornierung angeben."

    const val ALREADY_DELIVERED: String = "Ein gelieferter Auftrag kann nicht storniert werden."

    const val WRONG_STEP: String = "Dieser Statuswechsel ist nicht zul\u00e4ssig."

    const val NOT_CONFIRMED: String = "Bitte die Bestellung ausdr\u00fccklich best\u00e4tigen."

    const val NO_REVISION_TEXT: String =
        "Bitte beschreiben, was am Angebot ge\u00e4ndert werden soll."

    /** Prefix that marks a rejection reason as a revision request. */
    const val REVISION_MARK = "Überarbeitung angefordert: "

    /** Maps a message to a stable error code; unknown messages count as an invalid transition. */
    fun code(message: String?): String = codes[message] ?: "invalid_transition"

    /**
     * The keys are the exact message texts, so code() only finds a code when a failure message
     * matches character for character. The actor_missing key must stay identical to the literal
     * failure text in recordedOrder.
     */
    val codes: Map<String, String> = mapOf(
        NOT_AN_ORDER to "not_an_order",
        NOT_RELEASED to "not_released",
        PRICE_PENDING to "price_approval_missing",
        IS_CANCELLED to "order_cancelled",
        NO_EVIDENCE to "evidence_missing",
        ALREADY_ORDER to "already_an_order",
        NO_REASON to "reason_missing",
        ALREADY_DELIVERED to "already_delivered",
        WRONG_STEP to "invalid_transition",
        NOT_CONFIRMED to "confirmation_missing",
        "Der erfassende Mitarbeiter fehlt." to "actor_missing",
        NO_REVISION_TEXT to "revision_text_missing",
    )

    // ------------------------------------------------------------------
    // Log event texts.
    // ------------------------------------------------------------------

    object Events {
        const val QUOTE_REQUESTED = "Angebot angefordert"
        const val DIRECT_ORDER = "Direktauftrag des Kunden"
        const val MANUAL_ORDER = "Kundenauftrag vom Betrieb erfasst"
        const val OFFER_ACCEPTED = "Angebot angenommen"
        const val OFFER_REJECTED = "Angebot abgelehnt"
        const val REVISION_REQUESTED = "Überarbeitung angefordert"
        const val TECHNICAL_RELEASE = "Technisch freigegeben"
        const val RELEASE_WITHDRAWN = "Technische Freigabe zurückgenommen"
        const val PRICE_APPROVED = "Preisänderung vom Kunden freigegeben"
        const val STATUS_CHANGED = "Status geändert"
        const val CANCELLED = "Storniert"
        const val LEGACY = "Altbestand: vor dem 13.11.2026 angelegt"
        const val OFFER_CREATED = "Angebot erstellt"
        const val OFFER_PUBLISHED = "Angebot an den Kunden übertragen"
    }

    // ------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------

    /** Whether the order counts as a customer order (commissioned or already in production). */
    fun isOrder(order: LocalOrder): Boolean =
        order.commerce.cancelledAt == 0L &&
            (order.commerce.commissionedAt > 0 ||
                order.status == OrderStatus.PRODUCTION ||
                order.status == OrderStatus.READY ||
                order.status == OrderStatus.SHIPPED)

    fun isCancelled(order: LocalOrder) = order.commerce.cancelledAt > 0

    /** True while the released price exceeds the commissioned or approved price. */
    fun priceApprovalPending(order: LocalOrder): Boolean {
        val c = order.commerce
        if (c.commissionedAt == 0L || c.releasedGrossCents <= 0) return false
        // Example: commissioned 10000, approved 0 and released 12000 gives true. Once
        // approvedPriceCents is 12000 it is false again. A released price of 0 or less means no
        // price was released and never blocks.
        return c.releasedGrossCents > maxOf(c.commissionedGrossCents, c.approvedPriceCents)
    }

    /**
     * Whether an offer is currently open for the customer.
     *
     * With a server request, the latest created offer counts as sent only once it
     * was published afterwards.
     */
    fun offerSent(order: LocalOrder): Boolean {
        if (order.offerVersions.isEmpty()) return false
        val log = order.commerce.log
        val lastCreated = log.indexOfLast { it.event == Events.OFFER_CREATED }
        if (order.serverRequestId.isBlank() || lastCreated < 0) {
            // Without a server request or a recorded creation the offer counts as sent.
            return true
        }
        // indexOfLast gives -1 when nothing matches, so with no publication the result is false.
        // Example: a log of created, published, created gives lastCreated 2 and lastPublished 1,
        // so the newer version is not yet open.
        val lastPublished = log.indexOfLast { it.event == Events.OFFER_PUBLISHED }
        // Open only once published after the latest creation.
        return lastPublished > lastCreated
    }

    /** The stage of [order], with [offerOpen] telling whether an offer is open. */
    fun stage(order: LocalOrder, offerOpen: Boolean = offerSent(order)): OrderStage {
        val c = order.commerce
        // Cancellation outranks every status, and the production statuses outrank any
        // commissioning or offer data.
        if (c.cancelledAt > 0) return OrderStage.CANCELLED
        when (order.status) {
            OrderStatus.SHIPPED -> return OrderStage.DELIVERED
            OrderStatus.READY -> return OrderStage.FINISHED
            OrderStatus.PRODUCTION -> return OrderStage.PRODUCTION
            else -> Unit
        }
        // For commissioned orders the offer decision is not consulted, and a pending price raise
        // is checked before the release.
        if (c.commissionedAt > 0) {
            if (priceApprovalPending(order)) return OrderStage.PRICE_APPROVAL
            return if (order.technicallyApproved && order.status == OrderStatus.RELEASED)
                OrderStage.RELEASED else OrderStage.COMMISSIONED
        }
        return when {
            // A rejection or revision outranks an open offer, so a published offer that was
            // rejected shows as rejected until offerRevised clears the decision.
            c.offerDecision == "REVISION" -> OrderStage.REVISION_REQUESTED
            c.offerDecision == "REJECTED" -> OrderStage.OFFER_REJECTED
            offerOpen -> OrderStage.OFFER_SENT
            order.offerVersions.isNotEmpty() -> OrderStage.OFFER_IN_PROGRESS
            // REQUEST applies only while the status is REQUESTED without a technical approval. Any
            // other order without an offer falls back to OFFER_IN_PROGRESS.
            order.status == OrderStatus.REQUESTED && !order.technicallyApproved ->
                OrderStage.REQUEST
            else -> OrderStage.OFFER_IN_PROGRESS
        }
    }

    // ------------------------------------------------------------------
    // Events
    // ------------------------------------------------------------------

    private fun log(
        order: LocalOrder,
        now: Long,
        actor: String,
        event: String,
        from: OrderStage,
        to: OrderStage,
        note: String = "",
    ): List<StatusLogEntry> = order.commerce.log +
        StatusLogEntry(
            atEpochMs = now,
            actor = actor.ifBlank { "System" },
            event = event,
            from = from.label,
            to = to.label,
            note = note.take(500),
        )

    /**
     * log() replaces a blank actor with "System" and cuts every note to 500 characters.
     */
    private fun with(
        order: LocalOrder,
        now: Long,
        actor: String,
        event: String,
        note: String = "",
        change: (OrderCommerce) -> OrderCommerce,
        statusChange: (LocalOrder) -> LocalOrder = { it },
    ): LocalOrder {
        val from = stage(order)
        // The change is applied to commerce before statusChange runs. Any log the change sets is
        // dropped, because the new entry is appended to the log of the incoming order. Both stages
        // come from stage() with its default offerSent, so the entry records the move from the old
        // stage to the new one.
        val updated = statusChange(order.copy(commerce = change(order.commerce)))
        return updated.copy(
            commerce = updated.commerce.copy(log = log(order, now, actor, event, from, stage(updated), note)),
        )
    }

    /** The customer asked for a quote; nothing is committed yet. */
    fun quoteRequested(order: LocalOrder, now: Long, actor: String): LocalOrder =
        with(order, now, actor, Events.QUOTE_REQUESTED, change = { it.copy(intent = "QUOTE") })

    /**
     * The customer orders directly in the app. [confirmed] must be true. With
     * [binding] the price is final, otherwise it is a guide price subject to the
     * technical check. [shown] is the confirmation text shown to the customer;
     * when present it is recorded together with the amount.
     */
    fun directOrder(
        order: LocalOrder,
        now: Long,
        customer: String,
        confirmed: Boolean,
        grossCents: Long,
        binding: Boolean,
        shown: OrderConfirmationTexts.Shown? = null,
    ): Result<LocalOrder> {
        if (!confirmed) return Result.failure(IllegalStateException(NOT_CONFIRMED))
        if (isCancelled(order)) return Result.failure(IllegalStateException(IS_CANCELLED))
        // An existing order keeps its first commissioning.
        if (order.commerce.commissionedAt > 0) return Result.failure(IllegalStateException(ALREADY_ORDER))
        // The evidence text depends only on binding.
        val evidence = if (binding) "Bestellung in der App bestätigt, Preis verbindlich"
        else "Bestellung in der App bestätigt, Richtpreis unter Vorbehalt der technischen Prüfung"
        // A negative grossCents is stored as 0 both in the record and in the commissioned price.
        return Result.success(
            with(order, now, customer, Events.DIRECT_ORDER, change = { c ->
                // The record keeps the amount at this moment.
                val record = shown?.let {
                    // The record is added only when shown is present; otherwise listOfNotNull adds
                    // nothing.
                    ConfirmationRecord(
                        kind = "DIRECT_ORDER", textId = it.id, textSha256 = it.sha256,
                        text = it.text, atEpochMs = now, grossCents = grossCents.coerceAtLeast(0),
                    )
                }
                c.copy(
                    intent = "DIRECT",
                    commissionedAt = now,
                    channel = "CUSTOMER_APP",
                    commissionedBy = customer,
                    evidence = evidence,
                    commissionedGrossCents = grossCents.coerceAtLeast(0),
                    commissionedPriceBinding = binding,
                    confirmations = c.confirmations + listOfNotNull(record),
                )
            }),
        )
    }

    /** The shop records an order received outside the app, with evidence. */
    fun recordedOrder(
        order: LocalOrder,
        now: Long,
        employee: String,
        channel: CommissionChannel,
        evidence: String,
        grossCents: Long,
        binding: Boolean,
    ): Result<LocalOrder> {
        // Only channels recorded by the shop are accepted here.
        if (!channel.recordedByShop) return Result.failure(IllegalArgumentException(WRONG_STEP))
        // Checks run in this order: channel, evidence, employee, cancellation, existing order.
        if (evidence.isBlank()) return Result.failure(IllegalArgumentException(NO_EVIDENCE))
        if (employee.isBlank()) return Result.failure(IllegalArgumentException("Der erfassende Mitarbeiter fehlt."))
        if (isCancelled(order)) return Result.failure(IllegalStateException(IS_CANCELLED))
        if (order.commerce.commissionedAt > 0) return Result.failure(IllegalStateException(ALREADY_ORDER))
        // The log note keeps the full trimmed evidence, while commissionNote caps it at 500
        // characters.
        return Result.success(
            with(
                order, now, employee, Events.MANUAL_ORDER,
                note = "${channel.label}: ${evidence.trim()}",
                change = { c ->
                    c.copy(
                        // An existing intent is kept.
                        intent = c.intent.ifBlank { "MANUAL" },
                        commissionedAt = now,
                        channel = channel.name,
                        commissionedBy = employee,
                        evidence = "Vom Betrieb erfasst (${channel.label}): ${evidence.trim().take(500)}",
                        commissionedGrossCents = grossCents.coerceAtLeast(0),
                        commissionedPriceBinding = binding,
                    )
                },
            ),
        )
    }

    /** The customer accepts the current version of the quote. */
    fun offerAccepted(
        order: LocalOrder,
        now: Long,
        customer: String,
        offerRef: String,
        grossCents: Long,
        shown: OrderConfirmationTexts.Shown? = null,
    ): LocalOrder {
        val c = order.commerce
        // A cancelled order is returned as is, without a log entry or confirmation record.
        if (isCancelled(order)) return order // a cancelled order cannot be commissioned

        // The shown acceptance text, if any, is recorded with the amount and the offer.
        val record = shown?.let {
            ConfirmationRecord(
                kind = "OFFER_ACCEPTED", textId = it.id, textSha256 = it.sha256,
                text = it.text, atEpochMs = now, grossCents = grossCents, offerRef = offerRef,
            )
        }
        val confirmations = listOfNotNull(record)
        // Accepting the same offerRef a second time returns the order unchanged, with no new log
        // entry.
        if (c.commissionedAt > 0) {
            // An existing order only records the accepted price; its commissioning stays.
            if (c.offerDecision == "ACCEPTED" && c.offerDecisionRef == offerRef) return order
            // approvedPriceCents never goes down. The evidence is replaced only when the accepted
            // amount exceeds the higher of the commissioned and approved prices. Example:
            // commissioned 10000, approved 0 and accepted 11000 set approved to 11000 with new
            // evidence, while accepting 9000 keeps both.
            return with(order, now, customer, Events.OFFER_ACCEPTED, note = offerRef, change = { oc ->
                oc.copy(
                    approvedPriceCents = maxOf(oc.approvedPriceCents, grossCents),
                    priceApprovalEvidence = if (grossCents > maxOf(oc.commissionedGrossCents, oc.approvedPriceCents))
                        "Angebot $offerRef angenommen" else oc.priceApprovalEvidence,
                    offerDecision = "ACCEPTED",
                    offerDecisionRef = offerRef,
                    confirmations = oc.confirmations + confirmations,
                )
            })
        }
        // If a released price already exists, it is set to the accepted amount, so
        // priceApprovalPending is false right after acceptance. Example: released 12000 and
        // accepted 12500 give released and commissioned prices of 12500.
        return with(order, now, customer, Events.OFFER_ACCEPTED, note = offerRef, change = { oc ->
            oc.copy(
                intent = oc.intent.ifBlank { "QUOTE" },
                commissionedAt = now,
                channel = "OFFER_ACCEPTED",
                commissionedBy = customer,
                evidence = "Angebot $offerRef vom Kunden angenommen",
                commissionedGrossCents = grossCents,
                commissionedPriceBinding = true,
                releasedGrossCents = if (oc.releasedGrossCents > 0) grossCents else oc.releasedGrossCents,
                offerDecision = "ACCEPTED",
                offerDecisionRef = offerRef,
                confirmations = oc.confirmations + confirmations,
            )
        })
    }

    /**
     * The customer asks for a revision of the offer. The wish must not be blank; it
     * is recorded as a rejection reason marked with [REVISION_MARK].
     */
    fun revisionRequested(
        order: LocalOrder,
        now: Long,
        customer: String,
        offerRef: String,
        wish: String,
    ): Result<LocalOrder> {
        // A blank wish fails before anything is logged. The trimmed wish gets REVISION_MARK so
        // that offerRejected records it as a revision.
        if (wish.isBlank()) return Result.failure(IllegalArgumentException(NO_REVISION_TEXT))
        return Result.success(
            offerRejected(
                order, now, customer, offerRef,
                reason = REVISION_MARK + wish.trim(),
            ),
        )
    }

    /**
     * The customer rejects an offer. Without a confirmed order this leaves no
     * order behind; a confirmed order is never destroyed.
     */
    fun offerRejected(
        order: LocalOrder,
        now: Long,
        customer: String,
        offerRef: String,
        reason: String,
        shown: OrderConfirmationTexts.Shown? = null,
    ): LocalOrder {
        // The decision comes from the reason text alone: any reason starting with REVISION_MARK
        // counts as a revision request.
        val revision = reason.startsWith(REVISION_MARK)
        val decision = if (revision) "REVISION" else "REJECTED"
        val event = if (revision) Events.REVISION_REQUESTED else Events.OFFER_REJECTED
        // Repeating the same decision for the same offerRef changes nothing. This check runs
        // before the commissioned and cancelled checks, so a repeat adds no log entry there
        // either.
        if (order.commerce.offerDecision == decision &&
            order.commerce.offerDecisionRef == offerRef
        ) return order
        if (order.commerce.commissionedAt <= 0 && !isCancelled(order)) {
            // The shown text, if any, is recorded with the decision.
            val record = shown?.let {
                ConfirmationRecord(
                    kind = if (revision) "OFFER_REVISION" else "OFFER_REJECTED",
                    textId = it.id, textSha256 = it.sha256, text = it.text,
                    atEpochMs = now, grossCents = 0, offerRef = offerRef,
                )
            }
            val confirmations = listOfNotNull(record)
            // The note drops REVISION_MARK, so it holds the offerRef followed by the wish or
            // reason.
            return with(
                order, now, customer, event,
                note = "$offerRef ${reason.removePrefix(REVISION_MARK)}".trim(),
                change = { oc ->
                    oc.copy(
                        offerDecision = decision,
                        offerDecisionRef = offerRef,
                        confirmations = oc.confirmations + confirmations,
                    )
                },
            )
        }
        // A rejection of an already confirmed or cancelled order is only logged.
        return order.copy(
            commerce = order.commerce.copy(
                log = log(
                    order, now, customer, event,
                    stage(order), stage(order),
                    note = "$offerRef – der bestehende Auftrag bleibt unverändert",
                ),
            ),
        )
    }

    /**
     * Records a newly saved offer version. The stage before is taken without the
     * newest version, the stage after with the creation already in the log.
     */
    fun offerCreated(order: LocalOrder, now: Long, actor: String, offerRef: String): LocalOrder {
        // Without the newest offer version.
        val before = order.copy(offerVersions = order.offerVersions.dropLast(1))
        // marked is used only to compute the stage after. With a server request, its newest
        // creation entry has no later publication, so offerSent is false for it. The returned
        // order carries a single creation entry, written by log() with both stage labels.
        val marked = order.copy(
            commerce = order.commerce.copy(
                log = order.commerce.log + StatusLogEntry(
                    atEpochMs = now,
                    actor = actor.ifBlank { "System" },
                    event = Events.OFFER_CREATED,
                    from = "",
                    to = "",
                    note = offerRef,
                ),
            ),
        )
        return order.copy(
            commerce = order.commerce.copy(
                log = log(order, now, actor, Events.OFFER_CREATED, stage(before), stage(marked), offerRef),
            ),
        )
    }

    /**
     * Records that the offer was handed to the customer; recording the same
     * offer twice changes nothing.
     */
    fun offerPublished(order: LocalOrder, now: Long, actor: String, offerRef: String): LocalOrder {
        // Duplicates are detected through the note, so publishing the same offerRef again adds
        // nothing, while a different ref gets its own entry.
        if (order.commerce.log.any {
                it.event == Events.OFFER_PUBLISHED && it.note == offerRef
            }
        ) return order
        // Both the from and to labels use the stage before this entry is added.
        return order.copy(
            commerce = order.commerce.copy(
                log = log(order, now, actor, Events.OFFER_PUBLISHED, stage(order), stage(order), offerRef),
            ),
        )
    }

    /** An order without a commissioning record that already reached production. */
    fun isLegacyOrder(order: LocalOrder): Boolean =
        order.commerce.commissionedAt == 0L && isOrder(order)

    /**
     * The offer content changed: a rejection or revision request on an
     * uncommissioned order is cleared so the offer can be answered again.
     */
    fun offerRevised(order: LocalOrder): LocalOrder {
        // Only uncommissioned orders are reset; an accepted decision stays as it is. No log entry
        // is written.
        if ((order.commerce.commissionedAt == 0L) &&
            order.commerce.offerDecision in setOf("REJECTED", "REVISION")
        ) {
            return order.copy(
                commerce = order.commerce.copy(offerDecision = "", offerDecisionRef = ""),
            )
        }
        return order
    }

    // ------------------------------------------------------------------
    // Machine gate
    // ------------------------------------------------------------------

    /** Records the technical release with its gross price and logs a price raise. */
    fun technicallyReleased(
        before: LocalOrder,
        released: LocalOrder,
        now: Long,
        actor: String,
        releasedGrossCents: Long,
    ): LocalOrder {
        val from = stage(before)
        // A negative price is stored as 0, which priceApprovalPending treats as no released price.
        // The log is rebuilt from the log of before, so entries present only on released are not
        // kept.
        val priced = released.copy(
            commerce = released.commerce.copy(releasedGrossCents = releasedGrossCents.coerceAtLeast(0)),
        )
        // The note compares against the higher of the commissioned and approved prices, the same
        // bound priceApprovalPending uses.
        val note = if (priceApprovalPending(priced))
            "Preis ${QuoteCalculator.euro(releasedGrossCents)} höher als beauftragt (${QuoteCalculator.euro(
                maxOf(priced.commerce.commissionedGrossCents, priced.commerce.approvedPriceCents),
            )})"
        else ""
        return priced.copy(
            commerce = priced.commerce.copy(
                log = log(before, now, actor, Events.TECHNICAL_RELEASE, from, stage(priced), note),
            ),
        )
    }

    /** Logs the withdrawal of a technical release that had been given. */
    fun releaseWithdrawn(before: LocalOrder, withdrawn: LocalOrder, now: Long, actor: String): LocalOrder {
        // Without a prior technical release nothing is logged and withdrawn is returned unchanged.
        if (!before.technicallyApproved) return withdrawn
        return withdrawn.copy(
            commerce = withdrawn.commerce.copy(
                log = log(before, now, actor, Events.RELEASE_WITHDRAWN, stage(before), stage(withdrawn)),
            ),
        )
    }

    /** The shop records a customer approval of the raised price received elsewhere. */
    fun priceApproved(
        order: LocalOrder,
        now: Long,
        employee: String,
        channel: CommissionChannel,
        evidence: String,
    ): Result<LocalOrder> {
        if (!priceApprovalPending(order)) return Result.failure(IllegalStateException(WRONG_STEP))
        if (evidence.isBlank()) return Result.failure(IllegalArgumentException(NO_EVIDENCE))
        if (!channel.recordedByShop) return Result.failure(IllegalArgumentException(WRONG_STEP))
        // Setting the approved price to the released price makes priceApprovalPending false
        // afterwards.
        val approved = order.commerce.releasedGrossCents
        return Result.success(
            with(
                order, now, employee, Events.PRICE_APPROVED,
                note = "${channel.label}: ${evidence.trim()}",
                change = { c ->
                    c.copy(
                        approvedPriceCents = approved,
                        priceApprovalEvidence = "Vom Betrieb erfasst (${channel.label}): ${evidence.trim().take(500)}",
                    )
                },
            ),
        )
    }

    /**
     * The customer approves the raised price in the app. [confirmed] must be true
     * and [shown], the text shown to the customer, must be present.
     */
    fun priceApprovedByCustomer(
        order: LocalOrder,
        now: Long,
        customer: String,
        confirmed: Boolean,
        grossCents: Long,
        shown: OrderConfirmationTexts.Shown?,
    ): Result<LocalOrder> {
        if (!priceApprovalPending(order)) return Result.failure(IllegalStateException(WRONG_STEP))
        // Unlike priceApproved, this path requires the shown text, which is stored as a
        // PRICE_CHANGE record.
        if (!confirmed || shown == null) return Result.failure(IllegalStateException(NOT_CONFIRMED))
        // The confirmed amount must equal releasedGrossCents exactly, in cents; any other amount
        // fails with WRONG_STEP.
        val approved = order.commerce.releasedGrossCents
        // The confirmed amount must match the released price.
        if (grossCents != approved) return Result.failure(IllegalStateException(WRONG_STEP))
        return Result.success(
            with(
                order, now, customer, Events.PRICE_APPROVED,
                note = "In der App bestätigt: ${QuoteCalculator.euro(approved)}",
                change = { c ->
                    c.copy(
                        approvedPriceCents = approved,
                        priceApprovalEvidence = "Vom Kunden in der App bestätigt: ${QuoteCalculator.euro(approved)}",
                        confirmations = c.confirmations + ConfirmationRecord(
                            kind = "PRICE_CHANGE", textId = shown.id, textSha256 = shown.sha256,
                            text = shown.text, atEpochMs = now, grossCents = approved,
                        ),
                    )
                },
            ),
        )
    }

    /** The reason that forbids a status change; null means it may happen. */
    fun blocker(order: LocalOrder, to: OrderStatus): String? {
        if (isCancelled(order)) return IS_CANCELLED
        // Production may only start from REQUESTED, REVIEW or RELEASED; from any other status the
        // request falls through to WRONG_STEP below.
        if (to == OrderStatus.PRODUCTION &&
            order.status in setOf(OrderStatus.REQUESTED, OrderStatus.REVIEW, OrderStatus.RELEASED)
        ) {
            // The branches are tried in order: commissioning, then the add-on case, then the
            // release. A pending price raise blocks either allowed path.
            return when {
                order.commerce.commissionedAt == 0L && !isLegacyOrder(order) -> NOT_AN_ORDER
                // Add-on-only work may start once the add-on is settled.
                AddOnGate.addOnOnlySettled(order) ->
                    if (priceApprovalPending(order)) PRICE_PENDING else null
                // A full release needs both the technical approval and the status RELEASED.
                order.technicallyApproved && order.status == OrderStatus.RELEASED ->
                    if (priceApprovalPending(order)) PRICE_PENDING else null
                else -> NOT_RELEASED
            }
        }
        // Otherwise only production -> ready -> shipped.
        if (to == OrderStatus.READY && order.status == OrderStatus.PRODUCTION) return null
        if (to == OrderStatus.SHIPPED && order.status == OrderStatus.READY) return null
        // Every other pair of statuses is refused, including a move to the same status or
        // backwards.
        return WRONG_STEP
    }

    /** Fails when the target would break the gate. */
    fun advance(order: LocalOrder, to: OrderStatus, now: Long, actor: String): Result<LocalOrder> {
        blocker(order, to)?.let { return Result.failure(IllegalStateException(it)) }
        return Result.success(
            with(
                order, now, actor, Events.STATUS_CHANGED,
                change = { it },
                statusChange = { it.copy(status = to) },
            ),
        )
    }

    /** Cancels an order without deleting anything; a delivered order cannot be cancelled. */
    fun cancel(order: LocalOrder, now: Long, actor: String, reason: String): Result<LocalOrder> {
        // Checks run in this order, so an already cancelled order reports IS_CANCELLED even when
        // it is shipped or the reason is blank.
        if (isCancelled(order)) return Result.failure(IllegalStateException(IS_CANCELLED))
        if (order.status == OrderStatus.SHIPPED) return Result.failure(IllegalStateException(ALREADY_DELIVERED))
        // The record text is built only after all checks pass. Its time uses the system default
        // time zone, so the same instant can read differently depending on the device setting.
        if (reason.isBlank()) return Result.failure(IllegalArgumentException(NO_REASON))
        // Cancellation record: number, time, actor, reason.
        val record = OrderConfirmationTexts.german(
            "CANCEL_RECORD_V1",
            order.requestNumber.ifBlank { order.id },
            Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")),
            actor.ifBlank { "Betrieb" },
            reason.trim().take(500),
        )
        // Nothing is deleted: once cancelledAt is set, isOrder and occupiesMachines become false.
        // The log note keeps the trimmed reason, cut to 500 characters by log().
        return Result.success(
            with(
                order, now, actor, Events.CANCELLED,
                note = reason.trim(),
                change = { c ->
                    c.copy(
                        cancelledAt = now,
                        cancelReason = reason.trim().take(500),
                        confirmations = c.confirmations + ConfirmationRecord(
                            kind = "CANCELLED", textId = record.id, textSha256 = record.sha256,
                            text = record.text, atEpochMs = now, grossCents = 0,
                        ),
                    )
                },
            ),
        )
    }

    /** Production and the released queue both occupy the machine. */
    fun occupiesMachines(order: LocalOrder): Boolean =
        isOrder(order) && (
            order.status == OrderStatus.PRODUCTION ||
                (order.status == OrderStatus.RELEASED && order.technicallyApproved)
            )

    /** A short account of how the order came to exist, for the detail view. */
    fun commissionLine(order: LocalOrder): String {
        val c = order.commerce
        if (c.commissionedAt == 0L) return ""
        // An unknown channel name is shown as stored. Blank parts are left out, so an order
        // without commissionedBy shows only the channel.
        val channel = CommissionChannel.of(c.channel)?.label ?: c.channel
        return listOf(channel, c.commissionedBy).filter { it.isNotBlank() }.joinToString(" \u00b7 ")
    }
}
