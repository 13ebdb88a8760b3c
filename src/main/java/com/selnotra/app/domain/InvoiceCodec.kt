/*
 * Converts invoice records, their parties and a map of saved recipients to and from org.json text
 * for storage. Encoding runs each record through toJson, which uses party and OrderAmounts for
 * nested parts, and joins the results into one JSONArray string. Decoding reverses this path, with
 * fromJson as the gate that rejects incomplete or inconsistent records. decode and
 * decodeRecipients treat blank text as empty and fall back to an empty result if parsing throws.
 */
package com.selnotra.app.domain

import org.json.JSONArray
import org.json.JSONObject

object InvoiceCodec {
    fun party(value: InvoiceParty): JSONObject =
        JSONObject().apply {
            put("name", value.name)
            put("street", value.street)
            put("zip", value.zip)
            put("city", value.city)
            put("countryCode", value.countryCode)
            put("vatId", value.vatId)
            put("email", value.email)
            put("phone", value.phone)
            put("iban", value.iban)
        }

    /**
     * Missing fields and a null object both become empty strings, so decoding a party never fails.
     */
    fun party(json: JSONObject?) = InvoiceParty(
        json?.optString("name").orEmpty(), json?.optString("street").orEmpty(), json?.optString("zip").orEmpty(),
        json?.optString("city").orEmpty(), json?.optString("countryCode").orEmpty(), json?.optString("vatId").orEmpty(),
        json?.optString("email").orEmpty(), json?.optString("phone").orEmpty(), json?.optString("iban").orEmpty(),
    )

    fun toJson(record: InvoiceRecord) = JSONObject().apply {
        put("number", record.number)
        put("kind", record.kind.name)
        put("orderId", record.orderId)
        put("requestNumber", record.requestNumber)
        put("offerReference", record.offerReference)
        put("issuedAtEpochMs", record.issuedAtEpochMs)
        put("issueDate", record.issueDate)
        put("serviceDate", record.serviceDate)
        put("seller", party(record.seller))
        put("buyer", party(record.buyer))
        put("reference", record.reference)
        put("vatCode", record.vatCode)
        put("legalNote", record.legalNote)
        put("vatBasisPoints", record.amounts.vatBasisPoints)
        put("lines", JSONArray().apply { record.amounts.lines.forEach { put(OrderAmounts.toJson(it)) } })
        // The totals are stored alongside the lines so that fromJson can check them against the
        // recomputed amounts.
        put("netCents", record.netCents)
        put("vatCents", record.vatCents)
        put("grossCents", record.grossCents)
        // The cancellation fields are written only when cancelsNumber is set. fromJson reads
        // absent keys back as empty strings, so blank optional fields survive a round trip.
        if (record.cancelsNumber.isNotBlank()) {
            put("cancelsNumber", record.cancelsNumber)
            put("cancelsIssueDate", record.cancelsIssueDate)
        }
        if (record.reason.isNotBlank()) put("reason", record.reason)
        if (record.cancelledByNumber.isNotBlank()) put("cancelledByNumber", record.cancelledByNumber)
        if (record.createdBy.isNotBlank()) put("createdBy", record.createdBy)
        if (record.language.isNotBlank()) put("language", record.language)
    }

    fun fromJson(json: JSONObject): InvoiceRecord? {
        val number = json.optString("number")
        // The kind must match an enum name exactly, as toJson writes it; a missing or unknown kind
        // rejects the record.
        val kind = InvoiceKind.entries.firstOrNull { it.name == json.optString("kind") } ?: return null
        val array = json.optJSONArray("lines") ?: return null
        // map is inline, so this return null exits fromJson itself: a single line entry that
        // yields no line rejects the whole record.
        val lines = (0 until array.length()).map { index -> array.optJSONObject(index)?.let(OrderAmounts::lineFromJson) ?: return null }
        // The presence of vatBasisPoints is checked because optInt would otherwise default to 0
        // and pass as a zero VAT rate.
        if (number.isBlank() || lines.isEmpty() || !json.has("vatBasisPoints")) return null
        val amounts = Amounts(lines, json.optInt("vatBasisPoints"))
        // The stored totals must match the totals recomputed from the lines.
        if (amounts.netCents != json.optLong("netCents") ||
            amounts.vatCents != json.optLong("vatCents") ||
            amounts.grossCents != json.optLong("grossCents")) return null
        return InvoiceRecord(
            number, kind, json.optString("orderId"), json.optString("requestNumber"), json.optString("offerReference"),
            json.optLong("issuedAtEpochMs"), json.optString("issueDate"), json.optString("serviceDate"),
            party(json.optJSONObject("seller")), party(json.optJSONObject("buyer")), json.optString("reference"),
            json.optString("vatCode"), json.optString("legalNote"), amounts, json.optString("cancelsNumber"),
            json.optString("cancelsIssueDate"), json.optString("reason"), json.optString("cancelledByNumber"),
            json.optString("createdBy"), json.optString("language"),
        )
    }

    fun recipientKey(order: LocalOrder): String =
        order.email.trim().lowercase().ifBlank { order.company.trim().lowercase() }

    fun encodeRecipients(recipients: Map<String, InvoiceParty>): String =
        JSONObject().apply { recipients.forEach { (key, value) -> put(key, party(value)) } }.toString()

    fun decodeRecipients(raw: String): Map<String, InvoiceParty> = runCatching {
        val json = JSONObject(raw.ifBlank { "{}" })
        // Every key maps to a party; a value that is not an object decodes as a party with all
        // fields empty.
        json.keys().asSequence().toList().associateWith { party(json.optJSONObject(it)) }
    }.getOrDefault(emptyMap())

    fun encode(records: List<InvoiceRecord>): String =
        JSONArray().apply { records.forEach { put(toJson(it)) } }.toString()

    /**
     * mapNotNull silently drops entries that are not objects or that fromJson rejects; malformed
     * text yields an empty list.
     */
    fun decode(raw: String): List<InvoiceRecord> = runCatching {
        val array = JSONArray(raw.ifBlank { "[]" })
        (0 until array.length()).mapNotNull { index -> array.optJSONObject(index)?.let(::fromJson) }
    }.getOrDefault(emptyList())
}
