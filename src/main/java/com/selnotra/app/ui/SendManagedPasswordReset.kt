package com.selnotra.app.ui

import com.selnotra.app.data.QaShopApi

/**
 * Asks the backend to start a password reset for the given managed account.
 */
suspend fun sendManagedPasswordReset(
    api: QaShopApi,
    target: QaShopApi.ManagedAccount,
) {
    // Only the email of target is sent. No other field of the account is passed.
    api.requestManagedPasswordReset(target.email)
}
