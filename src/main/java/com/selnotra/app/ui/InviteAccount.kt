package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.I18n
import com.selnotra.app.license.LicenseAccountsApi
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession

/** Sends an invitation for the entered e-mail and role in the current language.
 *  Returns the result of [LicenseAccountsApi.invite]. */
suspend fun inviteAccount(
    api: LicenseAccountsApi,
    client: LicenseClient,
    active: ServerSession,
    customerId: String,
    inviteEmail: MutableState<String>,
    inviteRole: MutableState<String>,
): String = api.invite(
    client,
    active,
    inviteEmail.value,
    inviteRole.value,
    customerId,
    I18n.currentCode,
)
