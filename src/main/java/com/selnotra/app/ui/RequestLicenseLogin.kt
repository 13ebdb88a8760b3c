/*
 * Logs into the license server, returning the session or the caught exception as a Result.
 */
package com.selnotra.app.ui

import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession

internal suspend fun requestLicenseLogin(
    licenseClient: LicenseClient,
    username: String,
    password: String,
    code: String
): Result<ServerSession> = runCatching {
    licenseClient.login(
        email = username,
        password = password,
        secondFactor = code.takeIf { it.isNotBlank() }
    )
}
