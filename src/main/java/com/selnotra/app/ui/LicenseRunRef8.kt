/*
 * Stores a LicenseUi, a coroutine scope and error text state, then forwards them unchanged with
 * every suspend block it receives to run.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

private class LicenseRunRef8(
    private val ui: LicenseUi,
    private val scope: CoroutineScope,
    private val error: MutableState<String>,
) : (suspend () -> Unit) -> Unit {
    override fun invoke(block: suspend () -> Unit) {
        run(ui, scope, error, block)
    }
}
