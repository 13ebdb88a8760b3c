package com.selnotra.app.ui

import com.selnotra.app.license.LicenseAccountsApi
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession

// Withdraws the given invitation on the server; run on the IO dispatcher by ReloadAfterWithdraw.
internal class WithdrawInvitationSuspend(
    private val api: LicenseAccountsApi,
    private val client: LicenseClient,
    private val active: ServerSession,
    private val invitation: LicenseAccountsApi.Invitation,
) {
    /**
     * Only the invitation's invitationId reaches the server; the session used is the one captured
     * at construction.
     */
    suspend operator fun invoke() {
        api.withdrawInvitation(client, active, invitation.invitationId)
    }
}
