/*
 * Empties the revocation-confirmation state holder, replacing whatever account userId it held.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

/** Dismisses the revocation confirmation. */
class ClearRevokeConfirmation(private val confirmRevoke: MutableState<String>) : () -> Unit {
    override fun invoke() {
        confirmRevoke.value = ""
    }
}
