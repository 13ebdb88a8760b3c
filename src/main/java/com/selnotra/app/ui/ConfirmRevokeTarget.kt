/*
 * Stores one account's userId in the shared confirmation state, which ClearRevokeConfirmation
 * later replaces with an empty string.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.license.LicenseAccountsApi.Account

/** Opens the revocation confirmation for one account. */
class ConfirmRevokeTarget(
    private val account: Account,
    private val confirmRevoke: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        confirmRevoke.value = account.userId
    }
}
