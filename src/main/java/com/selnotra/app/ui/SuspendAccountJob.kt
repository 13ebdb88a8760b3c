/*
 * Suspends one account as a suspending sequence. A status change to `SUSPENDED` is sent for the
 * account's `userId` on the IO dispatcher. Only then does the job fire the renewal callback, run
 * the shared reload with the account-data states and post a confirmation to `info`. A failing
 * status call throws out of `withContext`, so no renewal, reload or confirmation follows.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.domain.L
import com.selnotra.app.license.LicenseAccountsApi
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The suspending body of the *Konto deaktivieren* action: sets the account's status to `SUSPENDED`
 * on the IO dispatcher, then reloads the account data and confirms.
 */
internal class SuspendAccountJob(
    private val active: ServerSession,
    private val api: LicenseAccountsApi,
    private val client: LicenseClient,
    private val account: LicenseAccountsApi.Account,
    private val customers: () -> List<KnownCustomer>,
    private val directory: MutableState<List<KnownCustomer>>,
    private val seats: MutableState<LicenseAccountsApi.Seats?>,
    private val invitations: MutableState<List<LicenseAccountsApi.Invitation>>,
    private val accounts: MutableState<List<LicenseAccountsApi.Account>>,
    private val devices: MutableState<List<LicenseAccountsApi.Device>>,
    private val info: MutableState<String>,
    private val onRenewLicense: () -> Unit,
) {
    suspend operator fun invoke() {
        withContext(Dispatchers.IO) {
            // The status is passed as a raw string, so its spelling must match what `setStatus`
            // expects.
            api.setStatus(client, active, account.userId, "SUSPENDED")
        }
        onRenewLicense()
        // The reload follows the renewal callback, so the lists it fills reflect the changed
        // status.
        reloadLicenseAccounts(customers, directory, api, client, seats, invitations, accounts, devices, active)
        setLicenseAccountsInfo(info, L("Konto deaktiviert."))
    }
}
