package com.selnotra.app.ui

import com.selnotra.app.license.LicenseState

/**
 * Apply one offline emergency pair and return the resulting license state.
 */
internal suspend fun applyEmergency(
    ui: LicenseUi,
    emergency: String,
    certificate: String,
): LicenseState = ui.license.applyEmergency(emergency, certificate)
