package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.ServerSession

/** ライセンスサーバーへサインインして[ServerSession]を返す(空白のみのコードは null として渡す) */
internal suspend fun licenseAccountsSignIn(
    client: LicenseClient,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    codeState: MutableState<String>,
): ServerSession = client.login(
    emailState.value.trim(),
    passwordState.value,
    codeState.value.ifBlank { null },
)
