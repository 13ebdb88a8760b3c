package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.license.LicenseAccountsApi
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession

/**
 * アカウント画面のデータを再読み込みする。
 */
internal suspend fun licenseAccountsReload(
    customers: () -> List<KnownCustomer>,
    directory: MutableState<List<KnownCustomer>>,
    api: LicenseAccountsApi,
    client: LicenseClient,
    seats: MutableState<LicenseAccountsApi.Seats?>,
    invitations: MutableState<List<LicenseAccountsApi.Invitation>>,
    accounts: MutableState<List<LicenseAccountsApi.Account>>,
    devices: MutableState<List<LicenseAccountsApi.Device>>,
    session: ServerSession,
) = reloadLicenseAccounts(
    customers,
    directory,
    api,
    client,
    seats,
    invitations,
    accounts,
    devices,
    session,
)
