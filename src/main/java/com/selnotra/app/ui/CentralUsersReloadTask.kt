/*
 * Reloads the managed account list while a shared busy flag is raised. It clears the message on
 * success, or shows text built by managementErrorText on failure.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.AppUser

internal class CentralUsersReloadTask(
    private val busy: MutableState<Boolean>,
    private val session: QaShopApi.Session,
    private val localUsers: List<AppUser>,
    private val onLocalUsers: (List<AppUser>) -> Unit,
    private val api: QaShopApi,
    private val accounts: MutableState<List<QaShopApi.ManagedAccount>>,
    private val message: MutableState<String>,
) {
    suspend operator fun invoke() {
        // runCatching holds the failure, so busy is set back to false in both outcomes; a null
        // exception message is passed on as an empty string.
        busy.value = true; runCatching { reload(session, localUsers, onLocalUsers, api, accounts) }.onSuccess { message.value = "" }.onFailure { message.value = managementErrorText(it.message.orEmpty()) }; busy.value = false
    }
}
