/*
 * Suspending helper that refreshes the directory, seats, invitations, accounts and devices through
 * reloadLicenseAccounts for the given session, then empties the message state.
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

/** Refreshes license accounts and clears the status message. */
suspend fun reloadAndClearMessage(
    active: ServerSession,
    customers: () -> List<KnownCustomer>,
    directory: MutableState<List<KnownCustomer>>,
    api: LicenseAccountsApi,
    client: LicenseClient,
    seats: MutableState<Seats?>,
    invitations: MutableState<List<Invitation>>,
    accounts: MutableState<List<Account>>,
    devices: MutableState<List<Device>>,
    message: MutableState<String>,
) {
    // Arguments follow reloadLicenseAccounts' own order, with active passed last rather than
    // first.
    reloadLicenseAccounts(
        customers, directory,
        api, client, seats, invitations, accounts, devices, active
    )
    // Runs only after the reload returns; if reloadLicenseAccounts throws, the message keeps its
    // previous text.
    message.value = ""
}
