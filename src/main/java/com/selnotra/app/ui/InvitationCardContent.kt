/*
 * Renders one pending invitation as a row: a weighted text column with the invitee's e-mail and a
 * role-and-expiry line, then a button. On click, the button builds a WithdrawInvitationClick from
 * the invitation, session, clients and every shared MutableState passed in, and invokes it at
 * once. While drawing, the class only forwards these states and reads none of them.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.domain.L
import com.selnotra.app.license.LicenseAccountsApi
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession

import kotlinx.coroutines.CoroutineScope

/** Card body for one pending invitation: e-mail, role and expiry date, plus a button acting on it. */
internal class InvitationCardContent(
    private val scope: CoroutineScope,
    private val client: LicenseClient,
    private val session: ServerSession,
    private val invitation: LicenseAccountsApi.Invitation,
    private val customers: () -> List<KnownCustomer>,
    private val api: LicenseAccountsApi,
    private val directoryState: MutableState<List<KnownCustomer>>,
    private val seatsState: MutableState<LicenseAccountsApi.Seats?>,
    private val invitationsState: MutableState<List<LicenseAccountsApi.Invitation>>,
    private val accountsState: MutableState<List<LicenseAccountsApi.Account>>,
    private val devicesState: MutableState<List<LicenseAccountsApi.Device>>,
    private val busyState: MutableState<Boolean>,
    private val messageState: MutableState<String>,
    private val infoState: MutableState<String>,
    private val sessionState: MutableState<ServerSession?>,
    private val onRenewLicense: () -> Unit,
) {

    @Composable
    fun ColumnScope.Content() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives this column all the width the button leaves over, so the button sits
            // at the row's right end.
            Column(modifier = Modifier.weight(1f)) {
                Text(invitation.email, fontWeight = FontWeight.SemiBold)
                // A role equal to "CUSTOMER" is labelled "Kunde" and any other value
                // "Mitarbeiter". take(10) keeps at most the first ten characters of expiresAt, and
                // a shorter string is shown whole.
                Text(
                    L(if (invitation.role == "CUSTOMER") "Kunde" else "Mitarbeiter") +
                        " \u00b7 " + invitation.expiresAt.take(10),
                    color = OfficeMuted,
                    fontSize = 12.sp,
                )
            }
            // The lambda is keyed on scope, client, session, invitation and customers only, so
            // recompositions reuse the same lambda until one of these five changes.
            val onClick = remember(scope, client, session, invitation, customers) {
                {
                    // Each click builds a new WithdrawInvitationClick, and the trailing () invokes
                    // it right away.
                    WithdrawInvitationClick(
                        session, api, client, invitation, customers,
                        directoryState, seatsState, invitationsState, accountsState, devicesState,
                        scope, busyState, messageState, infoState, sessionState, onRenewLicense,
                    )()
                }
            }
            OutlinedButton(onClick = onClick) {
                Text(L("Widerrufen"))
            }
        }
    }
}
