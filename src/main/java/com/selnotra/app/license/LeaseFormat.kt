/*
 * Reads, checks and writes dot-separated tokens: each token is a type prefix, then a base64url
 * canonical JSON body and a base64url ECDSA P-256 signature over exactly those body bytes. A
 * certificate is signed by one of the caller-supplied root keys, and its SPKI then verifies leases
 * and emergency extensions that carry the same kid. The resulting Lease and EmergencyExtension
 * feed the offline-time logic. In that logic, firstCheckpoint starts a Checkpoint, advance and
 * offlineState move it forward, and makeCheckpoint and readCheckpoint store it signed by the
 * device key. The object keeps no mutable state, so every result depends only on the arguments and
 * the constants here.
 */
package com.selnotra.app.license

import java.math.BigInteger
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Arrays
import java.util.Base64

/**
 * Stateless singleton: callers hold the roots, device key and current Checkpoint and pass them in
 * on every call.
 */
object LeaseFormat {

    /**
     * decode rejects a token whose prefix differs, and each payload check also demands its own
     * typ, so a token of one kind is not accepted as another.
     */
    const val LEASE_PREFIX = "BSF1."
    const val CERT_PREFIX = "BSC1."
    const val EMERGENCY_PREFIX = "BSN1."
    const val CHECKPOINT_PREFIX = "BSP1."

    /** 7 days offline at most — hard cap, shorter windows are allowed. */
    const val MAX_OFFLINE_SECONDS = 7L * 24 * 3600
    /** A lease certificate is valid for 400 days at most. */
    const val MAX_CERT_SECONDS = 400L * 24 * 3600
    /** Emergency extension hard cap in days. */
    const val MAX_EMERGENCY_DAYS = 14L
    /** A checkpoint may "fall behind" its own timeline by 10 minutes at most. */
    const val ROLLBACK_TOLERANCE_MS = 10L * 60 * 1000

    /**
     * Trust boundary: exactly the two shipped root ids validate.
     */
    val ROOT_KIDS: Set<String> = setOf("BSK-20261030-H", "BSK-20261030-R")

    /** Subscription tariffs with their caps. */
    val TARIFFS: Map<String, TariffCaps> = mapOf(
        "TEST" to TariffCaps(1, 1, 0, 1),
        "BASIC" to TariffCaps(1, 1, 0, 1),
        "PROFESSIONAL" to TariffCaps(5, 1, 2, 2),
        "BUSINESS" to TariffCaps(20, 1, 7, 4),
    )

    /**
     * A lease is exactly one role.
     */
    val LEASE_ROLES: Set<String> = setOf("OWNER", "EMPLOYEE", "CUSTOMER")

    /**
     * checkLeasePayload also requires TRIALING to appear together with the TEST plan and with no
     * other plan.
     */
    val SUBSCRIPTION_STATES: Set<String> = setOf("TRIALING", "ACTIVE", "PAST_DUE", "CANCELED")

    // The fixed SPKI header of a P-256 key: SEQUENCE{ SEQUENCE{ ecPublicKey,
    // prime256v1 }, BIT STRING {0, 04 || X || Y} }. A device key is rejected
    // unless it is exactly this shape.
    private val P256_SPKI_HEADER = hex(
        "3059301306072a8648ce3d020106082a8648ce3d030107034200"
    )

    /**
     * Key-id shape shared by certificates, leases and emergency extensions, e.g. "SLK-" plus eight
     * digits, a dash and one to eight uppercase letters or digits.
     */
    private val SLK = Regex("^SLK-[0-9]{8}-[A-Z0-9]{1,8}$")
    /**
     * Exactly three dot-separated digit groups, e.g. "2.10.3"; a sign, fourth group or suffix
     * fails.
     */
    private val VERSION = Regex("^[0-9]+\\.[0-9]+\\.[0-9]+$")
    /**
     * Lowercase hex only, so an uppercase UUID is rejected.
     */
    private val UUID_TEXT = Regex(
        "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$"
    )
    /**
     * URL-safe alphabet without padding; '=', '+' and '/' fail before the decoder runs.
     */
    private val B64U = Regex("^[A-Za-z0-9_-]*$")

    /**
     * exactFields demands equality with these sets, so both a missing and an extra key reject a
     * payload.
     */
    private val CERT_FIELDS = setOf("v", "typ", "kid", "spki", "nbf", "exp", "root")
    private val LEASE_FIELDS = setOf(
        "v", "typ", "lid", "shop", "user", "role", "dev", "dkh", "plan",
        "caps", "acc", "iat", "exp", "sub", "minv", "minb", "kid"
    )
    private val EMERGENCY_FIELDS = setOf(
        "v", "typ", "eid", "scope", "shop", "nbf", "exp", "extra_days", "kid"
    )
    private val CHECKPOINT_FIELDS = setOf(
        "v", "typ", "lid", "eff_ms", "wall_ms", "mono_ms", "boot", "skew_ms"
    )

    fun b64u(data: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(data)

    fun unb64u(text: String): ByteArray {
        if (!B64U.matches(text)) throw LeaseException("FORMAT", "not base64url")
        return try {
            // Padding is restored from the length: 6 chars gives (4-2)%4 = 2 "=", 8 chars gives 0;
            // 5 chars gives 3 "=", which the decoder rejects and which becomes FORMAT below.
            Base64.getUrlDecoder().decode(text + "=".repeat((4 - text.length % 4) % 4))
        } catch (e: IllegalArgumentException) {
            throw LeaseException("FORMAT", "not base64url")
        }
    }

    /**
     * A new MessageDigest is made per call, so callers share no digest state.
     */
    fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    /** Strict P-256 SPKI only. */
    fun isP256Spki(spki: ByteArray): Boolean =
        spki.size == P256_SPKI_HEADER.size + 65 &&
            Arrays.equals(spki.copyOfRange(0, P256_SPKI_HEADER.size), P256_SPKI_HEADER)

    /** Wrap a raw 65-byte uncompressed P-256 point in the strict SPKI shape. */
    fun spkiFromRawPoint(point: ByteArray): ByteArray {
        // Throws IllegalArgumentException, not LeaseException, on a wrong length or a leading byte
        // other than 0x04.
        require(point.size == 65 && point[0] == 0x04.toByte()) {
            "uncompressed P-256 point expected"
        }
        // Header plus 65 point bytes is exactly the size that isP256Spki accepts.
        return P256_SPKI_HEADER + point
    }

    // --- envelope -----------------------------------------------------------

    class Decoded(val payload: Map<String, Any?>, val body: ByteArray, val signature: ByteArray)

    /**
     * Split a prefixed token and parse its JSON part. Signature and semantics
     * are checked separately.
     */
    fun decode(prefix: String, token: String): Decoded {
        if (!token.startsWith(prefix)) throw LeaseException("FORMAT", "wrong prefix")
        /**
         * The base64url alphabet has no '.', so a well-formed token splits into exactly body and
         * signature.
         */
        val parts = token.substring(prefix.length).split('.')
        if (parts.size != 2) throw LeaseException("FORMAT", "two parts expected")
        /**
         * The raw body bytes are kept so signatures are checked over what was received, not over a
         * re-encoding of the parsed map.
         */
        val body = unb64u(parts[0])
        val signature = unb64u(parts[1])
        val payload = try {
            // The body must be a canonical JSON object; any CanonicalJson.Invalid is reported as
            // FORMAT.
            CanonicalJson.parseCanonicalObject(body)
        } catch (e: CanonicalJson.Invalid) {
            throw LeaseException("FORMAT", "payload is not canonical JSON")
        }
        return Decoded(payload, body, signature)
    }

    /**
     * sign receives the same UTF-8 bytes that are embedded, so decode on the result yields an
     * identical body; for verifySignature to accept it, sign must produce the DER form that the
     * JCA SHA256withECDSA verifier reads.
     */
    fun encode(prefix: String, payload: Map<String, Any?>, sign: (ByteArray) -> ByteArray): String {
        val body = CanonicalJson.encode(payload).toByteArray(Charsets.UTF_8)
        return prefix + b64u(body) + "." + b64u(sign(body))
    }

    fun verifySignature(spki: ByteArray, body: ByteArray, signature: ByteArray): Boolean {
        // Keys of any other curve or type return false before KeyFactory is reached.
        if (!isP256Spki(spki)) return false
        return try {
            val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki))
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key); update(body); verify(signature)
            }
        } catch (e: Exception) {
            false
        }
    }

    // --- field helpers ------------------------------------------------------

    private fun exactFields(p: Map<String, Any?>, fields: Set<String>, what: String) {
        if (p.keys != fields) {
            // Symmetric difference: a payload with an extra "x" and without "kid" gives the
            // message "certificate fields kid,x".
            val extra = (p.keys - fields) + (fields - p.keys)
            throw LeaseException("FORMAT", "$what fields " + extra.sorted().joinToString(","))
        }
    }

    private fun uuid(value: Any?, what: String): String {
        val s = value as? String
        if (s == null || !UUID_TEXT.matches(s)) throw LeaseException("FORMAT", "$what is not a UUID")
        return s
    }

    private fun nonNegative(value: Any?, what: String): Long {
        // Only Long passes; an Int, Double or numeric string is rejected like a negative value.
        val n = value as? Long
        if (n == null || n < 0) throw LeaseException("FORMAT", "$what is not a non-negative integer")
        return n
    }

    /**
     * The exception message is just the given label.
     */
    private fun str(value: Any?, what: String): String =
        value as? String ?: throw LeaseException("FORMAT", what)

    fun versionTuple(text: String): List<Long> {
        if (!VERSION.matches(text)) throw LeaseException("FORMAT", "version")
        // Groups too large for Long are clamped, e.g. "99999999999999999999.0.0" becomes
        // [Long.MAX_VALUE, 0, 0].
        return text.split('.').map { BigInteger(it).min(BigInteger.valueOf(Long.MAX_VALUE)).toLong() }
    }

    private fun compareVersions(a: List<Long>, b: List<Long>): Int {
        for (i in 0 until maxOf(a.size, b.size)) {
            // A missing group counts as -1 so a shorter tuple sorts lower; VERSION makes both
            // tuples three long here.
            val x = a.getOrElse(i) { -1L }
            val y = b.getOrElse(i) { -1L }
            val c = x.compareTo(y)
            if (c != 0) return c
        }
        return 0
    }

    // --- certificate --------------------------------------------------------

    /** Shape, sizes and trust boundary — no signature knowledge. */
    private fun checkCertificatePayload(p: Map<String, Any?>): LeaseCertificate {
        exactFields(p, CERT_FIELDS, "certificate")
        // v must be the Long 1; an integer of another type fails the comparison.
        if (p["v"] != 1L || p["typ"] != "slk-cert") {
            throw LeaseException("FORMAT", "certificate type")
        }
        val kid = (p["kid"] as? String)?.takeIf { SLK.matches(it) }
            ?: throw LeaseException("FORMAT", "certificate kid")
        // The root id must be one of ROOT_KIDS before any key lookup happens.
        if (p["root"] !in ROOT_KIDS) throw LeaseException("UNKNOWN_ROOT", p["root"].toString())
        val nbf = nonNegative(p["nbf"], "nbf")
        val exp = nonNegative(p["exp"], "exp")
        // At most 400 days = 34,560,000 s: nbf=0 with exp=34,560,000 passes, and exp=34,560,001
        // fails.
        if (!(nbf < exp && exp <= nbf + LeaseFormat.MAX_CERT_SECONDS)) {
            throw LeaseException("FORMAT", "certificate validity")
        }
        // Only base64url-decoded here; verifySignature returns false later for a non-P-256 shape.
        val spki = unb64u(str(p["spki"], "spki"))
        return LeaseCertificate(
            kid, spki, nbf, exp, p["root"] as String
        )
    }

    fun verifyCertificate(token: String, roots: Map<String, ByteArray>): LeaseCertificate {
        val d = decode(CERT_PREFIX, token)
        // The payload is checked before the signature, so shape errors surface as FORMAT even on
        // unsigned tokens.
        val cert = checkCertificatePayload(d.payload)
        // A root id allowed by ROOT_KIDS but missing from the caller's map also gives
        // UNKNOWN_ROOT.
        val root = roots[cert.root] ?: throw LeaseException("UNKNOWN_ROOT", cert.root)
        if (!verifySignature(root, d.body, d.signature)) {
            throw LeaseException("BAD_SIGNATURE", "certificate")
        }
        return cert
    }

    // --- lease --------------------------------------------------------------

    private fun checkLeasePayload(p: Map<String, Any?>): Lease {
        exactFields(p, LEASE_FIELDS, "lease")
        if (p["v"] != 1L || p["typ"] != "lease") throw LeaseException("FORMAT", "lease type")
        val lid = uuid(p["lid"], "lid")
        val user = uuid(p["user"], "user")
        val dev = uuid(p["dev"], "dev")
        // Length is counted in code points from 1 to 128, so a surrogate pair counts once.
        val shop = (p["shop"] as? String)?.takeIf { 1 <= it.codePointCount(0, it.length) && it.codePointCount(0, it.length) <= 128 }
            ?: throw LeaseException("FORMAT", "shop")
        val role = p["role"] as? String
        // A missing or non-string role becomes null, which is not in LEASE_ROLES, so it also fails
        // with ROLE.
        if (role !in LEASE_ROLES) throw LeaseException("ROLE", p["role"].toString())
        // Must decode to 32 bytes, the SHA-256 size; verifyLease compares it with
        // sha256(deviceSpki).
        val dkh = (p["dkh"] as? String)?.let(::unb64u)?.takeIf { it.size == 32 }
            ?: throw LeaseException("FORMAT", "dkh")
        val plan = p["plan"] as? String
        val tariff = TARIFFS[plan] ?: throw LeaseException("PLAN", p["plan"].toString())
        // Map equality: caps needs exactly these four keys with Long values copied from the plan's
        // tariff; an extra key or a lower cap fails.
        val expectedCaps = mapOf(
            "customers" to tariff.customers.toLong(),
            "admins" to tariff.admins.toLong(),
            "employees" to tariff.employees.toLong(),
            "devices" to tariff.devices.toLong(),
        )
        if (p["caps"] != expectedCaps) {
            throw LeaseException("CAPS", "caps do not match the tariff $plan")
        }
        val accList = p["acc"] as? List<*>
        val accounts = accList?.map { it as? String ?: throw LeaseException("FORMAT", "acc must be the sorted, unique account list including the user") }
        // Comparing with its sorted-set copy rejects both disorder and duplicates, e.g. ["b","a"]
        // and ["a","a"]; the list must also hold at most 200 entries and include user.
        if (accounts == null || accounts.size > 200 || accounts != accounts.toSortedSet().toList() || user !in accounts) {
            throw LeaseException("FORMAT", "acc must be the sorted, unique account list including the user")
        }
        // Each entry must be a UUID; this runs after the sort and membership test.
        accounts.forEach { uuid(it, "acc") }
        // A customer lease must be exactly [user].
        if (role == "CUSTOMER" && accounts != listOf(user)) {
            throw LeaseException("FORMAT", "a customer lease lists only the customer's own account")
        }
        val iat = nonNegative(p["iat"], "iat")
        val exp = nonNegative(p["exp"], "exp")
        // exp must lie in (iat, iat+604,800]: iat=1000 allows exp up to 605,800.
        if (iat >= exp || exp > iat + LeaseFormat.MAX_OFFLINE_SECONDS) {
            throw LeaseException("OFFLINE_WINDOW", "exp must lie within 7 days after iat")
        }
        @Suppress("UNCHECKED_CAST")
        val sub = p["sub"] as? Map<String, Any?> ?: throw LeaseException("FORMAT", "sub")
        // sub must hold exactly status and end, with status one of SUBSCRIPTION_STATES.
        if (sub.keys != setOf("status", "end") || sub["status"] !in LeaseFormat.SUBSCRIPTION_STATES) {
            throw LeaseException("FORMAT", "sub")
        }
        // A null end is kept as null; any other value must be a non-negative Long.
        val end = sub["end"]?.let { nonNegative(it, "sub.end") }
        // TEST must come with TRIALING and TRIALING with TEST: BASIC+TRIALING or TEST+ACTIVE gives
        // PLAN.
        if ((plan == "TEST") != (sub["status"] == "TRIALING")) {
            throw LeaseException("PLAN", "trial status and tariff disagree")
        }
        val minv = str(p["minv"], "version")
        // Checks the format only; verifyLease parses minv again to compare.
        versionTuple(minv)
        val minb = nonNegative(p["minb"], "minb")
        val kid = (p["kid"] as? String)?.takeIf { SLK.matches(it) }
            ?: throw LeaseException("FORMAT", "kid")
        // role and plan are non-null here because the set and map lookups above passed.
        return Lease(
            lid = lid, shop = shop, user = user, role = role!!, device = dev,
            deviceKeyHash = dkh, plan = plan!!, caps = tariff, accounts = accounts,
            issuedAt = iat, expiresAt = exp, subscriptionStatus = sub["status"] as String,
            subscriptionEnd = end, minVersion = minv, minBuild = minb, kid = kid,
        )
    }

    /** Full signed lease check. */
    fun verifyLease(
        token: String,
        certificateToken: String,
        roots: Map<String, ByteArray>,
        deviceSpki: ByteArray,
        appVersion: String,
        appBuild: Long,
    ): Lease {
        // Order: certificate, lease shape, kid match, signature, certificate validity at iat,
        // device hash, app version; the first failure throws.
        val cert = verifyCertificate(certificateToken, roots)
        val d = decode(LEASE_PREFIX, token)
        val lease = checkLeasePayload(d.payload)
        if (lease.kid != cert.kid) throw LeaseException("KID_MISMATCH", lease.kid)
        if (!verifySignature(cert.spki, d.body, d.signature)) {
            throw LeaseException("BAD_SIGNATURE", "lease")
        }
        // The lease must have been signed while its key was valid; exp of the
        // lease may still lie beyond exp of the certificate.
        if (cert.nbf > lease.issuedAt || lease.issuedAt >= cert.exp) {
            // The certificate's exp is exclusive: with nbf=100 and exp=200, iat=100 passes and
            // iat=200 fails.
            throw LeaseException("CERT_NOT_VALID_AT_ISSUE", cert.kid)
        }
        // The hash is taken over the SPKI bytes exactly as passed, so they must match the bytes
        // hashed into dkh.
        if (!Arrays.equals(lease.deviceKeyHash, sha256(deviceSpki))) {
            throw LeaseException("WRONG_DEVICE")
        }
        val cmp = compareVersions(versionTuple(appVersion), versionTuple(lease.minVersion))
        // Build matters only on an equal version: app 1.4.0 build 7 against minv 1.4.0 with minb 9
        // fails, while 1.5.0 build 1 passes.
        if (cmp < 0 || (cmp == 0 && appBuild < lease.minBuild)) {
            throw LeaseException("APP_TOO_OLD", lease.minVersion)
        }
        return lease
    }

    // --- emergency extension ------------------------------------------------

    private fun checkEmergencyPayload(p: Map<String, Any?>): Pair<EmergencyExtension, String> {
        exactFields(p, EMERGENCY_FIELDS, "emergency")
        if (p["v"] != 1L || p["typ"] != "emergency") {
            throw LeaseException("FORMAT", "emergency type")
        }
        val eid = uuid(p["eid"], "eid")
        val scope = p["scope"]
        // ALL must have a null shop and SHOP a non-null one; any other scope fails.
        if ((scope != "ALL" && scope != "SHOP") || (scope == "ALL") != (p["shop"] == null)) {
            throw LeaseException("FORMAT", "scope")
        }
        if (p["shop"] != null && p["shop"] !is String) throw LeaseException("FORMAT", "scope")
        val nbf = nonNegative(p["nbf"], "nbf")
        val exp = nonNegative(p["exp"], "exp")
        // The window is at most 14 days = 1,209,600 s.
        if (!(nbf < exp && exp <= nbf + LeaseFormat.MAX_EMERGENCY_DAYS * 24 * 3600)) {
            throw LeaseException("FORMAT", "emergency validity")
        }
        // extra_days must be a Long from 1 to 14.
        val extra = (p["extra_days"] as? Long)?.takeIf { it in 1..LeaseFormat.MAX_EMERGENCY_DAYS }
            ?: throw LeaseException("FORMAT", "extra_days")
        val kid = (p["kid"] as? String)?.takeIf { SLK.matches(it) }
            ?: throw LeaseException("FORMAT", "kid")
        // The kid travels beside the extension so verifyEmergency can match it against the
        // certificate.
        return EmergencyExtension(
            eid, scope as String, p["shop"] as String?, nbf, exp, extra
        ) to kid
    }

    fun verifyEmergency(
        token: String,
        certificateToken: String,
        roots: Map<String, ByteArray>,
        lease: Lease,
    ): EmergencyExtension {
        val cert = verifyCertificate(certificateToken, roots)
        val d = decode(EMERGENCY_PREFIX, token)
        val (ext, kid) = checkEmergencyPayload(d.payload)
        // Unlike verifyLease, a kid mismatch is reported as BAD_SIGNATURE.
        if (kid != cert.kid || !verifySignature(cert.spki, d.body, d.signature)) {
            throw LeaseException("BAD_SIGNATURE", "emergency")
        }
        // The extension's nbf stands in for its issue time against the certificate window.
        if (cert.nbf > ext.nbf || ext.nbf >= cert.exp) {
            throw LeaseException("CERT_NOT_VALID_AT_ISSUE", cert.kid)
        }
        // An ALL-scope extension skips the shop comparison.
        if (ext.scope == "SHOP" && ext.shop != lease.shop) {
            throw LeaseException("SCOPE", "other shop")
        }
        // Inclusive bounds: a lease expiring exactly at ext.nbf or exactly at ext.exp is accepted.
        if (!(ext.nbf <= lease.expiresAt && lease.expiresAt <= ext.exp)) {
            throw LeaseException("SCOPE", "lease does not end inside the emergency window")
        }
        return ext
    }

    // --- offline window + anti-rollback -------------------------------------

    /** Hard offline ceiling in ms. Never after lease.expiresAt + extra (max 14 d). */
    fun offlineUntilMs(lease: Lease, emergency: EmergencyExtension? = null): Long {
        // Lease times are seconds; checkpoint times are milliseconds.
        var end = lease.expiresAt * 1000
        if (emergency != null) {
            // Example: lease exp=1000 s, extraDays=2, ext.exp=100,000 s gives min(173,800,000,
            // 100,000,000) = 100,000,000 ms.
            end = minOf(end + emergency.extraDays * 24 * 3600 * 1000, emergency.exp * 1000)
        }
        return end
    }

    /** The first checkpoint starts at the lease's issue time; the skew maps wall time onto it. */
    fun firstCheckpoint(lease: Lease, wallMs: Long, monoMs: Long, boot: String): Checkpoint =
        Checkpoint(
            lid = lease.lid, effMs = lease.issuedAt * 1000, wallMs = wallMs,
            monoMs = monoMs, boot = boot, skewMs = lease.issuedAt * 1000 - wallMs
        )

    /**
     * Advance the effective time honestly. A step backwards versus
     * wall+skew beyond tolerance flags a clock rollback — and the checkpoint
     * does not move backwards, so waiting and rebooting gain nothing.
     */
    fun advance(cp: Checkpoint, wallMs: Long, monoMs: Long, boot: String): Pair<Checkpoint, Boolean> {
        // Adding skew maps the device wall clock onto the lease timeline that firstCheckpoint
        // anchored at issuedAt.
        val corrected = wallMs + cp.skewMs
        // Monotonic time counts only within the same boot id; a new boot, or a smaller monotonic
        // value, adds 0.
        val monoDelta = if (boot == cp.boot) maxOf(0L, monoMs - cp.monoMs) else 0L
        val passed = cp.effMs + monoDelta
        // Example: effMs=1,000,000 and mono +60,000 give passed=1,060,000; corrected=400,000 is
        // below 460,000, so rollback is true and eff stays at 1,060,000.
        val rollback = corrected < passed - LeaseFormat.ROLLBACK_TOLERANCE_MS
        // Since monoDelta is never negative, eff is never below cp.effMs.
        val eff = maxOf(passed, corrected)
        return Checkpoint(
            lid = cp.lid, effMs = eff, wallMs = wallMs, monoMs = monoMs, boot = boot, skewMs = cp.skewMs
        ) to rollback
    }

    fun offlineState(
        lease: Lease,
        cp: Checkpoint,
        wallMs: Long,
        monoMs: Long,
        boot: String,
        emergency: EmergencyExtension? = null,
    ): Pair<OfflineState, Checkpoint> {
        // A checkpoint from another lease is returned unchanged and is not advanced.
        if (cp.lid != lease.lid) return OfflineState.WRONG_LEASE to cp
        val (next, rollback) = advance(cp, wallMs, monoMs, boot)
        // Rollback is reported before expiry, and the advanced checkpoint is still returned for
        // the caller to keep.
        if (rollback) return OfflineState.ROLLBACK to next
        // The boundary counts as expired: effMs equal to the ceiling gives EXPIRED.
        if (next.effMs >= offlineUntilMs(lease, emergency)) return OfflineState.EXPIRED to next
        return OfflineState.OK to next
    }

    // --- checkpoint container -----------------------------------------------

    fun makeCheckpoint(cp: Checkpoint, sign: (ByteArray) -> ByteArray): String =
        encode(
            CHECKPOINT_PREFIX,
            mapOf(
                "v" to 1L, "typ" to "checkpoint", "lid" to cp.lid, "eff_ms" to cp.effMs,
                "wall_ms" to cp.wallMs, "mono_ms" to cp.monoMs, "boot" to cp.boot,
                "skew_ms" to cp.skewMs,
            ),
            sign
        )

    fun readCheckpoint(token: String, deviceSpki: ByteArray): Checkpoint {
        val d: Decoded
        val cp: Checkpoint
        // Every format failure while parsing is rethrown with code CHECKPOINT and the original
        // code as its message.
        try {
            d = decode(CHECKPOINT_PREFIX, token)
            val p = d.payload
            exactFields(p, CHECKPOINT_FIELDS, "checkpoint")
            // boot must be a string of at most 64 code points.
            if (p["v"] != 1L || p["typ"] != "checkpoint" || p["boot"] !is String ||
                (p["boot"] as String).codePointCount(0, (p["boot"] as String).length) > 64
            ) throw LeaseException("FORMAT", "checkpoint")
            cp = Checkpoint(
                lid = uuid(p["lid"], "lid"), effMs = nonNegative(p["eff_ms"], "eff_ms"),
                wallMs = nonNegative(p["wall_ms"], "wall_ms"),
                monoMs = nonNegative(p["mono_ms"], "mono_ms"),
                boot = p["boot"] as String,
                skewMs = p["skew_ms"] as? Long ?: throw LeaseException("FORMAT", "skew_ms")
            )
        } catch (e: LeaseException) {
            throw LeaseException("CHECKPOINT", e.code)
        }
        // The signature uses the device key; the lid is compared with a lease only later, in
        // offlineState.
        if (!verifySignature(deviceSpki, d.body, d.signature)) {
            throw LeaseException("CHECKPOINT", "signature")
        }
        return cp
    }

    // --- device proof (the signed challenge) --------------------------------

    fun proofMessage(
        purpose: String,
        challengeId: String,
        nonce: ByteArray,
        deviceKeyHash: ByteArray,
        deviceId: String?,
    ): ByteArray =
        CanonicalJson.encode(
            mapOf(
                "v" to 1L, "typ" to "device-proof", "purpose" to purpose,
                "cid" to challengeId, "nonce" to b64u(nonce), "dkh" to b64u(deviceKeyHash),
                "dev" to deviceId,
            )
        ).toByteArray(Charsets.UTF_8)

    /**
     * Two hex characters become one byte; an odd trailing character is ignored.
     */
    private fun hex(text: String): ByteArray =
        ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
