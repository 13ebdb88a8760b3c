/*
 * Decides whether an order's add-on work is ready: blockers collects German messages for unpriced,
 * unconfirmed or unscheduled selections, addOnOnlySettled needs a complete quote with none, and
 * offeredLines keeps priced, confirmed lines.
 */
package com.selnotra.app.domain

object AddOnGate {
    fun addOnOnlySettled(order: LocalOrder): Boolean =
        AddOnRequests.isAddOnOnly(order) && order.addOns.quote?.complete == true &&
            blockers(order.addOns, order.addOns.quote).isEmpty()

    fun blockers(order: AddOnOrder, quote: AddOnQuote?): List<String> {
        // An order with no selections is never blocked, even without a quote.
        if (order.isEmpty) return emptyList()
        if (quote == null) return listOf("Zusatzbearbeitungen sind nicht kalkuliert.")
        return buildList {
            order.selections.forEach { selection ->
                val line = quote.lines.firstOrNull { it.serviceId == selection.serviceId }
                val review = order.review(selection.serviceId)
                val serviceName = line?.name ?: selection.serviceId
                if (review.state != AddOnReviewState.REJECTED) {
                    // Only the first failing condition is reported per selection; for example, an
                    // unpriced line whose review is pending yields only the price message.
                    when {
                        line == null -> add("$serviceName: nicht kalkuliert.")
                        line.state != AddOnLineState.PRICED -> add("$serviceName: ${line.messages.firstOrNull() ?: "nicht kalkulierbar"}")
                        review.state != AddOnReviewState.CONFIRMED -> add("$serviceName: technische Prüfung offen.")
                    }
                    // A missing working-day count is reported in addition to any message from the
                    // when, so one selection can give two entries.
                    if (line?.extraWorkingDays == null && review.state != AddOnReviewState.REJECTED) {
                        add("$serviceName: Bearbeitungszeit fehlt.")
                    }
                }
            }
            if (quote.scheduleProblem.isNotBlank()) add(quote.scheduleProblem)
        }.distinct()
    }

    fun offeredLines(order: AddOnOrder, quote: AddOnQuote?): List<AddOnLine> =
        quote?.lines.orEmpty().filter { line ->
            line.state == AddOnLineState.PRICED &&
                order.review(line.serviceId).state == AddOnReviewState.CONFIRMED
        }

    /**
     * COMBINATION is required only when more than one service is selected.
     */
    fun requiredChecks(order: AddOnOrder): Set<AddOnReviewCheck> =
        AddOnReviewCheck.values()
            .filterNot { it == AddOnReviewCheck.COMBINATION && order.selections.size <= 1 }
            .toSet()
}
