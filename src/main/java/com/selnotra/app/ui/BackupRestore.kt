/*
 * Runs a backup restore off the main thread. It reads the file, then prepares it with the entered
 * password against the current users and pricing. It then publishes either the prepared restore or
 * an error message into Compose state.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.data.ShopPackRestore
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.L
import com.selnotra.app.domain.PricingRules
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreBackup(
    file: File,
    currentUsers: List<AppUser>,
    currentPricing: PricingRules,
    password: MutableState<String>,
    busy: MutableState<Boolean>,
    prepared: MutableState<ShopPackRestore.Prepared?>,
    error: MutableState<String?>,
) {
    val result = withContext(Dispatchers.Default) {
        ShopPackRestore.readFile(file)
            .mapCatching {
                ShopPackRestore.prepare(it, password.value, currentUsers, currentPricing).getOrThrow()
            }
    }
    // busy is cleared in both outcomes, before the result is published.
    busy.value = false
    result.onSuccess { prepared.value = it }
    result.onFailure { error.value = L(it.message ?: "Sicherung nicht lesbar.") }
}
