package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

import com.selnotra.app.data.QaShopApi

/**
 * Löst die Einladung mit dem gewählten Benutzernamen und Passwort beim Server ein.
 */
internal suspend fun acceptInvitationCall(
    api: QaShopApi,
    inviteLinkState: MutableState<String>,
    inviteUserState: MutableState<String>,
    invitePassState: MutableState<String>,
) {
    // The chosen password is sent to the server as newPin.
    api.acceptInvitation(
        token = readInviteLink(inviteLinkState),
        newLogin = readInviteUser(inviteUserState),
        newPin = readInvitePass(invitePassState),
    )
}
