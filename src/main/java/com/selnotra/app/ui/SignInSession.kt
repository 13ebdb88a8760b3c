package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.license.ServerSession

/**
 * Sign in and return the server session; a blank code is passed as null.
 */
internal suspend fun signInSession(
    ui: LicenseUi,
    email: MutableState<String>,
    password: MutableState<String>,
    code: MutableState<String>,
): ServerSession = ui.license.signIn(
    readEmail(email),
    readPassword(password),
    readCode(code).ifBlank { null },
)
