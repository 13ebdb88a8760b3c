package com.selnotra.app.domain

import kotlin.math.ceil
import kotlin.math.round

/** Menschliche Darstellung für Minutenwerte. */
fun formatMinutes(minutes: Double): String {
    val safeMinutes = minutes.coerceAtLeast(0.0)
    // Values below one minute round up to tenths, so 0.04 shows as "0,1 min" rather than zero.
    val rounded = if (safeMinutes < 1.0) {
        ceil(safeMinutes * 10.0) / 10.0
    } else {
        round(safeMinutes)
    }

    val wholeMinutes = rounded.toInt()
    return if (wholeMinutes < 60) {
        // Uses a decimal comma for the fractional case.
        if (rounded < 1.0) "${"%.1f".format(rounded).replace('.', ',')} min"
        else "$wholeMinutes min"
    } else {
        val hours = wholeMinutes / 60
        val leftoverMinutes = wholeMinutes % 60
        // 125 minutes gives "2 Std. 5 min"; 59.6 rounds to "1 Std.".
        if (leftoverMinutes == 0) "$hours Std." else "$hours Std. $leftoverMinutes min"
    }
}

/**
 * Machine-time planner. Pure.
 *
 *  * Laser cut: cut length per piece fed at the cut speed, plus a thickness-dependent pierce
 *    allowance per pierce per piece. Cut speed is the machine's own cutSpeedMmMin, falling back
 *    to PricingRules.cutSpeedMmMin, then to a power/thickness heuristic.
 *  * Press brake: the chargeable bends of the per-part bend table when present (BendRecords),
 *    else the aggregate bendCount × bendLength. `secondsPerBend` is the machine value, else
 *    PricingRules.
 *  * Machine link: cut → the selected laser (size + thickness fit, else the smallest fitting one);
 *    bend → the selected press brake, else the weakest fitting one.
 *  * Setup: machine `setupTimeMin` when the machine has one, otherwise `laserSetupMin` /
 *    `bendSetupMin` from PricingRules.
 */
object ShopTimeCalculator {

    fun plan(
        draft: QuoteDraft,
        machines: List<MachineProfile>,
        tools: List<ToolSetup> = emptyList(),
        rules: PricingRules = PricingRules()
    ): JobTimes {
        val process = ManufacturingProcess.of(draft)
        val times = when (process) {
            ManufacturingProcess.TUBE_LASER -> TubeLaser.times(draft, machines, rules)
            // Punching builds on the sheet plan, so the laser and brake selection runs here as
            // well.
            ManufacturingProcess.PUNCH -> Punching.times(draft, machines, rules, planSheet(draft, machines, tools, rules))
            ManufacturingProcess.SHEET -> planSheet(draft, machines, tools, rules)
        }
        // The fingerprint is stamped onto every process branch, not just the sheet path.
        return times.copy(shopEquipmentFingerprint = ShopParameterApproval.equipmentFingerprint(machines, tools))
    }

    private fun planSheet(
        draft: QuoteDraft,
        machines: List<MachineProfile>,
        tools: List<ToolSetup>,
        rules: PricingRules
    ): JobTimes {
        val laser = pickLaser(draft, machines)
        val brake = pickBrake(draft, machines, tools)
        // Engraving runs on the active laser named in PricingRules.engraveMachine when one is set;
        // otherwise it shares the cutting laser.
        val engraveLaser = if (rules.engraveMachine.isNotBlank()) {
            // Only active lasers qualify here, and no quantity check is made. With no match, the
            // engraving machine stays null.
            machines.firstOrNull {
                it.kind == MachineKind.LASER && it.active &&
                    "${it.maker} ${it.model}" == rules.engraveMachine
            }
        } else laser
        // An unparsable quantity becomes 0. That zeroes every per-piece minute while setup minutes
        // remain.
        val quantity = (QuotePipeline.parsePieceCount(draft.quantity) ?: 0).coerceAtLeast(0)
        // A decimal comma is accepted, and zero or negative thickness is treated as missing.
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }
        val cutMm = CutFeatureCounts.cutLengthMm(draft)
        val cutHits = CutFeatureCounts.pierces(draft)
        // The engraving element count comes from EngravingWork.
        val engravingWork = EngravingWork.of(draft)
        val engraves = engravingWork.elements
        val bends = draft.detectedBendLines.coerceAtLeast(0)
        val bendLength = draft.bendLengthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        // A stored per-part bend table supersedes the global bendCount × bendLength.
        val perBend = BendRecords.stored(draft)
        // Uncertain records are excluded here and only reported as review notes.
        val chargeable = if (perBend.isNotEmpty()) BendRecords.relevant(draft) else emptyList()
        val uncertainBends = if (perBend.isNotEmpty()) BendRecords.uncertain(draft) else emptyList()
        val pierceUncertain = CountersinkLink.pierceUncertain(draft.modelFeatures)
        val countersinkCandidates = CountersinkProduction.candidates(draft.modelFeatures)
        val confirmedCountersinks = countersinkCandidates.filter {
            CountersinkProduction.isConfirmed(it, draft.countersinkConfirmations)
        }
        // Every linked mechanical countersink counts; any of them without a confirmation keeps
        // the countersink state uncertain.
        val linkedMechanicalCountersinks = draft.modelFeatures.filter {
            it.kind == "COUNTERSINK" && it.parentHoleId.isNotBlank() &&
                it.associationStatus in setOf("GEOMETRIC", "MEASURED")
        }
        // The state is uncertain whenever the number of linked countersinks differs from the
        // number of confirmed candidates.
        val countersinkUncertain =
            linkedMechanicalCountersinks.size != confirmedCountersinks.size
        val mechanicalCountersinks = linkedMechanicalCountersinks.size
        // Confirmed countersink cycle time is added only when every linked countersink is confirmed.
        val countersinkMin = if (countersinkUncertain || mechanicalCountersinks == 0) 0.0 else {
            confirmedCountersinks.sumOf {
                CountersinkProduction.find(it, draft.countersinkConfirmations)
                    ?.cycleSecondsPerPart ?: 0.0
            } * quantity / 60.0
        }
        val engravingPerPiece = if (draft.processScope.includesCut) {
            EngravingCost.minutesPerPiece(engravingWork, rules)
        } else 0.0
        // Engraving counts as uncertain when elements exist but no per-piece minute could be
        // derived. Outside the cut scope the value is 0.0, not null, so this does not trigger.
        val engravingUncertain = (engraves > 0 && engravingPerPiece == null) ||
            CountersinkLink.engravingUncertain(draft.modelFeatures, draft.countersinkConfirmations)
        // Confirmed countersinks are left out of the machining-side check; other features with
        // an unknown side still count.
        val confirmedIds = confirmedCountersinks.map { it.featureId }.toSet()
        // Only features outside the confirmed set can make the machining side uncertain.
        val sideUncertain = MachiningSide.sideUncertain(
            draft.modelFeatures.filterNot { it.featureId in confirmedIds }
        )
        val wantCut = draft.processScope.includesCut
        val wantBend = draft.processScope.includesBend

        // Thickness is a hard prerequisite of laser time. Without it no pierce, cut-length or
        // engraving minute can be computed, so an empty plan is returned instead of a guess.
        if (wantCut && (cutMm > 0.0 || cutHits > 0 || engraves > 0) && thickness == null) {
            return JobTimes()
        }

        // Laser work has a setup phase too; it is otherwise invisible in cut/bend minutes.
        val laserSetup = if (wantCut && laser != null &&
                (cutMm > 0.0 || cutHits > 0 || engraves > 0)
        ) {
            // A machine setup only counts when it is positive. Otherwise the rule value is used,
            // defaulting to 8 min.
            ShopMoney.parseNumber(laser.setupTimeMin, 0.0).takeIf { it > 0.0 }
                ?: ShopMoney.parseNumber(rules.laserSetupMin, 8.0)
        } else 0.0
        // Cut speed: machine value, else the project-configured default, else the
        // power/thickness heuristic.
        val speedMmMin = ShopMoney.parseNumber(laser?.cutSpeedMmMin ?: "", 0.0).takeIf { it > 0.0 }
            ?: ShopMoney.parseNumber(rules.cutSpeedMmMin, 0.0).takeIf { it > 0.0 }
            ?: cutSpeedMmPerMin(laser?.laserPowerKw ?: 6.0, thickness ?: 0.0)
        val pierceMin = if (wantCut && thickness != null)
            // Each pierce takes 1.2 s plus 0.35 s per mm. At t = 3 that is 2.25 s, so 40 pierces ×
            // 10 pieces come to 900 s = 15 min.
            cutHits * quantity * (1.2 + thickness * 0.35) / 60.0 else 0.0  // pierce grows with t
        val cutMin = (if (wantCut && cutMm > 0.0 && thickness != null)
            cutMm * quantity / speedMmMin else 0.0) + pierceMin

        // A positive machine value wins, otherwise the rule value, defaulting to 6 s.
        val secondsPerBend = ShopMoney.parseNumber(brake?.secondsPerBend ?: "", 0.0).takeIf { it > 0.0 }
            ?: ShopMoney.parseNumber(rules.secondsPerBend, 6.0)
        // Tooling/setup is its own phase: it depends on the number of distinct configurations
        // (here one per bend line) and is *not* multiplied by quantity.
        val perBendSetup = ShopMoney.parseNumber(rules.bendSetupPerBendMin, 1.5)

        // Per-part records, when present, define both bend count and length — the aggregates
        // stay as the fallback.
        val bendSetupBase = ShopMoney.parseNumber(brake?.setupTimeMin ?: "", 0.0).takeIf { it > 0.0 }
            ?: ShopMoney.parseNumber(rules.bendSetupMin, 12.0)
        // Only the chargeable bends of the per-part table are timed; uncertain ones are reported
        // in the review notes instead.
        val (bendMin, bendSetup) = when {
            // Once a per-part table exists, it is used even when no bend in it is chargeable. The
            // aggregate bendCount path is then skipped and bend time stays 0.
            wantBend && brake != null && perBend.isNotEmpty() -> {
                val bend = chargeable.sumOf { record ->
                    val sPerBend = secondsPerBend + (record.lengthMm / 250.0).coerceIn(0.0, 20.0)
                    quantity * sPerBend / 60.0
                }
                val setup = if (chargeable.isNotEmpty()) {
                    // Setup is not scaled by quantity: 12 + 4 chargeable bends × 1.5 = 18 min.
                    bendSetupBase + chargeable.size * perBendSetup
                } else 0.0
                bend to setup
            }
            wantBend && brake != null && bends > 0 -> {
                val setup = bendSetupBase + bends * perBendSetup
                val sPerBend = secondsPerBend + (bendLength / 250.0).coerceIn(0.0, 20.0)
                bends * quantity * sPerBend / 60.0 to setup
            }
            else -> 0.0 to 0.0
        }
        val setupMin = laserSetup + bendSetup

        val review = mutableListOf<String>()
        if (uncertainBends.isNotEmpty()) {
            review += "Unsichere Biegungen sind nicht in der Zeit enthalten."
        }
        if (pierceUncertain) {
            review += "Senkungszuordnung unsicher — Pierce-Zahl nicht verbindlich."
        }
        if (countersinkUncertain) {
            review += "Senkungsart, Seite oder Senkzeit nicht vollständig bestätigt — bleibt aus der Fertigungszeit heraus."
        }
        if (engravingUncertain) {
            review += "Gravur-/Markierzeit UNKNOWN — nicht in der Schneidzeit."
        }
        if (sideUncertain) {
            review += "Bearbeitungsseite UNKNOWN — keine Fertigungsfreigabe."
        }

        val laserName = if (wantCut) laser?.let { "${it.maker} ${it.model}" } ?: "" else ""
        // The brake is named only when bend work was actually found.
        val brakeName = if (wantBend && (bends > 0 || chargeable.isNotEmpty() || bendMin > 0.0)) brake?.let { "${it.maker} ${it.model}" } ?: "" else ""
        val exact = uncertainBends.isEmpty() && !pierceUncertain &&
            !engravingUncertain && !sideUncertain && !countersinkUncertain
        val engravingMinutes = if (
            engraves > 0 && engravingPerPiece != null && !engravingUncertain
        ) {
            engravingPerPiece * quantity
        } else {
            // NaN marks "no engraving time" so it is not mistaken for a real zero.
            Double.NaN
        }
        val engravingStatus = when {
            engravingUncertain -> "UNKNOWN"
            else -> ""
        }
        // The labels are UNKNOWN when any countersink is unconfirmed and BESTÄTIGT when all are
        // confirmed.
        val countersinkTimeStatus = if (countersinkUncertain) "UNKNOWN"
            else if (mechanicalCountersinks > 0) "BESTÄTIGT" else ""
        // Machine hourly rates count only when they are finite and positive; otherwise the rate
        // source falls back to the shop default for the requested process.
        return JobTimes(
            cutMin, bendMin, setupMin,
            laserName, brakeName, exact, review.joinToString(" "),
            engravingMin = engravingMinutes,
            engravingStatus = engravingStatus,
            mechanicalCountersinks = mechanicalCountersinks,
            countersinkTimeStatus = countersinkTimeStatus,
            countersinkMin = countersinkMin,
            machineLaserRateCentsPerHour = enteredCents(laser?.hourlyRateCents ?: ""),
            machineBendRateCentsPerHour = enteredCents(brake?.hourlyRateCents ?: ""),
            laserRateSource = when {
                // An entered machine rate wins. The shop default is named only when the process is
                // in scope.
                enteredCents(laser?.hourlyRateCents ?: "") != null ->
                    "MASCHINENSATZ"
                wantCut -> "BETRIEBSSTANDARD"
                else -> ""
            },
            bendRateSource = when {
                enteredCents(brake?.hourlyRateCents ?: "") != null ->
                    "MASCHINENSATZ"
                wantBend -> "BETRIEBSSTANDARD"
                else -> ""
            },
            engraveLabel = if (wantCut && engraves > 0) {
                engraveLaser?.let { "${it.maker} ${it.model}" } ?: ""
            } else "",
            machineEngraveRateCentsPerHour = if (wantCut && engraves > 0) {
                enteredCents(engraveLaser?.hourlyRateCents ?: "")
            } else null
        )
    }

    /** Parses an entered hourly rate; only finite positive values count, anything else is null. */
    private fun enteredCents(raw: String): Double? {
        val value = raw.trim().replace(',', '.').toDoubleOrNull()
        return value?.takeIf { it.isFinite() && it > 0.0 }
    }

    /**
     * The laser that runs the job. When the decision label names a laser, only that laser is
     * accepted; if it cannot handle the part, no other laser is substituted.
     */
    fun pickLaser(draft: QuoteDraft, machines: List<MachineProfile>): MachineProfile? {
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val length = maxOf(
            draft.geometryWidthMm.replace(',', '.').toDoubleOrNull() ?: 0.0,
            draft.geometryHeightMm.replace(',', '.').toDoubleOrNull() ?: 0.0,
            draft.bendLengthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        )
        val selected = draft.decisionMachineLabel.trim()
        val lasers = machines.filter {
            it.kind == MachineKind.LASER &&
                it.quantity > 0 && it.active
        }
        val capable = lasers.filter {
            val maxThickness = it.maxThicknessFor(draft.material)
            (thickness <= 0.0 || maxThickness <= 0.0 || thickness <= maxThickness) &&
                (length <= 0.0 || length <= it.workingLengthMm + 1)
        }
        val labeledLaserSelected = selected.isNotBlank() && machines.any {
            it.kind == MachineKind.LASER &&
                "${it.maker} ${it.model}" == selected
        }
        // The label is matched against every laser, including inactive ones. Once it names one,
        // the result is that laser if it is capable, otherwise null, and never a substitute.
        if (labeledLaserSelected) {
            return capable.firstOrNull { "${it.maker} ${it.model}" == selected }
        }
        val chosen = draft.decisionLaserLabel.trim()
        if (chosen.isNotBlank()) {
            capable.firstOrNull { "${it.maker} ${it.model}" == chosen }?.let { return it }
        }
        // Power dominates the ranking and working length only separates equal powers: 4 kW at 4000
        // mm scores 4040 and beats 6 kW at 3000 mm, which scores 6030.
        return capable.minByOrNull { it.laserPowerKw * 1000 + it.workingLengthMm / 100.0 }
    }

    /**
     * A press brake is chosen physically. A selected brake that does not fit is never replaced by
     * another one, and an automatic candidate must pass the tool, force and length test. The
     * length is the job's bend-line length.
     */
    fun pickBrake(
        draft: QuoteDraft,
        machines: List<MachineProfile>,
        tools: List<ToolSetup>
    ): MachineProfile? {
        val selected = draft.decisionMachineLabel.trim()
        val brakes = machines.filter {
            it.kind == MachineKind.PRESS_BRAKE && it.quantity > 0 && it.active
        }
        val bendLength = draft.bendLengthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        // A brake shorter than the bend it has to carry cannot complete the part.
        val lengthCapable = brakes.filter {
            bendLength <= 0.0 || bendLength <= it.workingLengthMm
        }
        // A validated tool in stock is preferred, then any tool in stock.
        val activeTool = tools.firstOrNull { it.quantity > 0 && it.validated }
            ?: tools.firstOrNull { it.quantity > 0 }
        val requiredTool = resolveBendTool(tools, activeTool)
        val capable = lengthCapable.filter { brake ->
            val toolFits = requiredTool == null || isToolCompatible(brake, requiredTool)
            if (!toolFits) return@filter false
            val requiredForce = if (requiredTool != null) {
                PressForceCalculator.calculateTons(draft, requiredTool)
            } else 0.0
            // An unknown or zero required force does not exclude a brake.
            requiredForce <= 0.0 || requiredForce <= brake.forceTons
        }
        // A label naming a press brake limits the result to a capable brake of exactly that name,
        // otherwise null, never another brake.
        if (selected.isNotBlank() && machines.any {
                it.kind == MachineKind.PRESS_BRAKE && "${it.maker} ${it.model}" == selected
            }) {
            return capable.firstOrNull { "${it.maker} ${it.model}" == selected }
        }
        return capable.minByOrNull { it.forceTons }
    }

    /**
     * A laser cut-speed heuristic (mm/min) from power and thickness — used only when neither the
     * machine nor the rate card sets a speed. Clamped to [400, 25000].
     */
    internal fun cutSpeedMmPerMin(powerKw: Double, thicknessMm: Double): Double {
        val thickness = thicknessMm.coerceAtLeast(0.5)
        val power = powerKw.coerceAtLeast(1.0)
        // Thickness is floored at 0.5 mm, so the division never reaches zero. 6 kW at 3 mm gives
        // 5600 mm/min, and 6 kW at 0.2 mm gives 33600, which is clamped to 25000.
        return (power * 2800.0 / thickness).coerceIn(400.0, 25000.0)
    }
}
