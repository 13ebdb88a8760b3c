package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

private suspend fun renewAndReport(ui: LicenseUi, error: MutableState<String>) {
    ui.renewNow()
    // Sets error only if renewal left ui locked; a blank problem reports as "offline".
    if (ui.locked) error.value = licenseMessage(ui.license.lastLeaseProblem.ifBlank { "offline" })
}
