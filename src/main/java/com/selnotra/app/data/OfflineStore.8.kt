package com.selnotra.app.data

import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.domain.LicenseStorage
import com.selnotra.app.domain.PublishedShopSeed
import org.json.JSONArray
import org.json.JSONObject

class OfflineStore : LicenseStorage {

    fun loadCustomers(): List<KnownCustomer> {
        // Unparseable stored data yields an empty list instead of an exception.
        val stored = runCatching {
            val raw = getPref("known_customers")
            if (raw.isBlank()) emptyList()
            else JSONArray(raw).let { arr ->
                (0 until arr.length()).mapNotNull { i ->
                    val o = arr.optJSONObject(i) ?: return@mapNotNull null
                    // Entries without a company name are skipped.
                    val company = o.optString("company").trim()
                    if (company.isEmpty()) null else KnownCustomer(
                        company = company,
                        email = o.optString("email").trim(),
                        countryCode = o.optString("countryCode", "DE").ifBlank { "DE" },
                        vatId = o.optString("vatId").trim(),
                        contactPerson = o.optString("contactPerson").trim(),
                        phone = o.optString("phone").trim(),
                        street = o.optString("street").trim(),
                        zip = o.optString("zip").trim(),
                        city = o.optString("city").trim(),
                        edited = o.optBoolean("edited", false),
                        formerNames = o.optJSONArray("formerNames")?.let { names ->
                            (0 until names.length()).mapNotNull { n -> names.optString(n).takeIf { it.isNotBlank() } }
                        } ?: emptyList(),
                        serverCustomerId = o.optString("serverCustomerId").trim()
                    )
                }
            }
        }.getOrDefault(emptyList())
        // Seed-Kunden einmalig in das Buch einpflegen (siehe seedDone).
        val merged = if (seedPending("customers")) {
            val withSeed = PublishedShopSeed.withCustomers(stored)
            // The seed is marked done before the merged list is saved.
            seedDone("customers")
            withSeed
        } else stored
        // Writes back only when the seed changed the list, so ordinary loads do not rewrite the
        // preference.
        if (merged != stored) saveCustomers(merged)
        return merged
    }

    fun saveCustomers(customers: List<KnownCustomer>) {
        val arr = JSONArray()
        customers.forEach { c ->
            arr.put(JSONObject().apply {
                put("company", c.company)
                put("email", c.email)
                put("countryCode", c.countryCode.ifBlank { "DE" })
                put("vatId", c.vatId)
                put("contactPerson", c.contactPerson)
                put("phone", c.phone)
                put("street", c.street)
                put("zip", c.zip)
                put("city", c.city)
                put("edited", c.edited)
                // Empty former names and a blank server id are left out; loading treats their
                // absence as empty.
                if (c.formerNames.isNotEmpty()) {
                    put("formerNames", JSONArray(c.formerNames))
                }
                if (c.serverCustomerId.isNotBlank()) {
                    put("serverCustomerId", c.serverCustomerId)
                }
            })
        }
        setPref("known_customers", arr.toString())
    }

    /**
     * Replaces the stored record known as [previousName] with the cleaned [updated] data
     * and returns the reloaded customer list.
     */
    fun updateCustomer(previousName: String, updated: KnownCustomer): List<KnownCustomer> {
        val newName = updated.company.trim()
        require(newName.isNotEmpty()) { "Firmenname / Kundenname fehlt." }
        val existing = loadCustomers()
        // Only the record answering to previousName may already carry the new name (compared
        // ignoring case), so a case-only rename of itself passes.
        require(
            existing.none { it.answersTo(previousName).not() && it.company.trim().equals(newName, ignoreCase = true) }
        ) { "Ein anderer Kunde trägt bereits diesen Namen." }
        // A rename keeps the old name around.
        val previous = existing.firstOrNull { it.answersTo(previousName) }
        // Example: former names ["Alt"], previousName "Mittel", new name "Neu" gives ["Alt",
        // "Mittel"]. Renaming back to "Alt" drops it from the list. Case-only duplicates keep the
        // first spelling.
        val formerNames = ((previous?.formerNames ?: emptyList()) +
            listOfNotNull(previousName.trim().takeIf { it.isNotEmpty() && !it.equals(newName, ignoreCase = true) })
        ).filter { it.equals(newName, ignoreCase = true).not() }.distinctBy { it.lowercase() }
        val cleaned = updated.copy(
            company = newName,
            email = updated.email.trim(),
            countryCode = updated.countryCode.ifBlank { "DE" },
            vatId = updated.vatId.trim(),
            contactPerson = updated.contactPerson.trim(),
            phone = updated.phone.trim(),
            street = updated.street.trim(),
            zip = updated.zip.trim(),
            city = updated.city.trim(),
            edited = true,
            formerNames = formerNames
        )
        // Removes the old record and any record already named like the new name, so exactly one
        // entry holds it.
        val replaced = existing
            .filterNot { it.answersTo(previousName) || it.company.trim().equals(newName, ignoreCase = true) }
            .plus(cleaned)
        // Stored sorted by company name, ignoring case.
        saveCustomers(replaced.sortedBy { it.company.lowercase() })
        return loadCustomers()
    }

    /** Singular convenience for [rememberCustomers]. */
    fun rememberCustomer(company: String, email: String = "", countryCode: String = "DE", vatId: String = "") =
        rememberCustomers(listOf(KnownCustomer(company, email, countryCode.ifBlank { "DE" }, vatId)))

    /**
     * Records the server customer id on the locally stored record. An absent record is
     * appended so the link is not lost.
     */
    fun linkCustomerAccount(record: KnownCustomer, serverCustomerId: String) {
        val existing = loadCustomers()
        // Every record answering to the company gets the id, not just the first.
        val updated = if (existing.any { it.answersTo(record.company) }) {
            existing.map {
                if (it.answersTo(record.company)) it.copy(serverCustomerId = serverCustomerId) else it
            }
        } else {
            // The appended record goes at the end; this path does not sort.
            existing + record.copy(serverCustomerId = serverCustomerId)
        }
        saveCustomers(updated)
    }

}
