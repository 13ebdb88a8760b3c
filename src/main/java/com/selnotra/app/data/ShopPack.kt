package com.selnotra.app.data

import com.selnotra.app.domain.InvoiceRecord
import com.selnotra.app.domain.KnownCustomer
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.util.Base64
import java.util.Locale
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONObject

object ShopPack {

    const val KIND = "selnotra.shop-pack"
    const val VERSION = 1

    /** Largest shop mark file, in bytes, that is taken along. */
    const val MAX_LOGO_BYTES = 2L * 1024 * 1024

    /**
     * Reads the shop mark at [path] as Base64 together with its lower-case
     * extension ("png" when it has none). Missing, empty or oversized files
     * give a pair of empty strings.
     */
    fun logoOf(path: String): Pair<String, String> {
        val file = File(path)
        // Sizes from 1 to 2,097,152 bytes pass. An empty file gives no logo.
        if (path.isNotBlank() && file.isFile && file.length() in 1..MAX_LOGO_BYTES) {
            val data = Base64.getEncoder().encodeToString(file.readBytes())
            // "Logo.PNG" gives "png", and a name without an extension also gives "png".
            return data to file.extension.lowercase(Locale.ROOT).ifBlank { "png" }
        }
        return "" to ""
    }

    fun customersJson(customers: List<KnownCustomer>): JSONArray {
        val array = JSONArray()
        for (customer in customers) {
            val obj = JSONObject()
            obj.put("company", customer.company)
            obj.put("email", customer.email)
            obj.put("countryCode", customer.countryCode.ifBlank { "DE" })
            obj.put("vatId", customer.vatId)
            obj.put("contactPerson", customer.contactPerson)
            obj.put("phone", customer.phone)
            obj.put("street", customer.street)
            obj.put("zip", customer.zip)
            obj.put("city", customer.city)
            obj.put("edited", customer.edited)
            // Empty optional fields are left out. customersOf reads them back as empty.
            if (customer.formerNames.isNotEmpty()) {
                obj.put("formerNames", JSONArray(customer.formerNames))
            }
            if (customer.serverCustomerId.isNotBlank()) {
                obj.put("serverCustomerId", customer.serverCustomerId)
            }
            array.put(obj)
        }
        return array
    }

    fun customersOf(array: JSONArray?): List<KnownCustomer> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val obj = array.optJSONObject(index) ?: return@mapNotNull null
            val company = obj.optString("company").trim()
            // Entries without a company name are dropped.
            if (company.isEmpty()) return@mapNotNull null
            KnownCustomer(
                company = company,
                email = obj.optString("email").trim(),
                countryCode = obj.optString("countryCode", "DE").ifBlank { "DE" },
                vatId = obj.optString("vatId").trim(),
                contactPerson = obj.optString("contactPerson").trim(),
                phone = obj.optString("phone").trim(),
                street = obj.optString("street").trim(),
                zip = obj.optString("zip").trim(),
                city = obj.optString("city").trim(),
                edited = obj.optBoolean("edited", false),
                formerNames = obj.optJSONArray("formerNames")?.let { names ->
                    (0 until names.length()).map { names.optString(it) }.filter { it.isNotBlank() }
                } ?: emptyList(),
                serverCustomerId = obj.optString("serverCustomerId").trim()
            )
        }
    }

    /**
     * Invoices merge by their unique number: known ones stay (their snapshot is
     * the truth), new ones are added, and a cancellation note always wins.
     */
    fun mergeInvoices(
        current: List<InvoiceRecord>,
        incoming: List<InvoiceRecord>
    ): List<InvoiceRecord> {
        val merged = LinkedHashMap<String, InvoiceRecord>()
        // Current records come first, so when neither side is cancelled the current one stays.
        for (invoice in current + incoming) {
            val known = merged[invoice.number]
            // The first record for a number is kept, and is replaced only when it has no
            // cancellation note and a later one does. For example, current 7 (uncancelled) plus
            // incoming 7 cancelled by 12 keeps the incoming record.
            if (known == null || (known.cancelledByNumber.isBlank() && invoice.cancelledByNumber.isNotBlank())) {
                merged[invoice.number] = invoice
            }
        }
        // Ordering is by the number text, not by the order the records were seen.
        return merged.values.sortedBy { it.number }
    }

    /** CAD and drawing file extensions a pack must never be mistaken for. */
    fun looksLikeCadName(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in setOf(
            "step", "stp", "ste", "dxf", "dwg", "pdf",
            "jpg", "jpeg", "png", "webp", "bmp"
        )

    /** Reads up to [maxBytes] (at least one) from the start of [file] as UTF-8 text. */
    fun readPrefix(file: File, maxBytes: Int = 80000): String {
        if (file.isFile && file.length() > 0L) {
            BufferedInputStream(FileInputStream(file), 8192).use { stream ->
                val buf = ByteArray(maxBytes.coerceAtLeast(1))
                // This is a single read, which may return fewer bytes than the buffer holds.
                val n = stream.read(buf)
                return if (n <= 0) "" else String(buf, 0, n, Charsets.UTF_8)
            }
        }
        return ""
    }

    /** Guesses from name, MIME type and leading text whether a file is a shop pack. */
    fun looksLike(name: String, mime: String = "", text: String = ""): Boolean {
        val lower = name.lowercase(Locale.ROOT)
        // Drawing and image extensions are rejected first, so a name like "shop.png" never counts
        // as a pack.
        if (looksLikeCadName(lower)) return false
        if (lower.endsWith(".json") && (lower.contains("shop") || lower.contains("selnotra"))) return true
        // With a JSON MIME type, the unquoted kind anywhere in the text is enough. Otherwise it
        // must appear as a quoted string.
        if (mime.contains("json", ignoreCase = true) && text.contains("selnotra.shop-pack")) return true
        return text.contains("\"selnotra.shop-pack\"")
    }

}
