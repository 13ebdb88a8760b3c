/*
 * Checks that BillingApi keeps the server's error code when a checkout is refused, rejects a
 * payment page that is not HTTPS, and pulls the confirmation token out of a pasted link.
 */
package com.selnotra.app.license

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class BillingApiTest {
    private val session = ServerSession("token", "u1", "shop1", "OWNER")

    @Test
    fun checkoutRefusalKeepsItsCodeAndAPaymentPageOutsideHttpsIsRefused() {
        // Each route answers with a fixed status and body, so the checkout fails with 503 and the
        // portal returns a plain http URL.
        RefusingServer(
            mapOf(
                "/billing/checkout" to (503 to """{"error":"billing_unavailable"}"""),
                "/billing/portal" to (200 to """{"portalUrl":"http://pay.example/portal"}"""),
            )
        ).use { server ->
            val client = LicenseClient(server.url)
            assertEquals("billing_unavailable",
                assertThrows(LicenseServerException::class.java) { BillingApi.checkoutUrl(client, session, "BASIC") }.code)
            assertThrows(IllegalArgumentException::class.java) { BillingApi.portalUrl(client, session) }
        }
    }

    @Test
    fun confirmationTokenIsTakenFromThePastedLink() {
        // Surrounding blanks are trimmed and the token ends at the next ampersand; a text without
        // the token marker comes back unchanged.
        assertEquals("ab.c-1", BillingApi.tokenOf("  https://x.example/confirm#token=ab.c-1&lang=de "))
        assertEquals("raw", BillingApi.tokenOf("raw"))
    }
}
