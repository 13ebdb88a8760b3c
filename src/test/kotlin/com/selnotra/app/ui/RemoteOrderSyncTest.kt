/*
 * Runs the desktop's order sync against a shop server process started for each test:
 * syncRemoteInbox pulls a customer's submitted request into the OfflineStore, and pushOrderSteps
 * sends office edits back. Both calls share the same state objects: the orders list, a baseline
 * map that holds the last server-confirmed copy of each order by id, and a message line. The inbox
 * sync also fills maps of office drafts and offer versions keyed by server request id. The calls
 * must run in order: the inbox sync sets the baseline, and the steps for a push are computed from
 * that baseline to the edited order.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.data.ShopServerProcess
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.OrderSync
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RemoteOrderSyncTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun inboxSyncReceivesRequestsAndPushedStepsComeBackFromTheServer() = runBlocking {
        // use closes the server process when the block ends, also when an assertion throws.
        ShopServerProcess().use { server ->
            val api = server.api
            val cad = ShopServerProcess.dxf(dir)
            api.submit(api.login("kunde", "geheim123"), ShopServerProcess.order(cad))
            val staff = api.login("chef", "geheim123")
            val store = OfflineStore(File(dir, "shop"))
            // The local account of the customer the request names.
            store.saveUsers(listOf(AppUser("K-1", "kunde", "", "", AppUserRole.CUSTOMER, "Muster GmbH", email = "kunde@example.com")))
            val orders = mutableStateOf(store.loadOrders())
            val baseline = mutableStateOf(emptyMap<String, LocalOrder>())
            val message = mutableStateOf("")
            val drafts = mutableStateMapOf<String, QaShopApi.RemoteOfferDraft>()
            val offers = mutableStateMapOf<String, List<QaShopApi.RemoteOfferVersion>>()
            val lock = Mutex()
            // One sync call both writes the store and updates every state passed in, which the
            // assertions below read back.
            syncRemoteInbox(api, lock, store, orders, baseline, message, drafts, offers, staff)

            val received = orders.value.single()
            assertEquals("BS-00042", received.id)
            assertEquals("Muster GmbH", received.company)
            assertEquals("K-1" to "SUBMITTED", received.ownerUserId to received.serverStatus)
            // The submitted file is fetched to a local path; comparing bytes checks it arrived
            // unchanged.
            assertArrayEquals(cad.readBytes(), File(received.localFilePath).readBytes())
            assertEquals(received, baseline.value.getValue(received.id))
            assertEquals(orders.value, store.loadOrders())
            // Zero versions because no offer has been published on the server yet.
            assertEquals("0 freigegebene Angebotsversion(en) geladen; PDF-Integrität geprüft.", message.value)

            // The office records a phone order and releases it; the steps reach the server and its
            // state comes back as the new baseline.
            val after = received.copy(
                technicallyApproved = true, status = OrderStatus.RELEASED,
                commerce = received.commerce.copy(
                    commissionedAt = 1L, channel = "PHONE", evidence = "Vom Betrieb erfasst (Telefonisch): Anruf",
                    commissionedGrossCents = 20000L, releasedGrossCents = 20000L,
                ),
            )
            orders.value = listOf(after)
            // The steps are the difference from the received copy, which is also the baseline, to
            // the edited order; each entry pairs an order id with its steps.
            pushOrderSteps(orders, store, baseline, message, api, staff, listOf(after.id to OrderSync.steps(received, after, true)))
            val pushed = orders.value.single()
            assertEquals(OrderStatus.RELEASED, pushed.status)
            assertEquals("Anruf", pushed.commerce.evidence)
            // The server's version must end two above the received one, so a request that arrived
            // at version 1 ends at 3.
            assertEquals(received.commerce.serverVersion + 2, pushed.commerce.serverVersion)
            // No steps remain between baseline and order, so the push replaced the baseline with
            // the server's returned state.
            assertTrue(OrderSync.steps(baseline.value.getValue(pushed.id), pushed, true).isEmpty())

            // A published offer and an office draft arrive with the next sync; the order stays one.
            api.saveOfficeOfferDraft(staff, pushed)
            api.publishFinalOffer(staff, pushed, ShopServerProcess.offer("AN-00042-01", 1, 20000L), "2099-12-31")
            // The second sync has to merge into the existing local order instead of adding a
            // second one.
            syncRemoteInbox(api, lock, store, orders, baseline, message, drafts, offers, staff)
            assertEquals(1, orders.value.size)
            // Once the shop has fetched its files the request reads as taken over.
            assertEquals("RECEIVED", orders.value.single().serverStatus)
            // Offers and drafts are keyed by the server request id, not by the local order id.
            assertEquals(listOf(1), offers.getValue(pushed.serverRequestId).map { it.version })
            assertEquals(1, drafts.getValue(pushed.serverRequestId).revision)
            assertEquals("1 freigegebene Angebotsversion(en) geladen; PDF-Integrität geprüft.", message.value)
        }
    }

    @Test
    fun aRefusedPushKeepsTheLocalStateAndSaysWhy() = runBlocking {
        ShopServerProcess().use { server ->
            val api = server.api
            val submission = api.submit(api.login("kunde", "geheim123"), ShopServerProcess.order(ShopServerProcess.dxf(dir)))
            val staff = api.login("chef", "geheim123")
            val store = OfflineStore(File(dir, "shop"))
            // Sent against server version 0 while the server already stands at 1.
            val local = ShopServerProcess.order(File(dir, "halter.dxf")).copy(serverRequestId = submission.requestId)
            val cancelled = local.copy(commerce = local.commerce.copy(cancelledAt = 5L, cancelReason = "doppelt"))
            val orders = mutableStateOf(listOf(cancelled))
            val baseline = mutableStateOf(mapOf(local.id to local))
            val message = mutableStateOf("")
            // The push goes out with steps based on version 0, and the server refuses it.
            pushOrderSteps(orders, store, baseline, message, api, staff, listOf(local.id to OrderSync.steps(local, cancelled, true)))
            // After a refusal the order is only flagged as ERROR. The local cancellation stays,
            // and the baseline is left untouched, so the same steps still stand between them.
            assertEquals("ERROR", orders.value.single().syncStatus)
            assertEquals(5L, orders.value.single().commerce.cancelledAt)
            assertEquals(local, baseline.value.getValue(local.id))
            assertEquals("Auftragsabgleich: Server hat die Anfrage abgelehnt. Angaben und Berechtigung prüfen.", message.value)
        }
    }
}
