/*
 * Tests the license overlay with Compose UI tests against a RefusingServer, which answers chosen
 * paths with fixed status codes and JSON bodies. Each test checks the German message shown and the
 * LicenseState that results. Every test builds a LicenseUi over the class's MemoryLeaseStore and
 * TestBinding, so any seeding of keys, device id, server or lock reason has to happen before the
 * UI is built. The last test uses a Python server process instead: it reads the URL from the first
 * line of that process's stdout and checks its stderr log for the request. Answers show up only
 * after a request returns, so the checks poll the semantics tree with a ten-second timeout.
 */
package com.selnotra.app.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.ComposeUiTest
import com.selnotra.app.license.LeaseLicense
import com.selnotra.app.license.LicenseClient
import com.selnotra.app.license.LicenseConfig
import com.selnotra.app.license.LicenseState
import com.selnotra.app.license.MemoryLeaseStore
import com.selnotra.app.license.RefusingServer
import com.selnotra.app.license.ServerSession
import com.selnotra.app.license.TestBinding
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

@OptIn(ExperimentalTestApi::class)
class LicenseGateTest {
    /**
     * JUnit 5 creates a new test instance for each method by default, so each test starts with an
     * empty store and a fresh binding.
     */
    private val store = MemoryLeaseStore()
    private val binding = TestBinding()

    /**
     * The second argument is the support address LicenseUi is given. The client reaches the server
     * only through server.url, so each test's path map decides every answer.
     */
    private fun ui(server: RefusingServer) = LicenseUi(
        LeaseLicense(store, binding, LicenseClient(server.url), LicenseConfig.APP_VERSION, LicenseConfig.APP_BUILD),
        "support@vendor.example",
    )

    /**
     * Matches substrings, so a message counts as shown when any node contains it. The wait fails
     * the test after ten seconds.
     */
    private fun ComposeUiTest.awaitText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Picks the editable node whose text equals the label. onNode fails when no node or more than
     * one node matches, so each label must be unique on the screen.
     */
    private fun ComposeUiTest.type(label: String, text: String) =
        onNode(hasSetTextAction() and androidx.compose.ui.test.hasText(label)).performTextInput(text)

    @Test
    fun refusedSignInShowsItsMessageAndTheDeviceStaysLocked() = runComposeUiTest {
        // A 401 on sign-in has to surface as the wrong-credentials message. It must not change the
        // lease.
        RefusingServer(mapOf("/auth/login" to (401 to """{"error":"invalid_credentials"}"""))).use { server ->
            val ui = ui(server)
            setContent { LicenseOverlay(ui) }
            type("E-Mail", "owner@shop.example")
            type("Passwort", "secret-password")
            onNodeWithText("Anmelden").performClick()
            awaitText("E-Mail-Adresse oder Passwort stimmen nicht.")
            // Activation is still required, and the overlay keeps the device locked.
            assertEquals(LicenseState.NeedsActivation(), ui.status)
            assertTrue(ui.locked)
        }
    }

    @Test
    fun refusedRegistrationShowsTheServersCode() = runComposeUiTest {
        // With an unrecognised refusal code such as policy_denied, the message shows the server's
        // code in parentheses.
        RefusingServer(mapOf("/registrations" to (403 to """{"error":"policy_denied"}"""))).use { server ->
            val ui = ui(server)
            setContent { LicenseOverlay(ui) }
            onNodeWithText("Neu registrieren").performClick()
            type("Firmenname", "Blech GmbH")
            type("Ihr Name", "Anna Berg")
            type("E-Mail", "anna@blech.example")
            type("Passwort (mindestens 12 Zeichen)", "a-long-password")
            onNodeWithText("Registrieren").performClick()
            awaitText("Der Lizenzserver hat abgelehnt (policy_denied).")
        }
    }

    @Test
    fun lockedSubscriptionShowsWhyAndRecheckStaysLocked() = runComposeUiTest {
        // Keys, a device id and a server value make the device look activated. That is why the
        // overlay offers the recheck button instead of sign-in.
        binding.keys.create()
        store.saveLicenseValue(LeaseLicense.DEVICE_ID, "0b7c2f4e-0000-4000-8000-000000000001")
        store.saveLicenseValue(LeaseLicense.SERVER, "test")
        RefusingServer(mapOf("/devices/.*" to (403 to """{"error":"subscription_inactive"}"""))).use { server ->
            val ui = ui(server)
            setContent { LicenseOverlay(ui) }
            onNodeWithText("Erneut prüfen").assertExists()
            onNodeWithText("Erneut prüfen").performClick()
            awaitText("Kein aktives Abo oder die Testphase ist beendet.")
            // The recheck stores the server's error code as the lock reason.
            assertEquals(LicenseState.Locked("subscription_inactive"), ui.status)
        }
    }

    /**
     * Opens the administrator panel and signs in through it. The sign-in is a POST to /auth/login,
     * so each caller must answer that path.
     */
    private fun ComposeUiTest.openPanel(ui: LicenseUi) {
        setContent { LicenseOverlay(ui) }
        onNodeWithText("Abo und Geräte verwalten (Administrator)").performClick()
        type("E-Mail", "owner@shop.example")
        type("Passwort", "secret-password")
        onNodeWithText("Anmelden").performClick()
    }

    /**
     * Like the recheck setup above, but with a saved lock reason, so the overlay starts out
     * locked.
     */
    private fun lockedDevice() {
        binding.keys.create()
        store.saveLicenseValue(LeaseLicense.DEVICE_ID, "0b7c2f4e-0000-4000-8000-000000000001")
        store.saveLicenseValue(LeaseLicense.SERVER, "test")
        store.saveLicenseValue(LeaseLicense.LOCKED, "subscription_inactive")
    }

    /**
     * The shopId s1 here is what leads the panel to request /shops/s1/devices, the path the panel
     * tests answer.
     */
    private val login = """{"accessToken":"t","userId":"u1","shopId":"s1","role":"OWNER"}"""

    @Test
    fun subscriptionPanelShowsAnUnpaidShopWithNothingToBuy() = runComposeUiTest {
        lockedDevice()
        // Neither checkout nor the one plan can be bought, so no buy button may appear.
        val unpaid = """{"plan":"TEST","status":"EXPIRED","currentPeriodEnd":"2026-11-30","checkoutAvailable":false,
            "plans":[{"plan":"BASIC","monthlyPriceEur":"49.00","customers":1,"employees":0,"devices":1,"bookable":false}]}"""
        RefusingServer(mapOf("/auth/login" to (200 to login), "/billing/status" to (200 to unpaid),
            "/shops/s1/devices" to (200 to """{"devices":[]}"""))).use { server ->
            openPanel(ui(server))
            awaitText("Tarif TEST · Abgelaufen")
            onNodeWithText("Abgelaufen am 30.11.2026. Ihre Daten bleiben erhalten.").assertExists()
            // The price string 49.00 is expected to render as whole euros per month.
            onNodeWithText("BASIC · 49 € im Monat", substring = true).assertExists()
            assertTrue(onAllNodesWithText("Kaufen").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun subscriptionPanelShowsAPaidShopWithItsPortal() = runComposeUiTest {
        lockedDevice()
        // Here checkout is available and the plan is bookable, yet the assertion still expects no
        // buy button. portalAvailable is what brings up the customer-portal button.
        val paid = """{"plan":"PROFESSIONAL","status":"ACTIVE","currentPeriodEnd":"2027-01-31","portalAvailable":true,
            "checkoutAvailable":true,"plans":[{"plan":"BUSINESS","monthlyPriceEur":"199.00","customers":20,"employees":7,"devices":4,"bookable":true}]}"""
        RefusingServer(mapOf("/auth/login" to (200 to login), "/billing/status" to (200 to paid),
            "/shops/s1/devices" to (200 to """{"devices":[]}"""))).use { server ->
            openPanel(ui(server))
            awaitText("Tarif PROFESSIONAL · Aktiv")
            onNodeWithText("Nächste Verlängerung am 31.01.2027").assertExists()
            onNodeWithText("Kundenzugang öffnen").assertExists()
            assertTrue(onAllNodesWithText("Kaufen").fetchSemanticsNodes().isEmpty())
        }
    }

    @Test
    fun refreshGoesOnWhenTheShopHasNoPaddleSubscription() = runComposeUiTest {
        lockedDevice()
        // Reconcile answers 404 with its own error code. The refresh must treat that as done and
        // still report the payment status as updated.
        val unpaid = """{"plan":"TEST","status":"EXPIRED","plans":[]}"""
        RefusingServer(mapOf("/auth/login" to (200 to login), "/billing/status" to (200 to unpaid),
            "/billing/reconcile" to (404 to """{"error":"no_paddle_subscription"}"""))).use { server ->
            val ui = ui(server)
            openPanel(ui)
            awaitText("Tarif TEST · Abgelaufen")
            // The panel's first load runs on; the button takes a click once it is done.
            waitUntil(timeoutMillis = 10_000) { !ui.busy }
            onNodeWithText("Neu laden").performClick()
            awaitText("Zahlungsstatus aktualisiert.")
        }
    }

    @Test
    fun refreshReconcilesAtTheLicenceStandInAndShowsItsRefusal(@TempDir dir: File) = runComposeUiTest {
        lockedDevice()
        val log = File(dir, "license_server.log")
        // The port argument 0 goes to the script, which prints its URL as the first stdout line.
        // stderr goes to the log file, so the test can see which requests arrived.
        val standIn = ProcessBuilder("python3", "stubs/license_server.py", "0").redirectError(log).start()
        try {
            val url = standIn.inputStream.bufferedReader().readLine()
            // Built by hand, not through ui(), because the URL is known only after the process has
            // started.
            val ui = LicenseUi(LeaseLicense(store, binding, LicenseClient(url), LicenseConfig.APP_VERSION, LicenseConfig.APP_BUILD), "")
            // The stand-in signs nobody in: the panel gets a session made as the tests make one, never a lease.
            ui.ownerSession = ServerSession("token", "u1", "s1", "OWNER")
            setContent { LicenseOverlay(ui) }
            onNodeWithText("Abo und Geräte verwalten (Administrator)").performClick()
            awaitText("Abo-Daten konnten nicht geladen werden.")
            onNodeWithText("Neu laden").performClick()
            // Polls the request log until the reconcile POST shows a 401. This proves the click
            // reached the server and was not answered locally.
            waitUntil(timeoutMillis = 10_000) { "\"POST /v1/billing/reconcile HTTP/1.1\" 401" in log.readText() }
            // A 401 from reconcile shows the same wrong-credentials message as a failed sign-in,
            // and the device stays locked.
            awaitText("E-Mail-Adresse oder Passwort stimmen nicht.")
            assertTrue(ui.locked)
        } finally {
            // Runs in finally, so the server process is stopped even when an assertion fails.
            standIn.destroy()
        }
    }
}
