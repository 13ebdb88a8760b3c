/*
 * Checks how LeaseLicense reacts to stored leases that fail to verify, to canonical JSON and
 * signature checks of tokens, and to server answers on renewal, activation and release. Each test
 * works on an in-memory store and a test binding, which boundDevice fills as an activation leaves
 * them. RefusingServer plays the license server, and a client on a local address no test server
 * listens on stands for offline. The expectations fix which codes lock the account, which wipe the
 * device identity and which keep the stored state.
 */
package com.selnotra.app.license

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class LeaseLicenseTest {
    private val store = MemoryLeaseStore()
    private val binding = TestBinding()

    /**
     * Every license under test shares the same store and binding, so state that one instance
     * writes is seen by the next.
     */
    private fun license(client: LicenseClient?) =
        LeaseLicense(store, binding, client, LicenseConfig.APP_VERSION, LicenseConfig.APP_BUILD)

    /** A device identity as activation leaves it, with a stored lease text that is no signed lease. */
    private fun boundDevice() {
        binding.keys.create()
        store.values[LeaseLicense.DEVICE_ID] = "0b7c2f4e-0000-4000-8000-000000000001"
        store.values[LeaseLicense.SERVER] = "test"
        // Lease and certificate carry an empty JSON body, so evaluating them ends in
        // LEASE_INVALID, as the first test shows.
        store.values[LeaseLicense.LEASE] = "BSF1." + LeaseFormat.b64u("{}".toByteArray()) + ".AAAA"
        store.values[LeaseLicense.CERTIFICATE] = "BSC1." + LeaseFormat.b64u("{}".toByteArray()) + ".AAAA"
    }

    @Test
    fun storedLeaseThatDoesNotVerifyIsDiscardedAndStaysLocked() {
        boundDevice()
        val state = license(LicenseClient("http://127.0.0.1:9/v1")).evaluate()
        assertEquals(LicenseState.NeedsOnline("LEASE_INVALID"), state)
        assertFalse(state.usable)
        // The failed lease is cleared, so a second license without a client reports NO_LEASE
        // instead.
        assertEquals("", store.values[LeaseLicense.LEASE])
        assertEquals(LicenseState.NeedsOnline("NO_LEASE"), license(null).evaluate())
    }

    @Test
    fun emergencyExtensionWithoutVerifiedLeaseIsRefusedAndNothingStored() {
        boundDevice()
        val lic = license(LicenseClient("http://127.0.0.1:9/v1"))
        val e = assertThrows(LeaseException::class.java) {
            lic.applyEmergency("BSN1." + LeaseFormat.b64u("{}".toByteArray()) + ".AAAA", "BSC1.e30.AAAA")
        }
        assertEquals("NO_LEASE", e.code)
        assertEquals("", store.loadLicenseValue(LeaseLicense.EMERGENCY))
        assertFalse(lic.evaluate().usable)
    }

    @Test
    fun tokensThatAreNotCanonicalOrNotSignedAreRefused() {
        val roots = LeaseLicense.shippedRoots()
        // The blank inside the braces makes the body non-canonical, so it is refused as FORMAT and
        // never reaches the signature check.
        val spaced = "BSC1." + LeaseFormat.b64u("{ }".toByteArray()) + ".AAAA"
        assertEquals("FORMAT", assertThrows(LeaseException::class.java) { LeaseFormat.verifyCertificate(spaced, roots) }.code)
        val duplicate = "BSC1." + LeaseFormat.b64u("""{"v":1,"v":1}""".toByteArray()) + ".AAAA"
        assertEquals("FORMAT", assertThrows(LeaseException::class.java) { LeaseFormat.verifyCertificate(duplicate, roots) }.code)
        val body = CanonicalJson.encode(
            mapOf("v" to 1L, "typ" to "slk-cert", "kid" to "SLK-20261030-A", "spki" to "AA", "nbf" to 1L, "exp" to 2L, "root" to "BSK-20261030-H")
        )
        val unsigned = "BSC1." + LeaseFormat.b64u(body.toByteArray()) + ".AAAA"
        // The body is canonical, so the check gets as far as the signature, which fails.
        assertEquals("BAD_SIGNATURE", assertThrows(LeaseException::class.java) { LeaseFormat.verifyCertificate(unsigned, roots) }.code)
        assertEquals(mapOf("a" to 1L, "b" to listOf("x", null)), CanonicalJson.parseCanonicalObject("""{"a":1,"b":["x",null]}""".toByteArray()))
        // Keys out of sorted order and numbers with a fraction are both refused; whole numbers
        // parse as Long.
        assertThrows(CanonicalJson.Invalid::class.java) { CanonicalJson.parseCanonicalObject("""{"b":1,"a":2}""".toByteArray()) }
        assertThrows(CanonicalJson.Invalid::class.java) { CanonicalJson.parseCanonicalObject("""{"a":1.5}""".toByteArray()) }
    }

    @Test
    fun renewalRefusedForTheAccountLocksWithItsCode() {
        boundDevice()
        // The route is a regular expression after the /v1 prefix, so it answers every device path.
        RefusingServer(mapOf("/devices/.*" to (403 to """{"error":"subscription_inactive"}"""))).use { server ->
            val lic = license(LicenseClient(server.url))
            assertEquals(LicenseState.Locked("subscription_inactive"), lic.renew())
            // The lock is stored: a plain evaluate afterwards reports the same code.
            assertEquals(LicenseState.Locked("subscription_inactive"), lic.evaluate())
        }
    }

    @Test
    fun renewalRefusedForTheDeviceWipesItsIdentity() {
        boundDevice()
        RefusingServer(mapOf("/devices/.*" to (403 to """{"error":"device_revoked"}"""))).use { server ->
            assertEquals(LicenseState.NeedsActivation("device_revoked"), license(LicenseClient(server.url)).renew())
            assertNull(binding.keys.load())
            assertEquals("", store.values[LeaseLicense.DEVICE_ID])
        }
    }

    @Test
    fun temporaryFaultOrOfflineKeepsTheStoredState() {
        boundDevice()
        // With the lease cleared first, the state kept is NO_LEASE, so any change to the state
        // would show.
        store.values[LeaseLicense.LEASE] = ""
        RefusingServer(mapOf("/devices/.*" to (503 to "busy"))).use { server ->
            assertEquals(LicenseState.NeedsOnline("NO_LEASE"), license(LicenseClient(server.url)).renew())
        }
        assertEquals(LicenseState.NeedsOnline("NO_LEASE"), license(LicenseClient("http://127.0.0.1:9/v1")).renew())
        // Neither the 503 nor the unreachable server removes the device identity.
        assertEquals("0b7c2f4e-0000-4000-8000-000000000001", store.values[LeaseLicense.DEVICE_ID])
    }

    @Test
    fun refusedActivationDropsTheNewKey() {
        RefusingServer(mapOf("/devices/.*" to (403 to """{"error":"subscription_inactive"}"""))).use { server ->
            val lic = license(LicenseClient(server.url))
            val session = ServerSession("token", "u1", "s1", "OWNER")
            assertEquals("subscription_inactive", assertThrows(LicenseServerException::class.java) { lic.activate(session, false) }.code)
            // The refused activation leaves no key, no pending activation and a plain
            // NeedsActivation.
            assertNull(binding.keys.load())
            assertEquals("", store.values[LeaseLicense.ACTIVATION_PENDING])
            assertEquals(LicenseState.NeedsActivation(), lic.evaluate())
        }
    }

    @Test
    fun releaseOfADeviceTheServerNoLongerKnowsForgetsItLocally() {
        boundDevice()
        // The challenge succeeds and only the deactivation is refused with device_not_active,
        // which still ends in a wiped identity.
        RefusingServer(mapOf("/devices/challenges" to (200 to """{"challengeId":"c1","nonce":"AAAA"}"""),
            "/devices/.*/deactivation" to (404 to """{"error":"device_not_active"}"""))).use { server ->
            assertEquals(LicenseState.NeedsActivation(), license(LicenseClient(server.url)).releaseThisDevice())
            assertEquals("", store.values[LeaseLicense.DEVICE_ID])
            assertNull(binding.keys.load())
        }
    }
}
