package com.selnotra.app.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isHeading
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.test.runComposeUiTest
import com.selnotra.app.data.CadAnalyzer
import com.selnotra.app.data.FlatPatternDxfExporter
import com.selnotra.app.data.GoldenDxf
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.ReconstructionStepExporter
import com.selnotra.app.data.ShopServerProcess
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
import com.selnotra.app.domain.DeliveryTier
import com.selnotra.app.domain.EmployeeDecisionBuilder
import com.selnotra.app.domain.I18n
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderCommerce
import com.selnotra.app.domain.OrderFlow
import com.selnotra.app.domain.OrderStage
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.UserMode
import java.io.File
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The main screen as the window composes it, behind the licence gate, on a store in a temp folder. */
@OptIn(ExperimentalTestApi::class)
class SelnoTraAppTest {
    @TempDir
    lateinit var dir: File

    private val asset = mutableStateOf<ImportedAsset?>(null)
    private val savedTexts = mutableListOf<Pair<String, String>>()

    private fun ComposeUiTest.app(store: OfflineStore, customerLicense: Boolean = false) = setContent {
        SelnoTraApp(
            store, asset.value, {}, {}, {},
            {
                // The sample loader as the window hands it in: the U-profile written to a file and analysed.
                val file = File(dir, GoldenDxf.FILE_NAME).apply { writeText(GoldenDxf.content) }
                asset.value = ImportedAsset(file.name, file.path, "image/vnd.dxf", file.length(), CadAnalyzer.analyzeAsync(file))
            },
            {}, {}, { name, text -> savedTexts += name to text }, { _, _ -> }, { _, _, _ -> null }, { _, _, _ -> }, { _, _, _, _ -> null },
            { _, _, _, _ -> }, { _, _, _, _ -> null }, { _, _, _ -> }, { _, _ -> }, null, {}, emptyList(), {}, {},
            customerLicense, {},
        )
    }

    private fun ComposeUiTest.type(label: String, text: String) =
        onNode(hasSetTextAction() and hasText(label)).performTextInput(text)

    private fun ComposeUiTest.heading(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodes(isHeading() and hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.awaitText(text: String) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** A 300 × 150 plate with a bend line at 100 mm and two Ø10 holes 3 mm from it, as the window's analysis reads it. */
    private fun plate(): ImportedAsset {
        fun line(layer: String, x1: Int, y1: Int, x2: Int, y2: Int) = "0\nLINE\n8\n$layer\n10\n$x1\n20\n$y1\n11\n$x2\n21\n$y2\n"
        fun hole(y: Int) = "0\nCIRCLE\n8\n0\n10\n108\n20\n$y\n40\n5\n"
        val file = File(dir, "platte.dxf").apply {
            writeText("0\nSECTION\n2\nHEADER\n9\n\$INSUNITS\n70\n4\n0\nENDSEC\n0\nSECTION\n2\nENTITIES\n" +
                line("0", 0, 0, 300, 0) + line("0", 300, 0, 300, 150) + line("0", 300, 150, 0, 150) + line("0", 0, 150, 0, 0) +
                line("BEND_UP", 100, 0, 100, 150) + hole(40) + hole(110) + "0\nENDSEC\n0\nEOF\n")
        }
        return ImportedAsset(file.name, file.path, "image/vnd.dxf", file.length(), CadAnalyzer.analyzeAsync(file))
    }

    private fun ComposeUiTest.technik(store: OfflineStore) {
        store.setOwnerPin("4711")
        app(store)
        onNodeWithText("Technik").performClick()
        type("PIN", "4711")
        onAllNodesWithText("Anmelden")[1].performClick()
        heading("Übersicht")
    }

    private fun ComposeUiTest.signIn(area: String, username: String, password: String) {
        onNodeWithText(area).performClick()
        type("Benutzername", username)
        type("Passwort", password)
        onAllNodesWithText("Anmelden")[1].performClick()
    }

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
        assertEquals(UserMode.EMPLOYEE, store.loadMode())
        type("Passwort", "geheim123")
        onAllNodesWithText("Anmelden")[1].performClick()
        awaitText("Keine gültige Freigabe für dieses Gerät.")
        onNodeWithText("Rechnungen").assertDoesNotExist()
    }

    @Test
    fun technikSetsItsPinSeesTheFiguresOfStoredOrdersMovesAroundAndLoadsASampleIntoTheCheck() = runComposeUiTest {
        val store = OfflineStore(dir)
        store.saveOrders(listOf(order("a", OrderStatus.REQUESTED), order("b", OrderStatus.REVIEW), order("c", OrderStatus.SHIPPED, 1L)))
        app(store)
        onNodeWithText("Technik").performClick()
        type("Neue PIN festlegen", "4711")
        onAllNodesWithText("Anmelden")[1].performClick()
        heading("Übersicht")
        onNode(hasText("Technische Prüfung") and hasText("2")).assertExists()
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
        assertEquals(File(dir, GoldenDxf.FILE_NAME).path, store.loadDraft().localFilePath)
    }

    @Test
    fun theOfficeCancelsARequestRecordsAPhonedInOrderAndAPriceApprovalByMail() = runDesktopComposeUiTest(1400, 2000) {
        val store = OfflineStore(dir)
        val raised = order("b", OrderStatus.REVIEW, 1L).let { it.copy(commerce = it.commerce.copy(commissionedGrossCents = 10_000L, releasedGrossCents = 12_000L)) }
        store.saveOrders(listOf(order("a", OrderStatus.REQUESTED), raised, order("c", OrderStatus.REQUESTED)))
        app(store)
        onNodeWithText("Technik").performClick()
        type("Neue PIN festlegen", "4711")
        onAllNodesWithText("Anmelden")[1].performClick()
        onNodeWithText("Anfragen").performClick()
        heading("Anfragen")
        fun only(reference: String) = onNode(hasSetTextAction() and hasText("Suche")).performTextReplacement(reference)
        fun stored(id: String) = store.loadOrders().first { it.id == id }

        only("R-c")
        onNodeWithText("Stornieren").performClick()
        onAllNodesWithText("Stornieren").onLast().performClick()
        onNodeWithText(OrderFlow.NO_REASON).assertExists()
        type("Grund", "Kunde hat abgesagt")
        onAllNodesWithText("Stornieren").onLast().performClick()
        awaitText("Storniert")
        onNodeWithText("Stornierung des Auftrags c", substring = true).assertExists()
        assertEquals(OrderFlow.Events.CANCELLED to "Kunde hat abgesagt", stored("c").commerce.log.last().let { it.event to it.note })

        only("R-a")
        onNodeWithText("Kundenauftrag erfassen").performClick()
        onNodeWithText("Telefonisch").performClick()
        type("Bestätigung des Kunden", "Anruf Herr Muster, 10 Stück bestellt")
        onNodeWithText("Speichern").performClick()
        awaitText("Keine Vorgänge.")
        val phoned = stored("a")
        assertEquals(OrderStage.COMMISSIONED, OrderFlow.stage(phoned))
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
        assertEquals(12_000L, approved.commerce.approvedPriceCents)
        assertEquals(OrderFlow.Events.PRICE_APPROVED to OrderStage.COMMISSIONED.label, approved.commerce.log.last().let { it.event to it.to })
        assertEquals("Vom Betrieb erfasst (Per E-Mail): E-Mail vom 14.03.: neuer Preis freigegeben", approved.commerce.priceApprovalEvidence)
    }

    @Test
    fun technikOpensARequestInTheCheckReleasesItAndTheOrderGoesOnThroughProductionToShipping() = runComposeUiTest {
        val store = OfflineStore(dir)
        val file = File(dir, GoldenDxf.FILE_NAME).apply { writeText(GoldenDxf.content) }
        val request = order("a", OrderStatus.REQUESTED).copy(fileName = file.name, localFilePath = file.path)
        store.saveOrders(listOf(request.copy(commerce = OrderCommerce(commissionedAt = 1L, commissionedGrossCents = 10_000_000L)), request.copy(id = "b")))
        technik(store)
        onNodeWithText("Aufträge").performClick()
        onNodeWithText("Teil öffnen").performScrollTo().performClick()
        heading("Prüfen")
        assertEquals("a", store.loadDraft().pendingRequestId)
        onNodeWithText("4 · Fertigung").performClick()
        onNodeWithText("Technisch freigeben").performScrollTo().performClick()
        awaitText("Technisch freigegeben: BS-TECH-")

        onNodeWithText("Aufträge").performClick()
        // The card's stage and its approval line.
        assertEquals(2, onAllNodesWithText("Technisch freigegeben").fetchSemanticsNodes().size)
        listOf("In Produktion", "Versandbereit", "Versendet").forEach { onNodeWithText("Weiter: $it").performScrollTo().performClick() }
        onNodeWithText("ERP-CSV").performScrollTo().performClick()
        val shipped = store.loadOrders().single { it.id == "a" }
        assertEquals(OrderStatus.SHIPPED, shipped.status)
        assertTrue(shipped.technicalProtocolId.startsWith("BS-TECH-"))
        assertEquals(TechnicalProtocol.fileSha256(file.path), shipped.approvedFileSha256)
        assertTrue(shipped.commerce.releasedGrossCents > 0)
        assertTrue(shipped.commerce.log.any { it.event == OrderFlow.Events.TECHNICAL_RELEASE && it.to == "Technisch freigegeben" })
        assertTrue(savedTexts.single().second.contains(";\"JA\";\"${shipped.technicalProtocolId}\";"))
        assertFalse(store.loadOrders().single { it.id == "b" }.technicallyApproved)
    }

    @Test
    fun anAngleCorrectedOnTheBoardGivesThePlateItsHoleCheckItsFoldAndItsExports() = runComposeUiTest {
        val store = OfflineStore(dir)
        store.saveDraft(QuoteDraft(material = "S235JR", thicknessMm = "2", quantity = "1", bendRadiusMm = "2"))
        technik(store)
        asset.value = plate()
        heading("Prüfen")
        onAllNodesWithText("✎")[EmployeeDecisionBuilder.fieldOrder.indexOfFirst { it.first == "bendAnglesDeg" }].performScrollTo().performClick()
        onNode(hasSetTextAction()).performTextReplacement("90")
        onNodeWithText("Übernehmen").performClick()
        onNodeWithText("4 · Fertigung").performScrollTo().performClick()
        awaitText("FAIL · Bohrung zur Biegung: Kleinster Abstand Bohrung–Biegelinie")
        val draft = store.loadDraft()
        val steps = BendSequencePlanner.plan(draft, CatalogFit.brakes(draft).first(), CatalogFit.suggestedTool(draft))
        assertTrue(BendSolidBuilder.withMesh(draft, steps, steps.size, emptyList(), preferCad = true).faces.any { it.bend })
        // QUOTE's export buttons (open to the office only, which stays behind the licence gate here) build from this draft and the imported analysis.
        assertTrue(ReconstructionStepExporter.exportForOffice(draft, asset.value!!.geometry).step!!.contains("ISO-10303-21"))
        assertTrue(FlatPatternDxfExporter.buildBest(draft, asset.value!!.geometry)!!.contains("BEND"))
    }

    @Test
    fun aPartsListEntryOpensWithItsQuantityMaterialAndThickness() = runComposeUiTest {
        val store = OfflineStore(dir)
        store.saveDraft(QuoteDraft(material = "S235JR", thicknessMm = "2", quantity = "1"))
        technik(store)
        val lines = BomImport.parse("Pos;Bauteil;Menge;Werkstoff;Dicke\n1;winkel;4;S235JR;2\n2;platte;10;1.4301;3\n3;lasche;2;S235JR;2\n")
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
        assertTrue(store.ownerPinLockedUntil() > System.currentTimeMillis())
    }

    @Test
    fun technikSignsInAtTheShopServerStandInAndOut() = runComposeUiTest {
        ShopServerProcess().use { server ->
            val store = OfflineStore(dir)
            store.saveNextLayer(NextLayerConfig(serverUrl = server.url))
            technik(store)
            onNodeWithText("Optionen").performClick()
            type("Server-Benutzer", "chef")
            type("Server-Passwort", "falsch")
            onNodeWithText("Am Shop-Server anmelden").performClick()
            awaitText("QA-Serverfehler HTTP 401")
            type("Server-Passwort", "geheim123")
            onNodeWithText("Am Shop-Server anmelden").performClick()
            awaitText("Angemeldet am Shop-Server " + server.url)
            onNodeWithText("Vom Shop-Server abmelden").performClick()
            onNodeWithText("Am Shop-Server anmelden").assertExists()
        }
    }

    @Test
    fun anInvitationFromTheMailIsAcceptedInTheOptionsAndFillsTheServerLogin() = runComposeUiTest {
        ShopServerProcess().use { server ->
            server.api.inviteManagedUser(server.api.login("chef", "geheim123"), "neu@example.com", "EMPLOYEE")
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
            onNode(hasSetTextAction() and hasText("Server-Benutzer")).assertTextContains("neu")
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
        assertTrue(LicenseGateColors.dark)

        onNodeWithText("Sprache: Deutsch").performClick()
        onNodeWithText("English").performClick()
        onNodeWithText("Password").assertExists()
        assertEquals(AppLanguage.EN, store.loadLanguage())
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
        heading("Overview")
        onNodeWithText("Language: Français").performClick()
        onNodeWithText("Deutsch").performClick()
        heading("Übersicht")
        onNodeWithText("Einstellungen").assertExists()
        onNodeWithText("Sprache: Deutsch").performClick()
        onNodeWithText("العربية").performScrollTo().performClick()
        assertTrue(LanguageDirection.rtl.value)
    }

    @AfterEach
    fun resetSharedState() {
        I18n.setLanguage("de")
        LanguageDirection.set("de")
        LicenseGateColors.dark = false
    }

    @Test
    fun aCustomerLicenceOffersOnlyTheCustomerArea() = runComposeUiTest {
        val store = OfflineStore(dir)
        store.saveMode(UserMode.OWNER)
        app(store, customerLicense = true)
        onNodeWithText("Kunde").assertExists()
        onNodeWithText("Technik").assertDoesNotExist()
        assertFalse(onAllNodesWithText("Büro").fetchSemanticsNodes().isNotEmpty())
    }
}
