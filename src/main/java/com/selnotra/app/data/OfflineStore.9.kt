package com.selnotra.app.data

import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.CustomerDirectory
import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.domain.LicenseStorage
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.LoginThrottle
import com.selnotra.app.domain.NextLayerConfig
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.SecretHash
import java.io.File
import java.security.SecureRandom
import java.util.Base64

class OfflineStore(private val dir: File) : LicenseStorage {

    /** Merges [incoming] into the saved customer list and stores the result. */
    fun rememberCustomers(incoming: List<KnownCustomer>) {
        // This is read, merge, then write, so entries saved earlier are kept unless the merge
        // replaces them.
        saveCustomers(CustomerDirectory.merge(loadCustomers(), incoming))
    }

    /** Customer list for the customer picker -- saved customers, user
     *  accounts, past orders and the in-progress draft (if it names a
     *  company). */
    fun directory(orders: List<LocalOrder>, draft: QuoteDraft? = null, users: List<AppUser> = emptyList()): List<KnownCustomer> {
        // A draft with a blank company adds nothing to the list.
        val draftCust = if (draft == null || draft.customerCompany.isBlank()) null else
            KnownCustomer(draft.customerCompany, draft.customerEmail,
                draft.customerCountryCode, draft.customerVatId)
        // All four sources go through one merge; saved customers are passed first.
        return CustomerDirectory.merge(
            loadCustomers(), CustomerDirectory.fromUsers(users),
            CustomerDirectory.fromOrders(orders), listOfNotNull(draftCust))
    }

    // -- Owner-PIN --
    //
    // Stored as a PBKDF2 hash with a random salt.

    /** True when an owner-PIN hash and salt are stored. */
    fun hasOwnerPin(): Boolean =
        g("owner_pin_hash").isNotBlank() &&
                g("owner_pin_salt").isNotBlank()

    /** Stores a new owner-PIN with a fresh random salt. */
    fun setOwnerPin(pin: String) = edit {
        // Every call draws a fresh 24-byte salt, so any earlier hash stops matching. Salt and hash
        // are written in one edit.
        val salt = ByteArray(24).also { SecureRandom().nextBytes(it) }
        val saltB64 = Base64.getEncoder().encodeToString(salt)
        p("owner_pin_salt", saltB64)
        p("owner_pin_hash", SecretHash.pbkdf2(pin, salt))
    }

    // -- Server requests hidden by the user --
    // Stored as one '|'-separated list of ids.

    fun hiddenServerRequests(): Set<String> =
        g("hidden_server_requests").split('|').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    fun hideServerRequest(serverRequestId: String) {
        // Blank ids are ignored. Because the list is a set, hiding the same id twice stores it
        // once.
        if (serverRequestId.isBlank()) return
        p("hidden_server_requests", (hiddenServerRequests() + serverRequestId.trim()).joinToString("|"))
    }

    // -- Demo seeding --
    // "yes" when the user chose to start with example data, "no" otherwise.

    fun demoSeedChoice(): String = g("demo_seed_choice")

    fun setDemoSeedChoice(withExamples: Boolean) {
        p("demo_seed_choice", if (withExamples) "yes" else "no")
    }

    /** True when examples were chosen and [part] has not been seeded yet. */
    private fun seedPending(part: String): Boolean =
        g("demo_seed_choice") == "yes" && !gb("demo_seed_done_$part")

    /**
     * Once set, seedPending stays false for this part even while the choice is still "yes".
     */
    private fun seedDone(part: String) {
        p("demo_seed_done_$part", "true")
    }

    // -- Owner-PIN throttle --
    // Failed owner-PIN attempts are locked out along the LoginThrottle curve.
    fun ownerPinLockedUntil(): Long =
        gl("owner_pin_locked_until", 0L)

    /** Records an owner-PIN failure, applying the LoginThrottle lock. */
    fun recordOwnerPinFailure(nowMs: Long = System.currentTimeMillis()) {
        // The count only grows here and only returns to zero in resetOwnerPinFailures, so each
        // failure moves further along the lock curve.
        val failures = gi("owner_pin_failures", 0) + 1
        val lockSec = LoginThrottle.lockSeconds(failures)
        edit {
            p("owner_pin_failures", failures.toString())
            // When lockSec is 0 the old lock time is left in place. For example, 30 seconds at
            // nowMs 1_000_000 stores 1_030_000. The 1000L factor keeps the result in Long.
            if (lockSec > 0) p("owner_pin_locked_until", (nowMs + lockSec * 1000L).toString())
        }
    }

    /** A successful owner-PIN entry -- throttle reset. */
    fun resetOwnerPinFailures() = edit {
        // Both values are cleared, so the next failure counts as the first and no old lock
        // remains.
        p("owner_pin_failures", "0")
        p("owner_pin_locked_until", "0")
    }

    /** True when [pin] matches the stored hash. */
    fun verifyOwnerPin(pin: String): Boolean {
        // A salt that fails to decode rejects every PIN rather than throwing.
        val salt = runCatching { Base64.getDecoder().decode(g("owner_pin_salt")) }.getOrNull()
            ?: return false
        val storedHash = g("owner_pin_hash")
        if (storedHash.isBlank()) return false
        // This checks against the stored salt. A later upgrade through setOwnerPin replaces both
        // salt and hash.
        val ok = SecretHash.verify(pin, salt, storedHash)
        // Lazy upgrade -- a hash in an older scheme is rewritten after a
        // successful verify.
        if (ok && !SecretHash.isCurrent(storedHash)) setOwnerPin(pin)
        return ok
    }

    /** The stored company profile; the country falls back to "DE". */
    fun loadCompany(): CompanyProfile = CompanyProfile(
        name = g("company_name"),
        street = g("company_street"),
        zip = g("company_zip"),
        city = g("company_city"),
        countryCode = g("company_country", "DE").ifBlank { "DE" },
        vatId = g("company_vat"),
        email = g("company_email"),
        phone = g("company_phone"),
        iban = g("company_iban"),
        logoPath = g("company_logo"),
        ossRegistered = gb("company_oss"),
        holidayRegion = g("company_holiday_region"),
        closedDays = g("company_closed_days"),
    )

    /** Saves the company profile. */
    fun saveCompany(company: CompanyProfile) = edit {
        p("company_name", company.name)
        p("company_street", company.street)
        p("company_zip", company.zip)
        p("company_city", company.city)
        // A blank country is stored as "DE", which matches the fallback in loadCompany.
        p("company_country", company.countryCode.ifBlank { "DE" })
        p("company_vat", company.vatId)
        p("company_email", company.email)
        p("company_phone", company.phone)
        p("company_iban", company.iban)
        p("company_logo", company.logoPath)
        // Stored as "true" or "false" and read back through gb.
        p("company_oss", company.ossRegistered.toString())
        p("company_holiday_region", company.holidayRegion)
        p("company_closed_days", company.closedDays)
    }

    // -- Customer profile --
    //
    // Distinct from `loadCompany()`. Kept under a `cust_` prefix so
    // it can't collide with the company slot.

    /** The stored customer profile; the country falls back to "DE",
     *  the remaining fields keep their defaults. */
    fun loadCustomerProfile(): CompanyProfile = CompanyProfile(
        name = g("cust_name"),
        street = g("cust_street"),
        zip = g("cust_zip"),
        city = g("cust_city"),
        countryCode = g("cust_country", "DE").ifBlank { "DE" },
        vatId = g("cust_vat"),
        email = g("cust_email"),
        phone = g("cust_phone"),
        iban = g("cust_iban"),
        logoPath = g("cust_logo"),
    )

    /** Saves the customer profile. */
    fun saveCustomerProfile(company: CompanyProfile) = edit {
        p("cust_name", company.name)
        p("cust_street", company.street)
        p("cust_zip", company.zip)
        p("cust_city", company.city)
        // A blank country is stored as "DE", which matches loadCustomerProfile.
        p("cust_country", company.countryCode.ifBlank { "DE" })
        p("cust_vat", company.vatId)
        p("cust_email", company.email)
        p("cust_phone", company.phone)
        p("cust_iban", company.iban)
        p("cust_logo", company.logoPath)
        // A profile with a name is also remembered as a known customer.
        if (company.name.isNotBlank()) rememberCustomer(company.name, company.email, company.countryCode, company.vatId)
    }

    /** The user the saved customer profile belongs to. */
    fun loadCustomerProfileOwner(): String = g("cust_owner")

    /** Marks that the saved customer profile is for this user. */
    fun saveCustomerProfileOwner(userId: String) = edit { p("cust_owner", userId) }

    // -- Next-layer URLs --

    /** The stored server, camera and payment URLs. */
    fun loadNextLayer(): NextLayerConfig = NextLayerConfig(
        serverUrl = g("next_server_url"),
        camUrl = g("next_cam_url"),
        paymentUrl = g("next_payment_url"),
    )

    /** Stores the server, camera and payment URLs. */
    fun saveNextLayer(config: NextLayerConfig) = edit {
        p("next_server_url", config.serverUrl)
        p("next_cam_url", config.camUrl)
        p("next_payment_url", config.paymentUrl)
    }

    // -- License values --
    // Stored under a `lease_` prefix.

    override fun loadLicenseValue(name: String): String = g("lease_$name")
    /**
     * The lease_ prefix keeps license keys apart from the other keys in this store.
     */
    override fun saveLicenseValue(name: String, value: String) {
        p("lease_$name", value)
    }

    val folder: File
        get() = dir

    /** Version, publish time and fingerprint of a published add-on. */
    data class AddOnPublished(val version: Int, val atEpochMs: Long, val fingerprint: String)
}
