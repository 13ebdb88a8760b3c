package com.selnotra.app.data

import com.selnotra.app.domain.InvoiceCodec
import org.json.JSONArray
import org.json.JSONObject

object ShopPack {

    /**
     * Passing a fixed exportedAt gives byte-identical output for the same snapshot.
     */
    fun encode(snapshot: Snapshot, exportedAt: Long = System.currentTimeMillis()): String {
        val root = JSONObject()
        root.put("kind", "selnotra.shop-pack")
        root.put("version", 1)
        root.put("exportedAt", exportedAt)
        root.put("company", companyJson(snapshot.company))
        root.put("pricing", pricingJson(snapshot.pricing))
        root.put("machines", JSONArray().apply { snapshot.machines.forEach { put(machineJson(it)) } })
        root.put("tools", JSONArray().apply { snapshot.tools.forEach { put(toolJson(it)) } })
        root.put("users", JSONArray().apply { snapshot.users.forEach { put(userJson(it)) } })
        root.put("orders", JSONArray().apply { snapshot.orders.forEach { put(orderJson(it)) } })
        root.put("notices", JSONArray().apply { snapshot.notices.forEach { put(noticeJson(it)) } })
        root.put("nextLayer", nextLayerJson(snapshot.nextLayer))
        // Nur weitergeben, wenn ein Katalog vorhanden ist.
        snapshot.addOnCatalog?.let { root.put("addOnCatalog", AddOnCodec.catalogToJson(it)) }

        // Rechnungen, Empfänger und Kunden nur dann hinein, wenn es wirklich etwas zu sichern gibt —
        // sonst würde jede Sicherung ein leeres Feld schreiben.
        if (snapshot.invoices.isNotEmpty()) {
            // The codec's string is parsed back into a JSONArray so the invoices nest as JSON
            // structure rather than one escaped string. Decode turns it back into text for the
            // same codec.
            root.put("invoices", JSONArray(InvoiceCodec.encode(snapshot.invoices)))
        }
        if (snapshot.invoiceRecipients.isNotEmpty()) {
            root.put("invoiceRecipients", JSONObject(InvoiceCodec.encodeRecipients(snapshot.invoiceRecipients)))
        }
        if (snapshot.customers.isNotEmpty()) root.put("customers", customersJson(snapshot.customers))
        // Das Logo reist als Base64 mit.
        if (snapshot.logoBase64.isNotEmpty()) {
            // The extension is written unchanged. Decode lowercases it, strips non-alphanumerics
            // and keeps five characters, so ".JPEG" comes back as "jpeg".
            root.put("logo", JSONObject().put("base64", snapshot.logoBase64).put("extension", snapshot.logoExtension))
        }

        return root.toString(2)
    }

    /**
     * Any parse error, including malformed JSON or the kind check below, comes back as a failed
     * Result instead of being thrown.
     */
    fun decode(text: String): Result<Snapshot> = runCatching {
        val root = JSONObject(text)
        require(root.optString("kind") == "selnotra.shop-pack") { "Das ist keine SelnoTra-Sicherung." }
        // Missing sections fall back to empty objects or arrays, and mapNotNull drops any entry
        // whose parser returns null, so a partial pack still loads.
        Snapshot(
            company = companyOf(root.optJSONObject("company") ?: JSONObject()),
            pricing = pricingOf(root.optJSONObject("pricing") ?: JSONObject()),
            machines = arrayOf(root.optJSONArray("machines")).mapNotNull(::machineOf),
            tools = arrayOf(root.optJSONArray("tools")).mapNotNull(::toolOf),
            users = arrayOf(root.optJSONArray("users")).mapNotNull(::userOf),
            orders = arrayOf(root.optJSONArray("orders")).mapNotNull(::orderOf),
            notices = arrayOf(root.optJSONArray("notices")).mapNotNull(::noticeOf),
            nextLayer = nextLayerOf(root.optJSONObject("nextLayer") ?: JSONObject()),
            addOnCatalog = root.optJSONObject("addOnCatalog")?.let { AddOnCodec.catalogFromJson(it.toString()) },
            invoices = InvoiceCodec.decode(root.optJSONArray("invoices")?.toString() ?: ""),
            invoiceRecipients = InvoiceCodec.decodeRecipients(
                root.optJSONObject("invoiceRecipients")?.toString() ?: "",
            ),
            customers = customersOf(root.optJSONArray("customers")),
            logoBase64 = root.optJSONObject("logo")?.optString("base64") ?: "",
            // Dateiendung klein, nur Buchstaben/Ziffern, höchstens fünf Zeichen.
            logoExtension = (root.optJSONObject("logo")?.optString("extension") ?: "")
                .lowercase()
                .filter(Char::isLetterOrDigit)
                .take(5),
        )
    }
}
