package com.selnotra.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.selnotra.app.domain.LicenseCheck
import com.selnotra.app.license.LeaseLicense
import com.selnotra.app.license.LicenseState
import com.selnotra.app.license.ServerSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * View-model of the lease license. Holds the current state; rendering (status line
 * + the lock overlay) reads [status] / [locked].
 *
 * On construction the current lease is evaluated on-device; if that fails the state falls back
 * to a pending checkpoint.
 */
class LicenseUi(
    val license: LeaseLicense,
    /** Vendor contact shown when the service cannot be reached. */
    val vendorContact: String,
) {
    /** Current state. Replaced by the on-device evaluation during construction. */
    var status: LicenseState by mutableStateOf(LicenseState.NeedsOnline("NO_LEASE"))
        /**
         * Only set() assigns this, so the lease passed to LicenseCheck always matches the status
         * shown.
         */
        private set

    /** Whether a lock/unlock screen is currently displayed. */
    var showScreen by mutableStateOf(false); internal set
    var busy by mutableStateOf(false); internal set

    /** Owner/admin session from the locked screen. null = no owner session. */
    var ownerSession: ServerSession? by mutableStateOf(null); internal set

    /** Opens a URL; does nothing until set by the platform. */
    var openUrl: (String) -> Unit = {}

    val locked: Boolean get() = !status.usable

    /**
     * An evaluation failure gives NeedsOnline("CHECKPOINT"), which differs from the initial
     * "NO_LEASE" value.
     */
    init {
        set(runCatching { license.evaluate() }.getOrElse { LicenseState.NeedsOnline("CHECKPOINT") })
    }

    /**
     * refresh and renewNow also route failures through here, so the unchanged state is applied
     * again.
     */
    internal fun set(s: LicenseState) {
        // Runs before status changes, and every non-Active state passes null.
        LicenseCheck.applyLease((s as? LicenseState.Active)?.lease)
        status = s
    }

    /** On-device re-evaluation from the stored lease (recompute current state); on failure the state is kept. */
    suspend fun refresh() { set(withContext(Dispatchers.IO) { runCatching { license.evaluate() }.getOrElse { status } }) }

    /** Try to renew the lease now; on failure the current state is kept. */
    suspend fun renewNow() { set(withContext(Dispatchers.IO) { runCatching { license.renew() }.getOrElse { status } }) }
}
