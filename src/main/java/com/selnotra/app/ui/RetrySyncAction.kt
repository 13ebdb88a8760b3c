/*
 * Binds one order to the retry-sync callback so it can be passed as a no-argument action.
 */
package com.selnotra.app.ui

import com.selnotra.app.domain.LocalOrder

internal class RetrySyncAction(
    private val onRetrySync: (LocalOrder) -> Unit,
    private val order: LocalOrder,
) : () -> Unit {
    override fun invoke() = onRetrySync(order)
}
