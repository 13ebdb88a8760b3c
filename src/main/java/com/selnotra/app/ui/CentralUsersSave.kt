/*
 * Saves edits to a managed server account. The edited fields go to the server on the IO
 * dispatcher. On success, the returned account replaces its entry in the list and any linked local
 * user is synced.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.AppAuth
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole
import com.selnotra.app.domain.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveManagedUser(
    target: QaShopApi.ManagedAccount,
    busy: MutableState<Boolean>,
    editRole: MutableState<AppUserRole>,
    api: QaShopApi,
    session: QaShopApi.Session,
    editUsername: MutableState<String>,
    editEmail: MutableState<String>,
    editName: MutableState<String>,
    localUsers: List<AppUser>,
    onLocalUsers: (List<AppUser>) -> Unit,
    accounts: MutableState<List<QaShopApi.ManagedAccount>>,
    editing: MutableState<QaShopApi.ManagedAccount?>,
    message: MutableState<String>,
) {
    busy.value = true
    // OWNER accounts keep OWNER whatever role was picked, so an owner can't be demoted from here.
    val newRole = if (target.role == "OWNER") "OWNER" else editRole.value.name
    // runCatching routes any thrown error to the failure branch, so lists and the editor change
    // only after the server returns the updated account.
    runCatching {
        withContext(Dispatchers.IO) {
            api.updateManagedUser(
                session,
                target.userId,
                editUsername.value,
                editEmail.value,
                editName.value,
                newRole,
            )
        }
    }.onSuccess { updated ->
        accounts.value = accounts.value.map { account ->
            if (account.userId == updated.userId) updated else account
        }
        // Only a local user linked by the returned userId and shopId is synced; if the sync fails,
        // the local list stays unchanged.
        AppAuth.linkedServerAccount(localUsers, updated.userId, updated.shopId)?.let { local ->
            AppAuth.syncLinkedServerAccount(
                local,
                updated.userId,
                updated.shopId,
                updated.customerId,
                updated.username,
                updated.email,
                updated.displayName,
                updated.role,
                updated.active,
            ).getOrNull()?.let { synced ->
                onLocalUsers(localUsers.map { user -> if (user.id == local.id) synced else user })
            }
        }
        // Closing the editor happens only on success, so a failed save keeps the edits open.
        editing.value = null
        message.value = L("Änderungen vom Server bestätigt.")
    }.onFailure { error ->
        message.value = managementErrorText(error.message.orEmpty())
    }
    // Reached on success and failure alike, since runCatching keeps the error from escaping.
    busy.value = false
}
