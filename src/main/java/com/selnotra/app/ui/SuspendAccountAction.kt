/*
 * Adapts the account-suspension job to a plain `() -> Unit` callback that a button can hold. Each
 * invocation hands the shared runner the scope and the busy, message, info and session states,
 * plus a block that builds a fresh SuspendAccountJob. The job gets the session captured at
 * construction as `active`. The mutable `session` state goes only to the runner.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.license.LicenseAccountsApi
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession
import kotlinx.coroutines.CoroutineScope

/**
 * The `() -> Unit` action for *Konto deaktivieren*: runs a [SuspendAccountJob] through the screen's
 * shared action runner.
 */
internal class SuspendAccountAction(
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
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val message: MutableState<String>,
    private val session: MutableState<ServerSession?>,
    private val onRenewLicense: () -> Unit,
) : () -> Unit {
    override fun invoke() = runLicenseAccountAction(scope, busy, message, info, api, session) {
        // A new job is built on every call, so each attempt starts clean; the account to suspend
        // is the one fixed when this action was created.
        SuspendAccountJob(active, api, client, account, customers, directory, seats, invitations, accounts, devices, info, onRenewLicense).invoke()
    }
}
