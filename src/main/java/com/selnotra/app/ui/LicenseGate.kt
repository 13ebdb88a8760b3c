/*
 * Builds the license gate for a Compose UI: a remembered LicenseUi wrapping a LeaseLicense, a
 * background loop that refreshes and renews it on a minute timer, hint bars for the top and
 * bottom, and an overlay card whose content depends on the LicenseState subtype. Every action on
 * the card (renew, release, sign-in, register, confirm link, emergency code, subscription) goes
 * through runLicenseScreen. It launches the action in the composition's coroutine scope, holds
 * ui.busy while it runs and turns any exception into one localized error line. Form state lives in
 * remembered MutableState holders that are passed into plain read/write helpers, so composables
 * and suspend functions share the same values. licenseMessage maps server and lease codes to the
 * user sentences used throughout.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.LegalCopy
import com.selnotra.app.domain.LicensePublicKey
import com.selnotra.app.domain.LicenseStorage
import com.selnotra.app.license.BillingApi
import com.selnotra.app.license.DeviceBinding
import com.selnotra.app.license.LeaseException
import com.selnotra.app.license.LeaseLicense
import com.selnotra.app.license.LeaseStore
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.LicenseConfig
import com.selnotra.app.license.LicenseOfflineException
import com.selnotra.app.license.LicenseServerException
import com.selnotra.app.license.LicenseState
import com.selnotra.app.license.OwnDevice
import com.selnotra.app.license.ServerSession
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * These are getters, not stored values, so each read evaluates LicenseGateColors.dark again and
 * picks the dark or light variant at that moment.
 */
private val GatePaper: Color get() = if (LicenseGateColors.dark) Color(0xFF17191C) else Color(0xFFF7F3EF)
private val GateCard: Color get() = if (LicenseGateColors.dark) Color(0xFF222529) else Color.White
private val GateInk: Color get() = if (LicenseGateColors.dark) Color(0xFFECEEEF) else Color(0xFF111827)
internal val GateMuted: Color get() = if (LicenseGateColors.dark) Color(0xFFA2A8AD) else Color(0xFF6B7280)
internal val GateAccent: Color get() = if (LicenseGateColors.dark) Color(0xFFFB8342) else Color(0xFFEA580C)
private val GateOnAccent: Color get() = if (LicenseGateColors.dark) Color(0xFF24170F) else Color.White
private val GateAmber: Color get() = if (LicenseGateColors.dark) Color(0xFF3D2A20) else Color(0xFFFFF4ED)
internal val GateRed: Color get() = if (LicenseGateColors.dark) Color(0xFFFF7A82) else Color(0xFFB91C1C)

/**
 * The fixed day-first pattern is used only when the current language code is "de".
 */
private val DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
/**
 * Converts epoch milliseconds in the device's default time zone; non-German languages get a
 * localized medium date with short time for I18n.locale().
 */
private fun dateTime(ms: Long): String =
    (if (I18n.currentCode == "de") DATE_TIME
     else DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(I18n.locale()))
        .format(Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()))

/**
 * Meldung nach einem Erneuerungsversuch: nur wenn vorher und nachher dieselbe
 * aktive Lizenz (gleiche Lease-ID) vorliegt, nennt sie das Ende der Freigabe;
 * sonst null.
 */
fun renewFeedback(before: LicenseState, after: LicenseState): String? {
    // If either state is not Active the result is null, so a renewal that ends in Locked or
    // NeedsOnline produces no message here.
    val b = before as? LicenseState.Active ?: return null
    val a = after as? LicenseState.Active ?: return null
    // A different lease id afterwards means a new lease was installed, which also yields null.
    if (a.lease.lid != b.lease.lid) return null
    // With the same lease id, the text joins the "offline" sentence with the unchanged offline
    // deadline, telling the user the old release still holds.
    return licenseMessage("offline") + " " + LF(
        "Die Freigabe gilt weiter bis {0}.", dateTime(a.offlineUntilMs))
}

/**
 * Rounds up to whole days and clamps at zero. Example: 25 hours left is 90,000,000 ms; adding
 * 86,399,999 and dividing by 86,400,000 gives 2. Exactly 24 hours gives 1, and any past end gives
 * 0.
 */
private fun daysLeft(fromMs: Long, toMs: Long): Long =
    ((toMs - fromMs + (24L * 60 * 60 * 1000) - 1) / (24L * 60 * 60 * 1000)).coerceAtLeast(0)

/**
 * Creates one LicenseUi per storage/binding pair and ties the renew loop to it. Only storage and
 * binding are remember keys, so a different client or vendorContact after the first composition
 * does not rebuild the LicenseUi. storage must also be a LeaseStore, because the cast below throws
 * otherwise.
 */
@Composable
fun rememberLicenseUi(
    storage: LicenseStorage,
    binding: DeviceBinding,
    client: LicenseClient? = LicenseConfig.client(),
    vendorContact: String = LicensePublicKey.VENDOR_CONTACT,
): LicenseUi {
    // remember keeps the same LicenseUi, and with it the same LeaseLicense, across recompositions
    // until storage or binding change.
    val ui = remember(storage, binding) {
        LicenseUi(
            license = LeaseLicense(storage as LeaseStore, binding, client, LicenseConfig.APP_VERSION, LicenseConfig.APP_BUILD),
            vendorContact = vendorContact,
        )
    }
    // Sofort erneuern, danach jede Minute den Status auffrischen und je nach
    // Zustand in groesseren Abstaenden erneut erneuern.
    LaunchedEffect(ui) {
        ui.renewNow()
        var minute = 0L
        while (true) {
            // The loop ends only when the effect is cancelled, which happens when it leaves
            // composition or ui changes, and that cancellation stops the delay.
            delay(60_000)
            minute++
            ui.refresh()
            // minute counts from the start of the effect. An Active lease renews at minutes 360,
            // 720 and so on, and with renewSoon also at 15, 30 and so on. NeedsOnline renews at 5,
            // 10 and so on, Locked at 15, 30 and so on. All other states wait for the user.
            val doRenew = when (val st = ui.status) {
                is LicenseState.Active ->
                    minute % 360 == 0L || (st.renewSoon && minute % 15 == 0L) // 6 h, kurz vor Fristende alle 15 min
                is LicenseState.NeedsOnline -> minute % 5 == 0L
                is LicenseState.Locked -> minute % 15 == 0L
                else -> false
            }
            if (doRenew) ui.renewNow()
        }
    }
    return ui
}

/**
 * Hinweisleiste oben: bald endende Freigabe, Testphase oder offene Zahlung;
 * sonst nichts.
 */
@Composable
fun LicenseTopBar(ui: LicenseUi) {
    // States other than Active show no bar. The three cases are checked in priority order:
    // renewSoon, then trial, then a PAST_DUE subscription.
    val s = ui.status as? LicenseState.Active ?: return
    if (s.renewSoon) {
        LicenseBar(
            LF(
                "Bitte mit dem Internet verbinden: die Freigabe dieses Geräts endet am {0}.",
                dateTime(s.offlineUntilMs)),
            GateAmber,
            L("Jetzt prüfen"),
            onAction = { ui.showScreen = true },
        )
    } else if (s.trial) {
        // subscriptionEnd is multiplied by 1000, so it is read as epoch seconds against the
        // millisecond effectiveMs. A missing end shows 0 days. Example: an end 36 hours ahead
        // rounds up to 2 days.
        val days = s.lease.subscriptionEnd
            ?.let { daysLeft(s.effectiveMs, it * 1000) } ?: 0L
        LicenseBar(
            if (days == 1L) L("Testphase — noch 1 Tag")
            else LF("Testphase — noch {0} Tage", days.toString()),
            GateAmber,
            L("Lizenz"),
            onAction = { ui.showScreen = true },
        )
    } else if (s.lease.subscriptionStatus == "PAST_DUE") {
        // Zahlung offen: Hinweis mit Weg zum Lizenzbildschirm.
        LicenseBar(
            L("Zahlung offen: bitte im Kundenkonto begleichen, sonst wird die App gesperrt."),
            GateAmber,
            L("Lizenz"),
            onAction = { ui.showScreen = true },
        )
    }
}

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
    // The positional true is compact, which drops the vertical padding and uses smaller, muted
    // text.
    LicenseBar(text, GatePaper, L("Lizenz"), true) { ui.showScreen = true }
}

/**
 * The overlay shows the license screen in one of two ways: forced and without a close button while
 * locked, or on request through showScreen.
 */
@Composable
fun LicenseOverlay(ui: LicenseUi) {
    // locked is checked before showScreen, so a locked license cannot be dismissed even if
    // showScreen is false.
    if (ui.locked) {
        LicenseScreen(ui, onClose = null)
        return
    }
    if (!ui.showScreen) return
    // This interaction source, together with a null indication, lets the scrim swallow clicks
    // without drawing a ripple.
    val active = remember { MutableInteractionSource() }
    // Full-screen scrim that swallows clicks so the content behind it cannot be used.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x99111827))
            .clickable(interactionSource = active, indication = null) {},
    ) {
        // Closing only resets showScreen; the next recomposition then returns early above.
        LicenseScreen(ui, onClose = { ui.showScreen = false })
    }
}

// Maps a license server code to a localized user message.
fun licenseMessage(code: String?): String = L(when (code) {
    // Matching is exact and case-sensitive, so upper-case lease codes such as ROLLBACK or EXPIRED
    // and lower-case server codes are separate entries. The chosen text is passed through L for
    // translation.
    null, "" -> ""
    "unauthorized" -> "E-Mail-Adresse oder Passwort stimmen nicht."
    "invalid_credentials" -> "E-Mail-Adresse oder Passwort stimmen nicht."
    "account_inactive" -> "Ihr Konto ist im Betrieb nicht aktiv. Bitte an den Administrator wenden."
    "role_not_allowed" -> "Dieses Konto darf kein Gerät freischalten. Bitte an den Administrator des Betriebs wenden."
    "invalid_or_expired_token" -> "Der Bestätigungslink ist ungültig oder abgelaufen. Bitte erneut registrieren."
    "already_registered" -> "Diese Registrierung ist schon bestätigt. Bitte anmelden."
    "second_factor_required" -> "Bitte den Code aus der Authenticator-App eingeben."
    "weak_password" -> "Das Passwort braucht mindestens 12 Zeichen."
    "device_over_plan_limit" -> "Die Gerätegrenze des Tarifs ist erreicht. Der Administrator kann ein Gerät sperren oder den Tarif erhöhen."
    "device_limit_reached" -> "Die Gerätegrenze des Tarifs ist erreicht. Der Administrator kann ein Gerät sperren oder den Tarif erhöhen."
    "device_check_required" -> "Die Apple-Geräteprüfung ist nicht verfügbar. Bitte später erneut versuchen."
    "device_check_unavailable" -> "Die Apple-Geräteprüfung ist nicht verfügbar. Bitte später erneut versuchen."
    "device_proof_invalid" -> "Der Geräteschlüssel passt nicht mehr zur Anmeldung. Bitte erneut anmelden und freischalten."
    "device_id_required" -> "Für die kostenlose Testphase muss die Gerätekennung übermittelt werden."
    "rate_limited" -> "Zu viele Versuche. Bitte später erneut versuchen."
    "subscription_running_use_portal" -> "Es läuft bereits ein Abo. Tarifwechsel und Kündigung bitte im Kundenportal."
    "trial_already_used" -> "Für dieses Gerät oder diese E-Mail-Adresse wurde die Testphase schon genutzt. Bitte ein Abo abschließen."
    "subscription_inactive" ->
        "Kein aktives Abo oder die Testphase ist beendet. Ihre Daten bleiben erhalten; nach Abschluss oder Zahlung wird die App sofort wieder freigeschaltet."
    "paddle_checkout_missing" -> "Der Zahlungsdienst ist gerade nicht erreichbar. Bitte später erneut versuchen."
    "paddle_rejected" -> "Der Zahlungsdienst ist gerade nicht erreichbar. Bitte später erneut versuchen."
    "paddle_unavailable" -> "Der Zahlungsdienst ist gerade nicht erreichbar. Bitte später erneut versuchen."
    "paddle_unexpected_answer" -> "Der Zahlungsdienst ist gerade nicht erreichbar. Bitte später erneut versuchen."
    "paddle_portal_missing" -> "Der Zahlungsdienst ist gerade nicht erreichbar. Bitte später erneut versuchen."
    "no_paddle_customer" -> "Für diesen Betrieb gibt es noch kein bezahltes Abo."
    "no_pending_plan" -> "Es wartet kein Tarifwechsel."
    "unknown_plan" -> "Unbekannter Tarif."
    "selection_required" -> "Bitte genug Konten auswählen, damit der Betrieb in den neuen Tarif passt."
    "billing_unavailable" -> "Die Abo-Verwaltung ist auf dem Server noch nicht eingerichtet."
    "other_server" -> "Dieses Gerät wurde abgemeldet. Bitte erneut anmelden und freischalten."
    "device_revoked" -> "Dieses Gerät wurde vom Administrator gesperrt. Ihre Daten bleiben erhalten."
    "device_deactivated" -> "Dieses Gerät wurde abgemeldet. Bitte erneut anmelden und freischalten."
    "customer_device_limit_reached" -> "Dieses Kundenkonto ist schon auf der erlaubten Zahl eigener Geräte freigeschaltet. Bitte ein Gerät abmelden oder den Betrieb fragen."
    "user_has_active_device" -> "Dieses Konto ist schon auf einem anderen Gerät freigeschaltet."
    "LEASE_INVALID" -> "Die gespeicherte Freigabe ist ungültig. Bitte mit dem Internet verbinden."
    "ROLLBACK" -> "Die Uhr dieses Geräts wurde zurückgestellt. Bitte Uhrzeit prüfen und mit dem Internet verbinden."
    "CHECKPOINT" -> "Die gespeicherte Freigabe ist ungültig. Bitte mit dem Internet verbinden."
    "NO_LEASE" -> "Dieses Gerät braucht eine Freigabe vom Lizenzserver. Bitte mit dem Internet verbinden."
    "EXPIRED" -> "Die Freigabe ist abgelaufen (höchstens 7 Tage ohne Verbindung). Bitte mit dem Internet verbinden."
    "offline" -> "Keine Verbindung zum Lizenzserver."
    "lease_invalid" -> "Die gespeicherte Freigabe ist ungültig. Bitte mit dem Internet verbinden."
    "lease_rejected" ->
        "Der Lizenzserver hat geantwortet, aber seine Freigabe passt nicht zu dieser Programmversion. Bitte an support@vendor.example wenden; Ihre Daten bleiben erhalten."
    "not_configured" -> "In dieser App-Version ist noch kein Lizenzserver eingerichtet."
    "forbidden" -> "Nur der Administrator des Betriebs verwaltet Abo und Geräte."
    "app_too_old" -> "Diese App-Version wird nicht mehr unterstützt. Bitte aktualisieren."
    "device_change_limit" -> "Höchstens zwei Gerätewechsel in 30 Tagen. Bitte später erneut versuchen."
    else -> when {
        // For unknown codes, those starting with "http_5", such as "http_503", are reported as a
        // server fault that includes the code. Anything else is reported as a rejection with the
        // raw code.
        code.startsWith("http_5") ->
            LF("Der Lizenzserver ist gerade gestört ({0}). Bitte später erneut versuchen.", code)
        else -> LF("Der Lizenzserver hat abgelehnt ({0}).", code)
    }
})

@Composable
private fun LicenseBar(
    text: String,
    color: Color,
    action: String,
    compact: Boolean = false,
    onAction: () -> Unit,
) {
    // The bar takes the full width with the given background; compact bars have no vertical
    // padding.
    Row(
        Modifier
            .fillMaxWidth()
            .background(color)
            .padding(
                horizontal = 16.dp,
                vertical = if (compact) 0.dp else 6.dp,
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width the button leaves, which keeps the action button
        // at the end of the row.
        Text(
            text = L(text),
            modifier = Modifier.weight(1f),
            color = if (compact) GateMuted else GateInk,
            fontSize = if (compact) 12.sp else 14.sp,
            fontWeight = if (compact) FontWeight.Normal else FontWeight.SemiBold,
        )
        // The action label is shown as given, without another L lookup.
        TextButton(onClick = onAction) { Text(action) }
    }
}

/**
 * The license card: status-specific content over a paper background when it cannot be closed, or
 * over the caller's scrim when it can.
 */
@Composable
private fun LicenseScreen(ui: LicenseUi, onClose: (() -> Unit)?) {
    // status is read once per composition; a change to ui.status recomposes the whole card.
    val status = ui.status
    val scope = rememberCoroutineScope()
    // The error line, the terms toggle and the release confirmation are remembered here, so they
    // survive status changes while the screen stays composed.
    val error = remember { mutableStateOf<String?>(null) }
    val showTerms = remember { mutableStateOf(false) }
    val confirmRelease = remember { mutableStateOf(false) }
    // Shown as an overlay (transparent) when it can be closed, otherwise as a full screen on paper.
    Box(
        Modifier.fillMaxSize().background(if (onClose == null) GatePaper else Color.Transparent),
        contentAlignment = Alignment.Center
    ) {
        // The card is capped at 620 dp wide and otherwise fills the width minus its padding.
        Card(
            modifier = Modifier.widthIn(max = 620.dp).fillMaxWidth().padding(20.dp),
            shape = RoundedCornerShape(18.dp),
            colors = CardDefaults.cardColors(containerColor = GateCard)
        ) {
            // The card's ColumnScope is passed along, but licenseScreenBody lays out its own
            // scrolling Column.
            licenseScreenBody(status, ui, scope, onClose, error, confirmRelease, showTerms, this)
        }
    }
}

/**
 * Reassurance text shown under the locked and offline messages, saying that orders, drafts and
 * settings are kept.
 */
@Composable
private fun KeepsData() {
    Text(
        L("Ihre Auftr\u00e4ge, Entw\u00fcrfe und Einstellungen bleiben gespeichert und sind nach dem Freischalten wieder da."),
        color = GateMuted,
        fontSize = 14.sp
    )
}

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
    // The title always comes first, whatever the status.
    androidx.compose.material3.Text(
        L("SelnoTra Lizenz"),
        color = GateInk,
        fontSize = 24.sp,
        fontWeight = androidx.compose.ui.text.font.FontWeight.Black,
    )
    when (status) {
        is LicenseState.Active -> {
            // Headline for an active lease: trial or plan name, the offline deadline, and a marker
            // when the lease is an emergency extension.
            Text(
                (if (status.trial) L("Testphase") else LF("Tarif {0}", status.lease.plan)) +
                    " · " + LF("Gerät freigegeben bis {0}", dateTime(status.offlineUntilMs)) +
                    (if (status.emergency) " " + L("(Notfallverlängerung)") else ""),
                color = GateInk,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                L("Ohne Internet läuft die App höchstens 7 Tage nach der letzten Prüfung weiter."),
                color = GateMuted,
                fontSize = 14.sp,
            )
            // Both buttons are disabled while busy, and runLicenseScreen also ignores calls while
            // busy.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Renewing reports through renewAndReport, which receives the same error state
                // that runLicenseScreen writes to.
                Button(
                    onClick = { runLicenseScreen(ui, scope, errorState) { renewAndReport(ui, errorState) } },
                    enabled = !ui.busy,
                    colors = ButtonDefaults.buttonColors(containerColor = GateAccent, contentColor = GateOnAccent),
                ) {
                    Text(L("Jetzt prüfen"))
                }
                // Release only opens the confirmation dialog; the dialog's confirm button runs
                // releaseDevice.
                TextButton(onClick = { confirmReleaseState.value = true }, enabled = !ui.busy) {
                    Text(L("Gerät freigeben"))
                }
            }
            // Dismissing, cancelling, pressing Escape and confirming all reset the flag, so the
            // dialog closes in every case.
            if (confirmReleaseState.value) {
                AlertDialog(
                    onDismissRequest = { confirmReleaseState.value = false },
                    confirmButton = {
                        TextButton(onClick = {
                            confirmReleaseState.value = false
                            runLicenseScreen(ui, scope, errorState) { releaseDevice(ui) }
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
            // The subscription panel is hidden for customer leases in the Active state.
            if (!status.lease.isCustomer) {
                SubscriptionPanel(ui) { block -> runLicenseScreen(ui, scope, errorState, block) }
            }
        }
        is LicenseState.NeedsActivation -> {
            // The code is optional; without one, only the form or the not-configured message
            // appears.
            status.code?.let {
                Text(licenseMessage(it), color = GateRed, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
            // Without a configured license server, the activation form is replaced by the
            // not_configured message.
            if (!ui.license.configured) {
                Text(licenseMessage("not_configured"), color = GateRed, fontSize = 16.sp)
            } else {
                ActivationForm(ui) { block -> runLicenseScreen(ui, scope, errorState, block) }
            }
        }
        is LicenseState.Locked -> {
            // A Locked state always shows its code, then the retry button and the subscription
            // panel, whatever isCustomer is.
            Text(licenseMessage(status.code), color = GateRed, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            KeepsData()
            Button(
                onClick = { runLicenseScreen(ui, scope, errorState) { renewAndReport(ui, errorState) } },
                enabled = !ui.busy,
                colors = ButtonDefaults.buttonColors(containerColor = GateAccent, contentColor = GateOnAccent),
            ) {
                Text(L("Erneut prüfen"))
            }
            SubscriptionPanel(ui) { block -> runLicenseScreen(ui, scope, errorState, block) }
        }
        is LicenseState.NeedsOnline -> {
            // NeedsOnline shows its reason code, for example EXPIRED or ROLLBACK, through
            // licenseMessage.
            Text(licenseMessage(status.reason), color = GateRed, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            KeepsData()
            Button(
                onClick = { runLicenseScreen(ui, scope, errorState) { renewAndReport(ui, errorState) } },
                enabled = !ui.busy,
                colors = ButtonDefaults.buttonColors(containerColor = GateAccent, contentColor = GateOnAccent),
            ) {
                Text(L("Erneut prüfen"))
            }
            // The emergency form is offered only when the lease has expired; other offline reasons
            // get just the retry button.
            if (status.reason == "EXPIRED") {
                EmergencyForm(ui) { block -> runLicenseScreen(ui, scope, errorState, block) }
            }
        }
        is LicenseState.NotConfigured -> androidx.compose.material3.Text(
            licenseMessage("not_configured"),
            color = GateRed,
            fontSize = 16.sp,
        )
    }
    // The error line sits below every status block. Its value is already a localized sentence.
    errorState.value?.let { androidx.compose.material3.Text(it, color = GateRed, fontSize = 14.sp) }
    // A close button appears only when onClose is given, that is for an overlay the user opened;
    // the locked screen has none.
    onClose?.let {
        androidx.compose.material3.TextButton(
            onClick = {
                // Clear the owner session before leaving the gate.
                ui.ownerSession = null
                it()
            }
        ) {
            androidx.compose.material3.Text(L("Schließen"))
        }
    }
    // The licence terms are only shown on demand.
    androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.height(4.dp))
    // Toggles the terms text; the label switches between show and hide.
    androidx.compose.material3.TextButton(
        onClick = { termsState.value = !termsState.value }
    ) {
        if (termsState.value) {
            androidx.compose.material3.Text(
                L("Lizenzbedingungen verbergen"),
                color = GateMuted,
                fontSize = 13.sp,
                textDecoration = TextDecoration.Underline,
            )

        } else {
            androidx.compose.material3.Text(
                L("Lizenzbedingungen anzeigen"),
                color = GateMuted,
                fontSize = 13.sp,
                textDecoration = TextDecoration.Underline,
            )
        }
    }
    // In a non-German UI, an extra note says the terms exist only in German and that the German
    // text governs.
    if (termsState.value && I18n.currentCode != "de") {
        androidx.compose.material3.Text(
            L("Die Lizenzbedingungen liegen nur auf Deutsch vor; maßgeblich ist die deutsche Fassung."),
            color = GateMuted,
            fontSize = 12.sp,
        )
    }
    // The full terms come from LegalCopy and are shown only while the toggle is on.
    if (termsState.value) {
        androidx.compose.material3.Text(
            LegalCopy.licenseTerms(),
            color = GateInk,
            fontSize = 12.sp,
        )
    }
    // Without a configured vendor contact, a generic hint is shown instead.
    val contact = ui.vendorContact
    // A blank vendorContact falls back to a generic text asking the user to contact their
    // provider.
    androidx.compose.material3.Text(
        if (contact.isNotBlank()) {
            LF("Fragen zu Lizenz und Abo: {0}", contact)
        } else {
            L("Fragen zu Lizenz und Abo: bitte wenden Sie sich an Ihren SelnoTra-Anbieter.")
        },
        color = GateMuted,
        fontSize = 13.sp,
    )
}

/**
 * Sign-in and registration form for a device that still needs activation. Its fields are
 * remembered MutableState values passed into signIn, doRegister and the confirm/release helpers,
 * which run through the run callback, that is runLicenseScreen. After a sign-in that fails with
 * user_has_active_device, the form lists the account's other active devices and can release one
 * and activate this device with the same session.
 */
@Composable
private fun ActivationForm(ui: LicenseUi, run: (suspend () -> Unit) -> Unit) {
    /** Anmelden (`false`) oder Neuregistrierung (`true`). */
    val registerMode = remember { mutableStateOf(false) }
    // These field values live only as long as the form stays composed; switching the screen status
    // discards them.
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val company = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    // Einwilligung zur Übermittlung der Geräte-ID; standardmäßig aus.
    val consent = remember { mutableStateOf(false) }
    // notice holds informational text, separate from the screen's error line, and is written by
    // registration and link confirmation.
    val notice = remember { mutableStateOf("") }
    /** Serversitzung nach der Anmeldung; wird bei jeder Änderung der E-Mail verworfen. */
    val session = remember { mutableStateOf<ServerSession?>(null) }
    /** Andere freigeschaltete Geräte desselben Kontos; hier lässt sich eine Freigabe aufheben. */
    val others = remember { mutableStateOf<List<OwnDevice>>(emptyList()) }
    // Pasted confirmation link or token; it is confirmed before every sign-in.
    val confirmation = remember { mutableStateOf("") }

    // serverClient may be null; activationFormConfirmPasted then fails with not_configured once a
    // link has been pasted.
    val client = ui.license.serverClient
    // Mit bestehender Sitzung darf das Passwort fehlen.
    val canSignIn = !ui.busy && readEmail(email).isNotBlank() &&
        (readPassword(password).isNotBlank() || readSession(session) != null)
    // Registration needs a password of at least 12 characters, matching the weak_password message,
    // plus company and name.
    val canRegister = !ui.busy && readEmail(email).isNotBlank() && readPassword(password).length >= 12 &&
        readCompany(company).isNotBlank() && readName(name).isNotBlank()

    Text(
        if (readRegister(registerMode)) L("Neuen Betrieb registrieren") else L("Anmelden und dieses Ger\u00e4t freischalten"),
        color = GateInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
    )

    // submit picks the action by mode and is also attached to each field's onEnterKey. signIn and
    // doRegister check the can-flag again, so a disabled button state blocks Enter as well.
    val submit: () -> Unit = {
        if (readRegister(registerMode)) doRegister(canRegister, run, ui, company, name, email, password, consent, notice, registerMode)
        else signIn(canSignIn, run, client, confirmation, notice, session, password, ui, consent, others, email, code)
    }

    // Company and name are asked for only in registration mode.
    if (readRegister(registerMode)) {
        OutlinedTextField(
            readCompany(company), { companyChanged(company, it) }, label = { Text(L("Firmenname")) },
            singleLine = true, modifier = Modifier.fillMaxWidth().onEnterKey(submit),
        )
        OutlinedTextField(
            readName(name), { nameChanged(name, it) }, label = { Text(L("Ihr Name")) },
            singleLine = true, modifier = Modifier.fillMaxWidth().onEnterKey(submit),
        )
    }
    // Any edit to the e-mail drops the stored session through emailChanged.
    OutlinedTextField(
        readEmail(email), { emailChanged(email, session, it) }, label = { Text(L("E-Mail")) },
        singleLine = true, modifier = Modifier.fillMaxWidth().onEnterKey(submit),
    )
    // The label changes with the mode so that the 12-character rule is shown while registering.
    OutlinedTextField(
        readPassword(password), { passwordChanged(password, it) },
        label = { passwordLabel(registerMode) },
        visualTransformation = PasswordVisualTransformation(),
        singleLine = true, modifier = Modifier.fillMaxWidth().onEnterKey(submit),
    )
    // The login code field exists only in sign-in mode.
    if (!readRegister(registerMode)) {
        OutlinedTextField(
            readCode(code), { codeChanged(code, it) }, label = { Text(L("Login-Code")) },
            singleLine = true, modifier = Modifier.fillMaxWidth().onEnterKey(submit),
        )
    }

    // Einwilligung zur Geräte-ID, vor dem Absenden.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Consent defaults to off and is sent with activation and registration.
        Checkbox(readConsent(consent), { consentToggled(consent, it) })
        Text(
            L("Ger\u00e4tekennung \u00fcbermitteln (nur als Pr\u00fcfwert gespeichert; f\u00fcr die kostenlose Testphase n\u00f6tig)"),
            color = GateInk, fontSize = 13.sp,
        )
    }

    // The notice is shown only when it is not blank.
    readNotice(notice).takeIf { it.isNotBlank() }?.let { Text(it, color = GateInk, fontSize = 14.sp) }

    // The confirmation field is offered only in sign-in mode, because confirming happens as part
    // of sign-in.
    if (!readRegister(registerMode)) {
        // The pasted registration confirmation (link or token from the e-mail).
        OutlinedTextField(
            confirmationValue(confirmation), { confirmationChanged(confirmation, it) }, label = { Text(L("Bestätigungslink")) },
            singleLine = true, modifier = Modifier.fillMaxWidth().onEnterKey(submit),
        )
        // The hint and the standalone confirm button appear only once something has been pasted.
        if (confirmationValue(confirmation).isNotBlank()) {
            Text(
                L("Der Link wird beim Anmelden automatisch best\u00e4tigt."),
                color = GateMuted, fontSize = 12.sp,
            )
            // This confirms the link without signing in; a confirmed link leaves the field.
            TextButton(
                onClick = { run { activationFormConfirmPasted(client, confirmation, notice) } },
                enabled = !ui.busy,
            ) { Text(L("Link erneut bestätigen")) }
        }
    }

    // Exactly one primary button is shown, chosen by mode, next to the mode toggle.
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (readRegister(registerMode)) {
            Button(
                onClick = submit,
                enabled = canRegister,
                colors = ButtonDefaults.buttonColors(containerColor = GateAccent, contentColor = GateOnAccent),
            ) { Text(L("Registrieren")) }
        } else {
            Button(
                onClick = submit,
                enabled = canSignIn,
                colors = ButtonDefaults.buttonColors(containerColor = GateAccent, contentColor = GateOnAccent),
            ) { Text(L("Anmelden")) }
        }
        // Switching mode clears the notice but keeps the typed fields.
        TextButton(onClick = { writeRegister(registerMode, !readRegister(registerMode)); writeNotice(notice, "") }) {
            registerToggleLabel(registerMode)
        }
    }

    // The device list needs a session, because releasing another device and activating this one
    // reuse it.
    readSession(session)?.let { shown ->
        if (readOthers(others).isNotEmpty()) {
            Text(
                L(
                    "Dieses Konto ist auf einem anderen Ger\u00e4t freigeschaltet. Ist es verloren oder " +
                        "neu installiert, kann es hier freigegeben werden. Das z\u00e4hlt als Ger\u00e4tewechsel " +
                        "(h\u00f6chstens zwei in 30 Tagen)."
                ),
                color = GateInk, fontSize = 14.sp,
            )
            // Each row shows the platform and the first ten characters of activatedAt.
            for (device in readOthers(others)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        LF("{0}, freigeschaltet {1}", device.platform, device.activatedAt.take(10)), color = GateMuted,
                        fontSize = 13.sp, modifier = Modifier.weight(1f),
                    )
                    // Disabled while busy, like every other action on the form.
                    TextButton(
                        // The other device is released, then this one is activated with the same session.
                        onClick = { run { activateAndRelease(shown, ui, device, consent, others) } },
                        enabled = !ui.busy,
                    ) { Text(L("Freigabe aufheben")) }
                }
            }
        }
    }
}

/**
 * Form for pasting an emergency release code published by the vendor.
 */
@Composable
private fun EmergencyForm(ui: LicenseUi, run: (suspend () -> Unit) -> Unit) {
    // The pasted emergency text; the placeholder names the two parts it is expected to contain.
    val text = remember { mutableStateOf("") }
    Text(L("Bei einem Ausfall des Lizenzservers veröffentlicht der Anbieter eine Notfallfreigabe. Sie hier einfügen:"), color = GateMuted, fontSize = 13.sp)
    OutlinedTextField(
        value = emergencyText(text), onValueChange = { emergencyTextChanged(text, it) },
        modifier = Modifier.fillMaxWidth().heightIn(min = 90.dp),
        placeholder = { Text(L("Notfallfreigabe (BSN1…) und Zertifikat (BSC1…)")) },
    )
    // The button is enabled only with non-blank text and when no other request is running.
    Button(
        onClick = { run { emergencyActivate(ui, text) } },
        enabled = !ui.busy && emergencyText(text).isNotBlank(),
        colors = ButtonDefaults.buttonColors(containerColor = GateAccent, contentColor = GateOnAccent),
    ) { Text(L("Notfallfreigabe anwenden")) }
}

/** Label of a bar action, shown as plain text inside the bar's text button. */
@Composable
private fun RowScope.LicenseBarAction(action: String, compact: Boolean) {
    // Draws the label in the accent colour, smaller and semibold when compact.
    Text(L(action), color = GateAccent, fontSize = if (compact) 12.sp else 14.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Runs a license request with busy/error handling and maps every failure to a localized line.
 */
internal fun runLicenseScreen(
    ui: LicenseUi,
    scope: CoroutineScope,
    error: MutableState<String?>,
    block: suspend () -> Unit,
) {
    // Returns early while another request is still running, so actions do not overlap through this
    // path.
    if (ui.busy) return
    scope.launch {
        // Clearing the error at the start removes a message left over from an earlier attempt.
        ui.busy = true; error.value = null
        // The catch clauses are tried in order: server code, offline, lease code, then any other
        // Exception.
        try { block() }
        catch (e: LicenseServerException) { error.value = licenseMessage(e.code) }   // server's error code
        catch (e: LicenseOfflineException) { error.value = licenseMessage("offline") }
        catch (e: LeaseException) { error.value = LF("Freigabe ungültig ({0}).", e.code) }
        catch (e: Exception) {
            // Other exception messages are shown only if I18n knows them as a key for "en";
            // otherwise the generic unexpected-answer sentence is used.
            val msg = e.message.orEmpty()
            error.value = if (msg.isNotBlank() && I18n.knows(msg, "en")) L(msg) else L("Unerwartete Antwort vom Lizenzserver. Bitte später erneut versuchen.")
        }
        finally { ui.busy = false }
    }
}

/**
 * Plain getters and setters over the form's state holders; a read inside a composable makes that
 * composable observe the value.
 */
private fun readRegister(register: MutableState<Boolean>) = register.value

private fun writeRegister(register: MutableState<Boolean>, new: Boolean) {
    register.value = new
}

fun readEmail(email: MutableState<String>) = email.value

private fun writeEmail(email: MutableState<String>, new: String) {
    email.value = new
}

fun readPassword(password: MutableState<String>) = password.value

private fun writePassword(password: MutableState<String>, new: String) {
    password.value = new
}

fun readCode(code: MutableState<String>) = code.value

private fun writeCode(code: MutableState<String>, new: String) {
    code.value = new
}

fun readCompany(company: MutableState<String>) = company.value

private fun writeCompany(company: MutableState<String>, new: String) {
    company.value = new
}

fun readName(name: MutableState<String>) = name.value

private fun writeName(name: MutableState<String>, new: String) {
    name.value = new
}

fun readConsent(consent: MutableState<Boolean>) = consent.value

private fun writeConsent(consent: MutableState<Boolean>, new: Boolean) {
    consent.value = new
}

private fun readNotice(notice: MutableState<String>) = notice.value

private fun writeNotice(notice: MutableState<String>, new: String) {
    notice.value = new
}

private fun readSession(session: MutableState<ServerSession?>) = session.value

private fun writeSession(session: MutableState<ServerSession?>, new: ServerSession?) {
    session.value = new
}

private fun readOthers(others: MutableState<List<OwnDevice>>) = others.value

private fun writeOthers(others: MutableState<List<OwnDevice>>, new: List<OwnDevice>) {
    others.value = new
}

/** Schaltet die Lizenz frei. Ist schon ein anderes Gerät aktiv, werden die aktiven Geräte geladen und der Fehler weitergereicht. */
internal suspend fun activationFormActivate(
    ui: LicenseUi,
    consentDelegate: MutableState<Boolean>,
    othersDelegate: MutableState<List<OwnDevice>>,
    s: ServerSession,
) {
    // Activation runs on the IO dispatcher and its result is stored with ui.set; on success any
    // earlier list of other devices is cleared.
    try {
        ui.set(withContext(Dispatchers.IO) { ui.license.activate(s, readConsent(consentDelegate)) })
        writeOthers(othersDelegate, emptyList())
    } catch (e: LicenseServerException) {
        // Only user_has_active_device loads the account's devices; every other server error is
        // rethrown untouched.
        if (e.code != "user_has_active_device") throw e
        // Only devices with status ACTIVE are kept. The error is then rethrown so that
        // runLicenseScreen still shows it above the list. If ownDevices throws, that exception
        // replaces the original one.
        writeOthers(othersDelegate, withContext(Dispatchers.IO) { ui.license.ownDevices(s) }.filter { it.status == "ACTIVE" })
        throw e
    }
}

/**
 * Accessors for the pasted confirmation field.
 */
private fun confirmationValue(confirmationDelegate: androidx.compose.runtime.MutableState<String>) = confirmationDelegate.value
    private fun setConfirmation(confirmationDelegate: androidx.compose.runtime.MutableState<String>, s1: String) { confirmationDelegate.value = s1 }

/** Sendet die eingefügte Registrierungsbestätigung an den Server. Leere Eingabe liefert Erfolg. */
internal suspend fun activationFormConfirmPasted( client: LicenseClient?, confirmationDelegate: MutableState<String>, noticeDelegate: MutableState<String>, ): Boolean {
    // A blank field counts as success, so sign-in continues without a confirmation step.
    if (confirmationValue(confirmationDelegate).isBlank()) return true
    // Without a client the call fails as not_configured, with status 503.
    val c = client ?: throw LicenseServerException(503, "not_configured")
    val done = withContext(Dispatchers.IO) { BillingApi.confirmRegistration(c, confirmationValue(confirmationDelegate)) }
    // The field is cleared only after the server call returns; a failing call leaves the pasted
    // text in place for another try.
    setConfirmation(confirmationDelegate, "")
    writeNotice(
        noticeDelegate,
        when {
            // A required password reset takes priority over the trial message.
            done.passwordResetRequired -> L("Registrierung bestätigt. Aus Sicherheitsgründen muss das Passwort neu gesetzt werden: Sie bekommen dazu eine zweite E-Mail mit Link.")
            // The trial end is shortened to its first ten characters and reordered from a
            // yyyy-MM-dd prefix to dd.MM.yyyy.
            done.trial && done.trialEndsAt != null ->
                LF("Registrierung bestätigt. Die Testphase läuft bis {0}. Jetzt anmelden und freischalten.", done.trialEndsAt.take(10).split("-").reversed().joinToString("."))
            else -> L("Registrierung bestätigt. Jetzt anmelden und freischalten.")
        },
    )
    // Returns false only when a password reset is required, which makes signIn stop and leave the
    // notice visible.
    return !done.passwordResetRequired
}

/** Signs in after the pasted confirmation checks out, then activates with the session. */
private fun signIn(
    canSignIn: Boolean,
    run: (suspend () -> Unit) ->
    Unit, client: LicenseClient?,
    confirmationState: MutableState<String>,
    noticeState: MutableState<String>,
    sessionState: MutableState<ServerSession?>,
    passwordState: MutableState<String>,
    ui: LicenseUi,
    consentState: MutableState<Boolean>,
    othersState: MutableState<List<OwnDevice>>,
    emailState: MutableState<String>,
    codeState: MutableState<String>,
) {
    // Ignores Enter or clicks while the form would not allow sign-in.
    if (!canSignIn) return
    run {
        // A pending confirmation is handled before the sign-in; a required password reset ends the
        // attempt here.
        if (!activationFormConfirmPasted(client, confirmationState, noticeState)) return@run
        // With an empty password, reuse the session from an earlier sign-in; otherwise sign in
        // on the server and clear the password field.
        val reused = readSession(sessionState)
        // A blank password with a stored session reuses that session. Any typed password always
        // starts a new server sign-in.
        if (readPassword(passwordState).isBlank() && reused != null) {
            activationFormActivate(ui, consentState, othersState, reused)
        } else {
            // signInSession runs on the IO dispatcher with the e-mail, password and login code.
            val session = withContext(Dispatchers.IO) {
                signInSession(ui, emailState, passwordState, codeState)
            }
            // The session is stored and the password cleared before activation. If activation then
            // fails, for example on user_has_active_device, a retry with the blank password reuses
            // this session.
            writeSession(sessionState, session)
            writePassword(passwordState, "")
            activationFormActivate(ui, consentState, othersState, session)
        }
    }
}

/** Registers a new account, then asks for the e-mail confirmation and switches back to sign-in. */
private fun doRegister(
    canRegister: Boolean,
    run: (suspend () -> Unit) ->
    Unit, ui: LicenseUi,
    companyState: MutableState<String>,
    nameState: MutableState<String>,
    emailState: MutableState<String>,
    passwordState: MutableState<String>,
    consentState: MutableState<Boolean>,
    noticeState: MutableState<String>,
    registerState: MutableState<Boolean>,
) {
    // Ignores submissions that do not meet the registration rules.
    if (!canRegister) return
    run {
        // registerDevice runs on the IO dispatcher; an exception skips the notice and the mode
        // switch below.
        withContext(Dispatchers.IO) {
            registerDevice(
                ui,
                companyState,
                nameState,
                emailState,
                passwordState,
                consentState
            )
        }
        // The notice is worded for a new or an existing address alike.
        writeNotice(
            noticeState,
            L(
                "Falls die Adresse neu ist, kommt jetzt eine E-Mail mit " +
                    "Bestätigungslink. Nach der Bestätigung hier anmelden."
            )
        )
        // Back in sign-in mode, the same e-mail and the cleared or kept password are ready for the
        // confirmation-then-sign-in path.
        writeRegister(registerState, false)
    }
}

// Value callbacks of the activation form's fields.
private fun companyChanged(companyState: MutableState<String>, it: String) =
    writeCompany(companyState, it)
/**
 * Value callbacks that forward field edits to their setters.
 */
private fun nameChanged(nameState: MutableState<String>, it: String) =
    writeName(nameState, it)

private fun emailChanged(
    emailState: MutableState<String>,
    sessionState: MutableState<ServerSession?>,
    it: String,
) {
    // The session belongs to the old e-mail, so it is dropped on every edit, even one that
    // restores the same address.
    writeEmail(emailState, it)
    // A changed e-mail invalidates a sign-in from before.
    writeSession(sessionState, null)
}

private fun passwordChanged(passwordState: MutableState<String>, it: String) =
    writePassword(passwordState, it)

/**
 * Password label that adds the minimum-length hint only in registration mode.
 */
@Composable
private fun passwordLabel(registerState: MutableState<Boolean>) {
    Text(
        if (readRegister(registerState)) {
            L("Passwort (mindestens 12 Zeichen)")
        } else {
            L("Passwort")
        },
    )
}

/**
 * Forwards edits of the login code.
 */
private fun codeChanged(codeState: MutableState<String>, it: String) =
    writeCode(codeState, it)

/**
 * Stores the consent checkbox value.
 */
private fun consentToggled(consentState: MutableState<Boolean>, it: Boolean) =
    writeConsent(consentState, it)

/**
 * Forwards edits of the pasted confirmation.
 */
private fun confirmationChanged(confirmationState: MutableState<String>, it: String) =
    setConfirmation(confirmationState, it)

/**
 * Toggle text that names the other mode: sign-in while registering, registration while signing in.
 */
@Composable
private fun RowScope.registerToggleLabel(registerState: MutableState<Boolean>) {
    Text(
        if (readRegister(registerState)) {
            L("Schon registriert? Anmelden")
        } else {
            L("Neu registrieren")
        },
        color = GateAccent,
    )
}

// Reads and writes the entered emergency-code text.
internal fun emergencyText(textState: MutableState<String>): String = textState.value

/**
 * Overwrites the emergency text with the given string.
 */
internal fun setEmergencyText(textState: MutableState<String>, s: String) {
    textState.value = s
}

/**
 * Value callback of the emergency text field.
 */
private fun emergencyTextChanged(textState: MutableState<String>, it: String) =
    setEmergencyText(textState, it)
