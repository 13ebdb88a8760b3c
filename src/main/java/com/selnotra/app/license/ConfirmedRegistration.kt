package com.selnotra.app.license

/** Bestätigter Registrierungsstatus. */
data class ConfirmedRegistration(
    val status: String,
    val trial: Boolean,
    /** Ende der Testphase; kann `null` sein. */
    val trialEndsAt: String?,
    /** Ein Passwort-Wechsel ist erforderlich. */
    val passwordResetRequired: Boolean = false,
)
