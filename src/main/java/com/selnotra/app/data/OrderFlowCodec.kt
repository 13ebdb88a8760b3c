/*
 * Converts an OrderCommerce record to and from a JSON object that has one key per scalar field, a
 * log array and an optional confirmations array. toJson writes every scalar field and the log, and
 * adds confirmations and serverVersion only when they hold data. fromJson reads the same keys back
 * with org.json's opt defaults, so absent keys yield empty strings, zero or false, and absent
 * arrays yield empty lists. put nests the encoded record under "commerce" only when it differs
 * from a default record, and fromJson(null) returns that default.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.ConfirmationRecord
import com.selnotra.app.domain.OrderCommerce
import com.selnotra.app.domain.StatusLogEntry
import org.json.JSONArray
import org.json.JSONObject

/** Canonical JSON for the commerce record. */
object OrderFlowCodec {

    fun toJson(c: OrderCommerce): JSONObject = JSONObject().apply {
        put("intent", c.intent)
        put("commissionedAt", c.commissionedAt)
        put("channel", c.channel)
        put("commissionedBy", c.commissionedBy)
        put("evidence", c.evidence)
        put("commissionedGrossCents", c.commissionedGrossCents)
        put("commissionedPriceBinding", c.commissionedPriceBinding)
        put("releasedGrossCents", c.releasedGrossCents)
        put("approvedPriceCents", c.approvedPriceCents)
        put("priceApprovalEvidence", c.priceApprovalEvidence)
        put("offerDecision", c.offerDecision)
        put("offerDecisionRef", c.offerDecisionRef)
        put("cancelledAt", c.cancelledAt)
        put("cancelReason", c.cancelReason)
        put("log", JSONArray().apply {
            // Log entries keep their list order, and each one becomes an object with the keys at,
            // actor, event, from, to and note.
            for (e in c.log) put(JSONObject()
                .put("at", e.atEpochMs).put("actor", e.actor)
                .put("event", e.event).put("from", e.from).put("to", e.to)
                .put("note", e.note))
        })
        // Confirmation evidence is omitted entirely when there is none.
        if (c.confirmations.isNotEmpty()) put("confirmations", JSONArray().apply {
            // Each confirmation is written with its full text as well as its textSha256, along
            // with its amount and offer reference.
            for (r in c.confirmations) put(JSONObject()
                .put("kind", r.kind).put("textId", r.textId)
                .put("textSha256", r.textSha256).put("text", r.text)
                .put("at", r.atEpochMs).put("grossCents", r.grossCents)
                .put("offerRef", r.offerRef))
        })
        // Server version is written only when set (0 = unset).
        if (c.serverVersion > 0) put("serverVersion", c.serverVersion)
    }

    /**
     * Decodes a null item to a default OrderCommerce, so a parent object without a "commerce" key
     * reads back as the record that put declined to write.
     */
    fun fromJson(item: JSONObject?): OrderCommerce {
        if (item == null) return OrderCommerce()
        // Array elements that are not JSON objects are dropped by mapNotNull, and a missing "log"
        // array gives an empty list through orEmpty.
        val log = item.optJSONArray("log")?.let { a ->
            (0 until a.length()).mapNotNull { i ->
                a.optJSONObject(i)?.let { e ->
                    StatusLogEntry(e.optLong("at"), e.optString("actor"), e.optString("event"),
                        e.optString("from"), e.optString("to"), e.optString("note"))
                }
            }
        }.orEmpty()
        // Confirmations and serverVersion default to an empty list and 0 when absent, which
        // matches the cases where toJson omits them.
        return OrderCommerce(
            intent = item.optString("intent"),
            commissionedAt = item.optLong("commissionedAt"),
            channel = item.optString("channel"),
            commissionedBy = item.optString("commissionedBy"),
            evidence = item.optString("evidence"),
            commissionedGrossCents = item.optLong("commissionedGrossCents"),
            commissionedPriceBinding = item.optBoolean("commissionedPriceBinding"),
            releasedGrossCents = item.optLong("releasedGrossCents"),
            approvedPriceCents = item.optLong("approvedPriceCents"),
            priceApprovalEvidence = item.optString("priceApprovalEvidence"),
            offerDecision = item.optString("offerDecision"),
            offerDecisionRef = item.optString("offerDecisionRef"),
            cancelledAt = item.optLong("cancelledAt"),
            cancelReason = item.optString("cancelReason"),
            log = log,
            confirmations = item.optJSONArray("confirmations")?.let { a ->
                (0 until a.length()).mapNotNull { i ->
                    a.optJSONObject(i)?.let { r -> ConfirmationRecord(
                        r.optString("kind"), r.optString("textId"), r.optString("textSha256"),
                        r.optString("text"), r.optLong("at"), r.optLong("grossCents"),
                        r.optString("offerRef")) }
                }
            }.orEmpty(),
            serverVersion = item.optInt("serverVersion"),
        )
    }

    /**
     * This compares the record with a default-constructed OrderCommerce and leaves target
     * untouched on a match, so records with no data add no "commerce" key.
     */
    fun put(target: JSONObject, c: OrderCommerce) { if (c != OrderCommerce()) target.put("commerce", toJson(c)) }
}
