/*
 * Translates between a local order and the server's connection state in both directions. `steps`
 * compares two local snapshots and builds an ordered list of `Step` actions for the server to
 * receive one after another. `applyServer` goes the other way and overlays a `ServerOrder` onto a
 * `LocalOrder`. Both rely on the order of the `production` stations and on the server step names
 * "PRODUCTION", "FINISHED" and "DELIVERED".
 */
package com.selnotra.app.domain

object OrderSync {

    /**
     * The list index defines station order for the advance loop. `RELEASED` at index 0 has no
     * `serverStep` entry, which works because that loop always starts one past the origin.
     */
    private val production = listOf(
        OrderStatus.RELEASED, OrderStatus.PRODUCTION, OrderStatus.READY, OrderStatus.SHIPPED,
    )

    // Lokale Produktionsstation → Schrittname des Servers.
    private val serverStep = mapOf(
        OrderStatus.PRODUCTION to "PRODUCTION",
        OrderStatus.READY to "FINISHED",
        OrderStatus.SHIPPED to "DELIVERED",
    )

    /**
     * Der vom Server gelieferte Verbindungsstand.
     */
    data class ServerOrder(
        val version: Int,
        val stage: String,
        val intent: String = "",
        val commissionedAt: Long = 0L,
        val channel: String = "",
        val commissionedBy: String = "",
        val evidence: String = "",
        val commissionedGrossCents: Long = 0L,
        val commissionedPriceBinding: Boolean = false,
        val technicalRelease: Boolean = false,
        val releasedGrossCents: Long = 0L,
        val approvedPriceCents: Long = 0L,
        val priceApprovalEvidence: String = "",
        val offerDecision: String = "",
        val offerDecisionRef: String = "",
        val production: String = "NONE",
        val cancelledAt: Long = 0L,
        val cancelReason: String = "",
        val log: List<StatusLogEntry> = emptyList(),
    )

    /**
     * A released order counts only with the technical approval flag set, while any later station
     * counts regardless of the flag. For example, `REVIEW` with `technicallyApproved` set is still
     * not released.
     */
    private fun released(order: LocalOrder): Boolean =
        (order.technicallyApproved && order.status == OrderStatus.RELEASED) ||
            order.status in setOf(OrderStatus.PRODUCTION, OrderStatus.READY, OrderStatus.SHIPPED)

    /**
     * Entfernt das vorangestellte Präfix bis einschließlich "): " aus dem
     * Beweishinweis; fehlt es, bleibt der Text unverändert.
     */
    private fun shopEvidence(prefixed: String): String =
        prefixed.substringAfter("): ", prefixed).trim()

    /**
     * Ein einzelner Schritt der Verbindung.
     */
    data class Step(val action: String, val fields: Map<String, Any>)

    /**
     * Was gegen den Verbindungsstand für den Server als Schnitte **getrennt**
     * nacheinander zu übertragen ist, in dieser Ordnung.
     */
    fun steps(before: LocalOrder, after: LocalOrder, staff: Boolean): List<Step> {
        // Every step below fires only on a difference between before and after, so two equal
        // snapshots yield an empty list.
        val b = before.commerce
        val a = after.commerce
        val out = mutableListOf<Step>()

        // Kunde: nur die eigene, neue Bestätigung einer Preiserhöhung.
        if (!staff) {
            // The customer may only send the newest `PRICE_CHANGE` confirmation, and only if the
            // approved price rose and that confirmation is not already in the old list.
            val confirmation =
                a.confirmations.lastOrNull { it.kind == "PRICE_CHANGE" }
            if (a.approvedPriceCents > b.approvedPriceCents && confirmation != null &&
                confirmation !in b.confirmations
            ) {
                out += Step(
                    "price-approval", buildMap {
                        put("confirmed", true)
                        put("approvedGrossCents", a.approvedPriceCents)
                        put("confirmationTextId", confirmation.textId)
                        put("confirmationTextSha256", confirmation.textSha256)
                    },
                )
            }
            // The early return limits non-staff callers to the price approval; recording, release,
            // advance and cancel are staff-only.
            return out
        }

        // Aufnahme durch den Betrieb.
        val channel = CommissionChannel.of(a.channel)
        // A record step is sent only on the first commissioning, from 0 to a positive timestamp.
        // It also needs a channel that `CommissionChannel.of` resolves and that is recorded by the
        // shop.
        if (b.commissionedAt == 0L && a.commissionedAt > 0L &&
            channel != null && channel.recordedByShop
        ) {
            out += Step(
                "record",
                mapOf(
                    "channel" to channel.name,
                    "evidence" to shopEvidence(a.evidence),
                    "grossCents" to a.commissionedGrossCents,
                    "priceBinding" to a.commissionedPriceBinding,
                ),
            )
        }

        // Freigabe, Rücknahme der Freigabe oder erneute Freigabe bei
        // geändertem Freigabepreis.
        val wasReleased = released(before)
        val isReleased = released(after)
        // The release step is sent only when the order lands exactly in `RELEASED`. A jump
        // straight into a production station is covered only by the add-on release further down.
        if (!wasReleased && isReleased && after.status == OrderStatus.RELEASED) {
            out += Step("release", mapOf("releasedGrossCents" to a.releasedGrossCents))
        } else if (wasReleased && !isReleased && before.status == OrderStatus.RELEASED) {
            out += Step("withdraw-release", emptyMap())
        } else if (wasReleased && isReleased && after.status == OrderStatus.RELEASED &&
            b.releasedGrossCents != a.releasedGrossCents
        ) {
            // A changed release price while `RELEASED` is sent as a withdrawal followed by a new
            // release, and this order must be kept.
            out += Step("withdraw-release", emptyMap())
            out += Step("release", mapOf("releasedGrossCents" to a.releasedGrossCents))
        }

        // Der akzeptierte Preis nach einer Änderung, vom Betrieb erfasst.
        if (a.approvedPriceCents > b.approvedPriceCents &&
            a.priceApprovalEvidence.startsWith("Vom Betrieb erfasst")
        ) {
            // The label is taken between the first "(" and the next ")". For example, "Vom Betrieb
            // erfasst (X): ok" gives "X". An unknown label falls back to `PHONE`.
            val label = a.priceApprovalEvidence.substringAfter("(").substringBefore(")")
            val channel = CommissionChannel.manual.firstOrNull { it.label == label }
                ?: CommissionChannel.PHONE
            out += Step(
                "price-approval",
                mapOf("channel" to channel.name, "evidence" to shopEvidence(a.priceApprovalEvidence)),
            )
        }

        // Reine Zusatzabrechnung: Die Freigabe wird beim Sprung in die
        // Produktion nachgeholt, ohne Freigabepreis mit dem Auftragspreis.
        val addOnRelease = !wasReleased &&
            after.status in production && before.status !in production &&
            AddOnGate.addOnOnlySettled(after)
        // This release must come before the advances. It uses the release price if positive,
        // otherwise the commissioned price, so 0 and 4990 give 4990.
        if (addOnRelease) {
            out += Step(
                "release",
                mapOf(
                    "releasedGrossCents" to
                        (a.releasedGrossCents.takeIf { it > 0L } ?: a.commissionedGrossCents),
                ),
            )
        }

        // Jede durchlaufene Produktionsstation wird einzeln gemeldet.
        val from = if (addOnRelease) 0 else production.indexOf(before.status)
        // When `before` is outside the station list, `from` is -1 and nothing advances unless the
        // add-on release forced it to 0. Moving backwards also produces no steps.
        val to = production.indexOf(after.status)
        if (from >= 0 && to > from) {
            // Each station is reported on its own. For example, `RELEASED` (0) to `READY` (2)
            // sends "PRODUCTION", then "FINISHED".
            for (i in from + 1..to) {
                out += Step("advance", mapOf("to" to serverStep.getValue(production[i])))
            }
        }

        // Cancel is sent only on the first cancellation, not when the reason changes later.
        if (b.cancelledAt == 0L && a.cancelledAt > 0L) {
            out += Step("cancel", mapOf("reason" to a.cancelReason))
        }
        // The resulting order is record, release changes, price approval, add-on release,
        // advances, cancel.
        return out
    }

    /**
     * Zieht den Verbindungsstand des Servers über den lokalen.
     *
     * Der Server ist die Wahrheit über Freigabe, Preis und Produktion. Ist sein
     * Log leer, bleibt der lokale.
     */
    fun applyServer(order: LocalOrder, server: ServerOrder): LocalOrder {
        val local = order.commerce

        // Unknown or "NONE" production values fall through to the release flag. Without that flag,
        // any released or producing local status drops back to `REVIEW`, while other statuses are
        // kept.
        val production =
            when (server.production) {
                "PRODUCTION" -> OrderStatus.PRODUCTION
                "FINISHED" -> OrderStatus.READY
                "DELIVERED" -> OrderStatus.SHIPPED
                else -> {
                    if (server.technicalRelease) OrderStatus.RELEASED else {
                        // Ohne Freigabe fällt ein freigegebener Auftrag zurück in die Prüfung.
                        if (order.status in setOf(OrderStatus.RELEASED, OrderStatus.PRODUCTION,
                                OrderStatus.READY, OrderStatus.SHIPPED)
                        ) OrderStatus.REVIEW else order.status
                    }
                }
            }

        // Most fields are overwritten with server values even when empty. Intent and the
        // commissioning person are kept locally when the server sends blanks, and the local log
        // survives an empty server log.
        val commerce = local.copy(
            intent = server.intent.ifBlank { local.intent },
            commissionedAt = server.commissionedAt,
            channel = server.channel,
            commissionedBy = server.commissionedBy.ifBlank { local.commissionedBy },
            evidence = server.evidence.ifBlank { if (server.commissionedAt > 0) local.evidence else "" },
            commissionedGrossCents = server.commissionedGrossCents,
            commissionedPriceBinding = server.commissionedPriceBinding,
            releasedGrossCents = server.releasedGrossCents,
            approvedPriceCents = server.approvedPriceCents,
            priceApprovalEvidence = server.priceApprovalEvidence.ifBlank {
                // With an approved price of 0 and blank server evidence, the local price evidence
                // is cleared instead of kept.
                if (server.approvedPriceCents > 0) local.priceApprovalEvidence else ""
            },
            offerDecision = server.offerDecision,
            offerDecisionRef = server.offerDecisionRef,
            cancelledAt = server.cancelledAt,
            cancelReason = server.cancelReason,
            log = server.log.ifEmpty { local.log },
            serverVersion = server.version,
        )

        // Any production value other than "NONE" counts as approved. For example, "FINISHED"
        // without `technicalRelease` gives approved, status `READY`.
        return order.copy(
            technicallyApproved = server.technicalRelease || server.production != "NONE",
            status = production,
            commerce = commerce,
        )
    }
}
