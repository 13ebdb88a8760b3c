/*
 * Renders one license account as a card inside a column: a header with name, role, email, matched
 * company and a status label, then one row per active device of that account, then suspend or
 * reactivate and a two-step revoke control. Each button builds an action object from the shared
 * MutableState holders and invokes it at once, so busy flags, messages and refreshed lists are
 * updated through those actions, not here. The revoke step is driven by confirmRevoke, a single
 * user id: a card shows the confirm buttons only when that id equals its own account's userId.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.license.LicenseAccountsApi
import com.selnotra.app.license.LicenseClient

import kotlinx.coroutines.CoroutineScope

/**
 * Declared on ColumnScope, so it can only be called inside a Column; all state lives in the
 * caller's holders and survives this card leaving composition.
 */
@Composable
internal fun androidx.compose.foundation.layout.ColumnScope.LicenseAccountsCardContent(
    account: LicenseAccountsApi.Account,
    revoked: Boolean,
    active: com.selnotra.app.license.ServerSession,
    api: LicenseAccountsApi,
    client: LicenseClient,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    info: MutableState<String>,
    directory: MutableState<List<KnownCustomer>>,
    customers: () -> List<KnownCustomer>,
    seats: MutableState<LicenseAccountsApi.Seats?>,
    invitations: MutableState<List<LicenseAccountsApi.Invitation>>,
    accounts: MutableState<List<LicenseAccountsApi.Account>>,
    devices: MutableState<List<LicenseAccountsApi.Device>>,
    sessionState: MutableState<com.selnotra.app.license.ServerSession?>,
    confirmRevoke: MutableState<String>,
    onRenewLicense: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(account.displayName.ifBlank { account.username }, fontWeight = FontWeight.SemiBold)
                // A blank customerId never matches, so record is null and no company is shown;
                // among duplicate directory entries the first match wins.
                val record = directory.value.firstOrNull {
                    account.customerId.isNotBlank() && it.serverCustomerId == account.customerId
                }
                // listOfNotNull drops a blank email and a missing company, so a customer with
                // neither shows just the translated role; any role other than exactly "CUSTOMER"
                // is labelled as staff.
                Text(
                    listOfNotNull(
                        L(if (account.role == "CUSTOMER") "Kunde" else "Mitarbeiter"),
                        account.email.takeIf { it.isNotBlank() },
                        record?.company,
                    ).joinToString(" · "),
                    color = OfficeMuted,
                    fontSize = 12.sp,
                )
            }
            // Revoked is tested first and overrides active, but the colour follows account.active
            // alone, so a revoked account that is still active shows its revoked label in green.
            Text(
                when {
                    revoked -> L("ENTZOGEN")
                    account.active -> L("AKTIV")
                    else -> L("GESPERRT")
                },
                color = if (account.active) Green else Amber,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // Active devices bound to this account, each with its own button.
        devices.value.filter { it.userId == account.userId && it.status == "ACTIVE" }.forEach { device ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // take(10) keeps the first ten characters, the date part of an ISO-8601 timestamp;
                // shorter strings pass through whole.
                Text(
                    LF(
                        "Aktiver PC seit {0}",
                        device.activatedAt.take(10),
                    ),
                    modifier = Modifier.weight(1f),
                    color = OfficeMuted,
                    fontSize = 12.sp,
                )
                // A new action object is built on every click and called immediately with the
                // trailing ().
                OutlinedButton(onClick = {
                    ResetDeviceAction(active, api, client, device, customers, directory, seats, invitations, accounts, devices, info, scope, busy, message, sessionState, onRenewLicense)()
                }) { Text(L("Gerät entfernen")) }
            }
        }

        // Revoked accounts keep their device rows but get no account buttons.
        if (!revoked) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                if (account.active) {
                    OutlinedButton(onClick = {
                        SuspendAccountAction(active, api, client, account, customers, directory, seats, invitations, accounts, devices, info, scope, busy, message, sessionState, onRenewLicense)()
                    }) { Text(L("Sperren")) }
                } else {
                    OutlinedButton(onClick = {
                        ActivateAccountAction(active, api, client, account, customers, directory, seats, invitations, accounts, devices, info, scope, busy, message, sessionState, onRenewLicense)()
                    }) { Text(L("Wieder aktivieren")) }
                }
                // Revoking needs an inline confirmation before it runs.
                if (confirmRevoke.value == account.userId) {
                    // confirmRevoke is passed along so the action has access to the pending
                    // confirmation.
                    Button(
                        onClick = {
                            ConfirmRevokeAction(active, api, client, account, confirmRevoke, customers, directory, seats, invitations, accounts, devices, info, scope, busy, message, sessionState, onRenewLicense)()
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = Amber),
                    ) { Text(L("Endgültig entziehen")) }
                    // Cancelling goes through ClearRevokeConfirmation rather than writing
                    // confirmRevoke directly.
                    OutlinedButton(onClick = { ClearRevokeConfirmation(confirmRevoke)() }) {
                        Text(L("Abbrechen"))
                    }
                } else {
                    // ConfirmRevokeTarget's result is itself the click handler, unlike the other
                    // buttons, which call an action inside a lambda.
                    OutlinedButton(onClick = ConfirmRevokeTarget(account, confirmRevoke)) {
                        Text(L("Zugang entziehen"))
                    }
                }
            }
        }
    }
}
