/*
 * Pulls an emergency bundle and certificate out of pasted text, applies them off the UI thread,
 * then stores the resulting state and clears the text.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.license.LeaseException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Parse both pasted tokens (order-insensitive) and apply them; a malformed
 * pair fails as `FORMAT`.
 */
internal suspend fun emergencyActivate(
    ui: LicenseUi,
    text: MutableState<String>,
) {
    val bundle = Regex("BSN1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")
        .find(emergencyText(text))?.value
        ?: throw LeaseException("FORMAT")
    // Each pattern scans the whole text separately, so the tokens may appear in either order.
    val certificate = Regex("BSC1\\.[A-Za-z0-9_-]+\\.[A-Za-z0-9_-]+")
        .find(emergencyText(text))?.value
        ?: throw LeaseException("FORMAT")
    val state = withContext(Dispatchers.IO) {
        applyEmergency(ui, bundle, certificate)
    }
    ui.set(state)
    // This is reached only after a successful apply, because any exception above keeps the pasted
    // text.
    setEmergencyText(text, "")
}
