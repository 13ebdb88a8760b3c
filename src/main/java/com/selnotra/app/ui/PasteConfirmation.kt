package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.license.LicenseClient

/**
 * Confirm the pasted confirmation with the license client.
 */
internal suspend fun pasteConfirmation(
    client: LicenseClient,
    confirmation: MutableState<String>,
    notice: MutableState<String>,
) = ActivationForm.confirmPasted(client, confirmation, notice)
