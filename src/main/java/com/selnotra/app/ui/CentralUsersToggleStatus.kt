/*
 * Sends the negation of the account's current active flag to the server, so an active account is
 * sent false.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

internal class CentralUsersToggleStatus(
    private val api: QaShopApi,
    private val session: QaShopApi.Session,
    private val account: QaShopApi.ManagedAccount,
) {
    suspend operator fun invoke() {
        api.setManagedUserStatus(session, account.userId, !account.active)
    }
}
