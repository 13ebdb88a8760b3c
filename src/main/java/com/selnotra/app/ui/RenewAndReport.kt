package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

/**
 * Renew and show feedback derived from the status before and after the check.
 */
internal suspend fun renewAndReport(ui: LicenseUi, error: MutableState<String>) {
    // Captured before renewal so feedback can compare old and new status.
    val before = ui.status
    ui.renewNow()
    setError(error, renewFeedback(before, ui.status))
}
