/*
 * Wraps account revocation as a zero-argument callable. When invoked, it builds a
 * RevokeAccountAction from the captured session, API, client, account, confirmation state,
 * customer sources and list states. It then passes that action to runLicenseAccountAction together
 * with the scope, busy flag, message, info and session state. All inputs are fixed at
 * construction, and nothing runs until the callable is invoked.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.license.LicenseAccountsApi
import com.selnotra.app.license.LicenseAccountsApi.Account
import com.selnotra.app.license.LicenseAccountsApi.Device
import com.selnotra.app.license.LicenseAccountsApi.Invitation
import com.selnotra.app.license.LicenseAccountsApi.Seats
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession
import kotlinx.coroutines.CoroutineScope

/** Revokes the account whose revocation was confirmed. */
class ConfirmRevokeAction(
    private val active: ServerSession,
    private val api: LicenseAccountsApi,
    private val client: LicenseClient,
    private val account: Account,
    private val confirmRevoke: MutableState<String>,
    private val customers: () -> List<KnownCustomer>,
    private val directory: MutableState<List<KnownCustomer>>,
    private val seats: MutableState<Seats?>,
    private val invitations: MutableState<List<Invitation>>,
    private val accounts: MutableState<List<Account>>,
    private val devices: MutableState<List<Device>>,
    private val info: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val session: MutableState<ServerSession?>,
    private val onRenewLicense: () -> Unit,
) : () -> Unit {
    /**
     * A new RevokeAccountAction is built on every call, and the same info holder goes to both the
     * runner and the action, so both write the same state.
     */
    override fun invoke() =
        runLicenseAccountAction(
            scope, busy, message, info, api, session,
            RevokeAccountAction(
                active, api, client, account, confirmRevoke,
                customers, directory, seats, invitations, accounts, devices, info, onRenewLicense
            )
        )
}
