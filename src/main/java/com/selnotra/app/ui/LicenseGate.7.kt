package com.selnotra.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp
import com.selnotra.app.domain.L
import com.selnotra.app.license.OwnDevice
import com.selnotra.app.license.ServerSession
import kotlinx.coroutines.CoroutineScope

// Button and text helpers of the license screen and the state accessors of the
// activation form. Declared elsewhere in this file and used here:
//   val gateAccent: Color
//   fun isTermsShown(showTerms: MutableState<Boolean>): Boolean
//   fun setConfirmRelease(confirmRelease: MutableState<Boolean>, value: Boolean)
//   fun licenseScreenRun(ui: LicenseUi, scope: CoroutineScope, error: MutableState<String>, block: suspend () -> Unit)

private fun launchRelease(
    ui: LicenseUi,
    error: MutableState<String>,
    scope: CoroutineScope,
) {
    // The release runs through licenseScreenRun with the screen's error state, and the block gets
    // the same state.
    licenseScreenRun(ui, scope, error, releaseBlock(ui, error))
}

@Composable
private fun ReleaseConfirmButton(
    ui: LicenseUi,
    scope: CoroutineScope,
    confirmRelease: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // The confirm flag is cleared before the release is launched, so the dialog closes as soon as
    // the tap is taken rather than after the work finishes.
    TextButton(
        onClick = {
            setConfirmRelease(confirmRelease, false)
            licenseScreenRun(ui, scope, error, confirmBlock(ui))
        },
    ) { Text(L("Ja, Plätze freigeben")) }
}

@Composable
private fun CancelConfirmButton(confirmRelease: MutableState<Boolean>) {
    // Cancelling only clears the flag and starts no release work.
    TextButton(onClick = { setConfirmRelease(confirmRelease, false) }) {
        Text(L("Abbrechen"))
    }
}

private fun launchDeviceRelease(
    ui: LicenseUi,
    error: MutableState<String>,
    scope: CoroutineScope,
) {
    // Like launchRelease, but for the device release block.
    licenseScreenRun(ui, scope, error, deviceReleaseBlock(ui, error))
}

/**
 * The RowScope receiver means this can only be used inside a Row. The label follows showTerms, so
 * it changes whenever the terms are toggled.
 */
@Composable
private fun RowScope.TermsToggleText(showTerms: MutableState<Boolean>) {
    Text(
        text = if (isTermsShown(showTerms)) {
            L("Lizenzbedingungen ausblenden")
        } else {
            L("Lizenzbedingungen anzeigen")
        },
        fontSize = 13.sp,
        color = gateAccent,
    )
}
