package com.selnotra.app.ui

import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession

// Meldet die Sitzung am Lizenz-Server ab; Fehler werden ignoriert.
internal suspend fun logoutFromLicenseServer(client: LicenseClient, session: ServerSession) {
    // Any exception is caught and discarded, so the caller learns nothing of the outcome.
    runCatching { client.request("POST", "/auth/logout", null, session.token) }
}
