package com.selnotra.app.ui

import com.selnotra.app.license.OwnDevice
import com.selnotra.app.license.ServerSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Release one of the account's bound devices. */
internal suspend fun releaseDevice(
    ui: LicenseUi,
    s: ServerSession,
    device: OwnDevice,
) = ui.license.releaseOwnDevice(s, device.deviceId)

/**
 * ui.set runs back in the caller's context once the IO call returns.
 */
internal suspend fun releaseDevice(ui: LicenseUi) {
    // Releasing this device runs off the UI thread.
    ui.set(withContext(Dispatchers.IO) { ui.license.releaseThisDevice() })
}
