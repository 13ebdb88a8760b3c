package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

/**
 * Renew and show feedback derived from the status before and after the check.
 */
internal suspend fun renewAndReport(ui: LicenseUi, error: MutableState<String?>) {
    // Captured before renewal so feedback can compare old and new status.
    val before = ui.status
    ui.renewNow()
    // Still locked: the problem of the renewal, a blank one reported as "offline"; otherwise the
    // feedback on the renewed lease.
    error.value = if (ui.locked) licenseMessage(ui.license.lastLeaseProblem.ifBlank { "offline" })
    else renewFeedback(before, ui.status)
}
