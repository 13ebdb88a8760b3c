package com.selnotra.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.LicenseStorage
import com.selnotra.app.license.DeviceBinding
import com.selnotra.app.license.LeaseLicense
import com.selnotra.app.license.LeaseStore
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.LicenseConfig
import com.selnotra.app.license.LicenseState

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import kotlinx.coroutines.delay

/**
 * Getters reread the dark flag on every access, so a theme switch applies without recreating
 * anything.
 */
private val GatePaper: Color get() = if (LicenseGateColors.dark) Color(0xFF17191C) else Color(0xFFF7F3EF)
private val GateCard: Color get() = if (LicenseGateColors.dark) Color(0xFF222529) else Color.White
private val GateInk: Color get() = if (LicenseGateColors.dark) Color(0xFFECEEEF) else Color(0xFF111827)
internal val GateMuted: Color get() = if (LicenseGateColors.dark) Color(0xFFA2A8AD) else Color(0xFF6B7280)
internal val GateAccent: Color get() = if (LicenseGateColors.dark) Color(0xFFFB8342) else Color(0xFFEA580C)
private val GateOnAccent: Color get() = if (LicenseGateColors.dark) Color(0xFF24170F) else Color.White
private val GateAmber: Color get() = if (LicenseGateColors.dark) Color(0xFF3D2A20) else Color(0xFFFFF4ED)
internal val GateRed: Color get() = if (LicenseGateColors.dark) Color(0xFFFF7A82) else Color(0xFFB91C1C)

private val DATE_TIME = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
/**
 * German uses a fixed pattern; other languages get the localized medium date with short time.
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
    val b = before as? LicenseState.Active ?: return null
    val a = after as? LicenseState.Active ?: return null
    // A different lease ID means a new lease rather than an extended one, so no message is given.
    if (a.lease.lid != b.lease.lid) return null
    return licenseMessage("offline") + " " + LF(
        "Die Freigabe gilt weiter bis {0}.", dateTime(a.offlineUntilMs))
}

/**
 * Rounds up to whole days and never goes below zero: 1 ms left gives 1, 24 h + 1 ms gives 2, and a
 * past end gives 0.
 */
private fun daysLeft(fromMs: Long, toMs: Long): Long =
    ((toMs - fromMs + (24L * 60 * 60 * 1000) - 1) / (24L * 60 * 60 * 1000)).coerceAtLeast(0)

@Composable
fun rememberLicenseUi(
    storage: LicenseStorage,
    binding: DeviceBinding,
    client: LicenseClient? = LicenseConfig.client(),
    vendorContact: String? = "support@vendor.example",
): LicenseUi {
    // Keyed only on storage and binding, so a new client or vendorContact alone does not rebuild
    // the manager.
    val ui = remember(storage, binding) {
        LicenseUi(
            manager = LeaseLicense(storage as LeaseStore, binding, client, "3.0.10", 39L),
            vendorContact = vendorContact,
        )
    }
    // Sofort erneuern, danach jede Minute den Status auffrischen und je nach
    // Zustand in groesseren Abstaenden erneut erneuern.
    LaunchedEffect(ui) {
        // Renews once before the first one-minute wait. The loop stops only when this effect is
        // cancelled.
        ui.renewNow()
        var minute = 0L
        while (true) {
            delay(60_000)
            minute++
            ui.refresh()
            // Counts minutes since start. Active renews every 360 minutes (6 h), or every 15 when
            // renewSoon is set. NeedsOnline renews every 5 minutes, Locked every 15, and any other
            // state never.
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
    val s = ui.status as? LicenseState.Active ?: return
    // Only one bar is shown. An expiring offline grant wins over trial, and trial wins over
    // PAST_DUE.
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
        // subscriptionEnd is in seconds, hence the *1000 to match effectiveMs. No end date shows 0
        // days.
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
