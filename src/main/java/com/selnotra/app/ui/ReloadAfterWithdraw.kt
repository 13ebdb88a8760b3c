/*
 * Packages one invitation withdrawal and the screen refresh that follows it as a suspending,
 * argument-free function object. The steps run strictly in sequence: the server call finishes on
 * the IO dispatcher, then the renewal callback runs, then the license-accounts data is reloaded,
 * so the reload is only requested after the withdrawal call has returned.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.license.LicenseAccountsApi
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// act's action: withdraws the invitation on the IO dispatcher, then reloads the screen state.
internal class ReloadAfterWithdraw(
    private val active: ServerSession,
    private val api: LicenseAccountsApi,
    private val client: LicenseClient,
    private val invitation: LicenseAccountsApi.Invitation,
    private val customers: () -> List<KnownCustomer>,
    private val directory: MutableState<List<KnownCustomer>>,
    private val seats: MutableState<LicenseAccountsApi.Seats?>,
    private val invitations: MutableState<List<LicenseAccountsApi.Invitation>>,
    private val accounts: MutableState<List<LicenseAccountsApi.Account>>,
    private val devices: MutableState<List<LicenseAccountsApi.Device>>,
    private val onRenewLicense: () -> Unit,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // If the withdrawal throws, the exception leaves invoke here, so neither onRenewLicense
        // nor the reload runs.
        withContext(Dispatchers.IO) { WithdrawInvitationSuspend(api, client, active, invitation)() }
        onRenewLicense()
        // Reuses the same active session, api and client as the withdrawal, along with the
        // screen's state holders passed at construction.
        reloadLicenseAccounts(
            customers, directory, api, client,
            seats, invitations, accounts, devices, active,
        )
    }
}
