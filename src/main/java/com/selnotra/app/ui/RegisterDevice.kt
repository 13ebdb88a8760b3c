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
    ActivationForm.readCompany(company),
    ActivationForm.readName(name),
    ActivationForm.readEmail(email),
    ActivationForm.readPassword(password),
    ActivationForm.readConsent(consent),
)
