package com.selnotra.app.license

/** Licence state of the app; only [Active] is usable. */
sealed class LicenseState {
    /** No licence server configured. */
    object NotConfigured : LicenseState()

    /** Needs an activation code to get started. */
    data class NeedsActivation(val code: String? = null) : LicenseState()

    /** Usable. Renewal is due soon when less than two days of the offline window remain. */
    data class Active(
        val lease: Lease,
        val offlineUntilMs: Long,
        val effectiveMs: Long,
        val emergency: Boolean,
    ) : LicenseState() {
        /**
         * Matches the exact, case-sensitive string only.
         */
        val trial get() = lease.subscriptionStatus == "TRIALING"
        /**
         * Two days is 172,800,000 ms, so 40 hours left counts as due soon and exactly 48 hours
         * does not. A negative gap also counts.
         */
        val renewSoon get() = (offlineUntilMs - effectiveMs) < 2 * 86_400_000L
    }

    /** Has to check online; [reason] tells why. */
    data class NeedsOnline(val reason: String) : LicenseState()

    /** Locked; [code] tells why. */
    data class Locked(val code: String) : LicenseState()

    val usable get() = this is Active
}
