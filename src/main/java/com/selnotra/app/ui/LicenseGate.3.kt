package com.selnotra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import kotlin.text.startsWith

// Maps a license server code to a localized user message.
fun licenseMessage(code: String?): String = L(when (code) {
    // Matching is exact and case-sensitive, so upper- and lower-case variants such as
    // "LEASE_INVALID" and "lease_invalid" each need their own branch. Null and empty codes give an
    // empty text before L is applied, so callers can pass a missing code directly.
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
        // Here code is non-null because null matched above. Codes starting with "http_5" are
        // treated as a temporary server fault, for example "http_503". Any other unknown code,
        // including other "http_" codes, is reported as a rejection. The raw code is inserted at
        // {0} so it stays visible to the user.
        code.startsWith("http_5") ->
            LF("Der Lizenzserver ist gerade gestört ({0}). Bitte später erneut versuchen.", code)
        else -> LF("Der Lizenzserver hat abgelehnt ({0}).", code)
    }
})

/**
 * Full-width bar with a message and one action button. The compact variant drops vertical padding
 * and uses 12 sp normal-weight muted text instead of 14 sp semi-bold ink.
 */
@Composable
private fun LicenseBar(
    text: String,
    color: Color,
    action: String,
    compact: Boolean = false,
    onAction: () -> Unit,
) {
    // The background comes before padding, so the color also fills the padded area.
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
        // The 1f weight lets the text take all width the button leaves free, which keeps the
        // button at the end of the row. The text is passed through L here, so callers hand in the
        // untranslated text.
        Text(
            text = L(text),
            modifier = Modifier.weight(1f),
            color = if (compact) GateMuted else GateInk,
            fontSize = if (compact) 12.sp else 14.sp,
            fontWeight = if (compact) FontWeight.Normal else FontWeight.SemiBold,
        )
        TextButton(onClick = onAction) { Text(action) }
    }
}
