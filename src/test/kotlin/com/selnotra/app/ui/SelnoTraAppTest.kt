/*
 * Drives the main window composed by SelnoTraApp over an OfflineStore in a JUnit temp folder,
 * finding nodes by their text, and checks three things: what lands in the store, what the window's
 * save-text callback receives, and what the domain exporters build from the resulting draft.
 * Helpers sign Technik in with a PIN, put DXF or STEP parts into the shared asset state that the
 * composed app reads, and correct fields on the CHECK board. A second harness, root with Screens,
 * composes only the dashboard, quote and orders on one AppRootState, so tests can switch the
 * screen and set mode or user directly. Global language, layout direction and gate colours are
 * reset after every test.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.selnotra.app.domain.AppScreen
import com.selnotra.app.domain.OrderConfirmationTexts
import com.selnotra.app.domain.QuotePipeline
import com.selnotra.app.domain.ShopNotice
import com.selnotra.app.license.CustomerDeviceData
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.test.runComposeUiTest
import com.selnotra.app.data.CadAnalyzer
import com.selnotra.app.data.FlatPatternDxfExporter
import com.selnotra.app.data.GoldenDxf
import com.selnotra.app.data.GoldenStep
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.ReconstructionStepExporter
import com.selnotra.app.data.SheetSolid
import com.selnotra.app.data.ShopServerProcess
import com.selnotra.app.data.OrderErpExporter
import com.selnotra.app.data.TechnicalProtocol
import com.selnotra.app.domain.NextLayerConfig
import com.selnotra.app.domain.AppAuth
import com.selnotra.app.domain.AppLanguage
import com.selnotra.app.domain.AppUser
import com.selnotra.app.domain.AppUserRole
import com.selnotra.app.domain.BendSequencePlanner
import com.selnotra.app.domain.BendSolidBuilder
import com.selnotra.app.domain.BomImport
import com.selnotra.app.domain.CatalogFit
import com.selnotra.app.domain.CostDriverSheet
import com.selnotra.app.domain.CountersinkProduction
import androidx.compose.ui.test.isToggleable
import com.selnotra.app.domain.DeliveryTier
import com.selnotra.app.domain.DxfUnits
import com.selnotra.app.domain.EmployeeDecisionBuilder
import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.MachineKind
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.OrderCommerce
import com.selnotra.app.domain.OrderFlow
import com.selnotra.app.domain.OrderStage
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.QuoteCalculator
import com.selnotra.app.domain.ProcessScope
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.ToolSetup
import com.selnotra.app.domain.UserMode
import java.io.File
import java.util.Locale
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The main screen as the window composes it, behind the licence gate, on a store in a temp folder. */
@OptIn(ExperimentalTestApi::class)
class SelnoTraAppTest {
    /**
     * JUnit gives each test a fresh folder; the store, the sample files and the generated plates
     * are all written here.
     */
    @TempDir
    lateinit var dir: File

    /**
     * The app reads this inside setContent, so assigning it in a test recomposes the window with a
     * new file; this is how tests import parts without a file dialog.
     */
    private val asset = mutableStateOf<ImportedAsset?>(null)
    /**
     * Every (file name, text) pair passed to the window's save-text callback, in call order; tests
     * pick protocols, job tickets and CSVs from it by name or by position.
     */
    private val savedTexts = mutableListOf<Pair<String, String>>()

    /**
     * Most callbacks are no-ops or return null. Only the sample loader and the text saver have
     * effects the tests observe, and customerLicense is passed through to decide which areas the
     * gate offers.
     */
    private fun ComposeUiTest.app(store: OfflineStore, customerLicense: Boolean = false) = setContent {
        SelnoTraApp(
            store, asset.value, {}, {}, {},
            {
                // The sample loader as the window hands it in: the U-profile written to a file and analysed.
                val file = File(dir, GoldenDxf.FILE_NAME).apply { writeText(GoldenDxf.content) }
                // The analysis is started, not awaited; tests wait for its results on screen
                // before acting on them.
                asset.value = ImportedAsset(file.name, file.path, "image/vnd.dxf", file.length(), CadAnalyzer.analyzeAsync(file))
            },
            {}, {}, { name, text -> savedTexts += name to text }, { _, _ -> }, { _, _, _ -> null }, { _, _, _ -> }, { _, _, _, _ -> null },
            { _, _, _, _ -> }, { _, _, _, _ -> null }, { _, _, _ -> }, { _, _ -> }, null, {}, emptyList(), {}, {},
            customerLicense, {},
        )
    }

    /**
     * onNode needs exactly one editable node matching the label, and performTextInput inserts
     * text; fields that already hold text are replaced with performTextReplacement instead, as in
     * correct and only.
     */
    private fun ComposeUiTest.type(label: String, text: String) =
        onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    /**
     * Polls for up to 10 s until a heading with that exact text exists; used as the sign that a
     * navigation has finished.
     */
    private fun ComposeUiTest.heading(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(isHeading() and hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches substrings, so for example "Technisch freigegeben: BS-TECH-" waits for any protocol
     * id after the prefix.
     */
    private fun ComposeUiTest.awaitText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A 300 × 150 plate with a bend line at 100 mm and (unless [holes] is off) two Ø10 holes 3 mm from it, as the window's analysis reads it. */
    private fun plate(units: Boolean = true, holes: Boolean = true): ImportedAsset {
        // Writes a DXF LINE as group-code and value pairs: layer under 8, start point under 10/20,
        // end point under 11/21.
        fun line(layer: String, x1: Int, y1: Int, x2: Int, y2: Int) = "0\nLINE\n8\n$layer\n10\n$x1\n20\n$y1\n11\n$x2\n21\n$y2\n"
        // The centre x of 108 with radius 5 gives a Ø10 hole whose edge sits at 103, which is 3 mm
        // from the bend line at x 100.
        fun hole(y: Int) = "0\nCIRCLE\n8\n0\n10\n108\n20\n$y\n40\n5\n"
        val file = File(dir, "platte.dxf").apply {
            // The header section is written only when units is true; without it the file declares
            // no unit, which is what triggers the millimetre question in the units test.
            writeText((if (units) "0\nSECTION\n2\nHEADER\n9\n\$INSUNITS\n70\n4\n0\nENDSEC\n" else "") + "0\nSECTION\n2\nENTITIES\n" +
                line("0", 0, 0, 300, 0) + line("0", 300, 0, 300, 150) + line("0", 300, 150, 0, 150) + line("0", 0, 150, 0, 0) +
                line("BEND_UP", 100, 0, 100, 150) + (if (holes) hole(40) + hole(110) else "") + "0\nENDSEC\n0\nEOF\n")
        }
        // The returned asset carries an analysis that is still running.
        return ImportedAsset(file.name, file.path, "image/vnd.dxf", file.length(), CadAnalyzer.analyzeAsync(file))
    }

    /** A flat 3 mm plate as STEP (read by the cad_report stand-in). */
    private fun stepPlate(): File {
        val outline = listOf(SheetSolid.V2(0.0, 0.0), SheetSolid.V2(120.0, 0.0), SheetSolid.V2(120.0, 80.0), SheetSolid.V2(0.0, 80.0))
        // The cast throws if the build did not succeed, so a failed solid stops the test here
        // rather than later.
        return File(dir, "platte.stp").apply { writeText((SheetSolid.build(SheetSolid.Flat(outline, 3.0, 0.33)) as SheetSolid.Result.Ok).step) }
    }

    /** The draft as the window restores it at its next start: the stored draft and the file's derived values (ImportAssetFlow). */
    private suspend fun reopened(store: OfflineStore): QuoteDraft {
        val draft = mutableStateOf(store.loadDraft())
        // The states passed in besides the draft are fresh and thrown away; only the draft's value
        // is returned.
        importAssetFlow(asset.value, store, draft, mutableStateOf(false), mutableStateOf(UserMode.OWNER), mutableStateOf(false),
            mutableStateOf(false), mutableStateOf<File?>(null), mutableStateOf<String?>(null), mutableStateOf(2), mutableStateOf(AppScreen.CHECK))
        return draft.value
    }

    /** Technik corrects one field on CHECK's board. */
    private fun ComposeUiTest.correct(fieldId: String, value: String) {
        // One ✎ button is expected per board field, in fieldOrder's order, so the index of fieldId
        // selects that field's button; the editor opened is then the only editable node.
        onAllNodesWithText("✎")[EmployeeDecisionBuilder.fieldOrder.indexOfFirst { it.first == fieldId }].performScrollTo().performClick()
        onNode(hasSetTextAction()).performTextReplacement(value)
        onNodeWithText("Übernehmen").performClick()
    }

    private fun ComposeUiTest.technik(store: OfflineStore) {
        // Storing a PIN first makes the area ask for "PIN" instead of "Neue PIN festlegen".
        store.setOwnerPin("4711")
        app(store)
        onNodeWithText("Technik").performClick()
        type("PIN", "4711")
        // At least two nodes read "Anmelden" here; index 1 is the one clicked to submit.
        onAllNodesWithText("Anmelden")[1].performClick()
        heading("Übersicht")
    }

    private fun ComposeUiTest.signIn(area: String, username: String, password: String) {
        onNodeWithText(area).performClick()
        type("Benutzername", username)
        type("Passwort", password)
        onAllNodesWithText("Anmelden")[1].performClick()
    }

    /**
     * A commissionedAt of 0, the default, leaves commerce as constructed; any positive value is
     * written into commerce.commissionedAt.
     */
    private fun order(id: String, status: OrderStatus, commissionedAt: Long = 0L) = LocalOrder(
        id = id, company = "Muster GmbH", email = "einkauf@muster.test", reference = "R-$id", fileName = "part.dxf",
        localFilePath = "", fileMimeType = "image/vnd.dxf", fileSizeBytes = 6L, material = "S235JR",
        thicknessMm = "2", quantity = "10", deliveryTier = DeliveryTier.FAST, grossCents = 11_900L,
        cutMinutes = 3.5, status = status, createdAt = System.currentTimeMillis(),
    ).let { if (commissionedAt > 0) it.copy(commerce = it.commerce.copy(commissionedAt = commissionedAt)) else it }

    @Test
    fun officeSignInChecksThePasswordAndStopsAtTheLicenceGateOnAnUnlicensedDevice() = runComposeUiTest {
        val store = OfflineStore(dir)
        val clerk = AppAuth.withPassword(AppUser("U-1", "buero", "", "", AppUserRole.EMPLOYEE, "Büro Muster"), "geheim123").getOrThrow()
        store.saveUsers(listOf(clerk))
        app(store)
        signIn("Büro", "buero", "falsch")
        awaitText("Benutzername oder Passwort stimmen nicht.")
        // The refused password leaves the stored mode at EMPLOYEE.
        assertEquals(UserMode.EMPLOYEE, store.loadMode())
        type("Passwort", "geheim123")
        onAllNodesWithText("Anmelden")[1].performClick()
        awaitText("Keine gültige Freigabe für dieses Gerät.")
        // The sign-in passes the password check but the gate withholds the office screens.
        onNodeWithText("Rechnungen").assertDoesNotExist()
    }

    @Test
    fun technikSetsItsPinSeesTheFiguresOfStoredOrdersMovesAroundAndLoadsASampleIntoTheCheck() = runComposeUiTest {
        val store = OfflineStore(dir)
        // Three orders are stored and the review tile expects 2, so the shipped order is not
        // counted there.
        store.saveOrders(listOf(order("a", OrderStatus.REQUESTED), order("b", OrderStatus.REVIEW), order("c", OrderStatus.SHIPPED, 1L)))
        app(store)
        onNodeWithText("Technik").performClick()
        type("Neue PIN festlegen", "4711")
        onAllNodesWithText("Anmelden")[1].performClick()
        heading("Übersicht")
        onNode(hasText("Technische Prüfung") and hasText("2")).assertExists()
        // The PIN set through the UI is stored and verifies.
        assertTrue(store.verifyOwnerPin("4711"))

        onNodeWithText("Einstellungen").performClick()
        heading("Einstellungen")
        onNodeWithText("Benutzer").performClick()
        heading("Benutzer")
        onNodeWithText("Anfragen").performClick()
        heading("Anfragen")

        onNodeWithText("Datei laden").performClick()
        onNodeWithText("U-Profil (DXF)").performClick()
        heading("Prüfen")
        // Loading the sample writes its path into the stored draft.
        assertEquals(File(dir, GoldenDxf.FILE_NAME).path, store.loadDraft().localFilePath)
    }

    @Test
    fun theOfficeCancelsARequestRecordsAPhonedInOrderAndAPriceApprovalByMail() = runDesktopComposeUiTest(1400, 2000) {
        val store = OfflineStore(dir)
        // The released price of 12_000 is above the commissioned 10_000; this is what puts the
        // order at the price-approval stage shown below.
        val raised = order("b", OrderStatus.REVIEW, 1L).let { it.copy(commerce = it.commerce.copy(commissionedGrossCents = 10_000L, releasedGrossCents = 12_000L)) }
        store.saveOrders(listOf(order("a", OrderStatus.REQUESTED), raised, order("c", OrderStatus.REQUESTED)))
        app(store)
        onNodeWithText("Technik").performClick()
        type("Neue PIN festlegen", "4711")
        onAllNodesWithText("Anmelden")[1].performClick()
        onNodeWithText("Anfragen").performClick()
        heading("Anfragen")
        // Replacing the search text narrows the list to one reference, so later single-node
        // lookups like onNodeWithText find one card.
        fun only(reference: String) = onNode(hasSetTextAction() and hasText("Suche")).performTextReplacement(reference)
        fun stored(id: String) = store.loadOrders().first { it.id == id }

        only("R-c")
        onNodeWithText("Stornieren").performClick()
        // The first click opens the dialog and the last "Stornieren" node is its confirm button;
        // confirming without a reason shows NO_REASON and does not cancel.
        onAllNodesWithText("Stornieren").onLast().performClick()
        onNodeWithText(OrderFlow.NO_REASON).assertExists()
        type("Grund", "Kunde hat abgesagt")
        onAllNodesWithText("Stornieren").onLast().performClick()
        awaitText("Storniert")
        onNodeWithText("Stornierung des Auftrags c", substring = true).assertExists()
        // The cancel reason is kept as the note of the last log entry.
        assertEquals(OrderFlow.Events.CANCELLED to "Kunde hat abgesagt", stored("c").commerce.log.last().let { it.event to it.note })

        only("R-a")
        onNodeWithText("Kundenauftrag erfassen").performClick()
        onNodeWithText("Telefonisch").performClick()
        type("Bestätigung des Kunden", "Anruf Herr Muster, 10 Stück bestellt")
        onNodeWithText("Speichern").performClick()
        // The search still holds R-a, and the list shows no entries once the phoned-in order has
        // been saved.
        awaitText("Keine Vorgänge.")
        val phoned = stored("a")
        assertEquals(OrderStage.COMMISSIONED, OrderFlow.stage(phoned))
        // The note joins the chosen channel and the typed confirmation with ": ".
        assertEquals("Telefonisch: Anruf Herr Muster, 10 Stück bestellt", phoned.commerce.log.single { it.event == OrderFlow.Events.MANUAL_ORDER }.note)

        onNodeWithText("Aufträge").performClick()
        only("R-b")
        onNodeWithText(OrderStage.PRICE_APPROVAL.label).assertExists()
        onNodeWithText("Preisfreigabe des Kunden erfassen").performClick()
        onNodeWithText("Per E-Mail").performClick()
        type("Bestätigung des Kunden", "E-Mail vom 14.03.: neuer Preis freigegeben")
        onNodeWithText("Speichern").performClick()
        awaitText(OrderStage.COMMISSIONED.label)
        val approved = stored("b")
        // The approved price equals the released 12_000, not the commissioned 10_000.
        assertEquals(12_000L, approved.commerce.approvedPriceCents)
        assertEquals(OrderFlow.Events.PRICE_APPROVED to OrderStage.COMMISSIONED.label, approved.commerce.log.last().let { it.event to it.to })
        // The stored evidence gets a prefix that names the channel, unlike the log note of the
        // phoned-in order.
        assertEquals("Vom Betrieb erfasst (Per E-Mail): E-Mail vom 14.03.: neuer Preis freigegeben", approved.commerce.priceApprovalEvidence)
    }

    @Test
    fun technikOpensARequestInTheCheckReleasesItAndTheOrderGoesOnThroughProductionToShipping() = runComposeUiTest {
        val store = OfflineStore(dir)
        // A flat 3 mm plate as STEP, requested without a material.
        val file = stepPlate()
        val request = order("a", OrderStatus.REQUESTED).copy(fileName = file.name, localFilePath = file.path, material = "", thicknessMm = "3")
        // Both orders share the file; only a is commissioned, and the last assertion checks that b
        // was not approved along with it.
        store.saveOrders(listOf(request.copy(commerce = OrderCommerce(commissionedAt = 1L, commissionedGrossCents = 10_000_000L)), request.copy(id = "b")))
        technik(store)
        onNodeWithText("Aufträge").performClick()
        // onNodeWithText needs a single match, so only one card in Aufträge offers "Teil öffnen"
        // here.
        onNodeWithText("Teil öffnen").performScrollTo().performClick()
        heading("Prüfen")
        // The STEP's analysis (cad_report) has come in, so the board no longer moves under a click.
        awaitText("SelnoTraCADCore · ")
        // Opening the part records the order's id in the draft as pendingRequestId.
        assertEquals("a", store.loadDraft().pendingRequestId)
        onNodeWithText("4 · Fertigung").performClick()
        // The release gate is shut while the board has a Sperre, and says why.
        onNodeWithText("Technisch freigeben").performScrollTo().assertIsNotEnabled()
        onNodeWithText("Material ist unbekannt und muss bestätigt oder nachgetragen werden.", substring = true).assertExists()
        onNodeWithText("2 · Prüfung").performClick()
        correct("material", "S235JR")
        onNodeWithText("4 · Fertigung").performClick()
        // Clicking the button that was disabled now works, because correcting the material cleared
        // the block.
        onNodeWithText("Technisch freigeben").performScrollTo().performClick()
        awaitText("Technisch freigegeben: BS-TECH-")

        onNodeWithText("Aufträge").performClick()
        // The card's stage and its approval line.
        assertEquals(2, onAllNodesWithText("Technisch freigegeben").fetchSemanticsNodes().size)
        // Each click moves the order one status on, so the three clicks must run in this order to
        // end at shipped.
        listOf("In Produktion", "Versandbereit", "Versendet").forEach { onNodeWithText("Weiter: $it").performScrollTo().performClick() }
        onNodeWithText("ERP-CSV").performScrollTo().performClick()
        val shipped = store.loadOrders().single { it.id == "a" }
        assertEquals(OrderStatus.SHIPPED, shipped.status)
        assertTrue(shipped.technicalProtocolId.startsWith("BS-TECH-"))
        // The released order stores the hash of the STEP file as it was at release.
        assertEquals(TechnicalProtocol.fileSha256(file.path), shipped.approvedFileSha256)
        assertTrue(shipped.commerce.releasedGrossCents > 0)
        assertTrue(shipped.commerce.log.any { it.event == OrderFlow.Events.TECHNICAL_RELEASE && it.to == "Technisch freigegeben" })
        // The release saved its protocol under its id; the ERP-CSV came after.
        assertEquals("${shipped.technicalProtocolId}.txt", savedTexts.first().first)
        // The CSV row carries the approval flag followed by the protocol id.
        assertTrue(savedTexts.last().second.contains(";\"JA\";\"${shipped.technicalProtocolId}\";"))
        assertFalse(store.loadOrders().single { it.id == "b" }.technicallyApproved)
    }

    @Test
    fun afterTwoReleasesTheDashboardsMachineLoadCountsTheirMinutesAndTheJobTicketShowsThem() = runComposeUiTest {
        val store = OfflineStore(dir)
        // One brake and one laser are stored, so the release can assign the laser and the
        // dashboard lists both machines.
        store.saveMachines(listOf(
            MachineProfile("LVD", "Easy-Form 135/30", 150, 3050, toolingSystem = "LVD"),
            MachineProfile("LVD", "Phoenix FL-3015", 0, 3000, kind = MachineKind.LASER, laserPowerKw = 6.0, maxThicknessMm = 20.0),
        ))
        // The releasable flat 3 mm STEP plate, requested twice without a material; Technik enters it on the board before each release.
        val file = stepPlate()
        // cutMinutes starts at 0, so the minutes on the dashboard and the ticket come from the
        // release, not from the stored order.
        val request = order("a", OrderStatus.REQUESTED, 1L).copy(fileName = file.name, localFilePath = file.path, material = "", thicknessMm = "3", cutMinutes = 0.0)
        store.saveOrders(listOf(request, request.copy(id = "b", reference = "R-b")))
        technik(store)
        // Both orders go through the same open, correct and release path, each found by its
        // reference.
        for (reference in listOf("R-a", "R-b")) {
            onNodeWithText("Aufträge").performClick()
            onNode(hasSetTextAction() and hasText("Suche")).performTextReplacement(reference)
            onNodeWithText("Teil öffnen").performScrollTo().performClick()
            heading("Prüfen")
            awaitText("SelnoTraCADCore · ")
            onNodeWithText("2 · Prüfung").performClick()
            correct("material", "S235JR")
            onNodeWithText("4 · Fertigung").performClick()
            onNodeWithText("Technisch freigeben").performScrollTo().performClick()
            awaitText("Technisch freigegeben: BS-TECH-")
        }
        // Each release keeps the price's laser and minutes, and no brake for a flat part. Each plate takes 0,7 min cutting and 8,0 min
        // setup on the laser (2 × 8,7 min = 17 min, 3 % of a 480 min shift); being flat, neither loads the brake.
        onAllNodesWithText("Übersicht").onFirst().performClick()
        onNodeWithText("LVD Phoenix FL-3015: 17 min · 3 % einer Schicht · 2 Aufträge").assertExists()
        onNodeWithText("LVD Easy-Form 135/30: 0,0 min · 0 % einer Schicht · 0 Aufträge").assertExists()
        onNodeWithText("Aufträge").performClick()
        onNode(hasSetTextAction() and hasText("Suche")).performTextReplacement("R-a")
        onNodeWithText("Auftragsblatt").performScrollTo().performClick()
        // The job ticket is saved under a name built from the order id.
        val ticket = savedTexts.single { it.first == "Auftragsblatt_a.txt" }.second
        listOf("Laser: LVD Phoenix FL-3015", "Kantpresse: -", "Schneiden: 0,7 min", "Kanten: 0,0 min", "Rüsten: 8,0 min")
            .forEach { assertTrue(it in ticket, ticket) }
        // The ERP-CSV and the SAP IDoc name no brake for the flat order either.
        onNodeWithText("ERP-CSV").performScrollTo().performClick()
        // The brake column between the laser name and the 0,7 min cutting time is empty.
        assertTrue(";\"LVD Phoenix FL-3015\";\"\";\"0,7\";" in savedTexts.last().second, savedTexts.last().second)
        assertTrue(OrderErpExporter.sapOrdersIdoc(store.loadOrders().single { it.id == "a" }).contains("Kant -\n"))
    }

    /**
     * A request for the plate without holes, its brake and two tools stored as SETTINGS stores them, opened in CHECK: Technik
     * corrects thickness, angle, radius and k-factor on the board, settles its questions, and on step 4 chooses the brake and
     * the tool whose die fits 2 mm.
     */
    private fun ComposeUiTest.bentRequestOnStep4(store: OfflineStore) {
        // A single brake is stored, so it is the only brake offered on step 4.
        store.saveMachines(listOf(MachineProfile("LVD", "Easy-Form 135/30", 150, 3050, toolingSystem = "LVD")))
        // Tools are built with the given radius and die width; the other arguments are the same
        // for both tools.
        fun tool(name: String, radius: Double, die: Double) = ToolSetup(name, radius, die, 100.0, 3000, true, toolingSystem = "LVD", equipmentOrigin = "SHOP_CONFIGURED")
        store.saveTools(listOf(tool("LVD R2 V16", 2.0, 16.0), tool("LVD R3 V24", 3.0, 24.0)))
        val part = plate(holes = false)
        store.saveOrders(listOf(order("a", OrderStatus.REQUESTED).copy(fileName = part.name, localFilePath = part.localPath,
            commerce = OrderCommerce(commissionedAt = 1L, commissionedGrossCents = 10_000_000L))))
        technik(store)
        onNodeWithText("Aufträge").performClick()
        onNodeWithText("Teil öffnen").performScrollTo().performClick()
        heading("Prüfen")
        // Each correction goes through the board editor, in this order, before the open questions
        // are confirmed.
        listOf("thicknessMm" to "2", "bendAnglesDeg" to "90", "bendRadiusMm" to "2", "kFactor" to "0.33").forEach { (field, value) -> correct(field, value) }
        // Each click confirms the first remaining question, whose button then goes away, so three
        // clicks settle three questions.
        repeat(3) { onAllNodesWithText("Rückfrage als geklärt bestätigen", substring = true).onFirst().performScrollTo().performClick() }
        onNodeWithText("4 · Fertigung").performScrollTo().performClick()
        // Release stays blocked until a brake and a tool are chosen.
        onNodeWithText("Technisch freigeben").performScrollTo().assertIsNotEnabled()
        onNodeWithText("LVD Easy-Form 135/30").performScrollTo().performClick()
        onNodeWithText("LVD R2 V16").performScrollTo().performClick()
        // The tool check passes and records the tool as picked by the user.
        awaitText("PASS · Werkzeugherkunft: Vom Benutzer gewählt")
    }

    @Test
    fun aBentPlateWithBrakeAndToolChosenOnStep4IsReleasedAndItsJobTicketNamesTheBrakeAndItsMinutes() = runComposeUiTest {
        val store = OfflineStore(dir)
        bentRequestOnStep4(store)
        onNodeWithText("Technisch freigeben").performScrollTo().performClick()
        awaitText("Technisch freigegeben: BS-TECH-")
        onNodeWithText("Aufträge").performClick()
        listOf("In Produktion", "Versandbereit", "Versendet").forEach { onNodeWithText("Weiter: $it").performScrollTo().performClick() }
        onNodeWithText("Auftragsblatt").performScrollTo().performClick()
        val shipped = store.loadOrders().single()
        assertEquals(OrderStatus.SHIPPED, shipped.status)
        assertEquals("LVD R2 V16", shipped.approvedToolLabel)
        assertTrue(shipped.bendMinutes > 0)
        val ticket = savedTexts.single { it.first == "Auftragsblatt_a.txt" }.second
        // Locale.GERMANY formats the minutes with a decimal comma, as the ticket prints them.
        listOf("Kantpresse: LVD Easy-Form 135/30", "Kanten: ${String.format(Locale.GERMANY, "%.1f", shipped.bendMinutes)} min").forEach { assertTrue(it in ticket, ticket) }
        onNodeWithText("ERP-CSV").performScrollTo().performClick()
        assertTrue(";\"LVD Easy-Form 135/30\";" in savedTexts.last().second, savedTexts.last().second)
        assertTrue(OrderErpExporter.sapOrdersIdoc(shipped).contains("Kant LVD Easy-Form 135/30\n"))
    }

    @Test
    fun aPreBendConfirmedOnStep4IsInTheProtocolSavedAtTheReleaseAndAnotherToolAsksForItAgain() = runComposeUiTest {
        val store = OfflineStore(dir)
        bentRequestOnStep4(store)
        // The first toggle on step 4 switches the special procedure on; the protocol below names
        // it as pre-bending.
        onAllNodes(isToggleable())[0].performScrollTo().performClick()
        onNodeWithText("Sonderverfahren fachlich bestätigen").performScrollTo().performClick()
        awaitText("Sonderverfahren fachlich bestätigt")
        onNodeWithText("LVD R3 V24").performScrollTo().performClick()
        // Changing the tool makes the confirmation button appear again.
        onNodeWithText("Sonderverfahren fachlich bestätigen").performScrollTo().assertExists()
        onNodeWithText("LVD R2 V16").performScrollTo().performClick()
        // Going back to the first tool still needs a fresh confirmation before release.
        onNodeWithText("Sonderverfahren fachlich bestätigen").performScrollTo().performClick()
        onNodeWithText("Technisch freigeben").performScrollTo().performClick()
        awaitText("Technisch freigegeben: BS-TECH-")
        val id = store.loadOrders().single().technicalProtocolId
        val protocol = savedTexts.single { it.first == "$id.txt" }.second
        listOf("Vorgangs-ID: $id", "Sonderverfahren: Vorbiegen", "Sonderverfahren fachlich bestätigt: JA").forEach { assertTrue(it in protocol, protocol) }
        // Neither the protocol saved at the release nor the one the order's card saves has an indented line.
        onNodeWithText("Aufträge").performClick()
        onNodeWithText("Protokoll").performScrollTo().performClick()
        val saved = savedTexts.filter { it.first == "$id.txt" }.map { it.second }
        // Two saves under the same name: one at release and one from the card's "Protokoll"
        // button.
        assertEquals(2, saved.size)
        saved.forEach { text -> assertTrue(text.lines().none { it.startsWith(" ") }, text) }
    }

    @Test
    fun anAngleCorrectedOnTheBoardGivesThePlateItsHoleCheckItsFoldAndItsExports() = runComposeUiTest {
        val store = OfflineStore(dir)
        // The stored draft provides material, thickness and quantity, so the board only needs the
        // angle and radius corrected.
        store.saveDraft(QuoteDraft(material = "S235JR", thicknessMm = "2", quantity = "1", bendRadiusMm = "2"))
        technik(store)
        asset.value = plate()
        heading("Prüfen")
        correct("bendAnglesDeg", "90")
        correct("bendRadiusMm", "2")
        onNodeWithText("4 · Fertigung").performScrollTo().performClick()
        // The holes' edges lie 3 mm from the bend line, and the check on step 4 reports this as
        // FAIL.
        awaitText("FAIL · Bohrung zur Biegung: Kleinster Abstand Bohrung–Biegelinie")
        val draft = store.loadDraft()
        // The stored draft, with the first brake and the suggested tool, is planned into steps,
        // and the mesh from all of them must contain a bend face.
        val steps = BendSequencePlanner.plan(draft, CatalogFit.brakes(draft).first(), CatalogFit.suggestedTool(draft))
        assertTrue(BendSolidBuilder.withMesh(draft, steps, steps.size, emptyList(), preferCad = true).faces.any { it.bend })
        // QUOTE's export buttons (open to the office only, which stays behind the licence gate here) build from this draft and the imported analysis.
        assertTrue(ReconstructionStepExporter.exportForOffice(draft, asset.value!!.geometry).step!!.contains("ISO-10303-21"))
        assertTrue(FlatPatternDxfExporter.buildBest(draft, asset.value!!.geometry)!!.contains("BEND"))
    }

    @Test
    fun aNewFileStartsWithItsOwnBendValuesNotTheLastPartsCorrection() = runComposeUiTest {
        val store = OfflineStore(dir)
        store.saveDraft(QuoteDraft(material = "S235JR", thicknessMm = "2", quantity = "1", bendRadiusMm = "2"))
        technik(store)
        asset.value = plate()
        heading("Prüfen")
        correct("bendAnglesDeg", "120")
        // The correction is written to the stored draft before the next file is loaded.
        waitUntil(timeoutMillis = 5_000) { store.loadDraft().bendAngleDeg == "120" }
        // The values applyImport gives a blank draft for a file are the file's own bend values,
        // which each newly loaded draft must match.
        fun ownValues(next: ImportedAsset) = QuotePipeline.applyImport(QuoteDraft(), next).let { listOf(it.bendAngleDeg, it.bendAnglesDeg, it.bendRadiusMm) }
        onNodeWithText("Datei laden").performClick()
        onNodeWithText("U-Profil (DXF)").performClick()
        waitUntil(timeoutMillis = 10_000) { store.loadDraft().fileName == GoldenDxf.FILE_NAME }
        val sample = store.loadDraft()
        assertEquals(ownValues(asset.value!!), listOf(sample.bendAngleDeg, sample.bendAnglesDeg, sample.bendRadiusMm))
        // A copy under a new name, so the change of fileName shows that the second file was taken
        // over.
        asset.value = plate().copy(name = "platte2.dxf", localPath = File(dir, "platte.dxf").copyTo(File(dir, "platte2.dxf")).path)
        waitUntil(timeoutMillis = 10_000) { store.loadDraft().fileName == "platte2.dxf" }
        val second = store.loadDraft()
        assertEquals(ownValues(asset.value!!), listOf(second.bendAngleDeg, second.bendAnglesDeg, second.bendRadiusMm))
        // The 120° correction of the earlier part must not be carried over.
        assertFalse("120" in second.bendAnglesDeg)
    }

    @Test
    fun aCountersunkStepHoleIsReviewedAndAPlainStepPlateHasNoReview() = runComposeUiTest {
        val store = OfflineStore(dir)
        store.saveDraft(QuoteDraft(material = "S235JR", quantity = "1"))
        technik(store)
        // A 120 × 80 × 3 plate with two Ø6 holes; the left one gets a 90° cone to a Ø9 mouth on the top face.
        fun step(name: String, sunk: Boolean): ImportedAsset {
            // Two holes with radius 3 at x 30 and x 90 on a 120 × 80 plate of 3 mm thickness.
            val flat = SheetSolid.Flat(listOf(SheetSolid.V2(0.0, 0.0), SheetSolid.V2(120.0, 0.0), SheetSolid.V2(120.0, 80.0), SheetSolid.V2(0.0, 80.0)),
                3.0, 0.33, holes = listOf(SheetSolid.Hole(30.0, 40.0, 3.0), SheetSolid.Hole(90.0, 40.0, 3.0)))
            val text = (SheetSolid.build(flat) as SheetSolid.Result.Ok).step
            val cone = "#9001=CARTESIAN_POINT('',(30.,40.,3.));\n#9002=DIRECTION('',(0.,0.,-1.));\n#9003=DIRECTION('',(1.,0.,0.));\n" +
                "#9004=AXIS2_PLACEMENT_3D('',#9001,#9002,#9003);\n#9005=CONICAL_SURFACE('',#9004,4.5,45.);\n" +
                "#9006=DIRECTION('',(0.,0.,1.));\n#9007=AXIS2_PLACEMENT_3D('',#9001,#9006,#9003);\n#9008=CIRCLE('',#9007,4.5);\n"
            // For the sunk variant, the cone entities are inserted before the last ENDSEC so that
            // they land inside the data section of the STEP text.
            val file = File(dir, name).apply { writeText(if (sunk) text.substringBeforeLast("ENDSEC;") + cone + "ENDSEC;" + text.substringAfterLast("ENDSEC;") else text) }
            return ImportedAsset(file.name, file.path, "model/step", file.length(), CadAnalyzer.analyzeAsync(file))
        }
        asset.value = step("gesenkt.step", sunk = true)
        heading("Prüfen")
        onNodeWithText("3 · Maße").performClick()
        onNodeWithText("Senkung fachlich bestätigen").performScrollTo().assertExists()
        // The geometry yields exactly one countersink candidate, the left hole.
        assertEquals(1, CountersinkProduction.candidates(asset.value!!.geometry!!.modelFeatures).size)
        onNodeWithText("H3 · Durchgang Ø6 / Mund Ø9").performScrollTo().assertExists()
        // Only one toggle exists on step 3 here, and clicking it opens the confirmation form.
        onNode(isToggleable()).performScrollTo().performClick()
        onNodeWithText("Seite B").performScrollTo().performClick()
        onNodeWithText("Taktzeit pro Stück in Sekunden").performScrollTo().performTextReplacement("20")
        onNodeWithText("Betrieblicher Erfahrungswert / Arbeitsplan").performScrollTo().performTextReplacement("AP 3")
        onNodeWithText("Bearbeiter").performScrollTo().performTextReplacement("Meier")
        onNodeWithText("Senkung bestätigen und im Projekt speichern").performScrollTo().performClick()
        waitUntil(timeoutMillis = 5_000) { store.loadDraft().countersinkConfirmations.isNotEmpty() }
        // The chosen side is stored as SIDE_B.
        assertEquals("SIDE_B", store.loadDraft().countersinkConfirmations.single().side)
        onNodeWithText("✓ Seite B").performScrollTo().assertExists()
        asset.value = step("eben.step", sunk = false)
        waitUntil(timeoutMillis = 10_000) { store.loadDraft().fileName == "eben.step" }
        // Waits for the new file to settle before checking that the countersink review is gone.
        waitForIdle()
        onNodeWithText("Senkung fachlich bestätigen").assertDoesNotExist()
        // The plain plate still reads as two round holes.
        assertEquals(2, asset.value!!.geometry!!.modelFeatures.count { it.kind == "ROUND_HOLE" })
    }

    @Test
    fun theCostDriverCsvIsSavedWithThePartsFigures() = runComposeUiTest {
        val store = OfflineStore(dir)
        store.saveDraft(QuoteDraft(material = "S235JR", thicknessMm = "2", quantity = "1"))
        technik(store)
        asset.value = plate()
        heading("Prüfen")
        // The headline computed from the stored draft must be what the screen shows.
        onNodeWithText(CostDriverSheet.headline(store.loadDraft())).assertExists()
        onNodeWithText("Kostentreiber als CSV speichern").performClick()
        val (name, csv) = savedTexts.last()
        // The CSV name is the file's base name with a suffix.
        assertEquals("platte_kostentreiber.csv", name)
        // The outer size uses the plate's 300 × 150 and the draft's 2 mm thickness.
        assertTrue(csv.contains("Datei;platte.dxf") && csv.contains("Außenmaß;L 300 × B 150 × H 2 mm"), csv)
    }

    @Test
    fun aBentStepWithoutItsOwnUnfoldingTakesItsCompanionDxfOnceTechnikConfirmsIt() = runComposeUiTest {
        val store = OfflineStore(dir)
        technik(store)
        val folder = File(dir, "step").apply { mkdirs() }
        // The DXF sits beside the STEP in the same folder.
        File(folder, GoldenDxf.FILE_NAME).writeText(GoldenDxf.content)
        val step = File(folder, GoldenStep.FILE_NAME).apply { writeText(GoldenStep.content) }
        asset.value = ImportedAsset(step.name, step.path, "model/step", step.length(), CadAnalyzer.analyzeAsync(step))
        heading("Prüfen")
        awaitText("Separate DXF-Fertigungsgrundlage muss durch einen Mitarbeiter bestätigt werden")
        // Chain and directions as Technik gives them on the board and in step 3.
        suspend fun exported() = ReconstructionStepExporter.export(reopened(store).copy(flangeChainMm = "20;30;50", bendDirections = "+;+"))
        // The reason text starts with the block constant, followed by a space.
        assertEquals(ReconstructionStepExporter.BLOCKED_SEPARATE_DXF_UNCONFIRMED, exported().reason!!.substringBefore(' '))
        onNodeWithText("Separate DXF als Fertigungsgrundlage bestätigen").performScrollTo().performClick()
        awaitText("Separate DXF als Fertigungsgrundlage bestätigt")
        assertEquals(0, onAllNodesWithText("Separate DXF-Fertigungsgrundlage muss", substring = true).fetchSemanticsNodes().size)
        // After the confirmation, the same export produces STEP text.
        assertTrue(exported().step!!.contains("ISO-10303-21"))
    }

    @Test
    fun technikAnswersTheUnitsQuestionOfAUnitlessDxfAndThePriceMayBind() = runComposeUiTest {
        val store = OfflineStore(dir)
        store.saveDraft(QuoteDraft(material = "S235JR", thicknessMm = "2", quantity = "1"))
        technik(store)
        asset.value = plate(units = false)
        heading("Prüfen")
        awaitText("Sind die Maße der DXF Millimeter?")
        // Computes the price from the reopened draft with the stored pricing, machines and tools,
        // and returns the reason of the first result.
        suspend fun priceReason() = QuoteCalculator.calculate(reopened(store), store.loadPricing(), store.loadMachines(), store.loadTools()).first.reason
        assertTrue(priceReason().contains("DXF-Einheit nicht bestätigt"))
        onNodeWithText("Maße sind Millimeter").performScrollTo().performClick()
        awaitText("DXF-Maße als Millimeter bestätigt")
        assertEquals(0, onAllNodesWithText("Sind die Maße der DXF Millimeter?", substring = true).fetchSemanticsNodes().size)
        // The answer is stored, so a restarted draft keeps CONFIRMED_USER.
        assertEquals(DxfUnits.CONFIRMED_USER, reopened(store).dxfUnitStatus)
        assertFalse(priceReason().contains("DXF-Einheit"))
    }

    @Test
    fun aPartsListEntryOpensWithItsQuantityMaterialAndThickness() = runComposeUiTest {
        val store = OfflineStore(dir)
        store.saveDraft(QuoteDraft(material = "S235JR", thicknessMm = "2", quantity = "1"))
        technik(store)
        val lines = BomImport.parse("Pos;Bauteil;Menge;Werkstoff;Dicke\n1;winkel;4;S235JR;2\n2;platte;10;1.4301;3\n3;lasche;2;S235JR;2\n")
        // The second parts-list line replaces the stored draft's quantity, material and thickness
        // with its own.
        asset.value = plate().copy(bomLine = lines[1])
        heading("Prüfen")
        val draft = store.loadDraft()
        assertEquals(listOf("10", "1.4301", "3"), listOf(draft.quantity, draft.material, draft.thicknessMm))
    }

    @Test
    fun technikIsLockedOutAfterFiveWrongPins() = runComposeUiTest {
        val store = OfflineStore(dir)
        store.setOwnerPin("4711")
        app(store)
        onNodeWithText("Technik").performClick()
        // Each wrong PIN must show its message before the next one is tried.
        repeat(5) {
            type("PIN", "0000")
            onAllNodesWithText("Anmelden")[1].performClick()
            awaitText("Die PIN stimmt nicht.")
        }
        // The fifth wrong PIN locks the area: now even the right one is turned away.
        type("PIN", "4711")
        onAllNodesWithText("Anmelden")[1].performClick()
        awaitText("Zu viele Fehlversuche")
        onNodeWithText("Einstellungen").assertDoesNotExist()
        // The lock is stored with an expiry time that is still in the future.
        assertTrue(store.ownerPinLockedUntil() > System.currentTimeMillis())
    }

    @Test
    fun signingOutClosesTheOpenAddOnsSoTheNextSignInStartsOnTheOverview() = runDesktopComposeUiTest(1400, 2000) {
        val store = OfflineStore(dir)
        technik(store)
        onNodeWithText("Zusatzleistungen").performClick()
        // The add-ons view is open when the user signs out.
        awaitText("Eigene Leistung anlegen")
        onNodeWithText("Abmelden").performClick()
        onNodeWithText("Technik").performClick()
        type("PIN", "4711")
        onAllNodesWithText("Anmelden")[1].performClick()
        heading("Übersicht")
        // The add-ons view is gone after signing in again.
        onNodeWithText("Eigene Leistung anlegen").assertDoesNotExist()
    }

    @Test
    fun technikSignInAtTheShopServerStandInIsRefusedOnThisUnlicensedDevice() = runComposeUiTest {
        ShopServerProcess().use { server ->
            val store = OfflineStore(dir)
            // The server address is stored before Technik signs in, so the Options screen has a
            // server to log in to.
            store.saveNextLayer(NextLayerConfig(serverUrl = server.url))
            technik(store)
            onNodeWithText("Optionen").performClick()
            type("Server-Benutzer", "chef")
            type("Server-Passwort", "falsch")
            onNodeWithText("Am Shop-Server anmelden").performClick()
            // The wrong server password comes back as an HTTP 401 message.
            awaitText("QA-Serverfehler HTTP 401")
            type("Server-Passwort", "geheim123")
            onNodeWithText("Am Shop-Server anmelden").performClick()
            // The stand-in takes the login, the device's licence does not: it is signed out again.
            awaitText("Keine gültige Freigabe für dieses Gerät.")
            // After the licence refusal only the sign-in button remains.
            onNodeWithText("Vom Shop-Server abmelden").assertDoesNotExist()
            onNodeWithText("Am Shop-Server anmelden").assertExists()
        }
    }

    @Test
    fun theLegalTextsAreReadInTheOptions() = runComposeUiTest {
        val store = OfflineStore(dir)
        // The company name stored here is the one the Impressum shows below the heading.
        store.saveCompany(store.loadCompany().copy(name = "Blech GmbH"))
        technik(store)
        onNodeWithText("Optionen").performClick()
        onNodeWithText("Nutzungsbedingungen").performScrollTo().performClick()
        awaitText("Nutzungsbedingungen – ENTWURF")
        onNodeWithText("Datenschutz").performScrollTo().performClick()
        awaitText("Datenschutz – ENTWURF")
        onNodeWithText("Impressum").performScrollTo().performClick()
        awaitText("Impressum\n\nBlech GmbH")
    }

    @Test
    fun anInvitationFromTheMailIsAcceptedInTheOptionsAndFillsTheServerLogin() = runComposeUiTest {
        ShopServerProcess().use { server ->
            server.api.inviteManagedUser(server.api.login("chef", "geheim123"), "neu@example.com", "EMPLOYEE")
            // The invitation link is read from the mail's line with that prefix, taking the text
            // after ": ".
            val link = server.mailTo("neu@example.com").lines().first { it.startsWith("Einladungslink: ") }.substringAfter(": ")
            val store = OfflineStore(dir)
            store.saveNextLayer(NextLayerConfig(serverUrl = server.url))
            technik(store)
            onNodeWithText("Optionen").performClick()
            type("Einladungslink", link)
            type("Neuer Benutzername", "neu")
            type("Neues Server-Passwort", "passwort1")
            type("Server-Passwort wiederholen", "passwort1")
            onNodeWithText("Einladung annehmen").performScrollTo().performClick()
            awaitText("Einladung angenommen.")
            // Accepting the invitation writes the new user name into the server login field.
            onNode(hasSetTextAction() and hasText("Server-Benutzer")).assertTextContains("neu")
            // The new account gets the role it was invited with.
            assertEquals("EMPLOYEE", server.api.login("neu", "passwort1").role)
        }
    }

    @Test
    fun themeAndLanguageSwitchAndAreStored() = runComposeUiTest {
        val store = OfflineStore(dir)
        store.saveLanguage(AppLanguage.DE)
        app(store)
        onNodeWithText("Dunkles Design").performClick()
        onNodeWithText("Helles Design").assertExists()
        assertTrue(store.loadDarkMode())
        // The dark flag is global, which is why resetSharedState clears it.
        assertTrue(LicenseGateColors.dark)

        onNodeWithText("Sprache: Deutsch").performClick()
        onNodeWithText("English").performClick()
        onNodeWithText("Password").assertExists()
        assertEquals(AppLanguage.EN, store.loadLanguage())
        // The switch updates both the stored language and I18n's global code.
        assertEquals("en", I18n.currentCode)
        // Behind the sign-in the sidebar and the dashboard are English too; French falls back to English.
        onNodeWithText("Engineering").performClick()
        type("Set a new PIN", "4711")
        onAllNodesWithText("Sign in")[1].performClick()
        heading("Overview")
        onNode(hasText("Technical review") and hasText("0")).assertExists()
        onNodeWithText("Settings").assertExists()
        onNodeWithText("Language: English").performClick()
        onNodeWithText("Français").performScrollTo().performClick()
        // With French chosen, the heading still reads "Overview".
        heading("Overview")
        onNodeWithText("Language: Français").performClick()
        onNodeWithText("Deutsch").performClick()
        heading("Übersicht")
        onNodeWithText("Einstellungen").assertExists()
        onNodeWithText("Sprache: Deutsch").performClick()
        onNodeWithText("العربية").performScrollTo().performClick()
        // Arabic switches the global layout direction to right-to-left.
        assertTrue(LanguageDirection.rtl.value)
    }

    /**
     * Language, layout direction and gate colours live outside the composition; resetting them
     * keeps one test's switches from reaching the next.
     */
    @AfterEach
    fun resetSharedState() {
        I18n.setLanguage("de")
        LanguageDirection.set("de")
        LicenseGateColors.dark = false
    }

    @Test
    fun aCustomerLicenceOffersOnlyTheCustomerArea() = runComposeUiTest {
        val store = OfflineStore(dir)
        // The stored mode is OWNER, yet the customer licence offers only the customer area.
        store.saveMode(UserMode.OWNER)
        app(store, customerLicense = true)
        onNodeWithText("Kunde").assertExists()
        onNodeWithText("Technik").assertDoesNotExist()
        assertFalse(onAllNodesWithText("Büro").fetchSemanticsNodes().isNotEmpty())
    }

    /**
     * withPassword returns a Result; getOrThrow fails the instance's construction if the password
     * is refused.
     */
    private val kunde = AppAuth.withPassword(
        AppUser("K-1", "kunde", "", "", AppUserRole.CUSTOMER, "Muster GmbH", email = "kunde@example.com"), "geheim123",
    ).getOrThrow()

    /** DASHBOARD, QUOTE and ORDERS on one root state, as SelnoTraApp joins them (a customer's sign-in stops at the licence gate here). */
    @Composable
    private fun Screens(s: AppRootState, screen: AppScreen, customerLicense: Boolean = false) = when (screen) {
        // Quote edits go through quoteDraftChanged, and a placed order reloads the orders from the
        // store so the ORDERS screen shows it.
        AppScreen.QUOTE -> QuoteScreen(
            s.draft.value, { quoteDraftChanged(s, it) }, s.store, s.mode.value, { _, _ -> }, { _, _ -> },
            onComposeMail = { _, _, _ -> }, onCapturePhoto = {}, qaServer = s.qaServer, qaSession = s.qaSession.value,
            onOrdered = { s.orders.value = s.store.loadOrders() },
        )
        AppScreen.ORDERS -> OrdersScreen(
            s.store, s.orders, s.mode.value, s.user.value, DesktopOrderScope.ALL, "Betrieb", s.qaServer, s.qaSession,
            s.orderSyncLock, s.orderFlowBaseline, s.serverMessage, { _, _ -> }, { _, _ -> }, { _, _, _ -> },
            { _, _, _, _ -> null }, { _, _, _, _ -> }, { _, _ -> },
        )
        else -> Dashboard(s, customerLicense)
    }

    /**
     * Returns the AppRootState made in the first composition, so a test can set its states
     * directly; the !! relies on setContent having composed once.
     */
    private fun ComposeUiTest.root(store: OfflineStore, screen: MutableState<AppScreen>, customerLicense: Boolean = false): AppRootState {
        var root: AppRootState? = null
        setContent {
            val scope = rememberCoroutineScope()
            val s = remember { AppRootState(store, scope, customerLicense).also { root = it } }
            Screens(s, screen.value, customerLicense)
        }
        return root!!
    }

    /** What LocalLogin does once a customer's password is accepted. */
    private fun customerSignsIn(s: AppRootState, user: AppUser) {
        s.mode.value = UserMode.CUSTOMER
        s.user.value = user
        customerSignedIn(s, user)
    }

    @Test
    fun theShopsDraftBelongsToTheCustomerItNamesLast() = runComposeUiTest {
        val store = OfflineStore(dir)
        store.saveUsers(listOf(kunde, AppUser("K-2", "beispiel", "", "", AppUserRole.CUSTOMER, "Beispiel AG", email = "einkauf@beispiel.test")))
        store.saveMode(UserMode.EMPLOYEE)
        root(store, mutableStateOf(AppScreen.QUOTE))
        type("Firma", "Muster GmbH")
        // The company names the first customer, so the draft belongs to that customer.
        assertEquals("K-1", store.loadDraft().ownerUserId)
        type("E-Mail", "einkauf@beispiel.test")
        // The e-mail then names the second customer, and the owner follows the later field.
        assertEquals("K-2", store.loadDraft().ownerUserId)
    }

    @Test
    fun aSignedInCustomersOrderIsTheirsAndShowsInTheirOrdersWithItsServerStatus() = runComposeUiTest {
        ShopServerProcess().use { server ->
            val store = OfflineStore(dir)
            store.saveNextLayer(NextLayerConfig(serverUrl = server.url))
            store.saveUsers(listOf(kunde))
            // A plate to be cut only at the shop's confirmed prices: a part the customer may order directly (QuoteSendPolicy).
            store.saveDraft(QuotePipeline.applyImport(QuoteDraft(), bindingPlate(dir, store)).copy(
                material = "S235JR", thicknessMm = "2", quantity = "1", processScope = ProcessScope.CUT))
            val screen = mutableStateOf(AppScreen.QUOTE)
            val s = root(store, screen)
            // Sign-in and server session are set together on the UI side before the draft is
            // checked.
            runOnIdle {
                customerSignsIn(s, kunde)
                s.qaSession.value = server.api.login("kunde", "geheim123")
            }
            assertEquals(listOf("K-1", "Muster GmbH", "kunde@example.com"), store.loadDraft().let { listOf(it.ownerUserId, it.customerCompany, it.customerEmail) })
            onNodeWithText("Bestellen").performScrollTo().performClick()
            onNodeWithText("Ich bestelle zu diesen Bedingungen.").performScrollTo().performClick()
            onNodeWithText(OrderConfirmationTexts.ORDER_BUTTON).performScrollTo().performClick()
            // The order is placed locally and then sent; SYNCED shows the server took it.
            waitUntil(timeoutMillis = 10_000) { store.loadOrders().any { it.syncStatus == "SYNCED" } }
            assertEquals("K-1", store.loadOrders().single().ownerUserId)
            screen.value = AppScreen.ORDERS
            awaitText("Beim Betrieb eingegangen")
            onNodeWithText(store.loadOrders().single().id).assertExists()
        }
    }

    @Test
    fun aStatusChangeAndTheShopsReplyReachTheCustomersNotices() = runComposeUiTest {
        val store = OfflineStore(dir)
        store.saveUsers(listOf(kunde))
        store.saveOrders(listOf(order("a", OrderStatus.RELEASED).copy(
            technicallyApproved = true, ownerUserId = kunde.id,
            commerce = OrderCommerce(commissionedAt = 1_000L, commissionedGrossCents = 10_000L, commissionedPriceBinding = true),
        )))
        val screen = mutableStateOf(AppScreen.ORDERS)
        val s = root(store, screen)
        runOnIdle { s.mode.value = UserMode.OWNER }
        // The status change and the reply each create one notice for the customer, so two are
        // expected.
        onNodeWithText("Weiter: In Produktion").performScrollTo().performClick()
        onNodeWithText("Antworten").performScrollTo().performClick()
        onAllNodes(hasSetTextAction()).onLast().performTextInput("Material nicht verfügbar")
        onNodeWithText("Speichern").performClick()
        waitForIdle()
        assertEquals(listOf(kunde.id, kunde.id), store.loadNotices().map { it.ownerUserId })
        runOnIdle { customerSignsIn(s, kunde); screen.value = AppScreen.DASHBOARD }
        awaitText("Meldungen")
        onNodeWithText("Material nicht verfügbar", substring = true).assertExists()
        // The newest notice is shown and the other is counted as earlier.
        onNodeWithText("1 frühere Meldungen").assertExists()
    }

    @Test
    fun aCustomerDeletesTheirAccountWithTheirPasswordAndTheirLaterOrdersAreAnonymised() = runComposeUiTest {
        val store = OfflineStore(dir)
        // A second account with the same password but another id and user name, which must
        // survive.
        store.saveUsers(listOf(kunde, kunde.copy(id = "K-2", username = "andere")))
        store.saveOrders(listOf(
            order("open", OrderStatus.REQUESTED).copy(ownerUserId = kunde.id),
            order("done", OrderStatus.SHIPPED, 1L).copy(ownerUserId = kunde.id),
            order("other", OrderStatus.REQUESTED).copy(ownerUserId = "K-2"),
        ))
        // One notice for each customer, so the deletion can be seen removing only its own.
        store.saveNotices(listOf(ShopNotice("N-1", "done", kunde.id, "Versendet", "", 1L), ShopNotice("N-2", "other", "K-2", "Anfrage", "", 1L)))
        var root: AppRootState? = null
        setContent {
            val scope = rememberCoroutineScope()
            // The customer is signed in before the first frame, and Options is shown only while a
            // user is set.
            val s = remember { AppRootState(store, scope, false).also { root = it; customerSignsIn(it, kunde) } }
            if (s.user.value != null) Options(s)
        }
        type("Passwort zum Löschen", "falsch")
        onAllNodesWithText("Konto löschen").onLast().performScrollTo().performClick()
        awaitText("Das bisherige Passwort stimmt nicht.")
        // The wrong password leaves both accounts in place.
        assertEquals(2, store.loadUsers().size)
        type("Passwort zum Löschen", "geheim123")
        onAllNodesWithText("Konto löschen").onLast().performScrollTo().performClick()
        waitForIdle()
        assertEquals(null, root!!.user.value)
        assertEquals(listOf("K-2"), store.loadUsers().map { it.id })
        // The open order of the deleted customer is removed, the shipped one is renamed, and the
        // other customer's order is unchanged.
        assertEquals(listOf("done" to "Gelöschtes Konto", "other" to "Muster GmbH"), store.loadOrders().map { it.id to it.company })
        // The kept order no longer names an owner.
        assertEquals("", store.loadOrders().first().ownerUserId)
        // The deleted customer's notice is removed.
        assertEquals(listOf("N-2"), store.loadNotices().map { it.id })
    }

    @Test
    fun aCustomerLicenceOverTheShopsDataSaysSoOnTheCustomersDashboard() = runComposeUiTest {
        val store = OfflineStore(dir)
        store.saveUsers(listOf(kunde))
        store.saveOrders(listOf(order("own", OrderStatus.REQUESTED).copy(ownerUserId = kunde.id)))
        val screen = mutableStateOf(AppScreen.DASHBOARD)
        // A customer licence over a store that at first holds only this customer's data.
        val s = root(store, screen, customerLicense = true)
        runOnIdle { customerSignsIn(s, kunde) }
        awaitText("Offene Anfragen")
        // No warning while the store holds only this customer's own account and order.
        onNodeWithText(CustomerDeviceData.FOREIGN_DATA).assertDoesNotExist()
        // The shop's own accounts and orders on this Windows profile.
        store.saveUsers(listOf(kunde, AppUser("U-1", "buero", "", "", AppUserRole.EMPLOYEE, "Büro")))
        // An employee account and another company's order are added to the store behind the
        // running app.
        store.saveOrders(store.loadOrders() + order("shop", OrderStatus.REQUESTED).copy(company = "Andere AG"))
        // Switching away and back makes the dashboard read the store again, so it now shows the
        // warning.
        runOnIdle { screen.value = AppScreen.ORDERS }
        runOnIdle { screen.value = AppScreen.DASHBOARD }
        awaitText(CustomerDeviceData.FOREIGN_DATA)
    }
}
