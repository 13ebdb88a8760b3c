package com.selnotra.app.ui

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ui.set runs back in the caller's context once the IO call returns.
 */
private suspend fun releaseDevice(ui: LicenseUi) {
    // Releasing this device runs off the UI thread.
    ui.set(withContext(Dispatchers.IO) { ui.license.releaseThisDevice() })
}
