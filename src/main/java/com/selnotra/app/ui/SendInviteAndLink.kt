/*
 * Sends the invitation on the IO dispatcher, then calls the license-renewal callback and, when
 * eligible, links the selected customer record. After that it resets the invite fields, sets a
 * localized info text and reloads the account lists. The customer id is generated before sending,
 * so the same id reaches both the invite call and onLinkCustomer.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.domain.L
import com.selnotra.app.license.LicenseAccountsApi
import com.selnotra.app.license.LicenseAccountsApi.Account
import com.selnotra.app.license.LicenseAccountsApi.Device
import com.selnotra.app.license.LicenseAccountsApi.Invitation
import com.selnotra.app.license.LicenseAccountsApi.Seats
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Sends the invitation; for a customer invite with a selected record, links that record to a
 *  newly generated customer id. Then clears the invite form and reloads the accounts. */
suspend fun sendInviteAndLink(
    onLinkCustomer: (KnownCustomer, String) -> Unit,
    active: ServerSession,
    linkRecord: MutableState<KnownCustomer?>,
    inviteRole: MutableState<String>,
    api: LicenseAccountsApi,
    client: LicenseClient,
    inviteEmail: MutableState<String>,
    info: MutableState<String>,
    customers: () -> List<KnownCustomer>,
    directory: MutableState<List<KnownCustomer>>,
    seats: MutableState<Seats?>,
    invitations: MutableState<List<Invitation>>,
    accounts: MutableState<List<Account>>,
    devices: MutableState<List<Device>>,
    onRenewLicense: () -> Unit,
): Unit {
    val record = linkRecord.value
    // A new prefixed random id is made only for the CUSTOMER role with a selected record; any
    // other case sends an empty id and skips the linking below.
    val pendingCustomerId = if (inviteRole.value == "CUSTOMER" && record != null) {
        "KD-" + UUID.randomUUID().toString()
    } else ""
    // If the invite throws, none of the following steps run, so the form keeps its input and no
    // record is linked.
    withContext(Dispatchers.IO) {
        inviteAccount(api, client, active, pendingCustomerId, inviteEmail, inviteRole)
    }
    onRenewLicense()
    if (record != null && pendingCustomerId.isNotBlank()) {
        onLinkCustomer(record, pendingCustomerId)
    }
    inviteEmail.value = ""
    linkRecord.value = null
    info.value = L("Einladung verschickt.")
    reloadLicenseAccounts(
        customers, directory,
        api, client, seats, invitations, accounts, devices, active
    )
}
