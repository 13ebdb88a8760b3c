package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.license.ServerSession

/** Meldet sich mit E-Mail, Passwort und optionalem Code am Lizenzserver an. */
internal fun signInOnServer(
    ui: LicenseUi,
    email: MutableState<String>,
    password: MutableState<String>,
    code: MutableState<String>,
): ServerSession = ui.license.signIn(
    email.value,
    password.value,
    code.value.takeIf { it.isNotBlank() },
)
