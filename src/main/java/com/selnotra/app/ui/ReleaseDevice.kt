package com.selnotra.app.ui

import com.selnotra.app.license.OwnDevice
import com.selnotra.app.license.ServerSession

/** Release one of the account's bound devices. */
internal suspend fun releaseDevice(
    ui: LicenseUi,
    s: ServerSession,
    device: OwnDevice,
) = ui.license.releaseOwnDevice(s, device.deviceId)
