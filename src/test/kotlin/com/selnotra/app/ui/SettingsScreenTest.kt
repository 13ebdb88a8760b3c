/*
 * Compose UI tests drive the settings screen by its visible German labels and then read back what
 * reached an OfflineStore in a JUnit temporary directory. SettingsScreenTest mounts SettingsScreen
 * alone on a chosen page and covers machines, tools, materials, the equipment wizard, the pricing
 * check, company data and backup export and restore. SettingsInAppTest mounts the whole app, signs
 * in as owner with a PIN and checks that changed settings reach the dashboard, orders and quotes
 * without a restart. Data goes from UI to store and is then checked through domain helpers such as
 * QuoteCalculator, OwnMaterials and DeliveryDatePlanner. DeliveryDatePlanner.calendar is global
 * state, so SettingsInAppTest resets it after each test.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.ShopPack
import com.selnotra.app.domain.AddOnCatalog
import com.selnotra.app.domain.AddOnKind
import com.selnotra.app.domain.AddOnOrder
import com.selnotra.app.domain.AddOnSelection
import com.selnotra.app.domain.AddOnService
import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.DeliveryDatePlanner
import com.selnotra.app.domain.DeliveryTier
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.MachineKind
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.MaterialRates
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.OwnMaterials
import com.selnotra.app.domain.PricingRules
import com.selnotra.app.domain.QuoteCalculator
import com.selnotra.app.domain.ProcessScope
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.TubeProfile
import com.selnotra.app.domain.UserMode
import com.selnotra.app.domain.WorkCalendar
import java.io.File
import java.time.LocalDate
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Each test gets a fresh temporary directory, so every store starts empty and the tests cannot see
 * each other's data.
 */
@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    @TempDir
    lateinit var dir: File

    /**
     * Each distinct name is a separate profile folder under the same temp directory; the backup
     * test uses two names to restore one profile into another.
     */
    private fun store(name: String = "profil") = OfflineStore(File(dir, name))

    /**
     * Scrolls every scrollable container toward a node with this text and swallows the failure
     * from containers that do not hold it, so a label far down a list becomes reachable. The node
     * list is queried again for each index, and the count is taken once before the loop. The final
     * click needs exactly one node that both shows the text and is clickable, so plain captions
     * with the same words are not matched.
     */
    private fun ComposeUiTest.click(text: String) {
        onAllNodes(hasScrollAction()).fetchSemanticsNodes().indices.forEach { i ->
            runCatching { onAllNodes(hasScrollAction())[i].performScrollToNode(hasText(text)) }
        }
        onNode(hasText(text) and hasClickAction()).performClick()
    }

    /**
     * Same scroll pass as click, then the editable field labelled by the text is cleared and
     * filled; replacement instead of appending keeps earlier or default content from mixing into
     * the value.
     */
    private fun ComposeUiTest.type(label: String, text: String) {
        onAllNodes(hasScrollAction()).fetchSemanticsNodes().indices.forEach { i ->
            runCatching { onAllNodes(hasScrollAction())[i].performScrollToNode(hasText(label)) }
        }
        onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)
    }

    @Test
    fun pressBrakeFromTheCatalogAndItsCount() = runComposeUiTest {
        val store = store()
        setContent { SettingsScreen(store, SettingsPage.MACHINES) }
        click("Kantpresse +")
        click("TRUMPF")
        click("TruBend")
        type("Anzahl TruBend 5130", "2")
        click("Speichern TruBend 5130")
        // single() also asserts that the catalogue saved exactly one machine and no duplicate.
        val saved = store.loadMachines().single()
        assertEquals("TruBend 5130" to 2, saved.model to saved.quantity)
        assertEquals(MachineKind.PRESS_BRAKE, saved.kind)
        // The daylight is never typed here, so a positive value shows that the catalogue entry
        // filled it in.
        assertTrue(saved.daylightMm > 0.0)
        // Backs out of the three catalogue levels opened above, to the machine list where the
        // row's count buttons sit.
        repeat(3) { click("Zurück") }
        // "+" adds one, "−" takes one away and keeps the machine.
        click("+")
        // The count was 2 after saving, so one "+" gives 3.
        assertEquals(3, store.loadMachines().single().quantity)
        click("−")
        click("−")
        // From 3, two presses of "−" give 1 and the single() call shows the machine is still
        // there.
        assertEquals(1, store.loadMachines().single().quantity)
        // Typing 0 on the catalogue row keeps the entry with no count.
        click("Kantpresse +"); click("TRUMPF"); click("TruBend")
        type("Anzahl TruBend 5130", "0")
        click("Speichern TruBend 5130")
        // The same model saved again with 0 updates the existing entry instead of adding a second
        // one, and the count becomes 0.
        assertEquals(0, store.loadMachines().single().quantity)
    }

    @Test
    fun tubeLaserAndPunchFromTheCatalogTimeAndPriceTheirParts() = runComposeUiTest {
        val store = store()
        setContent { SettingsScreen(store, SettingsPage.MACHINES) }
        click("Rohrlaser +"); click("TRUMPF"); click("TruLaser Tube")
        type("Anzahl TruLaser Tube 5000 fiber · 6 kW", "1")
        click("Speichern TruLaser Tube 5000 fiber · 6 kW")
        repeat(3) { click("Zurück") }
        click("Stanzmaschine +"); click("TRUMPF"); click("TruPunch")
        type("Anzahl TruPunch 2000", "1")
        click("Speichern TruPunch 2000")
        val machines = store.loadMachines()
        // TubeProfile.manual returns a nullable profile and !! fails the test if it refuses this
        // size; the encoded string is what the draft stores as tubeSpec.
        val tube = QuoteDraft(material = "S235JR", process = "TUBE", quantity = "20",
            tubeSpec = TubeProfile.manual(TubeProfile.Shape.SQUARE, 40.0, 40.0, 2.0, 1000.0)!!.encode())
        val plate = QuoteDraft(material = "S235JR", process = "PUNCH", quantity = "10", thicknessMm = "3",
            geometryWidthMm = "300", geometryHeightMm = "150", cutLengthMm = "900")
        // Tube and setup hourly rates are given so the tube quote can reach a positive net price.
        val rules = PricingRules(tubeHourCents = "12000", setupHourCents = "6000")
        val tubeQuote = QuoteCalculator.evidence(tube, rules, machines)
        // laserMachine holds maker and model joined by a space, and the punch quote below fills
        // the same field with the punch machine.
        assertEquals("TRUMPF TruLaser Tube 5000 fiber · 6 kW", tubeQuote.laserMachine)
        assertTrue(tubeQuote.cutMinutes!! > 0.0 && tubeQuote.netCents > 0)
        val punchQuote = QuoteCalculator.evidence(plate, rules, machines)
        assertEquals("TRUMPF TruPunch 2000", punchQuote.laserMachine)
        assertTrue(punchQuote.cutMinutes!! > 0.0)
    }

    @Test
    fun standardSetsAndDiesAreAddedAndZeroRemovesThem() = runComposeUiTest {
        val store = store()
        setContent { SettingsScreen(store, SettingsPage.MACHINE_TOOLS) }
        click("Standardsätze +")
        click("TRUMPF")
        type("Anzahl Standard R1.5 / V12", "2")
        click("Speichern Standard R1.5 / V12")
        repeat(2) { click("Zurück") }
        click("Matrizen +")
        click("TRUMPF")
        click("V4 – V12")
        type("Anzahl 1V8", "3")
        click("Speichern 1V8")
        // Stored tool names join maker and set with " · ", and dies also carry the "Matrize" part.
        assertEquals(
            mapOf("TRUMPF · Standard R1.5 / V12" to 2, "TRUMPF · Matrize · 1V8" to 3),
            store.loadTools().associate { it.name to it.quantity },
        )
        // The die's catalogue row is still open, so 0 is typed there and the die disappears from
        // the store, while the standard set stays.
        type("Anzahl 1V8", "0")
        click("Speichern 1V8")
        assertEquals(listOf("TRUMPF · Standard R1.5 / V12"), store.loadTools().map { it.name })
        repeat(3) { click("Zurück") }
        // The tool's "−" stops at zero.
        repeat(3) { click("−") }
        assertEquals(0, store.loadTools().single().quantity)
    }

    @Test
    fun materialPriceForAnOwnThickness() = runComposeUiTest {
        val store = store()
        setContent { SettingsScreen(store, SettingsPage.MATERIALS) }
        click("S235JR")
        type("Eigene Dicke (mm)", "1,25")
        click("Speichern · Eigene Dicke (mm)")
        type("Preis €/kg", "3,10")
        click("Speichern · Preis €/kg")
        // The price is read back through MaterialRates.forCatalog from the saved pricing, not from
        // the screen, so this checks what was persisted.
        val rate = MaterialRates.forCatalog(store.loadPricing()).first { it.name == "S235JR" }
        assertEquals("3,10", rate.byThickness["1,25"])
        onNodeWithText("1,25 mm · eigene Dicke").assertExists()
    }

    @Test
    fun ownMaterialIsCreatedAndEdited() = runComposeUiTest {
        val store = store()
        setContent { SettingsScreen(store, SettingsPage.MATERIALS) }
        click("Eigener Werkstoff +")
        type("Name des Werkstoffs", "Hausplatte")
        click("Kunststoff")
        type("Dichte (kg/dm³)", "1,2")
        click("Werkstoff hinzufügen")
        val own = OwnMaterials.parse(store.loadPricing().ownMaterialsJson).single()
        assertEquals(Triple("Hausplatte", "Kunststoff", 1.2), Triple(own.name, own.group, own.densityKgDm3))
        // Its row opens it again in the editor.
        click("Hausplatte")
        type("Dichte (kg/dm³)", "1,4")
        click("Änderungen speichern")
        // Editing the density through the row's editor replaces the value on the same entry.
        assertEquals(1.4, OwnMaterials.parse(store.loadPricing().ownMaterialsJson).single().densityKgDm3)
    }

    @Test
    fun equipmentWizardSavesMachineAndToolsAndRefusesANegativeCount() = runComposeUiTest {
        val store = store()
        setContent { SettingsScreen(store) }
        click("Einrichtungsassistent")
        click("TRUMPF")
        click("Weiter")
        click("TruBend 5130")
        type("Öffnung mm", "500")
        click("Weiter")
        type("Anzahl TRUMPF · Standard R2 / V16", "-1")
        click("Speichern")
        onNodeWithText("Anzahl ungültig", substring = true).assertExists()
        // The refusal happens before any save, so the machine list is still empty even though
        // maker and model were already chosen.
        assertTrue(store.loadMachines().isEmpty())
        type("Anzahl TRUMPF · Standard R2 / V16", "2")
        click("Speichern")
        val machine = store.loadMachines().single()
        assertEquals("TruBend 5130" to 500.0, machine.model to machine.daylightMm)
        assertEquals(1, machine.quantity)
        assertEquals(listOf("TRUMPF · Standard R2 / V16" to 2), store.loadTools().map { it.name to it.quantity })
    }

    @Test
    fun pricingCheckSavesChangedRulesOnLeave() = runComposeUiTest {
        val store = store()
        // Setting shown to false removes SettingsScreen from the tree, the same as the user
        // leaving it.
        var shown by mutableStateOf(true)
        setContent { if (shown) SettingsScreen(store, pricingCheckStart = true) }
        click("Laser")
        type("Laser Cent/h", "12000")
        onNodeWithText("12000").assertExists()
        shown = false
        // waitForIdle lets the recomposition and disposal finish before the store is read.
        waitForIdle()
        onNodeWithText("Preisprüfung").assertDoesNotExist()
        assertEquals("12000", store.loadPricing().laserHourCents)
    }

    @Test
    fun companyDataAndPickedLogo() = runComposeUiTest {
        val store = store()
        // onPickLogo stands for the window's file picker: it sets this state, which goes back in
        // as pickedLogoPath and is then stored.
        var logo by mutableStateOf<String?>(null)
        val logoFile = File(dir, "logo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        setContent { SettingsScreen(store, SettingsPage.COMPANY, pickedLogoPath = logo, onPickLogo = { logo = logoFile.path }) }
        type("Firma", "Blech AG")
        type("Ort", "Kassel")
        click("Firmendaten speichern")
        click("Logo wählen")
        waitForIdle()
        // The whole CompanyProfile is compared, so every field that was not typed must keep its
        // default value.
        assertEquals(CompanyProfile(name = "Blech AG", city = "Kassel", logoPath = logoFile.path), store.loadCompany())
    }

    @Test
    fun sealedBackupIsExportedAndRestoredIntoAnotherProfile() = runComposeUiTest {
        val source = store("alt")
        source.saveCompany(CompanyProfile(name = "Blech AG"))
        // The source gets one default shop machine with count 2, so the restored list below has
        // content to compare.
        source.saveMachines(listOf(com.selnotra.app.domain.defaultShopMachines.first().copy(quantity = 2)))
        val target = store("neu")
        val backup = File(dir, "export.json")
        // current chooses the profile on screen, and key(current) makes SettingsScreen start from
        // scratch when it changes, so no screen state from the source reaches the target.
        var current by mutableStateOf(source)
        var armed by mutableStateOf(false)
        // Counts calls of the restore file picker, which is only reached once restore is armed.
        var picked = 0
        // The screen reads the file to restore from this state; setting it stands for the file
        // handed over after a pick.
        val restoreFile = mutableStateOf<File?>(null)
        setContent {
            key(current) {
                SettingsScreen(
                    current, if (current === source) SettingsPage.BACKUP else SettingsPage.HUB, onPickBackup = { picked++ },
                    restoreArmed = armed, onRestoreArmed = { armed = it }, saveBytesAs = { _, bytes -> backup.writeBytes(bytes) },
                    restoreFile = restoreFile,
                )
            }
        }
        // Picking a backup to restore needs the switch armed first.
        onNode(hasText("Sicherung einspielen") and hasClickAction()).performClick()
        // Without arming, the click does not reach the picker.
        assertEquals(0, picked)
        // The only toggle on the page arms restore through onRestoreArmed.
        onNode(isToggleable()).performClick()
        click("Sicherung einspielen")
        assertEquals(1, picked)
        click("Sicherung exportieren")
        // The password is entered twice; both fields must match before Sichern exports.
        type("Sicherungspasswort", "Werkstatt-2024")
        type("Passwort wiederholen", "Werkstatt-2024")
        click("Sichern")
        assertTrue(backup.readText().isNotBlank())
        // The other profile gets the file as the window hands it over after the pick.
        current = target
        restoreFile.value = backup
        type("Sicherungspasswort", "Werkstatt-2024")
        click("Prüfen")
        // The confirm switch appears only after the file and password are checked, which runs
        // asynchronously, so the test waits up to ten seconds.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        onNode(isToggleable()).performClick()
        onNode(hasText("Sicherung laden") and hasClickAction()).performClick()
        waitForIdle()
        assertEquals("Blech AG", target.loadCompany().name)
        // The restored machine list must equal the source's, which includes the count of 2.
        assertEquals(source.loadMachines(), target.loadMachines())
        onNodeWithText("Sicherung eingespielt.").assertExists()
    }
}

@OptIn(ExperimentalTestApi::class)
class SettingsInAppTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun navigationPricingCheckSavesWhenLeftForTheSettings() = runComposeUiTest {
        val store = technikStore("profil")
        setContent { app(store) }
        signInTechnik()
        onNode(hasText("Preisprüfung") and hasClickAction()).performClick()
        onNode(hasText("Laser") and hasClickAction()).performClick()
        onNode(hasSetTextAction() and hasText("Laser Cent/h")).performTextReplacement("11000")
        onNode(hasText("Einstellungen") and hasClickAction()).performClick()
        // The settings hub is shown, which confirms the navigation left the pricing check.
        onNode(hasText("Maschinen") and hasClickAction()).assertExists()
        assertEquals("11000", store.loadPricing().laserHourCents)
    }

    /**
     * A profile in owner mode with a set PIN and a NextLayer server URL on the local host, so
     * signInTechnik can get in.
     */
    private fun technikStore(name: String) = OfflineStore(File(dir, name)).apply {
        saveMode(UserMode.OWNER)
        setOwnerPin("4711")
        saveNextLayer(com.selnotra.app.domain.NextLayerConfig(serverUrl = "http://127.0.0.1:9"))
    }

    @androidx.compose.runtime.Composable
    private fun app(store: OfflineStore, asset: ImportedAsset? = null) = SelnoTraApp(
        store, asset, {}, {}, {}, {}, {}, {}, { _, _ -> }, { _, _ -> }, onOpenDraftOfferPdf = { _, _, _ -> },
        onOpenFinalOfferPdf = { _, _, _, _ -> }, onComposeMail = { _, _, _ -> }, onSendSapIdoc = { _, _ -> },
        pickedLogoPath = null, onPickLogo = {}, batch = emptyList(), onOpenBatchFile = {}, onClearBatch = {},
        customerLicense = false, onRenewLicense = {},
    )

    /**
     * Types the owner PIN set in technikStore and signs in.
     */
    private fun ComposeUiTest.signInTechnik() {
        onNode(hasSetTextAction() and hasText("PIN")).performTextReplacement("4711")
        onNode(hasText("Anmelden") and hasClickAction()).performClick()
    }

    @Test
    fun aRestoredBackupShowsItsOrdersAtOnce() = runComposeUiTest {
        val source = OfflineStore(File(dir, "alt"))
        fun order(id: String, status: OrderStatus) = LocalOrder(
            id = id, company = "Muster GmbH", email = "", reference = "R-$id", fileName = "part.dxf", localFilePath = "",
            fileMimeType = "", fileSizeBytes = 0L, material = "S235JR", thicknessMm = "2", quantity = "1",
            deliveryTier = DeliveryTier.STANDARD, grossCents = 100L, status = status, createdAt = 1L,
        )
        // One order in review and one in production, so each dashboard tile should show 1 after
        // the restore.
        source.saveOrders(listOf(order("a", OrderStatus.REVIEW), order("b", OrderStatus.PRODUCTION)))
        source.saveCompany(CompanyProfile(name = "Blech AG", holidayRegion = "DE-BY"))
        val backup = ShopPack.export(source, "Werkstatt-2024", File(dir, "sicherung.json"))
        val store = technikStore("neu")
        var asset by mutableStateOf<ImportedAsset?>(null)
        setContent { app(store, asset) }
        signInTechnik()
        // Before the restore the new profile has no orders, so the review tile shows 0.
        onNode(hasText("Technische Prüfung") and hasText("0")).assertExists()
        onNode(hasText("Einstellungen") and hasClickAction()).performClick()
        onNode(hasText("Sicherung") and hasClickAction()).performClick()
        onNode(isToggleable()).performClick()
        // The window hands the picked file in as an imported asset.
        asset = ImportedAsset(backup.name, backup.path, "application/json", backup.length())
        // Handing in the asset opens the restore dialog asynchronously, so the test waits for its
        // password field.
        waitUntil(timeoutMillis = 10_000) { onAllNodes(hasText("Sicherungspasswort")).fetchSemanticsNodes().isNotEmpty() }
        onNode(hasSetTextAction() and hasText("Sicherungspasswort")).performTextReplacement("Werkstatt-2024")
        // hasAnyAncestor(isDialog()) limits the match to the button inside the restore dialog.
        onNode(hasText("Prüfen") and hasAnyAncestor(isDialog())).performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodes(isToggleable() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        onNode(isToggleable() and hasAnyAncestor(isDialog())).performClick()
        onNode(hasText("Sicherung laden") and hasClickAction()).performClick()
        onNodeWithText("Sicherung eingespielt.").assertExists()
        // The restore also applies the restored company's holiday region to the global planner
        // calendar.
        assertEquals(WorkCalendar("DE-BY"), DeliveryDatePlanner.calendar)
        onNode(hasText("Übersicht") and hasClickAction()).performClick()
        onNode(hasText("Technische Prüfung") and hasText("1")).assertExists()
        onNode(hasText("In Fertigung") and hasText("1")).assertExists()
        onNode(hasText("Aufträge") and hasClickAction()).performClick()
        // The production order's reference is listed, matched as a substring of its row text.
        onNodeWithText("R-b", substring = true).assertExists()
    }

    @Test
    fun closedDaysAndHolidayRegionMoveTheQuotedDateWithoutARestart() = runComposeUiTest {
        val store = technikStore("profil")
        // The enabled add-on adds two processing days to the quoted date.
        store.saveAddOnCatalog(AddOnCatalog(services = listOf(AddOnService("grind", AddOnKind.GRINDING, enabled = true, unitPriceCents = "150", processingDays = "2"))), "chef")
        store.saveDraft(QuoteDraft(material = "S235JR", thicknessMm = "2", quantity = "1", addOns = AddOnOrder(listOf(AddOnSelection("grind")))))
        // Starts the planner from the stored company, which has no holiday region yet.
        DeliveryDatePlanner.configure(store.loadCompany())
        val today = LocalDate.now()
        // Standard tier (10 working days) plus the add-on's 2.
        fun termin(calendar: WorkCalendar) = "Termin " + DeliveryDatePlanner.format(DeliveryDatePlanner.afterWorkingDays(12, today, calendar))
        // quote switches between the quote screen alone and the whole app, so both can be checked
        // on one store.
        var quote by mutableStateOf(true)
        setContent {
            if (quote) QuoteScreen(store.loadDraft(), {}, store, UserMode.EMPLOYEE, { _, _ -> }, { _, _ -> }, onComposeMail = { _, _, _ -> }, onCapturePhoto = {})
            else app(store)
        }
        // Without a region or closed days, the date is 12 working days on the default calendar.
        onNodeWithText(termin(WorkCalendar())).assertExists()
        quote = false
        signInTechnik()
        onNode(hasText("Einstellungen") and hasClickAction()).performClick()
        onNode(hasText("Firma") and hasClickAction()).performClick()
        // The first and second working days after today under the Bavarian calendar become closed
        // days.
        val closed = (1..2).map { DeliveryDatePlanner.afterWorkingDays(it, today, WorkCalendar("DE-BY")) }
        onNode(hasSetTextAction() and hasText("Betriebsruhe", substring = true)).performScrollTo()
            .performTextReplacement(closed.joinToString("; ") { DeliveryDatePlanner.format(it) } + "; 31.02.2026")
        // The invalid entry is reported, while the valid dates are still taken, as the calendar
        // assert below shows.
        onNodeWithText("Kein Datum: 31.02.2026").assertExists()
        onNodeWithText("Feiertage: kein Bundesland").performScrollTo().performClick()
        onNodeWithText("Bayern").performClick()
        onNodeWithText("Firmendaten speichern").performScrollTo().performClick()
        // Saving company data reconfigures the planner with the region and the two closed days at
        // once.
        assertEquals(WorkCalendar("DE-BY", closed.toSet()), DeliveryDatePlanner.calendar)
        quote = true
        // The quote is mounted again and its date is recomputed under the new calendar.
        onNodeWithText(termin(WorkCalendar("DE-BY", closed.toSet()))).assertExists()
        assertEquals("DE-BY", store.loadCompany().holidayRegion)
    }

    @Test
    fun technikConfirmsThePricingAndTheQuoteIsBindingUntilAParameterOrMachineChanges() = runComposeUiTest {
        val laser = MachineProfile(
            maker = "Test", model = "Laser 3 kW", forceTons = 0, workingLengthMm = 3000, kind = MachineKind.LASER,
            laserPowerKw = 3.0, maxThicknessMm = 20.0, hourlyRateCents = "12000", setupTimeMin = "10", cutSpeedMmMin = "3000",
        )
        // Material rate and waste are set but no setup rate, so the first confirmation still
        // cannot make the price binding.
        val store = technikStore("profil").apply {
            saveMachines(listOf(laser))
            // No setup rate yet: Technik enters it in the wizard.
            savePricing(MaterialRates.update(PricingRules(materialWastePercent = "10"), "S235JR", euroPerKg = "2,00"))
        }
        // A cut-only draft with its geometry already measured, so the price depends only on
        // machine and pricing rules.
        val draft = QuoteDraft(fileName = "blech.dxf", material = "S235JR", thicknessMm = "2", quantity = "10", processScope = ProcessScope.CUT,
            geometryWidthMm = "200", geometryHeightMm = "100", areaMm2 = "20000", cutLengthMm = "600", closedContours = 1)
        // The office's QUOTE (behind the licence gate in the app) opened over Technik's signed-in app.
        var quote by mutableStateOf(false)
        setContent {
            // The column keeps the signed-in app mounted under the quote screen, so showing the
            // quote does not sign Technik out.
            Column {
                if (quote) QuoteScreen(draft, {}, store, UserMode.EMPLOYEE, { _, _ -> }, { _, _ -> }, onComposeMail = { _, _, _ -> }, onCapturePhoto = {})
                app(store)
            }
        }
        signInTechnik()
        fun nav(item: String) = onNode(hasText(item) and hasClickAction()).performClick()
        // Shows the quote, checks the binding or non-binding label and an optional reason, then
        // hides it again; waitForIdle lets the app settle before the next navigation.
        fun price(binding: Boolean, reason: String = "") {
            quote = true
            onNodeWithText(if (binding) "Verbindlicher Preis" else "Unverbindlicher Richtpreis", substring = true).assertExists()
            if (reason.isNotEmpty()) onNodeWithText(reason, substring = true).assertExists()
            quote = false
            waitForIdle()
        }
        // Fills in who confirmed and on what basis, confirms, and expects the VAT line to be
        // marked confirmed.
        fun confirm() {
            nav("Preisprüfung")
            onNode(hasSetTextAction() and hasText("Bestätigt von")).performScrollTo().performTextReplacement("Meister")
            onNode(hasSetTextAction() and hasText("Grundlage der Bestätigung")).performScrollTo().performTextReplacement("Preisliste 2026")
            onNodeWithText("Preise bestätigen").performScrollTo().performClick()
            onNodeWithText("Umsatzsteuer (%): 19 · bestätigt", substring = true).assertExists()
        }
        price(binding = false)
        // Confirmed with the setup rate blank, the price is held back until Technik enters it in its field.
        confirm()
        // The confirmation is stored, but the missing setup rate keeps the price non-binding and
        // is named as the reason.
        price(binding = false, reason = "Rüst-Stundensatz fehlt")
        nav("Preisprüfung")
        onNode(hasText("Kanten") and hasClickAction()).performClick()
        onNode(hasSetTextAction() and hasText("Rüsten Cent/h")).performScrollTo().performTextReplacement("6000")
        // Marking the section checked is part of the flow before confirming again.
        onNodeWithText("Geprüft").performScrollTo().performClick()
        confirm()
        // Both the confirmer and the setup rate reach the stored pricing.
        assertEquals("Meister" to "6000", store.loadPricing().let { it.shopParametersConfirmedBy to it.setupHourCents })
        price(binding = true)
        // A changed parameter makes the price unbinding again.
        nav("Preisprüfung")
        onNode(hasText("Laser") and hasClickAction()).performClick()
        onNode(hasSetTextAction() and hasText("Laser Cent/h")).performTextReplacement("11000")
        onNodeWithText("Geprüft").performClick()
        price(binding = false)
        confirm()
        price(binding = true)
        // So does a changed machine.
        store.saveMachines(listOf(laser.copy(hourlyRateCents = "13000")))
        price(binding = false)
    }

    @AfterEach
    fun resetPlanner() {
        DeliveryDatePlanner.calendar = WorkCalendar()
    }
}
