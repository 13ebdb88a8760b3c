/*
 * Resets a device's release as one suspending sequence. The server call runs on the IO dispatcher.
 * Only after it returns does the job fire the renewal callback, then pass the session, the
 * customer supplier and the seat, invitation, account, device and directory states to the shared
 * reload, then write a confirmation into `info`. An exception from the reset propagates out of
 * `withContext` and skips every later step.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.domain.L
import com.selnotra.app.license.LicenseAccountsApi
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The suspending body of the *Gerätefreigabe zurücksetzen* action: resets the device's release on the
 * IO dispatcher, then reloads the account data and confirms.
 */
internal class ResetDeviceJob(
    private val active: ServerSession,
    private val api: LicenseAccountsApi,
    private val client: LicenseClient,
    private val device: LicenseAccountsApi.Device,
    private val customers: () -> List<KnownCustomer>,
    private val directory: MutableState<List<KnownCustomer>>,
    private val seats: MutableState<LicenseAccountsApi.Seats?>,
    private val invitations: MutableState<List<LicenseAccountsApi.Invitation>>,
    private val accounts: MutableState<List<LicenseAccountsApi.Account>>,
    private val devices: MutableState<List<LicenseAccountsApi.Device>>,
    private val info: MutableState<String>,
    private val onRenewLicense: () -> Unit,
) {
    suspend operator fun invoke() {
        // Only the blocking network call leaves the caller's dispatcher; everything after it
        // resumes in the caller's context.
        withContext(Dispatchers.IO) {
            licenseAccountsResetDevice(api, client, active, device)
        }
        onRenewLicense()
        // Runs after the renewal callback, and uses the same `active` session as the reset call.
        reloadLicenseAccounts(customers, directory, api, client, seats, invitations, accounts, devices, active)
        setLicenseAccountsInfo(info, L("Gerätefreigabe zurückgesetzt."))
    }
}
