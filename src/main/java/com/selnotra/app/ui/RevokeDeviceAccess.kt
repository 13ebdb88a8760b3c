/*
 * Asks BillingApi to revoke the given device by its deviceId and returns that call's result.
 */
package com.selnotra.app.ui

import com.selnotra.app.license.BillingApi
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession
import com.selnotra.app.license.ShopDevice

internal suspend fun revokeDeviceAccess(client: LicenseClient, session: ServerSession, device: ShopDevice) =
    BillingApi.revokeDevice(client, session, device.deviceId)
