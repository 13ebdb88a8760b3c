/*
 * Resets one license device on the server by passing its deviceId, client and active session to
 * the accounts API.
 */
package com.selnotra.app.ui

import com.selnotra.app.license.LicenseAccountsApi
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession

internal suspend fun licenseAccountsResetDevice(
    api: LicenseAccountsApi,
    client: LicenseClient,
    active: ServerSession,
    device: LicenseAccountsApi.Device,
) = api.resetDevice(client, active, device.deviceId)
