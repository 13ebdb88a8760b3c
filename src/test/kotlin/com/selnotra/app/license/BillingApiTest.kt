package com.selnotra.app.license

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BillingApiTest {
    private val session = ServerSession("token", "u1", "shop1", "OWNER")

    @Test
    fun unpaidShopIsNotRunningAndOffersNoCheckout() {
        val unpaid = """{"plan":"TEST","status":"EXPIRED","trialDaysLeft":null,"currentPeriodEnd":null,"graceEndsAt":null,
            "cancelAtPeriodEnd":false,"pendingPlan":null,"portalAvailable":false,"checkoutAvailable":false,
            "used":{"customers":0,"employees":0,"devices":0},"caps":{"customers":0,"employees":0,"devices":0},
            "plans":[{"plan":"BASIC","monthlyPriceEur":"49.00","customers":1,"employees":0,"devices":1,"bookable":false}]}"""
        RefusingServer(
            mapOf(
                "/billing/status" to (200 to unpaid),
                "/billing/checkout" to (503 to """{"error":"billing_unavailable"}"""),
                "/billing/portal" to (200 to """{"portalUrl":"http://pay.example/portal"}"""),
            )
        ).use { server ->
            val client = LicenseClient(server.url)
            val status = BillingApi.status(client, session)
            assertFalse(status.running)
            assertNull(status.trialDaysLeft)
            assertNull(status.pendingPlan)
            assertEquals(listOf(PlanOffer("BASIC", "49.00", 1, 0, 1, false)), status.plans)
            assertEquals("billing_unavailable",
                assertThrows(LicenseServerException::class.java) { BillingApi.checkoutUrl(client, session, "BASIC") }.code)
            assertThrows(IllegalArgumentException::class.java) { BillingApi.portalUrl(client, session) }
        }
    }

    @Test
    fun paidShopIsRunningWithItsUsageAndPortal() {
        val paid = """{"plan":"PROFESSIONAL","status":"ACTIVE","trialDaysLeft":null,"currentPeriodEnd":"2027-01-31",
            "cancelAtPeriodEnd":false,"pendingPlan":"BUSINESS","portalAvailable":true,"checkoutAvailable":false,
            "used":{"customers":3,"employees":1,"devices":2},"caps":{"customers":5,"employees":2,"devices":2},"plans":[]}"""
        RefusingServer(
            mapOf(
                "/billing/status" to (200 to paid),
                "/billing/portal" to (200 to """{"portalUrl":"https://pay.example/portal"}"""),
                "/billing/plan-selection" to (200 to """{"plan":"BUSINESS"}"""),
            )
        ).use { server ->
            val client = LicenseClient(server.url)
            val status = BillingApi.status(client, session)
            assertTrue(status.running)
            assertEquals("2027-01-31", status.currentPeriodEnd)
            assertEquals("BUSINESS", status.pendingPlan)
            assertEquals(listOf(3, 5), listOf(status.usedCustomers, status.capCustomers))
            assertEquals("https://pay.example/portal", BillingApi.portalUrl(client, session))
            assertEquals("BUSINESS", BillingApi.selectPlan(client, session, listOf("u2")))
        }
    }

    @Test
    fun confirmationTokenIsTakenFromThePastedLink() {
        assertEquals("ab.c-1", BillingApi.tokenOf("  https://x.example/confirm#token=ab.c-1&lang=de "))
        assertEquals("raw", BillingApi.tokenOf("raw"))
    }
}
