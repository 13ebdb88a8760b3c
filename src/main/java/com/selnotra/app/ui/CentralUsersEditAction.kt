/*
 * Copies one managed account into shared Compose form state for editing. Invoking it sets the
 * account being edited, its username, email, display name and role, and clears any earlier
 * message.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.AppUserRole

// Fills the edit form from the selected account; unknown roles fall back to EMPLOYEE.
internal class CentralUsersEditAction(
    private val account: QaShopApi.ManagedAccount,
    private val editing: MutableState<QaShopApi.ManagedAccount?>,
    private val editUsername: MutableState<String>,
    private val editEmail: MutableState<String>,
    private val editName: MutableState<String>,
    private val editRole: MutableState<AppUserRole>,
    private val message: MutableState<String>,
) {
    operator fun invoke() {
            editing.value = account
            editUsername.value = account.username
            editEmail.value = account.email
            editName.value = account.displayName
            // valueOf throws for any name that matches no constant exactly, including a different
            // letter case, and runCatching turns that failure into the default.
            editRole.value = runCatching { AppUserRole.valueOf(account.role) }.getOrDefault(AppUserRole.EMPLOYEE)
            message.value = ""
    }
}
