/*
 * Runs QaShopApi end to end against one shop server process that is started for the whole class.
 * The tests cover login, request submission and file download, offer publishing and customer
 * decisions, office drafts, the add-on catalog, order-step sync, managed users and upload limits.
 * The PER_CLASS lifecycle lets the server live in instance fields and be closed by the non-static
 * AfterAll method. Because every test shares that server's state, each one creates its own request
 * through submitted() and finds it again by request id. Each test also logs in afresh to get its
 * sessions.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.AddOnCatalog
import com.selnotra.app.domain.AddOnCatalogs
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.OrderSync
import java.io.File
import java.util.UUID
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.io.TempDir

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class QaShopApiTest {
    /**
     * The extra flag caps file size at 5000 bytes, and uploadLimitsComeFromTheCapabilities reads
     * that cap back.
     */
    private val server = ShopServerProcess("--max-file-bytes", "5000")
    /**
     * Every call in these tests goes through this single client, which is bound to the URL the
     * process printed.
     */
    private val api = server.api

    @TempDir
    lateinit var dir: File

    @AfterAll
    fun stop() = server.close()

    /**
     * These credentials match the staff and customer logins that ShopServerProcess passes to the
     * server; chef has the OWNER role, which the first test checks.
     */
    private fun staff() = api.login("chef", "geheim123")
    private fun customer() = api.login("kunde", "geheim123")

    /** A customer request with its DXF, as the shop sees it. */
    private fun submitted(): Pair<QaShopApi.Submission, com.selnotra.app.domain.LocalOrder> {
        // Submits the order as the customer and returns a local copy carrying the server request
        // id, so later calls that take a LocalOrder address this request. Each call rewrites
        // halter.dxf in the same directory.
        val order = ShopServerProcess.order(ShopServerProcess.dxf(dir))
        val submission = api.submit(customer(), order)
        return submission to order.copy(serverRequestId = submission.requestId, requestNumber = order.id)
    }

    /**
     * The random id identifies this one decision, and sending the same object twice is answered as
     * replayed. Shop and customer ids come from the session; request id, offer number, version and
     * PDF hash come from the remote version being decided.
     */
    private fun decision(remote: QaShopApi.RemoteOfferVersion, session: QaShopApi.Session, decision: String, reason: String) =
        PendingOfferDecision(
            UUID.randomUUID().toString(), session.shopId, session.customerId, remote.requestId, "BS-00042",
            remote.offerNumber, remote.version, decision, reason, remote.pdfSha256, 1L,
        )

    @Test
    fun staffAndCustomerLogInAndOut() {
        val staff = staff()
        assertEquals("OWNER", staff.role)
        // The named-argument form with a portal code also logs the customer in, and the session
        // then carries the customer's company.
        val customer = api.login(username = "kunde", password = "geheim123", portalCode = "SHOP-1")
        assertEquals("CUSTOMER", customer.role)
        assertEquals("Muster GmbH", customer.customerCompany)
        // A wrong password produces a ServerRefusal with HTTP status 401 instead of a session.
        assertEquals(401, assertThrows(QaShopApi.ServerRefusal::class.java) { api.login("kunde", "falsch") }.status)
        api.logout(customer)
        // The token is gone after logout, so a call with it is refused.
        assertEquals(401, assertThrows(QaShopApi.ServerRefusal::class.java) { api.listCustomerRequests(customer) }.status)
    }

    @Test
    fun customerRequestReachesTheShopWithItsFile() {
        val (submission, order) = submitted()
        assertEquals("SUBMITTED", submission.status)
        val staff = staff()
        // The list can hold requests from other tests, so this one is picked by request id; single
        // fails if it appears twice or not at all.
        val received = api.listCustomerRequests(staff).single { it.requestId == submission.requestId }
        assertEquals("BS-00042", received.requestNumber)
        assertEquals("Muster GmbH", received.customerCompany)
        assertEquals(2, received.quantity)
        // A new request starts with order state version 1, the base that later order steps build
        // on.
        assertEquals(1, received.order!!.version)
        val complete = api.downloadCustomerRequestFiles(staff, received)
        assertEquals("halter.dxf", complete.files.single().name)
        // The downloaded file must match the DXF on disk byte for byte.
        assertArrayEquals(File(order.localFilePath).readBytes(), complete.files.single().bytes)
        // Only the customer transfers requests.
        assertThrows(IllegalArgumentException::class.java) { api.submit(staff, order) }
    }

    @Test
    fun publishedOfferIsDownloadedAndDecided() {
        val (_, order) = submitted()
        val staff = staff()
        val customer = customer()
        // Publishes version 1 of offer AN-00042-01 at 11900 gross cents with a validity date. A
        // fresh publication starts in the OPEN state.
        val published = api.publishFinalOffer(staff, order, ShopServerProcess.offer("AN-00042-01", 1, 11900), "2099-12-31")
        assertEquals("OPEN", published.decisionStatus)
        val remote = api.getOfferVersions(customer, order.serverRequestId).single()
        val pdf = api.downloadFinalOfferPdf(customer, remote)
        // The server marks its PDF as SERVER_FINAL_OFFER. This differs from the FINAL_OFFER mark
        // that the app's own exporter writes.
        assertEquals("SERVER_FINAL_OFFER", OfferPdfStorage.marks(pdf)["SelnoTraDocument"])
        // saveFinal accepts this server-marked PDF, while it refuses a draft-marked one, as
        // QuoteDocumentsTest shows.
        OfferPdfStorage.saveFinal(dir, order.id, "BS-00042", "AN-00042-01", pdf)
        // The version is open, there is no local pending decision (null) and decisions are
        // enabled, so it may be decided.
        assertTrue(OfferDecisions.canDecide(remote, null, api.decisionsEnabled))

        val accepted = decision(remote, customer, "ACCEPTED", "")
        assertEquals("ACCEPTED", api.decide(customer, accepted).decision)
        // Sending the identical decision again is reported as a replay, not as a second decision.
        assertTrue(api.decide(customer, accepted).replayed)
        val seen = api.getOfferVersions(staff, order.serverRequestId).single()
        assertEquals("ACCEPTED", seen.decisionStatus)
        // Once a version is decided, canDecide is false even when decisions are enabled.
        assertFalse(OfferDecisions.canDecide(seen, null, true))
        val state = api.listCustomerRequests(staff).single { it.requestId == order.serverRequestId }.order!!
        // Accepting sets the commissioned gross on the server order to the offer's 11900 cents.
        assertEquals(11900L, state.commissionedGrossCents)
        // Applying the server state leaves the local status at REQUESTED and changes only the
        // commerce decision.
        assertEquals(OrderStatus.REQUESTED, OrderSync.applyServer(order, state).status)
        assertEquals("ACCEPTED", OrderSync.applyServer(order, state).commerce.offerDecision)
    }

    @Test
    fun customerRejectsWithReasonOrAsksForChanges() {
        val (_, order) = submitted()
        val staff = staff()
        val customer = customer()
        api.publishFinalOffer(staff, order, ShopServerProcess.offer("AN-00042-01", 1, 11900), "2099-12-31")
        api.publishFinalOffer(staff, order, ShopServerProcess.offer("AN-00042-01", 2, 9900), "2099-12-31")
        // Two versions share one offer number. Sorting by version yields version 1 then version 2,
        // whatever order the server returns them in.
        val (first, second) = api.getOfferVersions(customer, order.serverRequestId).sortedBy { it.version }
        api.decide(customer, decision(first, customer, "REVISION_REQUESTED", "Bitte 4 mm statt 3 mm"))
        api.decide(customer, decision(second, customer, "REJECTED", "Zu teuer"))
        // Each version keeps its own decision and reason, so deciding version 2 does not overwrite
        // version 1.
        val seen = api.getOfferVersions(staff, order.serverRequestId).associateBy { it.version }
        assertEquals("REVISION_REQUESTED", seen.getValue(1).decisionStatus)
        assertEquals("Bitte 4 mm statt 3 mm", seen.getValue(1).decisionReason)
        assertEquals("REJECTED", seen.getValue(2).decisionStatus)
        assertEquals("Zu teuer", seen.getValue(2).decisionReason)
        // Accepting is sent without a reason, and a decision over https is switched off.
        assertThrows(IllegalArgumentException::class.java) {
            api.decide(customer, decision(second, customer, "ACCEPTED", "gern"))
        }
        assertThrows(IllegalArgumentException::class.java) {
            QaShopApi("https://shop.example.com").decide(customer, decision(second, customer, "ACCEPTED", ""))
        }
    }

    @Test
    fun officeDraftsAreSavedAndListed() {
        val (_, order) = submitted()
        val staff = staff()
        // The first save is at 5000 cents with a reply text; the second save, at 6000 cents, comes
        // back as revision 2.
        api.saveOfficeOfferDraft(staff, order.copy(grossCents = 5000, shopReply = "erster Stand"))
        val saved = api.saveOfficeOfferDraft(staff, order.copy(grossCents = 6000,
            offerVersions = listOf(ShopServerProcess.offer("AN-00042-01", 1, 6000))))
        assertEquals(2, saved.revision)
        val drafts = api.getOfficeOfferDrafts(staff, order.serverRequestId)
        // Drafts come back oldest first with one entry per save, so the earlier save is kept
        // rather than replaced.
        assertEquals(listOf(5000L, 6000L), drafts.map { it.grossCents })
        // The latest draft takes its offer number from the offerVersions of the order that was
        // saved.
        assertEquals("AN-00042-01", drafts.last().offerNumber)
    }

    @Test
    fun addOnCatalogIsPublishedWithVersionCheckAndLoaded() {
        val staff = staff()
        // The current version is read first because publishing needs it as the expected base
        // version.
        val before = api.getAddOnCatalog(staff)
        val local = AddOnCatalog(services = AddOnCatalogs.defaultServices())
        val (version, fingerprint) = api.publishAddOnCatalog(staff, local, before.version, "Erster Katalog")
        // A successful publish raises the version by exactly one and returns the new version
        // together with the catalog fingerprint.
        assertEquals(before.version + 1, version)
        // The customer loads the same version and fingerprint that staff just published, with the
        // services in the same order.
        val loaded = api.getAddOnCatalog(customer())
        assertEquals(version, loaded.version)
        assertEquals(fingerprint, loaded.catalog.fingerprint)
        assertEquals(local.services.map { it.id }, loaded.catalog.services.map { it.id })
        // A publish based on an older version is refused.
        val stale = assertThrows(QaShopApi.ServerRefusal::class.java) {
            api.publishAddOnCatalog(staff, local, before.version, "veraltet")
        }
        // Reusing before.version after a successful publish is answered with 409.
        assertEquals(409, stale.status)
    }

    @Test
    fun orderStepsChangeTheServerStateThatIsAppliedBack() {
        val (_, order) = submitted()
        val staff = staff()
        val start = api.listCustomerRequests(staff).single { it.requestId == order.serverRequestId }.order!!
        // The local order is aligned to the server state first, so the steps are sent against
        // start.version.
        val local = OrderSync.applyServer(order, start)
        // The steps record a phone commission at 20000 cents with price binding, release the same
        // amount, and advance to PRODUCTION.
        val steps = listOf(
            OrderSync.Step("record", mapOf("channel" to "PHONE", "evidence" to "Anruf 12.3.", "grossCents" to 20000L,
                "priceBinding" to true)),
            OrderSync.Step("release", mapOf("releasedGrossCents" to 20000L)),
            OrderSync.Step("advance", mapOf("to" to "PRODUCTION")),
        )
        val state = api.pushOrderSteps(staff, local, steps)
        // Each step raises the version by one, so three steps give start.version + 3.
        assertEquals(start.version + 3, state.version)
        // Applying the returned state gives status PRODUCTION, technical approval and a
        // commissioned gross of 20000 cents.
        val applied = OrderSync.applyServer(local, state)
        assertEquals(OrderStatus.PRODUCTION, applied.status)
        assertTrue(applied.technicallyApproved)
        assertEquals(20000L, applied.commerce.commissionedGrossCents)
        // Steps sent against an old version are refused.
        val stale = assertThrows(QaShopApi.ServerRefusal::class.java) {
            // local still carries start.version while the server is three versions ahead, so this
            // push conflicts.
            api.pushOrderSteps(staff, local, listOf(OrderSync.Step("advance", mapOf("to" to "FINISHED"))))
        }
        assertEquals("version_conflict", stale.code)
    }

    @Test
    fun managedUsersAreInvitedSwitchedOffAndReset() {
        val owner = staff()
        val invitation = api.inviteManagedUser(owner, "neu@example.com", "EMPLOYEE")
        assertEquals("EMPLOYEE", invitation.role)
        // The invitation token is read from the mail the server wrote to its outbox: the text
        // after ": " on the first line starting with the link label.
        val link = server.mailTo("neu@example.com").lines().first { it.startsWith("Einladungslink: ") }.substringAfter(": ")
        // Accepting the token creates the login neu with the given password.
        api.acceptInvitation(token = link, newLogin = "neu", newPin = "passwort1")
        val account = api.listManagedUsers(owner).single { it.username == "neu" }
        // The new account belongs to SHOP-1, the shop the server was started with.
        assertEquals("SHOP-1", account.shopId)
        api.login("neu", "passwort1")
        api.setManagedUserStatus(owner, account.userId, false)
        assertFalse(api.listManagedUsers(owner).single { it.userId == account.userId }.active)
        // A deactivated account is refused with 403, unlike the 401 returned for a wrong password.
        assertEquals(403, assertThrows(QaShopApi.ServerRefusal::class.java) { api.login("neu", "passwort1") }.status)
        api.setManagedUserStatus(owner, account.userId, true)
        // The account is reactivated first, and the reset mail is then checked by its subject
        // text.
        api.requestManagedPasswordReset("neu@example.com")
        assertTrue(server.mailTo("neu@example.com").contains("Passwort zurücksetzen"))
        // A used invitation link is refused; only the owner manages users.
        assertEquals(404, assertThrows(QaShopApi.ServerRefusal::class.java) {
            api.acceptInvitation(link, "zweiter", "passwort2")
        }.status)
        assertEquals(403, assertThrows(QaShopApi.ServerRefusal::class.java) {
            // buero is started as an EMPLOYEE, so listing managed users is refused with 403.
            api.listManagedUsers(api.login("buero", "geheim123"))
        }.status)
    }

    @Test
    fun uploadLimitsComeFromTheCapabilities() {
        val capabilities = api.loadCapabilities()
        // The DXF limit equals the 5000-byte cap passed at server start.
        assertEquals(5000L, UploadLimits.limitFor("teil.dxf", capabilities))
        // PDF keeps a 25 MiB limit (25 × 1048576 bytes), so the start flag does not lower it.
        assertEquals(25L * 1_048_576L, UploadLimits.limitFor("zeichnung.pdf", capabilities))
        // 5001 bytes is over the STEP limit, so STEP files are also capped at 5000 bytes or less
        // here.
        assertTrue(UploadLimits.tooLarge(5001, UploadLimits.limitFor("teil.step", capabilities)))
    }
}
