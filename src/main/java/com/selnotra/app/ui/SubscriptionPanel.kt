/*
 * Renders a collapsible administrator panel for the business's subscription and devices. When
 * opened, it needs an owner session, taken from the UI or from SharedLogin. Without one it shows a
 * login form whose sign-in stores the owner session and loads data. With a session, a
 * LaunchedEffect calls load, which fetches billing status, devices and (only during a pending plan
 * change) accounts via BillingApi into remembered state that the rest of the column renders. Every
 * server action goes through the caller-supplied run callback and then calls load again, while
 * ui.busy disables the action buttons in the meantime.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.license.BillingApi
import com.selnotra.app.license.BillingStatus
import com.selnotra.app.license.LicenseServerException
import com.selnotra.app.license.LicenseState
import com.selnotra.app.license.ServerSession
import com.selnotra.app.license.SharedLogin
import com.selnotra.app.license.ShopAccount
import com.selnotra.app.license.ShopDevice
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Farben des Panels in heller und dunkler Fassung. */
private val panelInk: Color get() = if (LicenseGateColors.dark) Color(0xFFECEEEF) else Color(0xFF111827)
/**
 * Each colour is a getter, so LicenseGateColors.dark is re-read on every access and a theme switch
 * shows on the next recomposition.
 */
private val panelMuted: Color get() = if (LicenseGateColors.dark) Color(0xFFA2A8AD) else Color(0xFF6B7280)
private val panelAccent: Color get() = if (LicenseGateColors.dark) Color(0xFFFB8342) else Color(0xFFEA580C)
private val panelRed: Color get() = if (LicenseGateColors.dark) Color(0xFFFF7A82) else Color(0xFFB91C1C)
private val panelLine: Color get() = if (LicenseGateColors.dark) Color(0xFF3A3E43) else Color(0xFFE5E7EB)

/** Lokalisierter Anzeigetext für einen Abo-Status des Servers. */
fun subscriptionStateText(status: String): String = L(
    when (status) {
        "TRIALING" -> "Testphase"
        "ACTIVE" -> "Aktiv"
        "PAST_DUE" -> "Zahlung offen"
        "PAUSED" -> "Pausiert"
        "CANCELED" -> "Gekündigt"
        "EXPIRED" -> "Abgelaufen"
        else -> status
    }
)

/** Ein ISO-Zeitpunkt als lesbares Datum (dd.MM.yyyy in DE, lokalisiert sonst). */
private fun day(iso: String?): String {
    // take(10) keeps only the leading year-month-day part, so a full timestamp with time and
    // offset still parses as a LocalDate; a null or unparsable value yields an empty string
    // instead of throwing.
    val date = iso?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() } ?: return ""
    // German gets a fixed day.month.year pattern; every other language uses the medium localized
    // style for I18n.locale().
    val formatter = if (I18n.currentCode == "de") DateTimeFormatter.ofPattern("dd.MM.yyyy")
    else DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(I18n.locale())
    return formatter.format(date)
}

/** Das Abo-Panel für Administratoren: zeigt Tarif, Status, Laufzeit, Nutzung, die Tarife
 *  und die Geräte des Betriebs; Tarife werden über den Checkout gebucht, Geräte gesperrt. */
@Composable
fun SubscriptionPanel(ui: LicenseUi, run: (suspend () -> Unit) -> Unit) {
    // Without a server client the composable emits nothing at all, not even the toggle button.
    val client = ui.license.serverClient ?: return
    var open by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Null means not loaded yet or loading failed; the rest of the panel branches on this to
    // choose between the error view and the details.
    var status by remember { mutableStateOf<BillingStatus?>(null) }
    var devices by remember { mutableStateOf<List<ShopDevice>>(emptyList()) }
    var accounts by remember { mutableStateOf<List<ShopAccount>>(emptyList()) }
    // Ids of accounts picked for locking during a pending plan change; load never clears this set,
    // so the choice survives reloads.
    var selectedUserIds by remember { mutableStateOf(setOf<String>()) }
    // The last checkout or portal URL opened, shown as a fallback link and cleared by each load.
    var link by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<String?>(null) }
    // Prefers the session stored on the UI and otherwise asks SharedLogin for one with the OWNER
    // role for this server's base URL; it is called again on each composition.
    fun session(): ServerSession? =
        ui.ownerSession ?: SharedLogin.session(client.baseUrl, setOf("OWNER"))

    TextButton(onClick = { open = !open }) {
        Text(
            if (open) L("Abo und Geräte ausblenden") else L("Abo und Geräte verwalten (Administrator)"),
            color = panelAccent,
            fontWeight = FontWeight.SemiBold,
        )
    }
    // Returning here skips the remember below, so collapsing the panel drops any pending revoke
    // confirmation.
    if (!open) return
    var revokeTarget by remember { mutableStateOf<String?>(null) }

    // The status call is not wrapped, so its failure leaves devices and accounts untouched and
    // propagates out of load. Failures when fetching devices or accounts only yield empty lists.
    suspend fun load(s: ServerSession) {
        status = withContext(Dispatchers.IO) { BillingApi.status(client, s) }
        link = null
        // Weicht der Abo-Status der Lizenz vom Server ab, wird die Lizenz sofort erneuert.
        val lease = (ui.status as? LicenseState.Active)?.lease
        // Renewal is triggered only while the license is Active and its lease's subscription
        // status differs from the server's status string.
        if (lease != null && status?.status != lease.subscriptionStatus) ui.renewNow()
        devices = runCatching { withContext(Dispatchers.IO) { BillingApi.devices(client, s) } }
            .getOrDefault(emptyList())
        // Accounts are fetched only while a plan change is pending, since only then is the
        // selection list shown.
        accounts = if (status?.pendingPlan == null) emptyList()
        else runCatching { withContext(Dispatchers.IO) { BillingApi.accounts(client, s) } }
            .getOrDefault(emptyList())
    }

    fun openPage(url: String) {
        // The URL is stored before opening is attempted, so the fallback text appears even when
        // ui.openUrl throws; that exception is swallowed.
        link = url
        runCatching { ui.openUrl(url) }
    }

    fun signInNow() {
        // Repeats the button's enabled check because the Enter key on each field also calls this.
        if (ui.busy || email.isBlank() || password.isBlank()) return
        run {
            // The client's login remembers the session in SharedLogin itself.
            val s = withContext(Dispatchers.IO) { client.login(email.trim(), password, code.trim()) }
            // A non-owner account is never stored as ownerSession.
            if (s.role != "OWNER") throw LicenseServerException(403, "forbidden")
            ui.ownerSession = s
            load(s)
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().border(1.dp, panelLine, RoundedCornerShape(12.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val current = session()
        if (current == null) {
            Text(
                L("Als Administrator des Betriebs anmelden, um Abo und Geräte zu verwalten."),
                color = panelMuted, fontSize = 13.sp,
            )
            OutlinedTextField(
                email, { email = it }, label = { Text("E-Mail") },
                singleLine = true, modifier = Modifier.fillMaxWidth().onEnterKey(::signInNow),
            )
            OutlinedTextField(
                password, { password = it }, label = { Text("Passwort") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true, modifier = Modifier.fillMaxWidth().onEnterKey(::signInNow),
            )
            OutlinedTextField(
                code, { code = it },
                label = { Text("Code aus der Authenticator-App (falls aktiviert)") },
                singleLine = true, modifier = Modifier.fillMaxWidth().onEnterKey(::signInNow),
            )
            Button(
                onClick = ::signInNow,
                enabled = !ui.busy && email.isNotBlank() && password.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = panelAccent),
            ) { Text("Anmelden") }
            // With no session the column ends after the login form.
            return@Column
        }

        // Keyed on the session, so a different session triggers a fresh load through run.
        LaunchedEffect(current) { run { load(current) } }
        // Forgetting the token in SharedLogin and clearing ownerSession makes session() return
        // null, so the next composition shows the login form again.
        val signOut = {
            SharedLogin.forget(current.token)
            ui.ownerSession = null
            status = null
            devices = emptyList()
            accounts = emptyList()
        }
        // "Neu laden": the service reconciles the billing state first, then the panel reloads and the lease renews.
        val refresh = { run { refreshAfterRenew(ui, client, current, { load(it) }) { info = it } } }
        val st = status
        if (st == null) {
            // While a request is running and no status exists yet, nothing further is drawn, so
            // the load-failure message does not flash during the first load.
            if (ui.busy) return@Column
            Text(
                L("Abo-Daten konnten nicht geladen werden. Die Anmeldung ist vielleicht abgelaufen."),
                color = panelMuted, fontSize = 13.sp,
            )
            TextButton(onClick = refresh, enabled = !ui.busy) { Text("Neu laden") }
            TextButton(onClick = signOut) { Text("Abmelden") }
            return@Column
        }
        Text(
            LF("Tarif {0} · {1}", st.plan, subscriptionStateText(st.status)),
            color = panelInk, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
        )
        // Exactly one day uses the singular text; any other count goes into the plural template.
        st.trialDaysLeft?.let { days ->
            Text(
                if (days == 1) L("Testphase — noch 1 Tag") else LF("Testphase — noch {0} Tage", days.toString()),
                color = panelInk, fontSize = 14.sp,
            )
        }
        if (st.status == "EXPIRED" && st.currentPeriodEnd != null) {
            Text(
                LF("Abgelaufen am {0}. Ihre Daten bleiben erhalten.", day(st.currentPeriodEnd)),
                color = panelMuted, fontSize = 13.sp,
            )
        }
        // The TEST plan and expired subscriptions show no period text. A cancellation, whether
        // scheduled or already in effect, takes precedence over the renewal line, which appears
        // only for ACTIVE or PAST_DUE.
        if (st.currentPeriodEnd != null && st.plan != "TEST" && st.status != "EXPIRED") {
            if (st.cancelAtPeriodEnd || st.status == "CANCELED") {
                Text(
                    LF("Gekündigt zum {0}. Ihre Daten bleiben erhalten.", day(st.currentPeriodEnd)),
                    color = panelMuted, fontSize = 13.sp,
                )
            } else if (st.status == "ACTIVE" || st.status == "PAST_DUE") {
                Text(
                    LF("Nächste Verlängerung am {0}", day(st.currentPeriodEnd)),
                    color = panelMuted, fontSize = 13.sp,
                )
            }
        }
        if (st.status == "PAST_DUE") {
            Text(
                LF(
                    "Zahlung offen: bitte bis {0} im Kundenkonto begleichen, sonst wird die App gesperrt.",
                    day(st.graceEndsAt),
                ),
                color = panelRed, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
        }
        // The administrator is added to both used and capped internal users; for example,
        // usedEmployees 2 and capEmployees 4 display as 3/5.
        Text(
            LF(
                "Genutzt – Kunden: {0}/{1} · interne Benutzer (inkl. Administrator): {2}/{3} · Geräte: {4}/{5}",
                st.usedCustomers.toString(), st.capCustomers.toString(),
                (st.usedEmployees + 1).toString(), (st.capEmployees + 1).toString(),
                st.usedDevices.toString(), st.capDevices.toString(),
            ),
            color = panelMuted, fontSize = 13.sp,
        )
        st.pendingPlan?.let { pending ->
            val capacity = st.plans.firstOrNull { it.plan == pending }
            // The number to lock is usage minus the pending plan's limit, floored at zero. For
            // example, 12 customers against a limit of 10 require 2. If the pending plan is
            // missing from plans, its limit counts as 0, so every used account must be chosen.
            val requiredCustomers = (st.usedCustomers - (capacity?.customers ?: 0)).coerceAtLeast(0)
            val requiredEmployees = (st.usedEmployees - (capacity?.employees ?: 0)).coerceAtLeast(0)
            Text(
                LF(
                    "Wechsel auf {0} wartet: bitte {1} Kundenkonto(n) und {2} Mitarbeiterkonto(n) auswählen, die gesperrt werden. Gelöscht wird nichts.",
                    pending, requiredCustomers.toString(), requiredEmployees.toString(),
                ),
                color = panelRed, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            )
            // Only active customer and employee accounts can be selected; other roles are never
            // offered for locking.
            accounts.filter { it.active && it.role in setOf("CUSTOMER", "EMPLOYEE") }.forEach { account ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = account.userId in selectedUserIds,
                        onCheckedChange = { checked ->
                            selectedUserIds = if (checked) selectedUserIds + account.userId
                            else selectedUserIds - account.userId
                        },
                    )
                    Text(
                        "${account.displayName} · " +
                            L(if (account.role == "CUSTOMER") "Kunde" else "Mitarbeiter"),
                        color = panelInk, fontSize = 13.sp,
                    )
                }
            }
            Button(
                onClick = {
                    run {
                        // Sends the chosen ids, then reloads, so the status without pendingPlan
                        // hides this section and empties the account list.
                        BillingApi.selectPlan(client, current, selectedUserIds.toList())
                        load(current)
                        info = "Tarif gewechselt. Neue Laufzeit, Sitze und Gesamtsumme sind geladen."
                    }
                },
                enabled = !ui.busy,
                colors = ButtonDefaults.buttonColors(containerColor = panelAccent),
            ) { Text("Tarifwechsel ausführen") }
        }
        Text(L("Tarife"), color = panelInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        st.plans.forEach { plan ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // removeSuffix strips only a trailing ".00", so "29.00" shows as 29 while "29.50"
                // stays unchanged.
                val price = if (plan.plan == "TEST") L("TEST · kostenlos, 14 Tage")
                else LF("{0} · {1} € im Monat", plan.plan, plan.monthlyPriceEur.removeSuffix(".00"))
                // The current plan is highlighted by ink colour and semibold weight; all other
                // plans appear muted.
                Text(
                    "$price · " +
                        LF(
                            "Kunden: {0} · interne Benutzer (inkl. Administrator): {1} · Geräte: {2}",
                            plan.customers.toString(), (plan.employees + 1).toString(), plan.devices.toString(),
                        ),
                    modifier = Modifier.weight(1f),
                    color = if (plan.plan == st.plan) panelInk else panelMuted,
                    fontSize = 13.sp,
                    fontWeight = if (plan.plan == st.plan) FontWeight.SemiBold else FontWeight.Normal,
                )
                // Buying is offered only for bookable plans while checkout is available and no
                // subscription is running; a running subscription gets the portal hint below
                // instead.
                if (plan.bookable && st.checkoutAvailable && !st.running) {
                    TextButton(
                        onClick = {
                            run {
                                // The info message is set only after the checkout URL is obtained
                                // and openPage has stored it as the fallback link.
                                val url = BillingApi.checkoutUrl(client, current, plan.plan)
                                openPage(url)
                                info = "Checkout geöffnet. Nach der Zahlung sind Tarif und Grenzen aktiv."
                            }
                        },
                        enabled = !ui.busy,
                    ) { Text("Kaufen") }
                }
            }
        }
        // A running subscription hides every Kaufen button, so this hint is the only pointer to
        // payment changes and plan switches.
        if (st.running) {
            Text(
                L("Zahlungsart ändern, Rechnungen oder Kündigung: im Kundenportal. Tarifwechsel: bitte an support@vendor.example schreiben."),
                color = panelMuted, fontSize = 12.sp,
            )
        }
        Text(
            L("Preise inklusive gegebenenfalls anfallender Umsatzsteuer. Paddle berechnet die anwendbare Steuer anhand Ihrer Angaben und zeigt den Endbetrag vor dem Bezahlen. Zahlung und Rechnung über Paddle (Händler und Rechnungssteller)."),
            color = panelMuted, fontSize = 12.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The portal button appears only when the status reports a portal; Neu laden is always
            // present.
            if (st.portalAvailable) {
                Button(
                    onClick = {
                        run { openPage(BillingApi.portalUrl(client, current)) }
                    },
                    enabled = !ui.busy,
                    colors = ButtonDefaults.buttonColors(containerColor = panelAccent),
                ) { Text("Kundenzugang öffnen") }
            }
            TextButton(onClick = refresh, enabled = !ui.busy) {
                Text("Neu laden")
            }
        }
        link?.let {
            Text(LF("Falls sich der Browser nicht öffnet: {0}", it), color = panelMuted, fontSize = 12.sp)
        }
        Text(L("Geräte des Betriebs (alle Plattformen)"), color = panelInk, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        // Only ACTIVE devices are listed; revoked ones disappear after the reload that follows a
        // revoke.
        devices.filter { it.status == "ACTIVE" }.forEach { device ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    LF(
                        "{0} · freigeschaltet {1} · zuletzt geprüft {2}",
                        device.platform, day(device.activatedAt), day(device.lastLeaseAt),
                    ),
                    modifier = Modifier.weight(1f), color = panelMuted, fontSize = 13.sp,
                )
                // Pressing the button only records the device id; the confirmation dialog below
                // performs the revoke.
                TextButton(onClick = { revokeTarget = device.deviceId }, enabled = !ui.busy) { Text("Freigeben") }
            }
            // Das Sperren eines Geräts wird erst nach Bestätigung ausgeführt.
            if (revokeTarget == device.deviceId) {
                // Because revokeTarget holds a single id, at most one dialog is shown. The target
                // is cleared before run starts, so the dialog closes at once while the request
                // runs.
                AlertDialog(
                    onDismissRequest = { revokeTarget = null },
                    confirmButton = {
                        TextButton(onClick = {
                            revokeTarget = null
                            run {
                                BillingApi.revokeDevice(client, current, device.deviceId)
                                load(current)
                                info = "${device.platform} freigegeben."
                            }
                        }) { Text("Freigeben") }
                    },
                    dismissButton = {
                        TextButton(onClick = { revokeTarget = null }) { Text("Abbrechen") }
                    },
                    title = { Text("Gerät freigeben?") },
                    text = {
                        Text(
                            LF(
                                "{0}, freigeschaltet {1}: Das Gerät wird sofort gesperrt. Eine neue Freischaltung zählt als Gerätewechsel (höchstens zwei in 30 Tagen).",
                                device.platform, day(device.activatedAt),
                            )
                        )
                    },
                )
            }
        }
        // Uses the same ACTIVE filter as the list, so this message appears exactly when the list
        // above is empty.
        if (devices.none { it.status == "ACTIVE" }) {
            Text(L("Kein Gerät freigeschaltet."), color = panelMuted, fontSize = 13.sp)
        }
        // info is never cleared here; it keeps the last action's message until another action
        // replaces it.
        info?.let { Text(it, color = panelInk, fontSize = 13.sp) }
        TextButton(onClick = signOut) { Text("Abmelden") }
    }
}
