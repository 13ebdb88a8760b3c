/*
 * Sends a password reset request for one managed account on the IO dispatcher, with a shared busy
 * flag raised during the call.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class CentralUsersResetRequest(
    private val busy: MutableState<Boolean>,
    private val api: QaShopApi,
    private val target: QaShopApi.ManagedAccount,
    private val message: MutableState<String>,
    private val resetTarget: MutableState<QaShopApi.ManagedAccount?>,
) {
    suspend operator fun invoke() {
        // On success it shows a fixed notice passed through L and sets resetTarget to null; on
        // failure resetTarget keeps the same account, and busy is cleared either way.
        busy.value = true; runCatching { withContext(Dispatchers.IO) { resetPassword(api, target) } }.onSuccess { message.value = L("Reset-Anfrage angenommen, falls das Konto dafür berechtigt ist."); resetTarget.value = null }.onFailure { message.value = managementErrorText(it.message.orEmpty()) }; busy.value = false
    }
}
