/*
 * Exercises CheckScreen and EmployeeDecisionBoard in Compose UI tests. Each test gets a fresh
 * OfflineStore holding one brake and one tool. Drafts are either flange chains built by chain or
 * the golden DXF and STEP samples passed through CadAnalyzer and QuotePipeline.applyImport. The
 * screen receives the draft together with a setter that writes into a state variable, so
 * assertions read the updated draft directly. Expected values are recomputed with the same domain
 * objects the screen uses (ErsatzChoice, BendSequencePlanner, BendSolidBuilder, CollisionAdvice),
 * so the tests follow their output rather than fixed numbers. Rendering is checked by sampling
 * pixels from ViewerFrame or from captured node images.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.unit.IntSize
import com.selnotra.app.data.CadAnalyzer
import com.selnotra.app.data.GoldenDxf
import com.selnotra.app.data.GoldenStep
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.TechnicalProtocol
import com.selnotra.app.domain.BendRecords
import com.selnotra.app.domain.BendSequencePlanner
import com.selnotra.app.domain.ErsatzChoice
import com.selnotra.app.domain.BendSolidBuilder
import com.selnotra.app.domain.CollisionAdvice
import com.selnotra.app.domain.EmployeeDecisionBuilder
import com.selnotra.app.domain.ClarificationQuestion
import com.selnotra.app.domain.ClarificationReconciler
import com.selnotra.app.domain.CountersinkLink
import com.selnotra.app.domain.DimensionChanges
import com.selnotra.app.domain.FieldOriginStatus
import com.selnotra.app.domain.ImportedAsset
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.ManufacturabilityChecker
import com.selnotra.app.domain.ModelFeature
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.QuotePipeline
import com.selnotra.app.domain.ToolSetup
import com.selnotra.app.domain.UserMode
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class CheckScreenTest {
    @TempDir
    lateinit var dir: File

    /**
     * The only brake saved by store(); ErsatzChoice.chosenBrake picks it when the tests recompute
     * the screen's choices.
     */
    private val brake = MachineProfile("LVD", "Easy-Form 135/30", 150, 3050, toolingSystem = "LVD")
    private val tool = ToolSetup("LVD R2 / V16", 2.0, 16.0, 100.0, 3050)
    /**
     * Shared starting draft with 2 mm thickness and radius, a 90° angle and 500 mm bend length and
     * width; the tests vary it with copy.
     */
    private val base = QuoteDraft(
        fileName = "teil.dxf", material = "S235JR", thicknessMm = "2", bendRadiusMm = "2", bendAngleDeg = "90",
        bendLengthMm = "500", geometryWidthMm = "500",
    )

    /**
     * Derives detectedBendLines from the chain: n lengths separated by ';' give n−1 bends, so
     * "25;80;25" yields 2 and "20;40;60;40;20" yields 4.
     */
    private fun chain(lengths: String, directions: String) =
        base.copy(flangeChainMm = lengths, bendDirections = directions, detectedBendLines = lengths.split(';').size - 1)

    /**
     * Every call writes to the same folder, so repeated calls within one test see the same brake
     * and tool.
     */
    private fun store() = OfflineStore(File(dir, "store")).also { it.saveMachines(listOf(brake)); it.saveTools(listOf(tool)) }

    /**
     * Writes the sample to the temp folder, analyses it and applies the import to an empty draft,
     * returning both because CheckScreen can also take the analysis.
     */
    private fun importedDxf(name: String = GoldenDxf.FILE_NAME, content: String = GoldenDxf.content): Pair<QuoteDraft, com.selnotra.app.domain.GeometryAnalysis> {
        val file = File(dir, name).apply { writeText(content) }
        val analysis = CadAnalyzer.analyzeAsync(file)
        val asset = ImportedAsset(file.name, file.path, "application/octet-stream", file.length(), analysis)
        return QuotePipeline.applyImport(QuoteDraft(), asset) to analysis
    }

    @Test
    fun theImportedPartShowsIn3d() = runComposeUiTest {
        val (imported, analysis) = importedDxf()
        var draft by mutableStateOf(imported)
        // The setter writes back into draft, so the screen recomposes with every change it makes.
        setContent { CheckScreen(draft, { draft = it }, store(), UserMode.OWNER, 1, {}, analysis) }
        waitForIdle()
        onNodeWithText(GoldenDxf.FILE_NAME).assertIsDisplayed()
        onNodeWithTag("cad-preview").assertIsDisplayed()
        assertEquals(0, onAllNodesWithText("Keine Geometrie für die Vorschau").fetchSemanticsNodes().size)
        // The drawn frame covers the part.
        val solid = BendSolidBuilder.withMesh(draft, emptyList(), 0, analysis.stepMesh, preferCad = true)
        val frame = ViewerFrame.of(solid, IntSize(400, 300), 1f, 0f, 0f, 0.6f, 0.45f, "")
        assertNotNull(frame.image)
        val pixels = IntArray(400 * 300).also { frame.image!!.readPixels(it) }
        // The off-screen frame is 400×300, that is 120000 pixels; more than 1000 non-zero ones
        // means the part was actually drawn and not only a blank frame.
        assertTrue(pixels.count { it != 0 } > 1000)
    }

    @Test
    fun theStepSampleShowsItsCadMesh() = runComposeUiTest {
        val (imported, analysis) = importedDxf(GoldenStep.FILE_NAME, GoldenStep.content)
        // The STEP sample must give a mesh for the preview to use, at least three entries.
        assertTrue(analysis.stepMesh.size >= 3)
        setContent { CheckScreen(imported, {}, store(), UserMode.OWNER, 1, {}, analysis) }
        waitForIdle()
        onNodeWithTag("cad-preview").assertIsDisplayed()
        assertEquals(0, onAllNodesWithText("Keine Geometrie für die Vorschau").fetchSemanticsNodes().size)
        // With preferCad and a non-empty mesh, the built solid must report that it uses the CAD
        // mesh.
        assertTrue(BendSolidBuilder.withMesh(imported, emptyList(), 0, analysis.stepMesh, preferCad = true).cadMesh)
    }

    @Test
    fun aTapOnABendLineSelectsTheBend() = runComposeUiTest {
        val draft = chain("25;80;25", "-;-")
        setContent { CheckScreen(draft, {}, store(), UserMode.OWNER, 1, {}) }
        val node = onNodeWithTag("cad-preview")
        // Replays the screen's brake, tool and bend plan so the recomputed hit lines match what
        // the preview draws.
        val machine = ErsatzChoice.chosenBrake(draft, listOf(brake))!!
        val steps = BendSequencePlanner.plan(draft, machine, ErsatzChoice.chosenTool(draft, listOf(tool), machine))
        val solid = BendSolidBuilder.withMesh(draft, steps, steps.size, emptyList(), preferCad = true, machine = machine)
        // Uses the node's measured size, so ViewerFrame's hit coordinates line up with the canvas
        // on screen.
        val hits = ViewerFrame.of(solid, node.fetchSemanticsNode().size, 1f, 0f, 0f, 0.6f, 0.45f, "").hits
        val (id, line) = hits.first()
        // Clicks the midpoint between the two end points of the first hit line; the bend it
        // belongs to must then be reported as selected.
        node.performTouchInput { click((line.first + line.second) / 2f) }
        onNodeWithText("Biegung $id gewählt").assertIsDisplayed()
    }

    @Test
    fun decisionBoardConfirmsCorrectsAndMarksFields() = runComposeUiTest {
        val (imported, analysis) = importedDxf()
        var draft by mutableStateOf(imported)
        setContent { CheckScreen(draft, { draft = it }, store(), UserMode.OWNER, 2, {}, analysis) }
        // Indexes 0, 1 and 2 pick different matches of each symbol, so the confirm, unknown and
        // correct actions do not act on the same match.
        onAllNodesWithText("✓")[0].performClick()
        waitForIdle()
        assertTrue(draft.decisionFields.any { it.status == FieldOriginStatus.USER_CONFIRMED })
        onAllNodesWithText("?")[1].performClick()
        waitForIdle()
        assertTrue(draft.decisionFields.any { it.status == FieldOriginStatus.UNKNOWN })
        onAllNodesWithText("✎")[2].performClick()
        onNode(hasSetTextAction()).performTextReplacement("42")
        onNodeWithText("Übernehmen").performClick()
        waitForIdle()
        // single fails if the correction did not land or landed on more than one field.
        val corrected = draft.decisionFields.single { it.status == FieldOriginStatus.USER_CORRECTED }
        assertEquals("42", corrected.currentValue)
    }

    @Test
    fun aCollidingBendGetsItsFlangeProposedByTheOfficeAndAppliedByTechnik() = runComposeUiTest {
        var draft by mutableStateOf(chain("20;40;60;40;20", "-;+;+;-"))
        // The mode is state, so switching to OWNER recomposes the same screen without resetting
        // the draft.
        var mode by mutableStateOf(UserMode.EMPLOYEE)
        setContent { CheckScreen(draft, { draft = it }, store(), mode, 3, {}) }
        onNodeWithText("Maß jetzt ändern").performScrollTo().performClick()
        onAllNodes(hasSetTextAction())[0].performTextReplacement("30")
        onNodeWithText("Als Vorschlag speichern").performScrollTo().performClick()
        waitForIdle()
        // As EMPLOYEE, saving stores only a proposal and applies nothing.
        assertEquals(1, DimensionChanges.proposals(draft.dimensionChanges).size)
        assertEquals(0, DimensionChanges.applied(draft.dimensionChanges).size)
        mode = UserMode.OWNER
        onNodeWithText("Freigeben").performScrollTo().performClick()
        waitForIdle()
        // Releasing turns the one proposal into an applied change.
        assertEquals(0, DimensionChanges.proposals(draft.dimensionChanges).size)
        assertEquals(1, DimensionChanges.applied(draft.dimensionChanges).size)
        onNodeWithText("Maß jetzt ändern").performScrollTo().performClick()
        onAllNodes(hasSetTextAction())[0].performTextReplacement("35")
        onNodeWithText("Maß übernehmen").performScrollTo().performClick()
        waitForIdle()
        // As OWNER the change is applied directly, so the applied count rises from one to two.
        assertEquals(2, DimensionChanges.applied(draft.dimensionChanges).size)
    }

    @Test
    fun theUProfileHasNoCountersinkNoteAndItsDimensionLogReadsOnTheCanvas() = runComposeUiTest {
        val (imported, analysis) = importedDxf()
        // Applies one change before showing the screen so the change log has an entry to render;
        // !! fails the test if apply returns null.
        val fixed = DimensionChanges.apply(imported, 3, "45", "Kollision")!!
        setContent { CheckScreen(fixed, {}, store(), UserMode.OWNER, 3, {}, analysis) }
        waitForIdle()
        assertEquals(0, onAllNodesWithText("Senkung", substring = true).fetchSemanticsNodes().size)
        // The log's pixels laid on the light canvas (white): the text must stand out from what is behind it.
        val pixels = onNodeWithText("Maßänderungen").performScrollTo().captureToImage().toPixelMap()
        // Each pixel is reduced to its brightness composited over white, alpha·mean(r,g,b) + (1 −
        // alpha): an opaque black pixel gives 0 and a transparent one gives 1, so a spread above
        // 0.5 means the text stands clearly apart from the background.
        val light = (0 until pixels.width).flatMap { x -> (0 until pixels.height).map { y -> pixels[x, y] } }
            .map { c -> c.alpha * (c.red + c.green + c.blue) / 3 + (1 - c.alpha) }
        assertTrue(light.max() - light.min() > 0.5, "contrast ${light.max() - light.min()}")
    }

    @Test
    fun aCountersinkIsConfirmedWithSideTimeAndReference() = runComposeUiTest {
        // A through cut and a countersink at the same position, tied together by parentHoleId,
        // which the saved confirmation must carry.
        val hole = ModelFeature("H1", CountersinkLink.THROUGH_CUT, "FLAT", 10.0, 10.0, 0.0, diameterOrWidth = 6.0)
        val sink = ModelFeature(
            "S1", CountersinkLink.COUNTERSINK, "FLAT", 10.0, 10.0, 0.0, diameterOrWidth = 6.6,
            parentHoleId = "H1", majorDiameterMm = 12.4, angleDeg = 90.0, associationStatus = "GEOMETRIC",
            sourceFingerprint = "ab".repeat(32),
        )
        var draft by mutableStateOf(base.copy(modelFeatures = listOf(hole, sink)))
        setContent { CheckScreen(draft, { draft = it }, store(), UserMode.OWNER, 3, {}) }
        // onNode requires exactly one toggleable node on the screen.
        onNode(isToggleable()).performScrollTo().performClick()
        onNodeWithText("Seite A").performScrollTo().performClick()
        // Entered with a decimal comma; the saved value of 12.5 shows the comma is read as a
        // decimal separator.
        onNodeWithText("Taktzeit pro Stück in Sekunden").performScrollTo().performTextReplacement("12,5")
        onNodeWithText("Betrieblicher Erfahrungswert / Arbeitsplan").performScrollTo().performTextReplacement("AP 7")
        onNodeWithText("Bearbeiter").performScrollTo().performTextReplacement("Meier")
        onNodeWithText("Senkung bestätigen und im Projekt speichern").performScrollTo().performClick()
        waitForIdle()
        // single fails unless exactly one confirmation was stored.
        val saved = draft.countersinkConfirmations.single()
        assertEquals("H1", saved.parentHoleId)
        assertEquals(12.5, saved.cycleSecondsPerPart)
        assertEquals("SIDE_A", saved.side)
    }

    @Test
    fun aUProfileWithACollisionShowsTheAdviceAndATakenSuggestionChangesTheTool() = runComposeUiTest {
        // A 60;20;60 chain with both bends in the same direction forms the U profile whose
        // collision advice is computed below.
        var draft by mutableStateOf(chain("60;20;60", "+;+"))
        val store = store()
        setContent { CheckScreen(draft, { draft = it }, store, UserMode.OWNER, 3, {}) }
        val machine = ErsatzChoice.chosenBrake(draft, listOf(brake))!!
        val before = ErsatzChoice.chosenTool(draft, listOf(tool), machine)
        // Recomputes the advice from the same draft, brake, tool and plan; !! fails the test if no
        // advice comes back.
        val advice = CollisionAdvice.advise(draft, machine, before, BendSequencePlanner.plan(draft, machine, before))!!
        onNodeWithText("Kollision: ${advice.problem}").performScrollTo().assertExists()
        // Takes the first suggestion whose asLaser is false, so taking it changes the tool.
        val pick = advice.suggestions.first { !it.asLaser }
        onNodeWithText(pick.headline).performScrollTo()
        // Picks the Übernehmen button at the suggestion's own index, which relies on the buttons
        // appearing in the same order as advice.suggestions.
        onAllNodesWithText("Übernehmen")[advice.suggestions.indexOf(pick)].performScrollTo().performClick()
        waitForIdle()
        // Re-derives the tool from the updated draft; it must be the picked suggestion's tool and
        // differ from the one chosen before.
        val after = ErsatzChoice.chosenTool(draft, listOf(tool), ErsatzChoice.chosenBrake(draft, listOf(brake))!!)
        assertEquals(pick.tool.name, after.name)
        assertTrue(after.name != before.name)
    }

    @Test
    fun aBendSetDownReachesTheDraftAndThe3dView() = runComposeUiTest {
        var draft by mutableStateOf(chain("25;80;25", "+;+"))
        setContent { CheckScreen(draft, { draft = it }, store(), UserMode.OWNER, 3, {}) }
        val up = onNodeWithTag("cad-preview").captureToImage().toPixelMap()
        // Index 1 is the DOWN button of the second bend, which turns the directions from "+;+"
        // into "+;-".
        onAllNodesWithText("DOWN")[1].performScrollTo().performClick()
        waitForIdle()
        assertEquals("+;-", draft.bendDirections)
        onNodeWithText("Biegung 2: DOWN").assertExists()
        val down = onNodeWithTag("cad-preview").captureToImage().toPixelMap()
        // A single differing pixel is enough to show the preview was redrawn after the change.
        assertTrue((0 until up.width).any { x -> (0 until up.height).any { y -> up[x, y] != down[x, y] } })
    }

    @Test
    fun aDrawingDimensionedInsideShowsAndTakesInnerFlangeValues() = runComposeUiTest {
        // The stored chain is converted for display when dimensionBasis is innen: 52;34;52 shows
        // as 50;30;50, that is 2 less on each end flange and 4 less in the middle, and entering
        // 50;40;50 stores 52;44;52 by the reverse step.
        var draft by mutableStateOf(chain("52;34;52", "+;+").copy(dimensionBasis = "innen"))
        setContent { CheckScreen(draft, { draft = it }, store(), UserMode.OWNER, 2, {}) }
        onNodeWithText("50;30;50").assertExists()
        // Finds the ✎ of the flanges field by that field's position in
        // EmployeeDecisionBuilder.fieldOrder.
        onAllNodesWithText("✎")[EmployeeDecisionBuilder.fieldOrder.indexOfFirst { it.first == "flanges" }].performScrollTo().performClick()
        onNode(hasSetTextAction()).performTextReplacement("50;40;50")
        onNodeWithText("Übernehmen").performClick()
        waitForIdle()
        assertEquals("52;44;52", draft.flangeChainMm)
        onNodeWithText("50;40;50").assertExists()
    }

    @Test
    fun theFailingBracketIsNotReleasedAndTheGateSaysWhy() = runComposeUiTest {
        val (imported, analysis) = importedDxf()
        var released = false
        // With thickness overridden to 40 the check reports FAIL; onRelease records a call and
        // returns an id, so released stays false only if the release button cannot be used.
        setContent { CheckScreen(imported.copy(thicknessMm = "40"), {}, store(), UserMode.OWNER, 4, {}, analysis, onRelease = { released = true; "BS-TECH-X" }) }
        onNodeWithText("FAIL · Schenkellänge", substring = true).assertExists()
        onNodeWithText("Technisch freigeben").performScrollTo().assertIsNotEnabled()
        onNodeWithText("Fertigungsprüfung ist nicht bestanden (FAIL)", substring = true).assertExists()
        assertFalse(released)
    }

    @Test
    fun aQuestionTechnikConfirmsIsNoLongerOpenOnTheBoard() = runComposeUiTest {
        val (imported, analysis) = importedDxf()
        var draft by mutableStateOf(imported)
        // Takes the first reconciled question other than dxf_units, which the board must list as
        // open.
        val question = ClarificationReconciler.reconcile(analysis, analysis.clarificationQuestions).first { it.key != "dxf_units" }
        setContent { CheckScreen(draft, { draft = it }, store(), UserMode.OWNER, 2, {}, analysis) }
        onNodeWithText("Offene Rückfrage: ${question.question}", substring = true).assertExists()
        onNodeWithText("Rückfrage als geklärt bestätigen: ${question.question}").performScrollTo().performClick()
        onNodeWithText("Rückfrage geklärt: ${question.question}").assertExists()
        onNodeWithText("Offene Rückfrage: ${question.question}", substring = true).assertDoesNotExist()
        // Confirming a question stores its key in confirmedEvidenceKeys.
        assertTrue(question.key in draft.confirmedEvidenceKeys)
    }

    @Test
    fun technikConfirmsThePreBendAndTheYellowPointsForTheProtocol() = runComposeUiTest {
        // preBend is set so the special-procedure confirmation is offered.
        var draft by mutableStateOf(chain("25;80;25", "-;-").copy(preBend = true))
        setContent { CheckScreen(draft, { draft = it }, store(), UserMode.OWNER, 4, {}) }
        onNodeWithText("Sonderverfahren fachlich bestätigen").performScrollTo().performClick()
        onNodeWithText("Gelbe Prüfpunkte fachlich bestätigen").performScrollTo().performClick()
        waitForIdle()
        onNodeWithText("Sonderverfahren fachlich bestätigt").assertExists()
        val machine = ErsatzChoice.chosenBrake(draft, listOf(brake))!!
        // Builds the protocol from the updated draft and a fresh manufacturability check; the
        // second element of the pair is the text searched below.
        val protocol = TechnicalProtocol.build(draft, ManufacturabilityChecker.check(draft, machine, ErsatzChoice.chosenTool(draft, listOf(tool), machine))).second
        assertTrue(protocol.contains("Sonderverfahren fachlich bestätigt: JA"), protocol)
        assertTrue(protocol.contains("Gelbe Prüfpunkte fachlich bestätigt: JA"), protocol)
    }

    @Test
    fun aToolTechnikChoseOnStep4IsNotReplacedByTheAutoPickWhenTheCheckOpensAgain() = runComposeUiTest {
        // No shop brake: CHECK offers the catalog's brakes and seeds its pick once each time it opens.
        val store = OfflineStore(File(dir, "catalog")).also { it.saveTools(listOf(tool, tool.copy(name = "LVD R3 / V24", punchRadiusMm = 3.0, dieOpeningMm = 24.0))) }
        var draft by mutableStateOf(chain("100;200", "+"))
        var open by mutableStateOf(true)
        setContent { if (open) CheckScreen(draft, { draft = it }, store, UserMode.OWNER, 4, {}) }
        onNodeWithText("LVD R3 / V24").performScrollTo().performClick()
        onNodeWithText("Werkzeug: LVD R3 / V24").assertExists()
        // Removing CheckScreen from the composition and adding it back makes it open again; the
        // seeded pick must not overwrite the tool stored as USER_SELECTED.
        open = false
        waitForIdle()
        open = true
        waitForIdle()
        assertEquals("LVD R3 / V24" to "USER_SELECTED", draft.decisionToolLabel to draft.toolOrigin)
        onNodeWithText("Werkzeug: LVD R3 / V24").assertExists()
    }

    @Test
    fun thePunchTechnikChoseOnStep4ShowsAsChosenWhereTheCheckJoinsItWithADie() = runComposeUiTest {
        // A punch with no die opening and a die with no punch radius, which the screen joins into
        // one setup.
        val store = OfflineStore(File(dir, "park")).also { it.saveTools(listOf(ToolSetup("Stempel R5", 5.0, 0.0, 100.0, 3050), ToolSetup("Matrize V16 78°", 0.0, 16.0, 100.0, 3050))) }
        var draft by mutableStateOf(chain("100;200", "+"))
        setContent { CheckScreen(draft, { draft = it }, store, UserMode.OWNER, 4, {}) }
        // A chosen button is filled, the others are outlined (clear but for the pointer's light hover tint).
        fun filled(name: String) = onNodeWithText(name).performScrollTo().captureToImage().toPixelMap().let { it[6, it.height / 2].alpha > 0.5f }
        assertFalse(filled("Stempel R5"))
        onNodeWithText("Stempel R5").performClick()
        onNodeWithText("Werkzeug: Stempel R5 + Matrize V16 78°").assertExists()
        assertEquals(listOf(true, false), listOf(filled("Stempel R5"), filled("Matrize V16 78°")))
    }

    @Test
    fun theBoardCountsNoQuestionTheBindingSolidAnswers() = runComposeUiTest {
        val (imported, analysis) = importedDxf(GoldenStep.FILE_NAME, GoldenStep.content)
        val questions = listOf(
            ClarificationQuestion("material", "Welcher Werkstoff ist verbindlich?", "MATERIAL_CONFLICT zwischen Quellen."),
            ClarificationQuestion("bendLength", "Wie lang ist die Biegelinie?", "Biegelänge topologisch unklar (UNKNOWN)."),
        )
        // The analysis gets an inferred material; the material question must then not be counted,
        // while the bend-length question stays open.
        setContent { EmployeeDecisionBoard(imported, {}, analysis.copy(inferredMaterial = "S235JR", clarificationQuestions = questions)) }
        assertEquals(0, onAllNodesWithText("Welcher Werkstoff ist verbindlich?", substring = true).fetchSemanticsNodes().size)
        onNodeWithText("Offene Rückfrage: Wie lang ist die Biegelinie?").assertExists()
    }

    @Test
    fun theBendSequenceSearchStoresAWorkingOrder() = runComposeUiTest {
        var draft by mutableStateOf(chain("10;50;100;50;10", "+;-;+;-"))
        setContent { CheckScreen(draft, { draft = it }, store(), UserMode.OWNER, 4, {}) }
        onNodeWithText("Biegefolge suchen").performClick()
        // Polls for up to five seconds until the search has stored its order in the draft with
        // source SEQUENCE_USER.
        waitUntil(timeoutMillis = 5_000) { draft.bendSequenceSource == BendRecords.SEQUENCE_USER }
        assertTrue(draft.bendSequenceOrder.isNotBlank())
    }
}
