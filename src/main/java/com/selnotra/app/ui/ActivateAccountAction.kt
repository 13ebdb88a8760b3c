/*
 * Builds a click handler that marks one license account active on the server and then refreshes
 * the screen's license data. Invoking it hands a suspend block to runLicenseAccountAction along
 * with the scope and the busy, message, info and session states. Inside that block, the status
 * call, the license renewal callback, the reload and the info text run strictly in that order.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.L
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sets the account's status to ACTIVE on the server, then reloads all license lists.
internal class ActivateAccountAction(
    private val active: com.selnotra.app.license.ServerSession,
    private val api: com.selnotra.app.license.LicenseAccountsApi,
    private val client: com.selnotra.app.license.LicenseClient,
    private val account: com.selnotra.app.license.LicenseAccountsApi.Account,
    private val customers: () -> List<com.selnotra.app.domain.KnownCustomer>,
    private val directoryState: MutableState<List<com.selnotra.app.domain.KnownCustomer>>,
    private val seatsState: MutableState<com.selnotra.app.license.LicenseAccountsApi.Seats?>,
    private val invitationsState: MutableState<List<com.selnotra.app.license.LicenseAccountsApi.Invitation>>,
    private val accountsState: MutableState<List<com.selnotra.app.license.LicenseAccountsApi.Account>>,
    private val devicesState: MutableState<List<com.selnotra.app.license.LicenseAccountsApi.Device>>,
    private val infoState: MutableState<String>,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val sessionState: MutableState<com.selnotra.app.license.ServerSession?>,
    private val onRenewLicense: () -> Unit,
) : () -> Unit {
    /**
     * As a plain () -> Unit, an instance can be passed straight to a click callback without the
     * caller launching a coroutine.
     */
    override fun invoke() {
        runLicenseAccountAction(scope, busyState, messageState, infoState, api, sessionState) {
            // withContext suspends until the server call finishes on the IO dispatcher; if it
            // throws, none of the steps below run.
            withContext(Dispatchers.IO) { api.setStatus(client, active, account.userId, "ACTIVE") }
            onRenewLicense()
            reloadLicenseAccounts(
                customers,
                directoryState,
                api,
                client,
                seatsState,
                invitationsState,
                accountsState,
                devicesState,
                active
            )
            // Set last, so the confirmation text appears only once every list has been reloaded.
            setLicenseAccountsInfo(infoState, L("Konto aktiviert."))
        }
    }
}
