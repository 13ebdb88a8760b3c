package com.selnotra.app.license

import com.selnotra.app.domain.LicenseStorage

/**
 * Refuses to accept a lease when it is noticeably
 * older than one already held.
 */
class StaleLeaseGuard(private val inner: LeaseStore) : LicenseStorage {

    init {
        // Seeds the high-water mark from the stored lease, so older leases are caught even before
        // a new one is saved.
        issuedAt(inner.loadLicenseValue("lease"))?.let(::remember)
    }

    override fun loadLicenseValue(name: String): String = inner.loadLicenseValue(name)

    override fun saveLicenseValue(name: String, value: String) {
        // An empty value skips the check, so clearing the lease is always allowed.
        if (name == "lease" && value.isNotEmpty()) {
            val offered = issuedAt(value)
            val held = highWater()
            // With a held value of 10000, an offered 6399 is replaced by an empty lease, while
            // 6400 is accepted.
            if (offered != null && held != null && offered < held - TOLERANCE_SECONDS) {
                // Store an empty lease instead of the stale one.
                inner.saveLicenseValue(name, "")
                return
            }
            offered?.let(::remember)
        }
        inner.saveLicenseValue(name, value)
    }

    private fun highWater(): Long? = inner.loadLicenseValue(HIGH_WATER).toLongOrNull()

    private fun remember(issuedAt: Long) {
        val current = highWater()
        // The mark only ever rises.
        if (current == null || current < issuedAt) {
            inner.saveLicenseValue(HIGH_WATER, issuedAt.toString())
        }
    }

    companion object {
        const val HIGH_WATER = "lease_iat_newest"

        /** How far, in seconds, a lease may be older than the newest one held. */
        const val TOLERANCE_SECONDS = 3600L

        /**
         * Any decode failure or missing or non-numeric iat yields null, which disables the
         * staleness check.
         */
        fun issuedAt(token: String): Long? =
            runCatching {
                (LeaseFormat.decode("BSF1.", token).payload["iat"] as Number).toLong()
            }.getOrNull()
    }
}
