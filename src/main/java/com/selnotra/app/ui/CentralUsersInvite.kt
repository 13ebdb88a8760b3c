/*
 * Sends an invitation through the API with the email and role currently held in Compose state,
 * passing the role by its enum name.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.AppUserRole

internal suspend fun inviteUser(
    api: QaShopApi,
    session: QaShopApi.Session,
    inviteEmail: MutableState<String>,
    inviteRole: MutableState<AppUserRole>,
): QaShopApi.Invitation = api.inviteManagedUser(
    session,
    inviteEmail.value,
    inviteRole.value.name,
)
