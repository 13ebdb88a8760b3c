/*
 * Shows the four check steps for one quote draft. Every edit goes back through onDraft as a
 * changed copy of the draft. The screen reads machines and tools from the store and analyses the
 * imported file in the background. From the draft it derives the press brake, the tool, the
 * manufacturability result and the bend sequence, and all four steps share these values. Step 1
 * and step 3 draw the part through CadPreview, which turns the solid into a bitmap with
 * ViewerFrame on each change of size, camera or selection. Gesture handlers change the camera
 * state, and the selected bend id set by a tap is what step 3's collision line reads.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.data.FlatPatternDxfExporter
import com.selnotra.app.data.FoldedFeatureMapper
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.SeparateDxfReleasePolicy
import com.selnotra.app.domain.BendSequencePlanner
import com.selnotra.app.domain.BendSequenceStep
import com.selnotra.app.domain.BendSolid
import com.selnotra.app.domain.BendSolidBuilder
import com.selnotra.app.domain.CatalogFit
import com.selnotra.app.domain.BendInputs
import com.selnotra.app.domain.CheckLevel
import com.selnotra.app.domain.ClarificationReconciler
import com.selnotra.app.domain.CollisionAdvice
import com.selnotra.app.domain.CostDriverSheet
import com.selnotra.app.domain.FlangeChainEditor
import com.selnotra.app.domain.CountersinkLink
import com.selnotra.app.domain.DxfUnits
import com.selnotra.app.domain.EmployeeDecision
import com.selnotra.app.domain.EmployeeDecisionBuilder
import com.selnotra.app.domain.ErsatzChoice
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.ProductGates
import com.selnotra.app.domain.ManufacturabilityChecker
import com.selnotra.app.domain.ManufacturabilityResult
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.ToolSetup
import com.selnotra.app.domain.UserMode
import com.selnotra.app.domain.reviewConfirmationKey
import com.selnotra.app.domain.specialProcessConfirmationKey
import com.selnotra.app.domain.stepDxfBasisConfirmationKey
import com.selnotra.app.domain.withoutSpecialProcessConfirmation
import com.selnotra.app.domain.Vec3
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.cos
import kotlin.math.sin

/**
 * Screen colours. CheckInk is also the dark background of the dimension panel in step 3.
 */
private val CheckInk = Color(0xFF111827)
private val CheckMuted = Color(0xFF6B7280)
private val CheckOrange = Color(0xFFE8730C)

/**
 * CHECK: Technik's check of the imported part in four steps — 1 the part in 3-D, 2 the decision
 * board, 3 dimensions and countersinks, 4 machine, tool and bend sequence.
 */
@Composable
fun CheckScreen(
    draft: QuoteDraft,
    onDraft: (QuoteDraft) -> Unit,
    store: OfflineStore,
    mode: UserMode,
    step: Int,
    onStep: (Int) -> Unit,
    importedGeometry: GeometryAnalysis? = null,
    onCopyQuery: ((String) -> Unit)? = null,
    onRelease: ((ManufacturabilityResult) -> String)? = null,
    onSaveText: ((String, String) -> Unit)? = null,
) {
    // Read once for each store instance; another store object reloads both lists.
    val machines = remember(store) { store.loadMachines() }
    val tools = remember(store) { store.loadTools() }
    // Restarts the preview analysis whenever the imported geometry, file path, line choices or
    // k-factor inputs change. The value stays null until the analysis sets it.
    val loaded = produceState(importedGeometry, draft.localFilePath, draft.fileLineChoices, draft.kFactor, draft.kFactorSource) {
        ImportedPreviewAnalysis(draft, importedGeometry)(this)
    }
    // The units question Technik answered (its key confirmed) stays answered when the file is read again.
    val unitsAnswered = "dxf_units" in draft.confirmedEvidenceKeys
    // The millimetre conversion is applied only while the units key is confirmed. Removing the key
    // recomputes the preview from the unconverted analysis.
    val preview = rememberUpdatedState(remember(loaded.value, unitsAnswered) {
        loaded.value?.let { if (unitsAnswered) DxfUnits.applyUserMillimetres(it) else it }
    })
    // Effects launched in an earlier composition read the current draft through this holder, not
    // the draft they captured.
    val latestDraft = rememberUpdatedState(draft)
    // Runs again after each new preview, so the draft picks up what the latest analysis found.
    LaunchedEffect(preview.value) { checkScreenDraftSync(latestDraft.value, onDraft, preview) }

    // When the shop pool has no brakes, catalogue brakes take their place. The auto-pick below is
    // also told that the pool was empty.
    val shopBrakes = ErsatzChoice.brakePool(draft, machines)
    val availableMachines = shopBrakes.ifEmpty { CatalogFit.brakes(draft) }
    // Only tools in stock count. With none in stock, the single catalogue suggestion keeps this
    // list non-empty.
    val availableTools = tools.filter { it.quantity > 0 }.ifEmpty { listOf(CatalogFit.suggestedTool(draft)) }
    // The brake the draft chose, else the first available one. It is null only when the pool and
    // the catalogue both give nothing.
    val machine = ErsatzChoice.chosenBrake(draft, machines) ?: availableMachines.firstOrNull()
    // A tool is looked up only once a brake exists, so a null brake always means a null tool.
    val tool = machine?.let { ErsatzChoice.chosenTool(draft, tools, it) }
    // Null unless both brake and tool exist. Steps 2 and 4 treat null as "no check result".
    val manufacturability = remember(draft, machine, tool) {
        if (machine != null && tool != null) ManufacturabilityChecker.check(draft, machine, tool) else null
    }
    val sequence = remember(draft, machine, tool) { BendSequencePlanner.plan(draft, machine, tool) }
    // Checks every brake/tool pair; for example, 3 brakes and 4 tools give 12 checks. The result
    // is remembered, so this repeats only when the draft or either list changes.
    val best = remember(draft, availableMachines, availableTools) { bestCombination(draft, availableMachines, availableTools) }
    // Keyed on the file path, so each newly loaded part may be auto-picked once more.
    val autoPicked = remember(draft.localFilePath) { mutableStateOf(false) }
    // Relaunched when the step or the best pair changes. It reads the latest draft, not the one
    // this composition captured.
    LaunchedEffect(step, best) {
        checkScreenAutoPick(best, step, draft.tubeSpec.isNotBlank(), shopBrakes.isEmpty(), latestDraft.value,
            availableMachines, availableTools, onDraft, autoPicked)
    }
    // The selected bend is kept as the bend number in text form, the same id ViewerFrame gives its
    // bend lines. It is cleared when another file is loaded.
    val selectedBendId = remember(draft.localFilePath) { mutableStateOf("") }
    val folded = remember(draft) { FoldedFeatureMapper.map(draft) }
    val cutFeaturesValid = remember(draft) { FlatPatternDxfExporter.analyzeFeatures(draft).valid }
    // Holds at most one blocker: the release policy's reason, if it gives one.
    val checkBlockers = listOfNotNull(SeparateDxfReleasePolicy.blocker(draft, folded, cutFeaturesValid))

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // Header shown on every step.
        Text(draft.fileName.ifBlank { L("Kein Teil geladen") }, fontSize = 20.sp, fontWeight = FontWeight.SemiBold, color = CheckInk)
        preview.value?.message?.takeIf { it.isNotBlank() }?.let { Text(it, fontSize = 12.sp, color = CheckMuted) }
        // The cost headline takes the free width. The CSV name comes from the file name without
        // its last extension, so "part.dxf" gives "part_kostentreiber.csv".
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(CostDriverSheet.headline(draft), fontSize = 13.sp, color = CheckInk, modifier = Modifier.weight(1f))
            if (onSaveText != null && draft.fileName.isNotBlank()) OutlinedButton(onClick = {
                onSaveText(draft.fileName.substringBeforeLast('.') + "_kostentreiber.csv", CostDriverSheet.csv(draft))
            }) { Text(L("Kostentreiber als CSV speichern")) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Step buttons numbered 1 to 4. The current step is a filled button and the others are
            // outlined.
            listOf("Teil", "Prüfung", "Maße", "Fertigung").forEachIndexed { i, label ->
                val n = i + 1
                if (n == step) Button(onClick = { onStep(n) }) { Text("$n · ${L(label)}") }
                else OutlinedButton(onClick = { onStep(n) }) { Text("$n · ${L(label)}") }
            }
        }
        // Any step value other than 1, 2 or 3 shows the production step.
        when (step) {
            1 -> CadPreview(draft, preview.value, sequence, machine, selectedBendId)
            2 -> {
                // The board receives the same blockers and check result that the release decision
                // in step 4 is built from.
                EmployeeDecisionBoard(
                    draft = draft,
                    onDraft = onDraft,
                    preview = preview.value,
                    manufacturability = manufacturability,
                    checkBlockers = checkBlockers,
                    onCopyQuery = onCopyQuery,
                )
                // Looks at the questions of the unconverted analysis. The units confirmation
                // therefore stays on screen, now showing its done text, after it is answered.
                if (mode.isTechnik && loaded.value?.clarificationQuestions.orEmpty().any { it.key == "dxf_units" }) {
                    EvidenceConfirmation(draft, onDraft, "dxf_units", L("Maße sind Millimeter"), L("DXF-Maße als Millimeter bestätigt"))
                }
                // The file's other questions that its geometry leaves open: a question whose key Technik confirms is no longer open.
                if (mode.isTechnik) preview.value?.let { ClarificationReconciler.reconcile(it, it.clarificationQuestions) }.orEmpty()
                    .filter { it.key != "dxf_units" }.forEach { q ->
                        EvidenceConfirmation(draft, onDraft, q.key, LF("Rückfrage als geklärt bestätigen: {0}", q.question), LF("Rückfrage geklärt: {0}", q.question))
                    }
                // The confirmation key is derived from the draft, so it matches only the draft
                // state it was given for.
                if (mode.isTechnik && SeparateDxfReleasePolicy.canConfirmBasis(draft, folded, cutFeaturesValid)) {
                    EvidenceConfirmation(draft, onDraft, stepDxfBasisConfirmationKey(draft),
                        L("Separate DXF als Fertigungsgrundlage bestätigen"), L("Separate DXF als Fertigungsgrundlage bestätigt"))
                }
            }
            // The preview stays visible here so a bend can be tapped while its direction and
            // dimensions are edited.
            3 -> {
                CadPreview(draft, preview.value, sequence, machine, selectedBendId)
                // Each bend's direction (UP = "+", DOWN = "-"), set by Technik through FlangeChainEditor.
                val directions = draft.bendDirections.split(';').map { it.trim() }
                // Uses the entered bend count when it is positive, else the detected bend lines.
                // With directions "+;-" and 3 bends, the rows read UP, DOWN and "?".
                for (i in 0 until (BendInputs.bendCount(draft).takeIf { it > 0 } ?: draft.detectedBendLines)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        val sign = directions.getOrNull(i)
                        Text(LF("Biegung {0}: {1}", (i + 1).toString(), when (sign) { "+" -> "UP"; "-" -> "DOWN"; else -> "?" }), color = CheckInk)
                        for ((label, up) in listOf("UP" to true, "DOWN" to false)) {
                            OutlinedButton(onClick = { onDraft(FlangeChainEditor.setDirection(draft, i, up)) }) { Text(label) }
                        }
                    }
                }
                // The tapped bend comes first. Without a tap, the first bend with a tooling hit is
                // shown.
                val hit = sequence.firstOrNull { it.bendNumber.toString() == selectedBendId.value }
                    ?: sequence.firstOrNull { it.toolingHit }
                if (hit != null) {
                    Text(
                        LF("Biegung {0}: {1}", hit.bendNumber.toString(), hit.toolingLabel().ifBlank { L("keine Kollision") }),
                        color = if (hit.toolingHit) CheckOrange else CheckMuted,
                    )
                }
                // With a tooling hit: the collision's reason and the ways out; Technik takes one over.
                val advice = remember(draft, machine, tool, sequence) {
                    // Advice needs both brake and tool. Without them nothing is shown, even when a
                    // tooling hit exists.
                    if (machine != null && tool != null) CollisionAdvice.advise(draft, machine, tool, sequence) else null
                }
                if (advice != null) {
                    Text("${L("Kollision")}: ${advice.problem}", color = CheckOrange, fontWeight = FontWeight.SemiBold)
                    if (advice.why.isNotBlank()) Text(advice.why, fontSize = 13.sp, color = CheckInk)
                    // Each way out gets its own button. Applying it passes the store's full
                    // machine list, not only the available brakes.
                    for (pick in advice.suggestions) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(pick.headline, color = CheckInk)
                                Text(pick.detail, fontSize = 12.sp, color = CheckMuted)
                            }
                            OutlinedButton(onClick = { onDraft(ErsatzChoice.apply(draft, machines, pick)) }) { Text(L("Übernehmen")) }
                        }
                    }
                }
                // The panel draws its log in white: it sits on the dark ink, not on the light canvas.
                if (hit != null || draft.dimensionChanges.isNotBlank()) {
                    // The panel shows when a bend is in focus or dimension changes already exist,
                    // so earlier changes stay visible without a hit.
                    Box(Modifier.fillMaxWidth().background(CheckInk, RoundedCornerShape(12.dp)).padding(horizontal = 12.dp).padding(bottom = 8.dp)) {
                        DimensionFixPanel(draft, hit, mode.isTechnik, onDraft)
                    }
                }
                // Countersink review only for parts that have countersinks or laser engraving.
                if (draft.modelFeatures.any { it.kind == CountersinkLink.COUNTERSINK || it.kind == CountersinkLink.LASER_ENGRAVING }) {
                    CountersinkProductionReview(draft, onDraft)
                }
            }
            else -> {
                // Each check becomes its level plus "title: detail". Without a check result the
                // list is empty.
                ProductionStep(draft, onDraft, machine, tool, manufacturability?.checks.orEmpty().map { it.level to "${it.title}: ${it.detail}" },
                    sequence, preview.value)
                // The choice receives every stored tool, including those with zero quantity; which
                // ones are offered is decided by ErsatzChoice.
                if (mode.isTechnik && machine != null && draft.detectedBendLines > 0) EquipmentChoice(draft, onDraft, availableMachines, tools, machine)
                // Shown only while at least one special process is on. Its key follows the draft's
                // current processes.
                if (mode.isTechnik && (draft.preBend || draft.postBend || draft.wBand)) {
                    EvidenceConfirmation(draft, onDraft, specialProcessConfirmationKey(draft),
                        L("Sonderverfahren fachlich bestätigen"), L("Sonderverfahren fachlich bestätigt"))
                }
                // The yellow-point confirmation appears only when at least one check is at REVIEW
                // level.
                if (mode.isTechnik && manufacturability?.checks.orEmpty().any { it.level == CheckLevel.REVIEW }) {
                    EvidenceConfirmation(draft, onDraft, reviewConfirmationKey(draft),
                        L("Gelbe Prüfpunkte fachlich bestätigen"), L("Gelbe Prüfpunkte fachlich bestätigt"))
                }
                // The release button needs both the callback and a check result.
                if (onRelease != null && manufacturability != null) {
                    // The decision the board shows, with the board's inputs.
                    val decision = remember(draft, preview.value, manufacturability, checkBlockers) {
                        // Built from the same inputs the decision board uses, so the gate judges
                        // what the board shows.
                        EmployeeDecisionBuilder.build(draft, preview.value, manufacturability, checkBlockers)
                    }
                    TechnicalReleaseButton(draft, manufacturability, decision, onRelease)
                }
            }
        }
    }
}

/**
 * Technik releases the request the draft is tied to, with this check's result, only where ProductGates lets the
 * board's decision be released (else the button is off and the gate says why); the protocol id shows once given.
 */
@Composable
private fun TechnicalReleaseButton(
    draft: QuoteDraft,
    result: ManufacturabilityResult,
    decision: EmployeeDecision,
    onRelease: (ManufacturabilityResult) -> String,
) {
    // Reset when the draft is tied to another request, so an old protocol id is not shown for a
    // new request.
    val protocolId = remember(draft.pendingRequestId) { mutableStateOf("") }
    // The button is disabled when the gate refuses, and the gate's message then explains why.
    val allowed = ProductGates.canRelease(decision)
    Button(enabled = allowed, onClick = { protocolId.value = onRelease(result) }) { Text(L("Technisch freigeben")) }
    if (!allowed) Text(ProductGates.blockMessage(decision), color = Color(0xFFC0392B), fontSize = 13.sp)
    if (protocolId.value.isNotBlank()) Text(LF("Technisch freigegeben: {0}", protocolId.value), color = Color(0xFF059669))
}

/** Technik's confirmation of one piece of evidence: adds [key] to the draft's confirmed keys; once there, says so. */
@Composable
private fun EvidenceConfirmation(draft: QuoteDraft, onDraft: (QuoteDraft) -> Unit, key: String, action: String, done: String) {
    // Once the key is confirmed the button is replaced by the done text, so the same key is not
    // added again from here.
    if (key in draft.confirmedEvidenceKeys) Text(done, color = Color(0xFF059669))
    else OutlinedButton(onClick = { onDraft(draft.copy(confirmedEvidenceKeys = draft.confirmedEvidenceKeys + key)) }) { Text(action) }
}

/**
 * Step 4, for a bent part: Technik chooses the press brake among [machines] and the tool among those
 * [ErsatzChoice.chosenTool] picks from for it, stored as the auto-pick stores its pick but as the user's
 * (USER_SELECTED); a brake change keeps the tool where the brake takes it. Below, the special processes
 * Technik sets. A changed machine, tool or process drops the special-process confirmation.
 */
@Composable
private fun EquipmentChoice(
    draft: QuoteDraft,
    onDraft: (QuoteDraft) -> Unit,
    machines: List<MachineProfile>,
    shopTools: List<ToolSetup>,
    machine: MachineProfile,
) {
    // Brakes are matched by maker and model text. Two brakes with the same label resolve to the
    // first one in the list.
    fun label(m: MachineProfile) = "${m.maker} ${m.model}"
    // The tool index is the tool's position among the candidates for that brake, not its position
    // in the shop list. Any brake or tool change clears the special-process confirmation.
    fun choose(m: MachineProfile, t: ToolSetup) = onDraft(withoutSpecialProcessConfirmation(draft.copy(
        machineIndex = machines.indexOfFirst { label(it) == label(m) }, toolIndex = ErsatzChoice.toolCandidates(draft, shopTools, m).indexOf(t),
        decisionMachineLabel = label(m), decisionToolLabel = t.name, toolOrigin = "USER_SELECTED",
    )))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(L("Kantpresse wählen:"), Modifier.align(Alignment.CenterVertically), color = CheckInk)
        for (m in machines) {
            // Switching brakes keeps the current tool when the new brake also offers it by name;
            // otherwise the brake's first candidate is taken.
            val onClick = { ErsatzChoice.toolCandidates(draft, shopTools, m).let { c -> choose(m, c.firstOrNull { it.name == draft.decisionToolLabel } ?: c.first()) } }
            if (label(m) == label(machine)) Button(onClick = onClick) { Text(label(m)) } else OutlinedButton(onClick = onClick) { Text(label(m)) }
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(L("Werkzeug wählen:"), Modifier.align(Alignment.CenterVertically), color = CheckInk)
        for (t in ErsatzChoice.toolCandidates(draft, shopTools, machine)) {
            // A tool shows as filled only after the user picked it. An auto-picked tool with the
            // same name stays outlined.
            if (t.name == draft.decisionToolLabel && draft.toolOrigin == "USER_SELECTED") Button(onClick = { choose(machine, t) }) { Text(t.name) }
            else OutlinedButton(onClick = { choose(machine, t) }) { Text(t.name) }
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Each special process pairs a label, its current value and a copy that sets it. Toggling
        // any of them clears the special-process confirmation.
        for ((name, on, set) in listOf<Triple<String, Boolean, (Boolean) -> QuoteDraft>>(
            Triple("Vorbiegen", draft.preBend) { draft.copy(preBend = it) },
            Triple("Nachbiegen", draft.postBend) { draft.copy(postBend = it) },
            Triple("W-Band", draft.wBand) { draft.copy(wBand = it) },
        )) {
            Checkbox(on, { onDraft(withoutSpecialProcessConfirmation(set(it))) })
            Text(L(name), color = CheckInk)
        }
    }
}

/** First machine/tool pair the check passes, else the first it only wants reviewed. */
private fun bestCombination(draft: QuoteDraft, machines: List<MachineProfile>, tools: List<ToolSetup>): Pair<Int, Int>? {
    // Pairs come in brake-major order, so (0,0), (0,1), … (1,0). An earlier brake therefore wins
    // over a later one at the same level. If all pairs fail or either list is empty, the result is
    // null.
    val pairs = machines.indices.flatMap { m -> tools.indices.map { t -> m to t } }
    val levels = pairs.associateWith { (m, t) -> ManufacturabilityChecker.check(draft, machines[m], tools[t]).level }
    return pairs.firstOrNull { levels[it] == CheckLevel.PASS } ?: pairs.firstOrNull { levels[it] == CheckLevel.REVIEW }
}

/**
 * Step 4's summary lists the machine, the tool, one coloured line per check and the bend sequence,
 * with a search for another sequence.
 */
@Composable
private fun ProductionStep(
    draft: QuoteDraft,
    onDraft: (QuoteDraft) -> Unit,
    machine: MachineProfile?,
    tool: ToolSetup?,
    checks: List<Pair<CheckLevel, String>>,
    sequence: List<BendSequenceStep>,
    preview: GeometryAnalysis?,
) {
    // The search runs in this composable's scope and ends when the step leaves composition.
    val scope = rememberCoroutineScope()
    val seeking = remember { mutableStateOf(false) }
    // The search note is cleared when another file is loaded. The running flag is not keyed to the
    // file.
    val seekNote = remember(draft.localFilePath) { mutableStateOf("") }
    Text(LF("Maschine: {0}", machine?.let { "${it.maker} ${it.model}" } ?: L("keine")), color = CheckInk)
    Text(LF("Werkzeug: {0}", tool?.name ?: L("keines")), color = CheckInk)
    for ((level, text) in checks) {
        // Green for PASS, amber for REVIEW and red for FAIL, one colour for each of the three
        // levels.
        val color = when (level) { CheckLevel.PASS -> Color(0xFF059669); CheckLevel.REVIEW -> Color(0xFFB45309); CheckLevel.FAIL -> Color(0xFFC0392B) }
        Text("${level.name} · $text", color = color, fontSize = 13.sp)
    }
    // Each step prints as "W", the bend number and its direction, joined by arrows. An empty
    // sequence shows the "no bends" text.
    Text(
        LF("Biegefolge: {0}", sequence.joinToString(" → ") { "W${it.bendNumber}${it.direction}" }.ifBlank { L("keine Biegungen") }),
        color = CheckInk,
    )
    // Search needs brake, tool and at least one bend. The button is disabled while a search runs,
    // and the search receives the CAD mesh, which is empty without a preview.
    if (machine != null && tool != null && sequence.isNotEmpty()) {
        Button(enabled = !seeking.value, onClick = {
            seeking.value = true
            seekNote.value = ""
            scope.launch { seekDraft(onDraft, draft, machine, tool, preview?.stepMesh.orEmpty(), seeking, seekNote) }
        }) { Text(if (seeking.value) L("Suche läuft …") else L("Biegefolge suchen")) }
    }
    // The note is passed through L, so seekDraft's texts are translated here.
    if (seekNote.value.isNotBlank()) Text(L(seekNote.value), color = CheckOrange)
}

/**
 * The part in 3-D: CadDepthRenderer's frame of the solid (the CAD mesh, else the bent profile),
 * turned, panned and zoomed by the viewer's gesture handlers; a tap selects a bend.
 */
@Composable
internal fun CadPreview(
    draft: QuoteDraft,
    analysis: GeometryAnalysis?,
    sequence: List<BendSequenceStep>,
    machine: MachineProfile?,
    selectedBendId: MutableState<String>,
) {
    // Built with every step of the sequence applied, so the part shows fully bent. CAD mesh and
    // fold lines are used when the analysis has them.
    val solid = remember(draft, analysis, sequence, machine) {
        BendSolidBuilder.withMesh(draft, sequence, sequence.size, analysis?.stepMesh.orEmpty(), preferCad = true,
            machine = machine, foldLines = analysis?.stepFoldLines.orEmpty())
    }
    // Camera state is not keyed to the part, so zoom, pan and angles carry over when another part
    // loads. Yaw and pitch are in radians.
    val zoom = remember { mutableStateOf(1f) }
    val panX = remember { mutableStateOf(0f) }
    val panY = remember { mutableStateOf(0f) }
    val yaw = remember { mutableStateOf(0.6f) }
    val pitch = remember { mutableStateOf(0.45f) }
    val camera = remember { mutableStateOf("Schräg") }
    val showZoomWheel = remember { mutableStateOf(false) }
    // Time of the last pointer move, written by the move handler and read by the hide loop below.
    val lastPointerMove = remember { AtomicLong(0L) }
    var size by remember { mutableStateOf(IntSize.Zero) }
    // While the zoom wheel shows, this checks every 500 ms and hides it after more than 2500 ms
    // without a pointer move. The loop ends once the wheel is hidden and starts again when it
    // reappears.
    LaunchedEffect(showZoomWheel.value) {
        while (showZoomWheel.value) {
            delay(500)
            if (System.currentTimeMillis() - lastPointerMove.get() > 2500) showZoomWheel.value = false
        }
    }
    // Each change of size, camera or selection rasterizes a new frame.
    val view = remember(solid, size, zoom.value, panX.value, panY.value, yaw.value, pitch.value, selectedBendId.value) {
        ViewerFrame.of(solid, size, zoom.value, panX.value, panY.value, yaw.value, pitch.value, selectedBendId.value)
    }
    val top = camera.value == "Oben"
    // A list view that always reads the newest frame's bend lines. The rotate gesture handler,
    // which is not restarted, therefore sees current lines.
    val liveHits = rememberUpdatedState(view.hits)
    // Its size and items are read through liveHits on each access, not copied.
    val hitsView = remember { object : AbstractList<Pair<String, Pair<Offset, Offset>>>() { override val size get() = liveHits.value.size; override fun get(index: Int) = liveHits.value[index] } }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Presets set the angles directly. "Oben" tilts the pitch to 1.35 rad for a near top-down
        // view.
        OutlinedButton(onClick = { camera.value = "Schräg"; yaw.value = 0.6f; pitch.value = 0.45f }) { Text(L("Schräg")) }
        OutlinedButton(onClick = { camera.value = "Oben"; yaw.value = 0f; pitch.value = 1.35f }) { Text(L("Oben")) }
        // Reset restores zoom and pan only; the camera angles stay.
        OutlinedButton(onClick = { zoom.value = 1f; panX.value = 0f; panY.value = 0f }) { Text(L("Ansicht zurücksetzen")) }
        if (selectedBendId.value.isNotBlank()) Text(LF("Biegung {0} gewählt", selectedBendId.value), color = CheckOrange)
    }
    // The size reported here feeds ViewerFrame. Until it arrives the size is zero and the frame is
    // empty.
    Box(
        Modifier.fillMaxWidth().height(420.dp).background(Color(0xFFF3F4F6), RoundedCornerShape(12.dp))
            .onSizeChanged { size = it }
            .pointerInput(Unit) { handlePointerMoves(lastPointerMove, showZoomWheel) }
            .pointerInput(Unit) { wheelPanZoomHandler(panX, panY, zoom) }
            .pointerInput(if (top) view.hits else Unit, top) {
                // In the top view the tap handler is keyed on the current bend lines and restarts
                // with each new frame. In the other view one gesture handler stays and reads
                // hitsView.
                if (top) BendTapHandler(view.hits.map { Triple(it.first, it.second.first, it.second.second) }, selectedBendId)(this)
                else bendSelectGestures(emptyList(), hitsView, zoom, panX, panY, yaw, pitch, camera, selectedBendId)
            }
            .testTag("cad-preview"),
    ) {
        // The rendered image first, then the selected bend line over it, 4 px wide in orange.
        Canvas(Modifier.fillMaxSize()) {
            view.image?.let { drawImage(it) }
            view.selected?.let { (a, b) -> drawLine(CheckOrange, a, b, strokeWidth = 4f) }
        }
        // A solid without faces shows the hint instead of an image.
        if (solid.faces.isEmpty()) Text(L("Keine Geometrie für die Vorschau"), Modifier.align(Alignment.Center), color = CheckMuted)
        // Wheel overlay: drag and scroll both set the zoom and bump the move time, which keeps the
        // wheel visible.
        if (showZoomWheel.value) {
            val latestZoom = rememberUpdatedState(zoom.value)
            val onZoom: (Float) -> Unit = { zoom.value = it }
            val onInteract = { bumpZoomWheel(lastPointerMove, showZoomWheel) }
            Box(
                Modifier.align(Alignment.CenterEnd).padding(12.dp).size(28.dp, 140.dp)
                    .background(Color.White, RoundedCornerShape(14.dp)).border(1.dp, CheckMuted, RoundedCornerShape(14.dp))
                    .pointerInput(Unit, ZoomWheelDragHandler({}, onInteract, latestZoom, onZoom))
                    .pointerInput(Unit, ZoomWheelScrollHandler(onInteract, {}, onZoom, latestZoom)),
                contentAlignment = Alignment.Center,
            ) { Text("±", color = CheckInk) }
        }
    }
}

/** One rendered view of a solid: the image, the bend lines on screen for taps, the selected bend. */
internal class ViewerFrame(
    val image: androidx.compose.ui.graphics.ImageBitmap?,
    val hits: List<Pair<String, Pair<Offset, Offset>>>,
    val selected: Pair<Offset, Offset>?,
) {
    companion object {
        /**
         * Renders the solid in software into a bitmap and returns it with the bend lines in screen
         * coordinates for tap handling.
         */
        fun of(solid: BendSolid, size: IntSize, zoom: Float, panX: Float, panY: Float, yaw: Float, pitch: Float, selected: String): ViewerFrame {
            val points = solid.faces.flatMap { it.verts }
            // An empty frame when the view has no size yet or the solid has no vertices.
            if (size.width <= 0 || size.height <= 0 || points.isEmpty()) return ViewerFrame(null, emptyList(), null)
            // The centre of the bounding box, which is the pivot for rotation.
            val center = Vec3((points.minOf { it.x } + points.maxOf { it.x }) / 2, (points.minOf { it.y } + points.maxOf { it.y }) / 2,
                (points.minOf { it.z } + points.maxOf { it.z }) / 2)
            // The largest distance from the centre, at least 1, so a solid of a single point
            // cannot cause a division by zero.
            val radius = points.maxOf { (it - center).length() }.coerceAtLeast(1.0)
            // At zoom 1 the radius fills 42% of the shorter side. In an 800×420 view with radius
            // 100 that is 420 × 0.42 / 100 ≈ 1.76 px per unit.
            val scale = minOf(size.width, size.height) * 0.42 / radius * zoom
            // Sine and cosine are computed once per frame and shared by every projection.
            val cy = cos(yaw.toDouble()); val sy = sin(yaw.toDouble())
            val cp = cos(pitch.toDouble()); val sp = sin(pitch.toDouble())
            // Screen x runs right from the view centre plus pan. Screen y is flipped because
            // screen rows grow downward. Depth is z divided by the radius, so points of the solid
            // fall between -1 and 1.
            fun project(p: Vec3, n: Vec3 = Vec3(0.0, 0.0, 1.0)): CadDepthRenderer.Vertex {
                val r = rotateForDepth(cy, 1.0, sy, cp, sp, p - center)
                // The normal gets the same rotation as the point, so the shading follows the
                // turned part.
                val rn = rotateForDepth(cy, 1.0, sy, cp, sp, n)
                return CadDepthRenderer.Vertex((size.width / 2 + panX + r.x * scale).toFloat(),
                    (size.height / 2 + panY - r.y * scale).toFloat(), (r.z / radius).toFloat(), rn.x.toFloat(), rn.y.toFloat(), rn.z.toFloat())
            }
            val triangles = solid.faces.flatMap { face ->
                val v = face.verts
                // The face normal comes from the cross product of the first two edges, which needs
                // at least three vertices.
                val normal = (v[1] - v[0]).cross(v[2] - v[0]).normalized()
                // Colour precedence: error or tooling red first, then highlight orange, then the
                // face's own colour when it is non-zero, then bend blue-grey, then plain grey.
                val argb = when {
                    face.error || face.tooling -> 0xFFC0392B.toInt()
                    face.highlight -> 0xFFE8730C.toInt()
                    face.colorArgb != 0 -> face.colorArgb
                    face.bend -> 0xFF8FA3BF.toInt()
                    else -> 0xFFB8C2D0.toInt()
                }
                // Fan triangulation from the first vertex: n vertices give n-2 triangles, so a
                // quad gives (0,1,2) and (0,2,3).
                val pv = v.map { project(it, normal) }
                (1 until pv.size - 1).map { CadDepthRenderer.Triangle(pv[0], pv[it], pv[it + 1], argb) }
            }
            val frame = CadDepthRenderer.rasterize(size.width, size.height, triangles, Triple(0.3f, 0.5f, 0.81f))
            // Bend lines are projected once and serve both the drawing and the tap targets, with
            // the bend number as id.
            val lines = solid.bendLines.map { it.bendNumber.toString() to (project(it.a) to project(it.b)) }
            // Visible bend lines are drawn in blue and the feature edges in dark grey after them.
            CadDepthRenderer.drawVisibleEdges(frame, lines.map { it.second }, 0xFF1D4ED8.toInt())
            CadDepthRenderer.drawVisibleEdges(frame, solid.featureEdges.map { project(it.a) to project(it.b) }, 0xFF374151.toInt())
            // Each pixel int is written lowest byte first; for an ARGB value that gives blue,
            // green, red, alpha.
            val bytes = ByteArray(frame.pixels.size * 4)
            frame.pixels.forEachIndexed { i, p ->
                bytes[i * 4] = (p and 0xFF).toByte(); bytes[i * 4 + 1] = ((p ushr 8) and 0xFF).toByte()
                bytes[i * 4 + 2] = ((p ushr 16) and 0xFF).toByte(); bytes[i * 4 + 3] = ((p ushr 24) and 0xFF).toByte()
            }
            // The row stride is four bytes per pixel with no padding.
            val image = Image.makeRaster(ImageInfo.makeN32Premul(size.width, size.height), bytes, size.width * 4).toComposeImageBitmap()
            val hits = lines.map { (id, ab) -> id to (Offset(ab.first.x, ab.first.y) to Offset(ab.second.x, ab.second.y)) }
            // The selected line is the one whose id equals the selected bend, else null.
            return ViewerFrame(image, hits, hits.firstOrNull { it.first == selected }?.second)
        }
    }
}
