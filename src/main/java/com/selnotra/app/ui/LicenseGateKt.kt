package com.selnotra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.LegalCopy
import com.selnotra.app.license.LicenseState
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the licence card: status-specific text and actions, the error line, an optional close
 * button, the licence terms toggle and the vendor contact line. Scrolls as a whole.
 */
@Composable
private fun licenseScreenBody(
    status: LicenseState, ui: LicenseUi, scope: CoroutineScope,
    onClose: (() -> Unit)?,
    errorState: MutableState<String?>,
    confirmReleaseState: MutableState<Boolean>,
    termsState: MutableState<Boolean>,
    cardScope: ColumnScope
): Unit = Column(
    modifier = androidx.compose.ui.Modifier.padding(24.dp).verticalScroll(androidx.compose.foundation.rememberScrollState()),
    verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
    horizontalAlignment = androidx.compose.ui.Alignment.Start,
) {
    androidx.compose.material3.Text(
        L("SelnoTra Lizenz"),
        color = gateInk,
        fontSize = 24.sp,
        fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
    )
    when (status) {
        is LicenseState.Active -> {
            // The status line is built from parts, for example "Tarif X · Gerät freigegeben bis
            // <date>". It reads "Testphase" instead of the plan during a trial, and gets the
            // emergency note appended when `emergency` is set.
            Text(
                (if (status.trial) L("Testphase") else LF("Tarif {0}", status.lease.plan)) +
                    " · " + LF("Gerät freigegeben bis {0}", dateTime(status.offlineUntilMs)) +
                    (if (status.emergency) " " + L("(Notfallverlängerung)") else ""),
                color = gateInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                L("Ohne Internet läuft die App höchstens 7 Tage nach der letzten Prüfung weiter."),
                color = gateMuted,
                fontSize = 14.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Actions are disabled while `ui.busy` is set, so a second recheck or release
                // cannot be started from this card while one is running.
                Button(
                    onClick = { run(ui, scope, errorState) { ui.recheck() } },
                    enabled = !ui.busy,
                    colors = ButtonDefaults.buttonColors(containerColor = gateAccent, contentColor = gateOnAccent),
                ) {
                    Text(L("Jetzt prüfen"))
                }
                TextButton(onClick = { confirmReleaseState.value = true }, enabled = !ui.busy) {
                    Text(L("Gerät freigeben"))
                }
            }
            // Confirming closes the dialog before the release starts. Dismissing it, cancelling or
            // pressing Escape only resets the flag and calls nothing on `ui`.
            if (confirmReleaseState.value) {
                AlertDialog(
                    onDismissRequest = { confirmReleaseState.value = false },
                    confirmButton = {
                        TextButton(onClick = {
                            confirmReleaseState.value = false
                            run(ui, scope, errorState) { ui.release() }
                        }) {
                            Text(L("Freigeben"))
                        }
                    },
                    modifier = Modifier.onEscapeKey { confirmReleaseState.value = false },
                    dismissButton = {
                        TextButton(onClick = { confirmReleaseState.value = false }) {
                            Text(L("Abbrechen"))
                        }
                    },
                    title = { Text(L("Gerät freigeben?")) },
                    text = { Text(L("Die Lizenz wird auf diesem Gerät freigegeben.")) },
                )
            }
            // The subscription panel is offered to active leases only when they are not customer
            // leases. Locked states always show it.
            if (!status.lease.isCustomer) {
                SubscriptionPanel(ui) { block -> run(ui, scope, errorState, block) }
            }
        }
        is LicenseState.NeedsActivation -> {
            // `code` is optional here. Without it, only the form or the not-configured hint is
            // shown.
            status.code?.let {
                Text(licenseMessage(it), color = gateRed, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // An unconfigured licence gets the same message as the NotConfigured state, and no
            // activation form.
            if (!ui.license.configured) {
                Text(licenseMessage("not_configured"), color = gateRed, fontSize = 16.sp)
            } else {
                ActivationForm(ui) { block -> run(ui, scope, errorState, block) }
            }
        }
        is LicenseState.Locked -> {
            Text(licenseMessage(status.code), color = gateRed, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            KeepsData()
            Button(
                onClick = { run(ui, scope, errorState) { ui.recheck() } },
                enabled = !ui.busy,
                colors = ButtonDefaults.buttonColors(containerColor = gateAccent, contentColor = gateOnAccent),
            ) {
                Text(L("Erneut prüfen"))
            }
            SubscriptionPanel(ui) { block -> run(ui, scope, errorState, block) }
        }
        is LicenseState.NeedsOnline -> {
            Text(licenseMessage(status.reason), color = gateRed, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            KeepsData()
            Button(
                onClick = { run(ui, scope, errorState) { ui.recheck() } },
                enabled = !ui.busy,
                colors = ButtonDefaults.buttonColors(containerColor = gateAccent, contentColor = gateOnAccent),
            ) {
                Text(L("Erneut prüfen"))
            }
            // The emergency extension form appears only for the reason string "EXPIRED". Other
            // offline reasons offer nothing beyond the recheck button.
            if (status.reason == "EXPIRED") {
                EmergencyForm(ui) { block -> run(ui, scope, errorState, block) }
            }
        }
        is LicenseState.NotConfigured -> androidx.compose.material3.Text(
            licenseMessage("not_configured"),
            color = gateRed,
            fontSize = 16.sp,
        )
    }
    // The error line sits below every status block. Its value is passed through `L`, so it must be
    // a translatable text rather than a finished sentence.
    errorState.value?.let { androidx.compose.material3.Text(L(it), color = gateRed, fontSize = 14.sp) }
    // The close button exists only when the caller passes `onClose`. Without it, the gate cannot
    // be left from here.
    onClose?.let {
        androidx.compose.material3.TextButton(
            onClick = {
                // Clear the owner session before leaving the gate.
                ui.setOwnerSession(null)
                it()
            }
        ) {
            androidx.compose.material3.Text(L("Schließen"))
        }
    }
    // The licence terms are only shown on demand.
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(4.dp))
    // `termsState` is owned by the caller, so the open or closed state of the terms survives
    // recomposition of this body.
    androidx.compose.material3.TextButton(
        onClick = { termsState.value = !termsState.value }
    ) {
        if (termsState.value) {
            androidx.compose.material3.Text(
                L("Lizenzbedingungen verbergen"),
                color = gateMuted,
                fontSize = 13.sp,
                textDecoration = TextDecoration.Underline,
            )

        } else {
            androidx.compose.material3.Text(
                L("Lizenzbedingungen anzeigen"),
                color = gateMuted,
                fontSize = 13.sp,
                textDecoration = TextDecoration.Underline,
            )
        }
    }
    // This language notice is shown only while the terms are open and the UI language is not
    // German. It comes before the terms text.
    if (termsState.value && I18n.currentCode != "de") {
        androidx.compose.material3.Text(
            L("Die Lizenzbedingungen liegen nur auf Deutsch vor; maßgeblich ist die deutsche Fassung."),
            color = gateMuted,
            fontSize = 12.sp,
        )
    }
    if (termsState.value) {
        androidx.compose.material3.Text(
            LegalCopy.licenseTerms(),
            color = gateInk,
            fontSize = 12.sp,
        )
    }
    // Without a configured vendor contact, a generic hint is shown instead.
    val contact = ui.vendorContact
    androidx.compose.material3.Text(
        if (contact.isNotBlank()) {
            LF("Fragen zu Lizenz und Abo: {0}", contact)
        } else {
            L("Fragen zu Lizenz und Abo: bitte wenden Sie sich an Ihren SelnoTra-Anbieter.")
        },
        color = gateMuted,
        fontSize = 13.sp,
    )
}
