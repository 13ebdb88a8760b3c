package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.license.OwnDevice
import com.selnotra.app.license.ServerSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Release the chosen device, then activate this machine using the same
 * session. A failed release aborts before activation.
 */
internal suspend fun activateAndRelease(
    s: ServerSession,
    ui: LicenseUi,
    device: OwnDevice,
    consent: MutableState<Boolean>,
    others: MutableState<List<OwnDevice>>,
) {
    // Release must finish first; if it throws, the exception propagates and activate below never
    // runs.
    withContext(Dispatchers.IO) {
        ui.license.releaseOwnDevice(s, device.deviceId)
    }
    activationFormActivate(ui, consent, others, s)
}
