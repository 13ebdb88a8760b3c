package com.selnotra.app.license

import com.selnotra.app.domain.LicensePublicKey
import java.net.URL
import java.util.Base64
import java.util.UUID

/**
 * The licence state machine — the signed lease held on this device, the
 * durable time checkpoint, activation, renewal, deactivation, and emergency
 * extensions.
 */
class LeaseLicense(
    private val store: LeaseStore,
    private val binding: DeviceBinding,
    private val client: LicenseClient?,
    private val appVersion: String,
    private val appBuild: Long,
    private val roots: Map<String, ByteArray> = shippedRoots()
) {
    val configured: Boolean get() = client != null

    /** The licence server the app is configured against, for logging in. */
    val serverClient: LicenseClient? get() = client

    /** The machine code of the most recent failed [renew], for the entry screen. */
    var lastLeaseProblem: String = ""
        private set

    private fun load(name: String) = store.loadLicenseValue(name)
    private fun save(name: String, value: String) = store.saveLicenseValue(name, value)

    private fun clearLease() {
        // Only the lease artefacts go; the device id, key, recorded server and lock reason stay,
        // so the device remains bound.
        for (name in listOf(LEASE, CERTIFICATE, CHECKPOINT, EMERGENCY, EMERGENCY_CERTIFICATE)) save(name, "")
    }

    private fun wipeDevice() {
        clearLease()
        save(LOCKED, "")
        save(DEVICE_ID, "")
        save(SERVER, "")
        // The install id and the pending-activation mark survive a wipe; only the identity, the
        // lease and the key are dropped.
        binding.keys.delete()
    }

    /**
     * True when the stored identity belongs to another server than the one
     * this build is configured against. Without a recorded server, the
     * stored lease is verified against the trusted roots to decide.
     */
    private fun foreignDevice(key: DeviceKey): Boolean {
        val current = client ?: return false
        val kind = serverKind(current.baseUrl)
        val recorded = load(SERVER)
        if (recorded.isNotBlank()) return recorded != kind
        val verifies = try {
            LeaseFormat.verifyLease(
                load(LEASE), load(CERTIFICATE),
                roots, key.publicSpki, appVersion, appBuild
            )
            true
        } catch (e: LeaseException) {
            // too old is still this server; a key that does not verify is not
            e.code == "APP_TOO_OLD"
        } catch (_: Exception) {
            false
        }
        // Learn the origin once, so later starts do not redo the asymmetric
        // verification.
        if (verifies) save(SERVER, kind)
        // With no recorded server, any stored lease that does not verify, for whatever reason,
        // makes the identity count as foreign.
        return !verifies
    }

    /** Determine the current state from stored artefacts and the clocks. */
    @Synchronized
    fun evaluate(): LicenseState {
        val deviceId = load(DEVICE_ID)
        val key = binding.keys.load()
        if (deviceId.isBlank() || key == null)
            // Without a stored identity, only a build with no client reports NotConfigured.
            return if (client == null) LicenseState.NotConfigured else LicenseState.NeedsActivation()
        // Identity owned by a different server: act as unactivated, without
        // wiping anything here.
        if (foreignDevice(key)) return LicenseState.NeedsActivation(OTHER_SERVER)
        val leaseText = load(LEASE)
        val certificate = load(CERTIFICATE)
        if (leaseText.isBlank() || certificate.isBlank()) {
            // No lease: show a stored lock reason, otherwise ask to go online.
            val locked = load(LOCKED).takeIf { it.isNotBlank() }
            return if (locked != null) LicenseState.Locked(locked) else LicenseState.NeedsOnline("NO_LEASE")
        }

        val lease = try {
            LeaseFormat.verifyLease(leaseText, certificate, roots, key.publicSpki, appVersion, appBuild)
        } catch (e: LeaseException) {
            // The lease is kept here, so the same lease can verify again once the app build is new
            // enough.
            if (e.code == "APP_TOO_OLD") return LicenseState.Locked("app_too_old")
            clearLease() // a defective stored lease is discarded, not waited on
            return LicenseState.NeedsOnline("LEASE_INVALID")
        }
        // A lease issued for another device id is discarded, even when its signature is valid.
        if (lease.device != deviceId) {
            clearLease()
            return LicenseState.NeedsOnline("LEASE_INVALID")
        }

        val checkpoint = try {
            LeaseFormat.readCheckpoint(load(CHECKPOINT), key.publicSpki)
        } catch (e: LeaseException) {
            // A tampered checkpoint is discarded, not turned into a lock.
            clearLease()
            return LicenseState.NeedsOnline("CHECKPOINT")
        }

        val emergency = load(EMERGENCY).takeIf { it.isNotBlank() }?.let {
            // An extension that fails verification is ignored for this evaluation but left in
            // storage.
            runCatching {
                LeaseFormat.verifyEmergency(it, load(EMERGENCY_CERTIFICATE), roots, lease)
            }.getOrNull()
        }

        val (state, next) = LeaseFormat.offlineState(
            lease, checkpoint, binding.wallClockMs(), binding.monotonicMs(),
            binding.bootId(), emergency
        )
        return when (state) {
            OfflineState.OK -> {
                // Every successful evaluation stores a newly signed checkpoint.
                save(CHECKPOINT, LeaseFormat.makeCheckpoint(next, key::sign))
                val until = LeaseFormat.offlineUntilMs(lease, emergency)
                LicenseState.Active(lease, until, next.effMs, emergency != null)
            }
            OfflineState.EXPIRED -> {
                // The checkpoint keeps advancing even after expiry.
                save(CHECKPOINT, LeaseFormat.makeCheckpoint(next, key::sign))
                LicenseState.NeedsOnline("EXPIRED")
            }
            OfflineState.ROLLBACK, OfflineState.WRONG_LEASE -> {
                clearLease()
                LicenseState.NeedsOnline(if (state == OfflineState.ROLLBACK)
                    "ROLLBACK" else "CHECKPOINT")
            }
        }
    }

    /** Ask the server for a new lease. Offline is "pending", never "locked."
     *  A returned lease that fails verification records "lease_rejected" in
     *  [lastLeaseProblem] so the entry screen can help. */
    @Synchronized
    fun renew(): LicenseState {
        // Cleared first so a problem from an earlier call is not shown after a later success or
        // offline fallback.
        lastLeaseProblem = ""
        val client = this.client ?: return evaluate()
        val deviceId = load(DEVICE_ID)
        val key = binding.keys.load()
        if (deviceId.isBlank() || key == null) return evaluate()
        if (foreignDevice(key)) return LicenseState.NeedsActivation(OTHER_SERVER)
        val answer = try {
            // Renewal is proven by the device key.
            val challenge = client.challenge("RENEW", deviceId)
            val proof = key.sign(
                LeaseFormat.proofMessage(
                    "RENEW", challenge.id, challenge.nonce,
                    LeaseFormat.sha256(key.publicSpki), deviceId
                )
            )
            client.renew(deviceId, challenge, proof, appVersion, appBuild)
        } catch (e: LicenseOfflineException) {
            // Offline falls back to the stored lease, so a reachable-server failure never locks
            // the app.
            return evaluate()
        } catch (e: LicenseServerException) {
            // The server ruling, not "try again later". A device refused on
            // grounds of its own identity is released back to unactivated; a
            // lease refused by account state stays locked with its code.
            return when (e.code) {
                in DEVICE_GONE -> {
                    // The key is deleted too, so a later activation must create a new one.
                    wipeDevice()
                    LicenseState.NeedsActivation(e.code)
                }
                in LEASE_REFUSED -> {
                    clearLease()
                    // The lock reason is persisted so evaluate shows it while no lease is stored;
                    // only accept or a wipe clears it.
                    save(LOCKED, e.code)
                    LicenseState.Locked(e.code)
                }
                else -> evaluate()
            }
        }
        return accept(answer, key) ?: run {
            lastLeaseProblem = "lease_rejected"
            evaluate()
        }
    }

    /** Verify and persist a freshly bound lease. A lease that fails
     *  verification is not persisted. */
    private fun accept(answer: LeaseAnswer, key: DeviceKey): LicenseState? {
        val lease = try {
            LeaseFormat.verifyLease(
                answer.lease, answer.certificate, roots, key.publicSpki,
                appVersion, appBuild
            )
        } catch (e: LeaseException) {
            return null
        }
        if (lease.device != answer.deviceId) return null
        // Verification and the device check come first, so a rejected answer leaves the previous
        // lease and checkpoint untouched.
        clearLease()
        save(LOCKED, "") // previous outcome superseded
        // Recording the server lets foreignDevice skip the signature check on later starts.
        client?.let { save(SERVER, serverKind(it.baseUrl)) }
        save(DEVICE_ID, answer.deviceId)
        save(LEASE, answer.lease)
        save(CERTIFICATE, answer.certificate)
        // The first checkpoint is anchored to the clocks at the moment the lease is accepted.
        val first = LeaseFormat.firstCheckpoint(
            lease, binding.wallClockMs(), binding.monotonicMs(), binding.bootId()
        )
        save(CHECKPOINT, LeaseFormat.makeCheckpoint(first, key::sign))
        // Re-reading from storage returns the same state a restart would.
        return evaluate()
    }

    // ---- account + seat management ---------------------------------------- //

    /** Sign in with the account; [secondFactor] is passed along when given. */
    fun signIn(email: String, password: String, secondFactor: String? = null): ServerSession {
        val client = this.client ?: throw IllegalArgumentException("no licence server")
        return client.login(email.trim(), password, secondFactor)
    }

    /** Create the account. The device identifier is offered, never inferred:
     *  the operator decides whether it is sent. */
    fun register(
        company: String, adminName: String, email: String, password: String,
        sendDeviceIdentifier: Boolean
    ) {
        val identifier = if (sendDeviceIdentifier) binding.deviceIdentifier() else null
        val client = this.client ?: throw IllegalArgumentException("no licence server")
        client.register(
            company.trim(), adminName.trim(), email.trim(), password,
            platform = if (identifier != null) binding.platform else null,
            deviceIdentifier = identifier
        )
    }

    /** Activate this machine under the account session. */
    @Synchronized
    fun activate(
        session: ServerSession, sendDeviceIdentifier: Boolean,
        deviceCheckToken: String? = null
    ): LicenseState {
        val client = this.client ?: return LicenseState.NotConfigured
        var installId = load(INSTALL_ID)
        if (installId.isBlank()) {
            installId = UUID.randomUUID().toString()
            save(INSTALL_ID, installId)
        }
        // Retrying an unanswered activation for the same user reuses the
        // same key instead of creating a new one.
        val retrying = load(ACTIVATION_PENDING) == session.userId &&
            load(DEVICE_ID).isBlank()
        // Outside a retry, or when the key is missing, all earlier identity is wiped and a new key
        // is made.
        val key = (if (retrying) binding.keys.load() else null) ?: run {
            wipeDevice()
            binding.keys.create()
        }
        // The mark is written before any network call, so an offline failure below leaves it in
        // place for the retry.
        save(ACTIVATION_PENDING, session.userId)
        return try {
            val challenge = client.challenge("ACTIVATE", session = session)
            val proof = key.sign(
                LeaseFormat.proofMessage(
                    "ACTIVATE", challenge.id, challenge.nonce,
                    LeaseFormat.sha256(key.publicSpki), null
                )
            )
            val answer = client.activate(
                session, challenge, key.publicSpki, proof,
                platform = binding.platform,
                deviceIdentifier = if (sendDeviceIdentifier) binding.deviceIdentifier() else null,
                installId = installId, appVersion = appVersion, appBuild = appBuild,
                deviceCheckToken = deviceCheckToken
            )
            // Throwing here lands in the generic catch below, so a lease that fails verification
            // is handled like a server refusal: the pending mark and the fresh key are wiped.
            val state = accept(answer, key) ?: throw LicenseServerException(200, "lease_invalid")
            save(ACTIVATION_PENDING, "")
            state
        } catch (e: LicenseOfflineException) {
            // Unknown outcome: keep the key and the pending mark for a retry.
            throw e
        } catch (e: Exception) {
            // Any failure other than going offline ends the attempt, so the next activation starts
            // with a new key.
            save(ACTIVATION_PENDING, "")
            wipeDevice()
            throw e
        }
    }

    /** Release this machine's seat on the server, then forget it locally. */
    @Synchronized
    fun releaseThisDevice(): LicenseState {
        val client = this.client ?: throw IllegalArgumentException("no licence server")
        val deviceId = load(DEVICE_ID)
        val key = binding.keys.load()
        // A foreign identity is never sent to this server; it is only forgotten locally.
        if (deviceId.isNotBlank() && key != null && !foreignDevice(key)) {
            try {
                val challenge = client.challenge("DEACTIVATE", deviceId)
                val proof = key.sign(
                    LeaseFormat.proofMessage(
                        "DEACTIVATE", challenge.id, challenge.nonce,
                        LeaseFormat.sha256(key.publicSpki), deviceId
                    )
                )
                client.deactivate(deviceId, challenge, proof)
            } catch (e: LicenseServerException) {
                // Already gone server-side — that is the wanted effect.
                if (e.code != "device_not_active" && e.code != "device_proof_invalid") throw e
            }
            // LicenseOfflineException propagates: the seat stays bound.
        }
        // Reached only when the release succeeded, the seat was already gone, or there was nothing
        // to release.
        wipeDevice()
        return LicenseState.NeedsActivation()
    }

    fun ownDevices(session: ServerSession): List<OwnDevice> {
        val client = this.client ?: throw IllegalArgumentException("no licence server")
        return client.ownDevices(session)
    }

    fun releaseOwnDevice(session: ServerSession, deviceId: String) {
        val client = this.client ?: throw IllegalArgumentException("no licence server")
        client.deactivateOwn(session, deviceId)
    }

    /** Accept a pasted emergency extension after verifying it against this
     *  exact machine and lease. An invalid one is rejected without changing
     *  anything. */
    @Synchronized
    fun applyEmergency(token: String, certificate: String): LicenseState {
        val key = binding.keys.load() ?: return evaluate()
        val lease = runCatching {
            LeaseFormat.verifyLease(
                load(LEASE), load(CERTIFICATE),
                roots, key.publicSpki, appVersion, appBuild
            )
        }.getOrNull() ?: throw LeaseException("NO_LEASE")
        // Throws before any save, so an invalid token changes nothing.
        LeaseFormat.verifyEmergency(token.trim(), certificate.trim(), roots, lease)
        save(EMERGENCY, token.trim())
        save(EMERGENCY_CERTIFICATE, certificate.trim())
        return evaluate()
    }

    companion object {
        /** Warn when the offline window ends within this many milliseconds. */
        const val WARN_BEFORE_MS = 48L * 3600 * 1000

        /**
         * Classifies the server by its host: the local development addresses
         * localhost, 127.0.0.1 and ::1 are "test", everything else "production".
         */
        fun serverKind(url: String): String {
            // A URL that cannot be parsed yields an empty host and is classed as production. The
            // brackets are trimmed because an IPv6 host comes back as "[::1]".
            val host = runCatching { URL(url).host }.getOrDefault("")
                .lowercase().trim('[', ']')
            // Only these exact spellings count as test; any other form of a loopback address is
            // production.
            return if (host == "localhost" || host == "127.0.0.1" || host == "::1") "test"
            else "production"
        }

        /**
         * These are the storage names; renaming one leaves values already saved under the old name
         * unread.
         */
        const val DEVICE_ID = "device_id"
        const val LEASE = "lease"
        const val CERTIFICATE = "certificate"
        const val CHECKPOINT = "checkpoint"
        const val EMERGENCY = "emergency"
        const val EMERGENCY_CERTIFICATE = "emergency_certificate"
        const val INSTALL_ID = "install_id"
        const val ACTIVATION_PENDING = "activation_pending"
        const val LOCKED = "locked"
        const val SERVER = "server"

        /** Reason given when the stored identity belongs to another server. */
        const val OTHER_SERVER = "other_server"

        /** The server refuses THIS physical device, not this account: release
         *  it and ask for a seat. */
        val DEVICE_GONE = setOf(
            "device_revoked", "device_deactivated", "device_proof_invalid"
        )

        /** The account does not entitle a lease: show why, no longer retry. */
        val LEASE_REFUSED = setOf(
            "subscription_inactive", "account_inactive", "role_not_allowed",
            "device_over_plan_limit", "app_too_old"
        )

        /** The shipped trusted roots, decoded from Base64. */
        fun shippedRoots(): Map<String, ByteArray> =
            LicensePublicKey.TRUSTED.mapValues {
                // Surrounding whitespace is trimmed because the basic Base64 decoder rejects it.
                Base64.getDecoder().decode(it.value.trim())
            }
    }
}
