package com.selnotra.app.license

import org.json.JSONArray
import org.json.JSONObject

/**
 * Abrechnung gegen den Verrechnungsdienst.
 *
 * Stellt DATEN bereit; Text und Nutzerauswahl macht der Aufrufer. Keine eigene
 * Betragslogik: Preise und Obergrenzen kommen fertig vom Dienst.
 */
object BillingApi {

    /**
     * Extrahiert das reine Token aus Roh-Token, Confirm-Link oder
     * Copy-Paste-Fragment. Links tragen das Token als `#token=...`,
     * `?token=...` oder `&token=...`. Ein nackter Token wird unveraendert
     * durchgereicht; das Ergebnis ist auf 512 Zeichen begrenzt.
     */
    fun tokenOf(text: String): String {
        val s = text.trim()
        // Only the first match counts. Percent escapes are kept as they are, so
        // "?a=1&token=ab.c%2D" yields "ab.c%2D". Any character outside the class ends the token,
        // such as a following "&" or "#".
        val m = Regex("""[#?&]token=([A-Za-z0-9_\-.~%]+)""").find(s)
        // With no token marker, the whole trimmed input is used, even if it contains spaces or
        // other text.
        val candidate = m?.groupValues?.get(1) ?: s
        // Longer input is cut without error, so an oversized paste still produces a request.
        return candidate.take(512)
    }

    /**
     * Bestätigt die Registrierung (Mail-Token oder Bestätigungslink).
     */
    fun confirmRegistration(client: LicenseClient, linkOrToken: String): ConfirmedRegistration {
        val r = client.request("POST", "/registrations/confirm", JSONObject().put("token", tokenOf(linkOrToken)))
        return ConfirmedRegistration(
            status = r.optString("status"),
            trial = r.optBoolean("trial"),
            trialEndsAt = r.optString("trialEndsAt").ifBlank { null },
            passwordResetRequired = r.optBoolean("passwordResetRequired"),
        )
    }

    /** Stand des Kunden-Shops: Plan, Nutzung, Obergrenzen, Planangebote. */
    fun status(client: LicenseClient, session: ServerSession): BillingStatus {
        val r = client.request("GET", "/billing/status", null, session.token)
        // Missing used or caps objects fall back to empty ones, so every count and cap then reads
        // 0. A cap of 0 cannot be told apart from an absent cap.
        val used = r.optJSONObject("used") ?: JSONObject()
        val caps = r.optJSONObject("caps") ?: JSONObject()
        val plans = r.optJSONArray("plans") ?: JSONArray()
        return BillingStatus(
            plan = r.optString("plan"),
            status = r.optString("status"),
            trialDaysLeft = if (r.isNull("trialDaysLeft")) null else r.optInt("trialDaysLeft"),
            currentPeriodEnd = r.optString("currentPeriodEnd").takeIf { it.isNotBlank() && it != "null" },
            graceEndsAt = r.optString("graceEndsAt").takeIf { it.isNotBlank() && it != "null" },
            cancelAtPeriodEnd = r.optBoolean("cancelAtPeriodEnd"),
            pendingPlan = r.optString("pendingPlan").takeIf { it.isNotBlank() && it != "null" },
            portalAvailable = r.optBoolean("portalAvailable"),
            checkoutAvailable = r.optBoolean("checkoutAvailable"),
            usedCustomers = used.optInt("customers"),
            usedEmployees = used.optInt("employees"),
            usedDevices = used.optInt("devices"),
            capCustomers = caps.optInt("customers"),
            capEmployees = caps.optInt("employees"),
            capDevices = caps.optInt("devices"),
            plans = (0 until plans.length()).map { i ->
                val p = plans.getJSONObject(i)
                // getJSONObject throws if an entry is not an object, which fails the whole status
                // call.
                PlanOffer(
                    plan = p.optString("plan"),
                    monthlyPriceEur = p.optString("monthlyPriceEur"),
                    customers = p.optInt("customers"),
                    employees = p.optInt("employees"),
                    devices = p.optInt("devices"),
                    bookable = p.optBoolean("bookable"),
                )
            },
        )
    }

    /**
     * Startet eine Zahlung: liefert die Zielseite des Zahlungsdienstleisters.
     * Die Adresse muss HTTPS sein, sonst wird abgebrochen.
     */
    fun checkoutUrl(client: LicenseClient, session: ServerSession, plan: String): String {
        val r = client.request("POST", "/billing/checkout", JSONObject().put("plan", plan), session.token)
        return httpsUrl(r.optString("checkoutUrl"))
    }

    /** Zahlungsverwaltung beim Anbieter; die Adresse muss HTTPS sein. */
    fun portalUrl(client: LicenseClient, session: ServerSession): String {
        val r = client.request("POST", "/billing/portal", JSONObject(), session.token)
        return httpsUrl(r.optString("portalUrl"))
    }

    /** Lässt den Dienst den Abrechnungsstand abgleichen. */
    fun reconcile(client: LicenseClient, session: ServerSession) {
        client.request("POST", "/billing/reconcile", JSONObject(), session.token)
    }

    /**
     * Plan wählen bzw. ändern. [suspendUserIds] nennt die Konten, die dabei
     * gesperrt werden sollen. Liefert den Plan laut Antwort des Dienstes.
     */
    fun selectPlan(client: LicenseClient, session: ServerSession, suspendUserIds: List<String>): String {
        // An empty list still sends "suspendUserIds": [].
        val body = JSONObject().put("suspendUserIds", JSONArray(suspendUserIds))
        val r = client.request("POST", "/billing/plan-selection", body, session.token)
        return r.optString("plan")
    }

    /** Verbundene Geräte des Shops. */
    fun devices(client: LicenseClient, session: ServerSession): List<ShopDevice> {
        val r = client.request("GET", "/shops/${session.shopId}/devices", null, session.token)
        val arr = r.optJSONArray("devices") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val d = arr.getJSONObject(i)
            ShopDevice(
                deviceId = d.optString("deviceId"),
                userId = d.optString("userId"),
                platform = d.optString("platform"),
                status = d.optString("status"),
                activatedAt = d.optString("activatedAt").takeIf { it.isNotBlank() && it != "null" },
                lastLeaseAt = d.optString("lastLeaseAt").takeIf { it.isNotBlank() && it != "null" },
            )
        }
    }

    /** Gerät sperren. */
    fun revokeDevice(client: LicenseClient, session: ServerSession, deviceId: String) {
        client.request(
            "POST", "/shops/${session.shopId}/devices/$deviceId/revocation",
            JSONObject().put("reason", "Vom Administrator in der App gesperrt"), session.token,
        )
    }

    /**
     * Anmeldekonten des Shops; fehlt der Anzeigename, gilt der Benutzername.
     */
    fun accounts(client: LicenseClient, session: ServerSession): List<ShopAccount> {
        val r = client.request("GET", "/shops/${session.shopId}/users", null, session.token)
        val arr = r.optJSONArray("users") ?: JSONArray()
        return (0 until arr.length()).map { i ->
            val u = arr.getJSONObject(i)
            ShopAccount(
                userId = u.optString("userId"),
                displayName = u.optString("displayName").ifBlank { u.optString("username") },
                email = u.optString("email"),
                role = u.optString("role"),
                active = u.optBoolean("active"),
            )
        }
    }

    /**
     * An absent or null URL field arrives here as an empty string or "null" and fails the check
     * too, so callers never get a blank address. The prefix match is case-sensitive.
     */
    internal fun httpsUrl(url: String): String {
        // Eine Bezahl-/Portal-Adresse darf nur per TLS aufgerufen werden.
        require(url.startsWith("https://")) { "billing_unexpected_answer" }
        return url
    }
}
