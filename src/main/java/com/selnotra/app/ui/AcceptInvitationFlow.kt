/*
 * Runs the invitation acceptance on the IO dispatcher and wraps any thrown error in a Result. On
 * success it copies the invited user name into the login field, clears the password, repeat and
 * link fields, and sets a success message. On failure it sets a message chosen by the server
 * status. The busy flag is reset last, after either branch.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

import com.selnotra.app.data.QaShopApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Nimmt eine Einladung an und übernimmt bei Erfolg den Benutzernamen in die
 * Anmeldung; bei Fehlern wird eine lesbare Meldung gesetzt.
 */
internal suspend fun acceptInvitationFlow(
    api: QaShopApi,
    inviteLinkState: MutableState<String>,
    inviteUserState: MutableState<String>,
    invitePassState: MutableState<String>,
    loginUserState: MutableState<String>,
    loginPassState: MutableState<String>,
    invitePassRepeatState: MutableState<String>,
    inviteMessageState: MutableState<String?>,
    inviteBusyState: MutableState<Boolean>,
) {
    val inviteResult = runCatching { withContext(Dispatchers.IO) { acceptInvitationCall(api, inviteLinkState, inviteUserState, invitePassState) } }

    inviteResult.onSuccess {
        // The invited user name is read here and not cleared, so the login field gets the name
        // just used.
        writeLoginUser(loginUserState, readInviteUser(inviteUserState))
        writeLoginPass(loginPassState, "")
        writeInvitePass(invitePassState, "")
        writeInvitePassRepeat(invitePassRepeatState, "")
        writeInviteLink(inviteLinkState, "")
        writeInviteMessage(inviteMessageState, "Einladung angenommen. Jetzt oben mit dem gewählten Benutzernamen und Passwort anmelden.")
    }

    inviteResult.onFailure { error ->
        val status = (error as? QaShopApi.ServerRefusal)?.status ?: 0
        // Errors that are not a ServerRefusal count as status 0 and get the generic text. For
        // example, status 404 shows the invalid-link text, while 410 or a network error does not.
        writeInviteMessage(
            inviteMessageState,
            if (status in 400..404) {
                "Der Einladungslink ist ungültig, abgelaufen oder wurde schon benutzt. Bitte Technik um eine neue Einladung bitten."
            } else {
                readableServerFailure(error, "Einladung annehmen")
            },
        )
    }

    // This is reached after either outcome, so the busy indicator ends whether acceptance
    // succeeded or failed.
    writeInviteBusy(inviteBusyState, false)

}
