/*
 * Adapts the withdraw action to a plain, non-suspending () -> Unit so it can serve directly as a
 * click callback. It holds the invitation, server objects and screen state, and on each click
 * wraps the withdrawal and reload into a new ReloadAfterWithdraw that runLicenseAccountAction
 * receives and runs.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.license.LicenseAccountsApi
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession
import kotlinx.coroutines.CoroutineScope

// Click handler that withdraws an invitation through act and reloads the screen state afterwards.
internal class WithdrawInvitationClick(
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
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val info: MutableState<String>,
    private val session: MutableState<ServerSession?>,
    private val onRenewLicense: () -> Unit,
) : () -> Unit {
    /**
     * Nothing suspends here; the network and reload work is handed off rather than performed
     * inside this call.
     */
    override fun invoke() {
        // Arguments split by role: scope, busy, message, info and the mutable session holder go to
        // runLicenseAccountAction, while the fixed active session, withdrawal inputs and reload
        // targets stay inside ReloadAfterWithdraw.
        runLicenseAccountAction(
            scope, busy, message, info, api, session,
            ReloadAfterWithdraw(
                active, api, client, invitation, customers, directory,
                seats, invitations, accounts, devices, onRenewLicense,
            ),
        )
    }
}
