package com.selnotra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.license.LicenseState

// Members used here but declared elsewhere in the file:
//   private val gatePaper: Color
//   private fun dateTime(ms: Long): String
//   private fun LicenseBar(text: String, paper: Color, action: String, compact: Boolean, onAction: () -> Unit)
//   private fun LicenseScreen(ui: LicenseUi, onClose: (() -> Unit)?)

/** Footer shown only for an active lease that is neither a trial nor due for renewal. */
@Composable
fun LicenseFooter(ui: LicenseUi) {
    val active = ui.status as? LicenseState.Active ?: return
    if (active.renewSoon || active.trial) return
    val text = LF(
        "Tarif {0} · Gerät freigegeben bis {1}",
        active.lease.plan,
        dateTime(active.offlineUntilMs),
    )
    // The action sets showScreen, which opens the dismissible screen in LicenseOverlay.
    LicenseBar(text, gatePaper, L("Lizenz"), true) { ui.showScreen = true }
}

@Composable
fun LicenseOverlay(ui: LicenseUi) {
    // Checked before showScreen: a locked licence always shows the screen, with no onClose, so it
    // cannot be dismissed.
    if (ui.locked) {
        LicenseScreen(ui, onClose = null)
        return
    }
    if (!ui.showScreen) return
    // Remembered so one interaction source survives recomposition; indication null means taps on
    // the scrim show no ripple.
    val active = remember { MutableInteractionSource() }
    // Full-screen scrim that swallows clicks so the content behind it cannot be used.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x99111827))
            .clickable(interactionSource = active, indication = null) {},
    ) {
        // Closing clears showScreen, so the next composition removes the scrim and the screen
        // together.
        LicenseScreen(ui, onClose = { ui.showScreen = false })
    }
}
