/*
 * Manages the shop's licence-server seats, invitations and accounts from a signed-in owner
 * session. Every server action goes through runLicenseAccountAction, which allows one action at a
 * time, turns exceptions into message text and drops the session on a 401 response.
 * reloadLicenseAccounts refreshes the local customer directory and then four server lists one
 * after another. A null session shows the sign-in form; a non-null session shows seats, the
 * invitation form and the cards.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.license.LicenseAccountsApi
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.LicenseServerException
import com.selnotra.app.license.ServerSession
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Reads the customer directory, then seats, invitations, accounts and devices of the shop. */
internal suspend fun reloadLicenseAccounts(
    customers: () -> List<KnownCustomer>,
    directory: MutableState<List<KnownCustomer>>,
    api: LicenseAccountsApi,
    client: LicenseClient,
    seats: MutableState<LicenseAccountsApi.Seats?>,
    invitations: MutableState<List<LicenseAccountsApi.Invitation>>,
    accounts: MutableState<List<LicenseAccountsApi.Account>>,
    devices: MutableState<List<LicenseAccountsApi.Device>>,
    session: ServerSession,
) {
    // The directory is read on the caller's context before any network call.
    directory.value = customers()
    // The calls run one after another. If one throws, the lists already fetched keep their new
    // values, the later ones keep their old values, and the exception reaches the action runner.
    seats.value = withContext(Dispatchers.IO) { api.seats(client, session) }
    invitations.value = withContext(Dispatchers.IO) { api.invitations(client, session) }
    accounts.value = withContext(Dispatchers.IO) { api.accounts(client, session) }
    devices.value = withContext(Dispatchers.IO) { api.devices(client, session) }
}

/**
 * Runs one action of the screen at a time: clears message and info, shows a refusal as text, and
 * forgets the session when the server no longer accepts it.
 */
internal fun runLicenseAccountAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    info: MutableState<String>,
    api: LicenseAccountsApi,
    session: MutableState<ServerSession?>,
    block: suspend () -> Unit,
) {
    // A tap while an action runs returns at once. The flag is checked and set before launching, so
    // a second tap in the same frame is also refused.
    if (busy.value) return
    busy.value = true
    message.value = ""
    info.value = ""
    scope.launch {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            message.value = api.refusalText(e)
            // A 401 response clears the session, which switches the screen back to the sign-in
            // form.
            if ((e as? LicenseServerException)?.status == 401) session.value = null
        } finally {
            // Runs after success, failure and cancellation alike, so the buttons become usable
            // again.
            busy.value = false
        }
    }
}

internal fun setLicenseAccountsInfo(info: MutableState<String>, text: String) {
    info.value = text
}

/**
 * Seats, accounts, devices and invitations of the shop on the licence server, after the owner signs
 * in there. Each change that the server takes ends in [onRenewLicense], so the lease carries it at once.
 */
@Composable
internal fun LicenseAccountsScreen(
    client: LicenseClient,
    customers: () -> List<KnownCustomer>,
    onLinkCustomer: (KnownCustomer, String) -> Unit,
    onRenewLicense: () -> Unit,
) {
    val api = LicenseAccountsApi
    // Tied to this composition. Leaving the screen cancels any running action.
    val scope = rememberCoroutineScope()
    val sessionState = remember { mutableStateOf<ServerSession?>(null) }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val info = remember { mutableStateOf("") }
    val directory = remember { mutableStateOf(emptyList<KnownCustomer>()) }
    val seats = remember { mutableStateOf<LicenseAccountsApi.Seats?>(null) }
    val invitations = remember { mutableStateOf(emptyList<LicenseAccountsApi.Invitation>()) }
    val accounts = remember { mutableStateOf(emptyList<LicenseAccountsApi.Account>()) }
    val devices = remember { mutableStateOf(emptyList<LicenseAccountsApi.Device>()) }
    val confirmRevoke = remember { mutableStateOf("") }
    val inviteEmail = remember { mutableStateOf("") }
    // Holds the role string sent with an invitation, either EMPLOYEE or CUSTOMER as set by the
    // chips below.
    val inviteRole = remember { mutableStateOf("EMPLOYEE") }
    // The directory customer to link with a CUSTOMER invitation. Null means no link.
    val linkRecord = remember { mutableStateOf<KnownCustomer?>(null) }
    val act = { block: suspend () -> Unit -> runLicenseAccountAction(scope, busy, message, info, api, sessionState, block) }

    Column(Modifier.fillMaxWidth().padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(L("Lizenzplätze"), fontWeight = FontWeight.SemiBold)
        val active = sessionState.value
        if (active == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(email.value, { email.value = it }, Modifier.weight(1f), label = { Text(L("E-Mail")) })
                OutlinedTextField(
                    password.value, { password.value = it }, Modifier.weight(1f), label = { Text(L("Passwort")) },
                    visualTransformation = PasswordVisualTransformation(),
                )
                OutlinedTextField(code.value, { code.value = it }, Modifier.weight(0.6f), label = { Text(L("Code")) })
                Button(enabled = !busy.value, onClick = {
                    act {
                        // Sign-in runs on the IO dispatcher. If it throws, the password stays in
                        // the field.
                        val signedIn = withContext(Dispatchers.IO) { licenseAccountsSignIn(client, email, password, code) }
                        // The password is cleared after a successful sign-in, even if the reload
                        // that follows fails.
                        password.value = ""
                        reloadLicenseAccounts(customers, directory, api, client, seats, invitations, accounts, devices, signedIn)
                        // The session is set only after the reload succeeds. If the reload fails,
                        // the form stays on screen and the signed-in view never shows empty lists.
                        sessionState.value = signedIn
                    }
                }) { Text(L("Anmelden")) }
            }
        } else {
            seats.value?.let { s ->
                Text(
                    LF("Tarif {0} · interne Benutzer {1}/{2} · Kundenkonten {3}/{4} · Geräte {5}/{6}", s.plan,
                        s.internalUsed.toString(), s.internalLimit.toString(), s.customerUsed.toString(),
                        s.customerLimit.toString(), s.devicesUsed.toString(), s.deviceLimit.toString()),
                    color = OfficeMuted, fontSize = 12.sp,
                )
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(inviteEmail.value, { inviteEmail.value = it }, Modifier.weight(1f), label = { Text(L("E-Mail für Einladung")) })
                listOf("EMPLOYEE" to "Mitarbeiter", "CUSTOMER" to "Kunde").forEach { (role, label) ->
                    PickChoice(L(label), inviteRole.value == role) { inviteRole.value = role }
                }
                // Requires a non-blank invitation email and no running action.
                Button(enabled = !busy.value && inviteEmail.value.isNotBlank(), onClick = {
                    act {
                        sendInviteAndLink(onLinkCustomer, active, linkRecord, inviteRole, api, client, inviteEmail, info,
                            customers, directory, seats, invitations, accounts, devices, onRenewLicense)
                    }
                }) { Text(L("Einladung verschicken")) }
            }
            if (inviteRole.value == "CUSTOMER") {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Offers up to eight directory customers that have no server customer ID.
                    directory.value.filter { it.serverCustomerId.isBlank() }.take(8).forEach { record ->
                        PickChoice(record.company, linkRecord.value == record) {
                            /**
                             * Tapping the selected customer deselects it; tapping another customer
                             * selects that one.
                             */
                            linkRecord.value = record.takeIf { linkRecord.value != it }
                        }
                    }
                }
            }
            invitations.value.forEach { invitation ->
                Card(Modifier.fillMaxWidth()) {
                    with(InvitationCardContent(scope, client, active, invitation, customers, api, directory, seats,
                        invitations, accounts, devices, busy, message, info, sessionState, onRenewLicense)) { Content() }
                }
            }
            accounts.value.forEach { account ->
                Card(Modifier.fillMaxWidth()) {
                    // An account counts as revoked only when its membership status equals
                    // "REVOKED".
                    LicenseAccountsCardContent(account, account.membershipStatus == "REVOKED", active, api, client, scope,
                        busy, message, info, directory, customers, seats, invitations, accounts, devices, sessionState,
                        confirmRevoke, onRenewLicense)
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(enabled = !busy.value, onClick = {
                    act { reloadLicenseAccounts(customers, directory, api, client, seats, invitations, accounts, devices, active) }
                }) { Text(L("Neu laden")) }
                // Bypasses the busy guard. The local session is dropped at once without waiting
                // for the server call.
                OutlinedButton(onClick = {
                    scope.launch { withContext(Dispatchers.IO) { logoutFromLicenseServer(client, active) } }
                    sessionState.value = null
                }) { Text(L("Abmelden")) }
            }
        }
        // Errors appear in amber and confirmations in green; each action clears both before it
        // starts.
        if (message.value.isNotBlank()) Text(message.value, color = Amber)
        if (info.value.isNotBlank()) Text(info.value, color = Green)
    }
}
