/*
 * Holds a customer's decision on one offer version and converts it to and from org.json form, so
 * that a whole list can be stored as a single JSON string. toJson writes every property under its
 * own name. fromJson reads the properties back with opt getters, so missing keys take defaults,
 * and it drops records that fail validation. listToJson and listFromJson apply these to a whole
 * list, and listFromJson returns an empty list for malformed text instead of throwing.
 */
package com.selnotra.app.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * A customer's decision on one offer version, stored as JSON until it is handled.
 */
data class PendingOfferDecision(
    val idempotencyKey: String,
    val shopId: String,
    val customerId: String,
    val requestId: String,
    val orderId: String,
    val offerNumber: String,
    val version: Int,
    val decision: String,
    val reason: String,
    val pdfSha256: String,
    val createdAtEpochMs: Long,
    val confirmationTextId: String = "",
    val confirmationTextSha256: String = "",
    val confirmedGrossCents: Long = 0L,
    val confirmationText: String = "",
) {
    /**
     * Identifies the offer version across decisions: request "R1", offer "A-7" and version 2 give
     * "R1|A-7|2".
     */
    val offerKey: String get() = "$requestId|$offerNumber|$version"

    /**
     * The key names here must match the ones fromJson reads, or stored records lose those values
     * when read back.
     */
    fun toJson(): JSONObject =
        JSONObject()
            .put("idempotencyKey", idempotencyKey)
            .put("shopId", shopId)
            .put("customerId", customerId)
            .put("requestId", requestId)
            .put("orderId", orderId)
            .put("offerNumber", offerNumber)
            .put("version", version)
            .put("decision", decision)
            .put("reason", reason)
            .put("pdfSha256", pdfSha256)
            .put("createdAtEpochMs", createdAtEpochMs)
            .put("confirmationTextId", confirmationTextId)
            .put("confirmationTextSha256", confirmationTextSha256)
            .put("confirmedGrossCents", confirmedGrossCents)
            .put("confirmationText", confirmationText)

    companion object {
        // Missing keys become "" or 0, so a record without the confirmation keys still parses with
        // their empty defaults.
        fun fromJson(item: JSONObject): PendingOfferDecision? {
            val entry = PendingOfferDecision(
                idempotencyKey = item.optString("idempotencyKey"),
                shopId = item.optString("shopId"),
                customerId = item.optString("customerId"),
                requestId = item.optString("requestId"),
                orderId = item.optString("orderId"),
                offerNumber = item.optString("offerNumber"),
                version = item.optInt("version"),
                decision = item.optString("decision"),
                reason = item.optString("reason"),
                pdfSha256 = item.optString("pdfSha256"),
            createdAtEpochMs = item.optLong("createdAtEpochMs"),
            confirmationTextId = item.optString("confirmationTextId"),
            confirmationTextSha256 = item.optString("confirmationTextSha256"),
            confirmedGrossCents = item.optLong("confirmedGrossCents"),
            confirmationText = item.optString("confirmationText"),
        )
            // Returns null unless the idempotency key, shop, customer, request and offer number
            // are non-blank, the version is at least 1, and the decision is one of the three
            // values. The order ID, reason, hash and confirmation fields are not checked, so a
            // missing version (read as 0) rejects the record.
            return entry.takeIf {
                it.idempotencyKey.isNotBlank() && it.shopId.isNotBlank() &&
                    it.customerId.isNotBlank() && it.requestId.isNotBlank() &&
                    it.offerNumber.isNotBlank() && it.version > 0 &&
                    (it.decision == "ACCEPTED" || it.decision == "REJECTED" || it.decision == "REVISION_REQUESTED")
            }
        }

        // Keeps the list order; an empty list gives "[]".
        fun listToJson(list: List<PendingOfferDecision>): String = JSONArray().also { array ->
            list.forEach { array.put(it.toJson()) }
        }.toString()

        fun listFromJson(text: String): List<PendingOfferDecision> = runCatching {
            // Blank text counts as an empty array. Elements that are not objects, and records that
            // fail validation, are skipped. Any parse error yields an empty list.
            val array = JSONArray(text.ifBlank { "[]" })
            (0 until array.length()).mapNotNull { array.optJSONObject(it)?.let(::fromJson) }
        }.getOrElse { emptyList() }
    }
}
