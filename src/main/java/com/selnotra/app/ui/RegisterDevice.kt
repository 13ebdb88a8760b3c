package com.selnotra.app.ui

import androidx.compose.runtime.MutableState

/** Start sign-up with the entered company, name, e-mail, password and consent. */
internal suspend fun registerDevice(
    ui: LicenseUi,
    company: MutableState<String>,
    name: MutableState<String>,
    email: MutableState<String>,
    password: MutableState<String>,
    consent: MutableState<Boolean>,
) = ui.license.register(
    readCompany(company),
    readName(name),
    readEmail(email),
    readPassword(password),
    readConsent(consent),
)
