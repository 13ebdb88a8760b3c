package com.selnotra.app.domain

import java.time.LocalDate

/**
 * Tier selection plus the customer's requested date, reconciled into one result.
 *
 * - An empty wish, or one equal to the chosen tier's date, yields the chosen
 *   tier's earliest date.
 * - Any other wish keeps the selected tier; the date is a request that is
 *   reachable exactly when it is not earlier than the tier's own estimate.
 *   Unreachable wishes get the earliest date and the released faster tiers
 *   that would still be on time.
 */
object DeliveryWish {
    enum class State { NONE, INVALID, REACHABLE, UNREACHABLE, NOT_COMPUTABLE }

    data class Option(
        val tier: DeliveryTier,
        val released: Boolean,
        val workingDays: Int?,
        val earliest: String,
    ) {
        val computable: Boolean get() = workingDays != null
    }

    data class Result(
        val state: State,
        val tier: DeliveryTier,
        val earliest: String,
        /** Message template; `{0}` is replaced by [messageArg] in [text]. */
        val message: String,
        val messageArg: String = "",
        val options: List<Option> = emptyList(),
        val suggestions: List<DeliveryTier> = emptyList(),
        val wish: String = "",
    ) {
        /**
         * INVALID and UNREACHABLE results block sending.
         */
        val sendable: Boolean
            get() = state == State.NONE || state == State.REACHABLE ||
                state == State.NOT_COMPUTABLE

        /** The wish when it is reachable, otherwise the earliest date. */
        val date: String get() = if (state == State.REACHABLE) wish else earliest

        val text: String get() = message.replace("{0}", messageArg)
    }

    const val REACHABLE_TEXT =
        "Ihr gewünschter Termin ist nach der aktuellen Berechnung erreichbar. Er bleibt " +
            "unverbindlich, bis der Betrieb ihn bestätigt."
    const val UNREACHABLE_TEXT =
        "Ihr gewünschter Termin ist nach der aktuellen Berechnung nicht erreichbar. Der " +
            "früheste voraussichtliche Termin ist der {0}."
    const val EARLIEST_TEXT =
        "Frühester voraussichtlicher Termin: {0}. Unverbindlich, bis der Betrieb ihn bestätigt."
    const val NOT_COMPUTABLE_TEXT =
        "Bearbeitungszeit ist nicht hinterlegt; der Termin wird bei der technischen Prüfung bestätigt."

    fun check(
        wish: String,
        chosen: DeliveryTier,
        released: (DeliveryTier) -> Boolean,
        workingDays: (DeliveryTier) -> Int?,
        today: LocalDate = LocalDate.now(),
        calendar: WorkCalendar = DeliveryDatePlanner.calendar,
    ): Result {
        val options = DeliveryTier.entries.map { option ->
            val days = workingDays(option)?.coerceAtLeast(1)
            // STANDARD counts as released whatever the callback says.
            val free = option == DeliveryTier.STANDARD || released(option)
            val earliest = days?.let {
                DeliveryDatePlanner.format(DeliveryDatePlanner.afterWorkingDays(it, today, calendar))
            }.orEmpty()
            Option(option, free, days, earliest)
        }
        val own = options.first { it.tier == chosen }
        val trimmed = wish.trim()
        val tierWish = trimmed.isNotEmpty() &&
            trimmed == DeliveryDatePlanner.dateFor(chosen, today, calendar)
        if (trimmed.isEmpty() || tierWish) {
            return if (own.computable) {
                Result(State.NONE, chosen, own.earliest, EARLIEST_TEXT, own.earliest, options)
            } else {
                Result(State.NOT_COMPUTABLE, chosen, "", NOT_COMPUTABLE_TEXT, "", options)
            }
        }
        val check = DeliveryDatePlanner.evaluate(trimmed, today, calendar)
        if (!check.valid) {
            // The evaluator's message has no placeholder argument, so text equals message.
            return Result(State.INVALID, chosen, own.earliest, check.message, "", options, wish = trimmed)
        }
        val ownDays = own.workingDays
            ?: return Result(State.NOT_COMPUTABLE, chosen, "", NOT_COMPUTABLE_TEXT, "", options, wish = trimmed)
        // Equal day counts are reachable: a wish 5 working days out meets a 5-day tier.
        if (check.workingDays >= ownDays) {
            return Result(State.REACHABLE, chosen, own.earliest, REACHABLE_TEXT, "", options, wish = trimmed)
        }
        // Released faster tiers that would still meet the wish, slowest first.
        val suggestions = options
            .filter {
                // Candidates must be released, computable, strictly faster than the chosen tier
                // and still on time; STANDARD and the chosen tier are never suggested.
                it.tier != chosen && it.tier != DeliveryTier.STANDARD && it.released &&
                    it.workingDays != null && it.workingDays < ownDays &&
                    check.workingDays >= it.workingDays
            }
            .sortedByDescending { it.workingDays }
            .map { it.tier }
        return Result(State.UNREACHABLE, chosen, own.earliest, UNREACHABLE_TEXT, own.earliest, options, suggestions, trimmed)
    }

    /** [check] driven by a quote draft. */
    fun partOrder(
        draft: QuoteDraft,
        rules: PricingRules,
        addOnQuote: AddOnQuote?,
        today: LocalDate = LocalDate.now(),
        calendar: WorkCalendar = DeliveryDatePlanner.calendar,
    ): Result = check(
        wish = draft.requestedDeliveryDate,
        chosen = draft.deliveryTier,
        released = rules::released,
        workingDays = { tier ->
            val partDays = DeliveryDatePlanner.tierDays(tier)
            addOnDays(draft.addOns, addOnQuote, partDays)?.let {
                // Part, add-on and handover days add up, e.g. 5 + 2 + 1 = 8 working days; unknown
                // add-on days make the whole tier not computable.
                partDays + it + rules.handoverDays(draft.handover)
            }
        },
        today = today,
        calendar = calendar,
    )

    /** [check] with per-tier add-on quotes. */
    fun ownParts(
        wish: String,
        addOns: AddOnOrder,
        handover: Handover,
        rules: PricingRules,
        quoteFor: (DeliveryTier) -> AddOnQuote,
        today: LocalDate = LocalDate.now(),
        calendar: WorkCalendar = DeliveryDatePlanner.calendar,
    ): Result {
        val quotes = DeliveryTier.entries.associateWith {
            // The chosen tier reuses the quote already on the order; other tiers are quoted fresh.
            if (it == addOns.tier && addOns.quote != null) addOns.quote else quoteFor(it)
        }
        return check(
            wish = wish,
            chosen = addOns.tier,
            released = { released(quotes.getValue(it)) },
            workingDays = { quotes.getValue(it).extraWorkingDays?.plus(rules.handoverDays(handover)) },
            today = today,
            calendar = calendar,
        )
    }

    /** A quote is released when it has lines and none of them is unavailable. */
    fun released(quote: AddOnQuote): Boolean =
        quote.lines.isNotEmpty() && quote.lines.none { it.state == AddOnLineState.NOT_AVAILABLE }

    /**
     * Extra add-on working days for [partDays] of part: the quote's own value
     * when it was planned for the same part days, the re-planned value otherwise.
     * Zero without add-ons, null when no quote or no extra days are known.
     */
    fun addOnDays(addOns: AddOnOrder, quote: AddOnQuote?, partDays: Int): Int? {
        // An empty add-on order adds no days, even without a quote.
        if (addOns.isEmpty) return 0
        val q = quote ?: return null
        val extra = q.extraWorkingDays ?: return null
        if (q.partDays == partDays) return extra
        // The "part" step is left out of the selection because part duration is passed separately
        // as partDays.
        val selected = q.steps.map { it.id }.filter { it != "part" }.toSet()
        // When re-planning gives no result or no extra days, the quote's own value is used.
        return AddOnNetwork.replan(q.steps, selected, partDays)?.extraWorkingDays ?: extra
    }
}
