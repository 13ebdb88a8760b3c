/*
 * Reads and changes a shop's seats, accounts, devices and invitations on the license server,
 * always through LicenseClient.request with paths built from session.shopId and session.token as
 * the credential. The read calls (seats, accounts, devices, invitations) turn the returned
 * JSONObject into immutable data classes, mostly with opt lookups so that missing fields become
 * empty strings, zero or false. The write calls (resetDevice, invite, withdrawInvitation,
 * setStatus) POST a small JSON body and ignore the response, except invite, which returns the new
 * id. The object keeps no state, so calls may come in any order as long as each gets a current
 * ServerSession.
 */
package com.selnotra.app.license

import org.json.JSONArray
import org.json.JSONObject

/**
 * Account, seat, device and invitation management against the license server.
 * Pure over [LicenseClient]; this client only renders what the server reports
 * and maps refusals to text.
 */
object LicenseAccountsApi {

    /** The three counted limits and their currently occupied sides.
     *  `customerDevicesPerAccount` is null when the server sends none; the provisional flag defaults to true. */
    data class Seats(
        val plan: String,
        val internalLimit: Int,
        val internalUsed: Int,
        val internalFree: Int,
        val openEmployeeInvitations: Int,
        val customerLimit: Int,
        val customerUsed: Int,
        val customerFree: Int,
        val activeCustomers: Int,
        val openCustomerInvitations: Int,
        val deviceLimit: Int,
        val devicesUsed: Int,
        val customerDevices: Int,
        val customerDevicesPerAccount: Int?,
        val customerDevicesProvisional: Boolean,
    )

    /**
     * One shop user as listed by accounts; displayName and customerId are empty strings when the
     * server sends null or leaves them out.
     */
    data class Account(
        val userId: String,
        val role: String,
        val username: String,
        val email: String,
        val displayName: String,
        val customerId: String,
        val membershipStatus: String,
        val active: Boolean,
    )

    /**
     * One open invitation as listed by invitations; customerId is empty when the server sends null
     * or leaves it out.
     */
    data class Invitation(
        val invitationId: String,
        val email: String,
        val role: String,
        val customerId: String,
        val expiresAt: String,
    )

    /**
     * getJSONObject throws a JSONException if any of the four sections is missing, while absent
     * counters inside a section read as 0 through optInt.
     */
    fun seats(client: LicenseClient, session: ServerSession): Seats {
        val r = client.request("GET", "/shops/${session.shopId}/seats", null, session.token)
        val internal = r.getJSONObject("internalUsers")
        val customers = r.getJSONObject("customers")
        val devices = r.getJSONObject("businessDevices")
        val customerDevices = r.getJSONObject("customerDevices")
        /**
         * perAccount stays null when the key is absent or JSON null, so "unknown" differs from a
         * real 0; perAccountProvisional reads as true unless the server sends false.
         */
        return Seats(
            plan = r.optString("plan"),
            internalLimit = internal.optInt("limit"),
            internalUsed = internal.optInt("used"),
            internalFree = internal.optInt("free"),
            openEmployeeInvitations = internal.optInt("openInvitations"),
            customerLimit = customers.optInt("limit"),
            customerUsed = customers.optInt("used"),
            customerFree = customers.optInt("free"),
            activeCustomers = customers.optInt("active"),
            openCustomerInvitations = customers.optInt("openInvitations"),
            deviceLimit = devices.optInt("limit"),
            devicesUsed = devices.optInt("used"),
            customerDevices = customerDevices.optInt("active"),
            customerDevicesPerAccount = if (customerDevices.isNull("perAccount")) null
                else customerDevices.optInt("perAccount"),
            customerDevicesProvisional = customerDevices.optBoolean("perAccountProvisional", true),
        )
    }

    /**
     * Returns an empty list when the response has no "users" array, and keeps the server's order.
     */
    fun accounts(client: LicenseClient, session: ServerSession): List<Account> {
        val r = client.request("GET", "/shops/${session.shopId}/users", null, session.token)
        val list = r.optJSONArray("users") ?: JSONArray()
        return (0 until list.length()).map { i ->
            val u = list.getJSONObject(i)
            // org.json's optString returns the text "null" for a JSON null, so the takeIf check
            // turns that into an empty string; a value that really is the word "null" also becomes
            // empty.
            Account(
                userId = u.optString("userId"),
                role = u.optString("role"),
                username = u.optString("username"),
                email = u.optString("email"),
                displayName = u.optString("displayName").takeIf { it != "null" }.orEmpty(),
                customerId = u.optString("customerId").takeIf { it != "null" }.orEmpty(),
                membershipStatus = u.optString("membershipStatus"),
                active = u.optBoolean("active"),
            )
        }
    }

    data class Device(
        val deviceId: String,
        val userId: String,
        val kind: String,
        val status: String,
        val platform: String,
        val activatedAt: String,
    )

    /** The shop's registered devices; a missing kind counts as BUSINESS. */
    fun devices(client: LicenseClient, session: ServerSession): List<Device> {
        val r = client.request("GET", "/shops/${session.shopId}/devices", null, session.token)
        /**
         * Returns an empty list when "devices" is missing.
         */
        val list = r.optJSONArray("devices") ?: JSONArray()
        return (0 until list.length()).map { i ->
            val d = list.getJSONObject(i)
            // The "BUSINESS" fallback only applies when "kind" is absent, so a device without a
            // kind counts as a business device.
            Device(
                deviceId = d.optString("deviceId"),
                userId = d.optString("userId"),
                kind = d.optString("kind", "BUSINESS"),
                status = d.optString("status"),
                platform = d.optString("platform"),
                activatedAt = d.optString("activatedAt"),
            )
        }
    }

    /** Resets one device's activation through its revocation endpoint. */
    fun resetDevice(client: LicenseClient, session: ServerSession, deviceId: String) {
        // The body carries a fixed German reason text, and the server's reply is discarded.
        client.request(
            "POST",
            "/shops/${session.shopId}/devices/$deviceId/revocation",
            JSONObject().put("reason", "Gerätefreigabe vom Administrator zurückgesetzt"),
            session.token,
        )
    }

    /**
     * Returns an empty list when "invitations" is missing.
     */
    fun invitations(client: LicenseClient, session: ServerSession): List<Invitation> {
        val r = client.request("GET", "/shops/${session.shopId}/invitations", null, session.token)
        val list = r.optJSONArray("invitations") ?: JSONArray()
        return (0 until list.length()).map { i ->
            val v = list.getJSONObject(i)
            Invitation(
                invitationId = v.optString("invitationId"),
                email = v.optString("email"),
                role = v.optString("role"),
                customerId = v.optString("customerId").takeIf { it != "null" }.orEmpty(),
                expiresAt = v.optString("expiresAt"),
            )
        }
    }

    /** Invites an employee or a customer account and returns the invitation id. */
    fun invite(
        client: LicenseClient,
        session: ServerSession,
        email: String,
        role: String,
        customerId: String = "",
        language: String = "de",
    ): String {
        // Any role other than the two accepted ones throws IllegalArgumentException with message
        // "role" before any request is sent.
        require(role == "EMPLOYEE" || role == "CUSTOMER") { "role" }
        // The email is trimmed before sending, and language defaults to "de".
        val body = JSONObject().put("email", email.trim()).put("language", language)
        // customerId is sent only for CUSTOMER invites and only when it is not blank. For EMPLOYEE
        // it is ignored even if given.
        if (role == "CUSTOMER" && customerId.isNotBlank()) body.put("customerId", customerId)
        // Picks the endpoint from the role: "EMPLOYEE" posts to /shops/{id}/employees/invitations,
        // "CUSTOMER" to /shops/{id}/customers/invitations.
        val path = if (role == "EMPLOYEE") "employees" else "customers"
        val r = client.request("POST", "/shops/${session.shopId}/$path/invitations", body, session.token)
        // Returns an empty string if the response has no invitationId.
        return r.optString("invitationId")
    }

    fun withdrawInvitation(client: LicenseClient, session: ServerSession, invitationId: String) {
        // Sends an empty JSON object as the body and discards the reply.
        client.request("POST", "/shops/${session.shopId}/invitations/$invitationId/revocation", JSONObject(), session.token)
    }

    /** Maps the status values to the server's active/revoke flags. */
    fun setStatus(client: LicenseClient, session: ServerSession, userId: String, status: String) {
        // Builds the body before any network call. For example, "REVOKED" gives
        // {"active":false,"revoke":true} and "SUSPENDED" gives {"active":false}, while an unknown
        // status throws IllegalArgumentException and sends nothing.
        val body = when (status) {
            "SUSPENDED" -> JSONObject().put("active", false)
            "REVOKED" -> JSONObject().put("active", false).put("revoke", true)
            "ACTIVE" -> JSONObject().put("active", true)
            else -> throw IllegalArgumentException("status")
        }
        // The server's reply is discarded, so a caller learns of failure only through an exception
        // from request.
        client.request("POST", "/shops/${session.shopId}/users/$userId/status", body, session.token)
    }

    /** German refusal text per server error code, otherwise an offline or generic text. */
    fun refusalText(error: Throwable): String = when ((error as? LicenseServerException)?.code) {
        "employee_limit_reached" -> "Alle internen Benutzerplätze des Tarifs sind belegt (offene Einladungen zählen mit)."
        "customer_limit_reached" -> "Alle Kundenkonten des Tarifs sind belegt (offene Einladungen zählen mit)."
        "conflict" -> "Für diese Adresse oder diesen Kundendatensatz gibt es schon ein Konto oder eine offene Einladung."
        "invitation_delivery_unavailable" -> "Die Einladung konnte nicht verschickt werden."
        "forbidden" -> "Dafür fehlt die Berechtigung."
        "policy_denied" -> "Das lässt der Server nicht zu."
        else -> if (error is LicenseOfflineException) "Keine Verbindung zum Lizenzserver."
        else "Der Lizenzserver hat die Anfrage abgelehnt."
    }
}
