package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.AppAuth
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The error line of the central user management, with the reason the call gave. */
internal fun managementErrorText(message: String): String =
    LF("Benutzerverwaltung nicht möglich: {0}", message.ifBlank { L("Server nicht erreichbar.") })

/**
 * Lists the shop's managed accounts; each linked local user takes over its account's name,
 * e-mail, role and state. Errors reach the caller.
 */
internal suspend fun reload(
    session: QaShopApi.Session,
    localUsers: List<AppUser>,
    onLocalUsers: (List<AppUser>) -> Unit,
    api: QaShopApi,
    accounts: MutableState<List<QaShopApi.ManagedAccount>>,
) {
    val listed = withContext(Dispatchers.IO) { api.listManagedUsers(session) }
    accounts.value = listed
    val synced = localUsers.map { user ->
        listed.firstOrNull { AppAuth.linkedServerAccount(listOf(user), it.userId, it.shopId) != null }?.let {
            AppAuth.syncLinkedServerAccount(user, it.userId, it.shopId, it.customerId, it.username, it.email,
                it.displayName, it.role, it.active).getOrNull()
        } ?: user
    }
    if (synced != localUsers) onLocalUsers(synced)
}

internal suspend fun resetPassword(api: QaShopApi, target: QaShopApi.ManagedAccount) =
    sendManagedPasswordReset(api, target)

/**
 * Deletes the account on the server (never the signed-in one); a local user linked to it loses the
 * link, as its server account no longer exists.
 */
internal fun deleteAccountAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    api: QaShopApi,
    session: QaShopApi.Session,
    account: QaShopApi.ManagedAccount,
    localUsers: List<AppUser>,
    onLocalUsers: (List<AppUser>) -> Unit,
    accounts: MutableState<List<QaShopApi.ManagedAccount>>,
    message: MutableState<String>,
) {
    if (busy.value || account.userId == session.userId) return
    busy.value = true
    scope.launch {
        runCatching { withContext(Dispatchers.IO) { api.deleteManagedUser(session, account.userId) } }
            .onSuccess {
                accounts.value = accounts.value.filterNot { it.userId == account.userId }
                AppAuth.linkedServerAccount(localUsers, account.userId, account.shopId)?.let { local ->
                    onLocalUsers(localUsers.map {
                        if (it.id == local.id) it.copy(serverUserId = "", serverShopId = "", serverCustomerId = "") else it
                    })
                }
                message.value = L("Konto auf dem Server gelöscht.")
            }
            .onFailure { message.value = managementErrorText(it.message.orEmpty()) }
        busy.value = false
    }
}
