/*
 * Wraps the license server's JSON-over-HTTP API: login, registration, device challenges, device
 * activation, renewal and deactivation, and listing a session's devices. Each public method builds
 * a JSONObject body, sends it through the private call(), and maps response fields into result
 * types. login also stores the session through SharedLogin.remember, keyed by the base URL. Device
 * flows first call challenge() for a challenge id and nonce, then pass that id with a
 * caller-supplied signature to activate, renew or deactivate. Transport failures become
 * LicenseOfflineException and non-2xx replies become LicenseServerException.
 */
package com.selnotra.app.license

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/** Client HTTP du serveur de licences. */
class LicenseClient(baseUrl: String, private val timeoutMs: Int = 15_000) {
    /**
     * Trailing slashes are trimmed so that appending a path starting with '/' gives one slash: a
     * base ending in "v1/" plus "/auth/login" becomes "v1/auth/login".
     */
    private val base = baseUrl.trimEnd('/')

    init {
        val url = URL(base)
        val loopback = url.host == "127.0.0.1" || url.host == "localhost" || url.host == "[::1]"
        // Construction throws IllegalArgumentException unless the scheme is https, or http with a
        // loopback host; a malformed base already fails in URL().
        require(url.protocol == "https" || (url.protocol == "http" && loopback)) { "licence server must use HTTPS" }
    }

    /** URL de base utilisée, sans '/' final. */
    val baseUrl: String get() = base

    fun login(email: String, password: String, secondFactor: String? = null): ServerSession {
        val body = JSONObject().put("username", email).put("password", password)
        // The second factor is sent trimmed, and only when it is not blank.
        if (!secondFactor.isNullOrBlank()) body.put("secondFactor", secondFactor.trim())
        val r = call("POST", "/auth/login", body)
        // getString throws JSONException if any of the four fields is absent, so a session is only
        // remembered once all of them have been read.
        return ServerSession(r.getString("accessToken"), r.getString("userId"), r.getString("shopId"), r.getString("role"))
            .also { SharedLogin.remember(base, it) }
    }

    fun register(company: String, adminName: String, email: String, password: String, platform: String?, deviceIdentifier: String?) {
        val body = JSONObject().put("companyName", company).put("adminName", adminName).put("email", email).put("password", password)
        // Device details are attached only when both platform and identifier are non-null.
        if (platform != null && deviceIdentifier != null) body.put("device", JSONObject().put("platform", platform).put("id", deviceIdentifier))
        call("POST", "/registrations", body)
    }

    fun challenge(purpose: String, deviceId: String? = null, session: ServerSession? = null): Challenge {
        val body = JSONObject().put("purpose", purpose)
        if (deviceId != null) body.put("deviceId", deviceId)
        // Without a session no Authorization header is sent.
        val r = call("POST", "/devices/challenges", body, token = session?.token)
        // The nonce arrives base64url-encoded and is returned as raw bytes.
        return Challenge(r.getString("challengeId"), LeaseFormat.unb64u(r.getString("nonce")))
    }

    fun activate(session: ServerSession, challenge: Challenge, publicSpki: ByteArray, signature: ByteArray,
                 platform: String, deviceIdentifier: String?, installId: String, appVersion: String,
                 appBuild: Long, deviceCheckToken: String? = null): LeaseAnswer {
        val device = JSONObject().put("platform", platform)
        if (deviceIdentifier != null) device.put("id", deviceIdentifier)
        // Binary values are sent base64url-encoded through LeaseFormat.b64u.
        val body = JSONObject().put("challengeId", challenge.id).put("publicKey", LeaseFormat.b64u(publicSpki))
            .put("signature", LeaseFormat.b64u(signature)).put("device", device)
            .put("installId", installId).put("appVersion", appVersion).put("appBuild", appBuild)
        if (deviceCheckToken != null) {
            body.put("deviceCheckToken", deviceCheckToken)
        }
        val r = call(
            "POST",
            "/devices/activations",
            body,
            token = session.token,
        )
        return lease(r)
    }

    fun renew(deviceId: String, challenge: Challenge, signature: ByteArray,
              appVersion: String, appBuild: Long): LeaseAnswer {
        // Renewal carries no bearer token; the request relies on the challenge id and signature.
        val r = call("POST", "/devices/$deviceId/renewals",
            JSONObject().put("challengeId", challenge.id).put("signature", LeaseFormat.b64u(signature))
                .put("appVersion", appVersion).put("appBuild", appBuild))
        return lease(r)
    }

    fun deactivate(deviceId: String, challenge: Challenge, signature: ByteArray) {
        call("POST", "/devices/$deviceId/deactivation",
            JSONObject().put("challengeId", challenge.id).put("signature", LeaseFormat.b64u(signature)))
    }

    // Désactivation par la session connectée, sans signature de l'appareil.
    fun deactivateOwn(session: ServerSession, deviceId: String) {
        // A null body means no Content-Type header and no request body are written.
        call("POST", "/devices/$deviceId/deactivation", null, session.token)
    }

    fun ownDevices(session: ServerSession): List<OwnDevice> {
        val array = call("GET", "/devices/mine", null, session.token).getJSONArray("devices")
        // Fields other than lastLeaseAt are required; an explicit JSON null for lastLeaseAt maps
        // to null.
        return (0 until array.length()).map { i ->
            val device = array.getJSONObject(i)
            OwnDevice(
                deviceId = device.getString("deviceId"),
                platform = device.getString("platform"),
                status = device.getString("status"),
                activatedAt = device.getString("activatedAt"),
                lastLeaseAt = if (device.isNull("lastLeaseAt")) null else device.getString("lastLeaseAt"),
            )
        }
    }

    /**
     * serverTime and offlineUntil must be numeric, or getLong throws JSONException.
     */
    private fun lease(r: JSONObject) = LeaseAnswer(
        r.getString("deviceId"), r.getString("lease"), r.getString("certificate"),
        r.getLong("serverTime"), r.getLong("offlineUntil"),
    )

    /** Appel HTTP générique; lève les mêmes LicenseServerException/LicenseOfflineException que call(). */
    fun request(method: String, path: String, body: JSONObject?, token: String? = null): JSONObject =
        call(method, path, body, token)

    private fun call(method: String, path: String, body: JSONObject?, token: String? = null): JSONObject {
        val connection = try {
            (URL(base + path).openConnection() as HttpURLConnection).apply {
                requestMethod = method
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                // Redirects are not followed, so a 3xx reply falls into the non-2xx branch and
                // raises LicenseServerException.
                instanceFollowRedirects = false
                useCaches = false
                setRequestProperty("Accept", "application/json")
                if (token != null) setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    doOutput = true
                    // Kotlin's toByteArray() encodes as UTF-8 by default.
                    val bytes = body.toString().toByteArray()
                    setRequestProperty("Content-Type", "application/json")
                    // Writing the body opens the connection, so failures to reach the server
                    // surface here as IOException.
                    outputStream.use { it.write(bytes) }
                }
            }
        } catch (e: IOException) {
            // Erreur de transport : remontée sous forme typée.
            throw LicenseOfflineException(e)
        }
        try {
            val code = connection.responseCode
            // errorStream can be null for an error reply, which leaves the text empty.
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            // A blank or unparseable body becomes an empty object, so a 2xx reply without valid
            // JSON makes callers' getString calls fail.
            val json = runCatching { if (text.isBlank()) JSONObject() else JSONObject(text) }
                .getOrDefault(JSONObject())
            if (code !in 200..299) {
                // Without an "error" field the code is derived from the status, for example
                // "http_404" for a 404.
                throw LicenseServerException(code, json.optString("error", "http_$code"))
            }
            return json
        } catch (e: IOException) {
            throw LicenseOfflineException(e)
        } finally {
            // Runs on success and on every exception path, so the connection is always released.
            connection.disconnect()
        }
    }
}
