/*
 * Checks that OfflineStore keeps drafts, orders, machines, tools, users, company, pricing,
 * language, mode and owner PIN across a restart, by saving through one instance and loading
 * through a fresh one on the same directory. It also covers a draft whose file has vanished and an
 * order stored without its minute fields. The last test covers the owner PIN lockout, whose
 * failure count and lock time carry over between instances.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.AddOnOrder
import com.selnotra.app.domain.AddOnSelection
import com.selnotra.app.domain.AppLanguage
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole
import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.CountersinkProductionConfirmation
import com.selnotra.app.domain.DecisionField
import com.selnotra.app.domain.DeliveryTier
import com.selnotra.app.domain.FieldOriginStatus
import com.selnotra.app.domain.Handover
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.LoginThrottle
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.ProcessScope
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.ToolSetup
import com.selnotra.app.domain.UserMode
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class OfflineStoreTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun profileKeepsWhatIsSavedAcrossARestart() {
        // The draft's file must exist, because a draft whose file is missing loads without its
        // geometry, as the next test shows.
        val part = File(dir, "part.dxf").apply { writeText("0\nEOF\n") }
        // Nearly every draft field is set to a non-default value, so any field lost while saving
        // shows up as an inequality.
        val draft = QuoteDraft(
            fileName = "part.dxf", localFilePath = part.path, fileMimeType = "image/vnd.dxf", fileSizeBytes = 6L,
            geometryWidthMm = "120", geometryHeightMm = "80", closedContours = 3, holeCount = 2, detectedBendLines = 1,
            confirmedEvidenceKeys = setOf("hole:1", "bend:1"), selectedHypothesisId = "h2", selectedHypothesisConfidence = 80,
            decisionMachineLabel = "Abkantpresse 1", decisionBasis = "Zeichnung", cutLengthMm = "512.4", areaMm2 = "9600",
            contourIssue = "offen", openCutCount = 1, filePartCount = 2, fileCirclesOnly = true, textMarks = "T1",
            countersinkConfirmations = listOf(
                CountersinkProductionConfirmation("cs1", "h1", "g", "A", 12.5, "Messung", "Ref", "Anna", 1_700_000_000_000L),
            ),
            customerCompany = "Muster GmbH", customerEmail = "einkauf@muster.test", customerCountryCode = "AT",
            customerVatId = "ATU12345678", customerStreet = "Weg 1", customerZip = "1010", customerCity = "Wien",
            customerConfirmed = true, offerPriceEuro = "99,50", ownerUserId = "u1", revision = "B",
            material = "S235JR", thicknessMm = "2", quantity = "10", bendLengthMm = "80", flangeChainMm = "40;60",
            suggestedBendSequence = "1", holeSpecifications = "2x D6", countersinkNote = "M6", countersinkOuterDiaMm = "12",
            threadNote = "M8", preBend = true, wBand = true, estimatedForceTons = "12.5", machineIndex = 2, toolIndex = 1,
            deliveryTier = DeliveryTier.EXPRESS, handover = Handover.PICKUP, processScope = ProcessScope.BEND,
            geometryTrust = "CONFIRMED", toolOrigin = "USER", process = "LASER", dimensionChanges = "[]",
            decisionFields = listOf(DecisionField("material", "Werkstoff", "S235", "S235JR", FieldOriginStatus.USER_CORRECTED)),
            addOns = AddOnOrder(listOf(AddOnSelection("deburr", amount = "2", note = "beidseitig"))),
        )
        val owner = AppUser("u1", "chef", "hash", "salt", AppUserRole.OWNER, serverUserId = "srv-1", serverShopId = "shop-1")
        val machine = MachineProfile("Trumpf", "TruBend 5130", 130, 3060, machineId = "m1", daylightMm = 615.0)
        val tool = ToolSetup("OW 16", 1.0, 16.0, 100.0, 3000, validated = true, machineIds = listOf("m1"))
        val company = CompanyProfile(name = "Blech AG", street = "Hallenweg 2", zip = "80331", city = "München", vatId = "DE136695976")
        val order = LocalOrder(
            id = "o1", company = "Muster GmbH", email = "einkauf@muster.test", reference = "R-7", fileName = "part.dxf",
            localFilePath = part.path, fileMimeType = "image/vnd.dxf", fileSizeBytes = 6L, material = "S235JR",
            thicknessMm = "2", quantity = "10", deliveryTier = DeliveryTier.FAST, grossCents = 11_900L,
            cutMinutes = 3.5, status = OrderStatus.REQUESTED, createdAt = 1_700_000_000_000L,
        )

        val store = OfflineStore(dir)
        store.saveDraft(draft)
        // The reload is compared with the list saveOrders returns, not with the order passed in.
        val savedOrders = store.saveOrders(listOf(order))
        store.saveMachines(listOf(machine))
        store.saveTools(listOf(tool))
        store.saveUsers(listOf(owner))
        store.saveCompany(company)
        // Pricing starts from what the store loads and changes two fields, so the comparison
        // covers the untouched fields too.
        val pricing = store.loadPricing().copy(vatPercent = "20", laserHourCents = "12000")
        store.savePricing(pricing)
        // The last entries of AppLanguage and UserMode are saved and then read back.
        store.saveLanguage(AppLanguage.entries.last())
        store.saveMode(UserMode.entries.last())
        store.setOwnerPin("4711")

        // A second instance over the same directory must read everything back from disk.
        val again = OfflineStore(dir)
        assertEquals(draft, again.loadDraft())
        assertEquals(savedOrders, again.loadOrders())
        assertEquals(listOf(machine), again.loadMachines())
        assertEquals(listOf(tool), again.loadTools())
        assertEquals(listOf(owner), again.loadUsers())
        assertEquals(company, again.loadCompany())
        assertEquals(pricing, again.loadPricing())
        assertEquals(AppLanguage.entries.last(), again.loadLanguage())
        assertEquals(UserMode.entries.last(), again.loadMode())
        // The PIN is checked rather than read back, so verifyOwnerPin is the only proof that it
        // survived.
        assertTrue(again.verifyOwnerPin("4711"))
        // The draft's customer keeps its country when an order for that company is saved after it.
        assertEquals(listOf("Muster GmbH" to "AT"), again.loadCustomers().map { it.company to it.countryCode })
    }

    @Test
    fun draftWhoseFileIsGoneLoadsWithoutItsGeometry() {
        val store = OfflineStore(dir)
        // The draft points at a file that was never created.
        store.saveDraft(QuoteDraft(fileName = "gone.dxf", localFilePath = File(dir, "gone.dxf").path, cutLengthMm = "10", material = "S235JR"))
        val loaded = OfflineStore(dir).loadDraft()
        // The file name and geometry fields such as cutLengthMm come back empty, while material
        // survives.
        assertEquals("", loaded.fileName)
        assertEquals("", loaded.cutLengthMm)
        assertEquals("S235JR", loaded.material)
    }

    @Test
    fun orderWithoutMinutesLoadsAsZeroAndCanBeSavedAgain() {
        val old = java.util.Properties()
        // A hand-written prefs.properties whose orders JSON holds only id and company.
        old.setProperty("orders", JSONArray().put(JSONObject().put("id", "o1").put("company", "Alt GmbH")).toString())
        File(dir, "prefs.properties").writer().use { old.store(it, null) }
        val loaded = OfflineStore(dir).loadOrders().single()
        // The missing numeric fields load as 0.0.
        assertEquals(0.0, loaded.cutMinutes)
        assertEquals(0.0, loaded.approvedFlatLengthMm)
        // The order with defaulted fields can be written out again and read back with its change.
        OfflineStore(dir).saveOrders(listOf(loaded.copy(reference = "neu")))
        assertEquals("neu", OfflineStore(dir).loadOrders().single().reference)
    }

    @Test
    fun ownerPinLocksOutAfterWrongTries() {
        val store = OfflineStore(dir)
        store.setOwnerPin("4711")
        val now = 1_000_000L
        var tries = 0
        // Wrong tries are recorded until the store reports a lock ending after now.
        while (store.ownerPinLockedUntil() <= now) {
            assertFalse(store.verifyOwnerPin("0000"))
            store.recordOwnerPinFailure(now)
            tries++
        }
        // Locking starts exactly after LoginThrottle.FREE_ATTEMPTS failures.
        assertEquals(LoginThrottle.FREE_ATTEMPTS, tries)
        // The lock end, read through a fresh instance, is now plus lockSeconds for that count,
        // converted to milliseconds.
        assertEquals(now + LoginThrottle.lockSeconds(tries) * 1000L, OfflineStore(dir).ownerPinLockedUntil())
        OfflineStore(dir).recordOwnerPinFailure(now)
        // One more failure pushes the lock end further out.
        assertTrue(OfflineStore(dir).ownerPinLockedUntil() > now + LoginThrottle.lockSeconds(tries) * 1000L)
        // verifyOwnerPin still accepts the right PIN while the lock time lies in the future.
        assertTrue(store.verifyOwnerPin("4711"))
        store.resetOwnerPinFailures()
        // After a reset, no lock time is stored.
        assertEquals(0L, OfflineStore(dir).ownerPinLockedUntil())
    }
}
