/*
 * Builds a suspending handler that revokes one license account and refreshes the license data.
 * Unlike the activation handler it is a suspend () -> Unit, so whoever invokes it supplies the
 * coroutine and any busy or error handling. Each step waits for the one before: server status
 * change, license renewal callback, closing the confirmation, reloading the lists, then the info
 * text.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Sets the account's status to REVOKED on the server, closes the confirmation and reloads all license lists.
internal class RevokeAccountAction(
    private val active: com.selnotra.app.license.ServerSession,
    private val api: com.selnotra.app.license.LicenseAccountsApi,
    private val client: com.selnotra.app.license.LicenseClient,
    private val account: com.selnotra.app.license.LicenseAccountsApi.Account,
    private val confirmRevokeState: MutableState<String>,
    private val customers: () -> List<com.selnotra.app.domain.KnownCustomer>,
    private val directoryState: MutableState<List<com.selnotra.app.domain.KnownCustomer>>,
    private val seatsState: MutableState<com.selnotra.app.license.LicenseAccountsApi.Seats?>,
    private val invitationsState: MutableState<List<com.selnotra.app.license.LicenseAccountsApi.Invitation>>,
    private val accountsState: MutableState<List<com.selnotra.app.license.LicenseAccountsApi.Account>>,
    private val devicesState: MutableState<List<com.selnotra.app.license.LicenseAccountsApi.Device>>,
    private val infoState: MutableState<String>,
    private val onRenewLicense: () -> Unit,
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        withContext(Dispatchers.IO) { api.setStatus(client, active, account.userId, "REVOKED") }
        onRenewLicense()
        // Constructed and invoked at once. Because it comes after the server call, a failed revoke
        // throws before this line and leaves the confirmation open.
        ClearRevokeConfirmation(confirmRevokeState)()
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
        // Shown only after the reload has returned.
        setLicenseAccountsInfo(infoState, L("Zugang entzogen."))
    }
}
