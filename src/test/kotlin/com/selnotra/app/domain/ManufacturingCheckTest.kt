/*
 * Exercises the bend checks on one fixed brake, tool and four-leg part: single checks, the survey
 * of all brakes, collision advice and the choice of a substitute tool. The shared brake, tool and
 * part are immutable vals, and each test derives its variants with copy, so the tests don't depend
 * on each other or on their order. Check rows are looked up by their German title, so renaming a
 * check title breaks these tests even when the logic is unchanged.
 */
package com.selnotra.app.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ManufacturingCheckTest {
    /**
     * The brake's tooling system and equipment origin match the tool's. Its 3050 mm working length
     * is what the 3200 mm bend in the first test exceeds.
     */
    private val brake = MachineProfile(
        "LVD", "Easy-Form 135/30", 150, 3050, toolingSystem = "LVD",
        equipmentOrigin = "SHOP_CONFIGURED", daylightMm = 500.0, throatDepthMm = 400.0,
    )
    /**
     * Validated tool with quantity 1 whose toolingSystem matches the brake. The "Werkzeugaufnahme"
     * row compares the two, and swapping the system below turns that row to FAIL.
     */
    private val tool = ToolSetup("LVD R2 / V16", 2.0, 16.0, 100.0, 3050, validated = true, quantity = 1, toolingSystem = "LVD", equipmentOrigin = "SHOP_CONFIGURED")
    /**
     * Four flanges give three bends, matching the three directions and detectedBendLines = 3.
     * Values are the text inputs a user would type, not numbers.
     */
    private val part = QuoteDraft(
        material = "S235JR", thicknessMm = "2", bendRadiusMm = "2", bendAngleDeg = "90",
        flangeChainMm = "25;80;25;80", bendDirections = "-;+;+", detectedBendLines = 3, bendLengthMm = "500",
        geometryWidthMm = "500", quantity = "10", processScope = ProcessScope.BOTH, toolOrigin = "SHOP_CONFIGURED",
    )

    /**
     * single throws when no row or more than one row has the title, so every lookup also asserts
     * that the check produces that row exactly once.
     */
    private fun ManufacturabilityResult.row(title: String) = checks.single { it.title == title }

    @Test
    fun manufacturabilityCheckRatesTheBrakeToolAndSequence() {
        val result = ManufacturabilityChecker.check(part, brake, tool)
        assertEquals(CheckLevel.PASS, result.level)
        // The checker's required force must equal PressForceCalculator's result for the same part
        // and tool, within 1e-9.
        assertEquals(PressForceCalculator.calculateTons(part, tool), result.requiredForceTons, 1e-9)
        // One STEP per bend in chain order, each with its W index and the sign taken from
        // bendDirections "-;+;+".
        assertEquals("STEP 1 W1 - → STEP 2 W2 + → STEP 3 W3 +", result.row("Biegereihenfolge").detail)
        // A tool of another system does not fit the brake.
        val foreign = ManufacturabilityChecker.check(part, brake, tool.copy(toolingSystem = "TRUMPF"))
        assertEquals(CheckLevel.FAIL, foreign.row("Werkzeugaufnahme").level)
        // A bend longer than the brake fails the working length.
        assertEquals(CheckLevel.FAIL, ManufacturabilityChecker.check(part.copy(bendLengthMm = "3200"), brake, tool).row("Arbeitslänge").level)
    }

    @Test
    fun holeToBendGapFollowsTheFlatBendLines() {
        // A Ø8 hole whose edge reaches over the first bend line (≈ 23 mm from the edge).
        val crossing = ManufacturabilityChecker.check(part.copy(holeCount = 1, holeSpecifications = "20;100;8"), brake, tool)
        assertEquals(CheckLevel.FAIL, crossing.row("Bohrung zur Biegung").level)
        val clear = ManufacturabilityChecker.check(part.copy(holeCount = 1, holeSpecifications = "60;100;8"), brake, tool)
        assertEquals(CheckLevel.PASS, clear.row("Bohrung zur Biegung").level)
        // Holes without a position can't be measured.
        val unplaced = ManufacturabilityChecker.check(part.copy(holeCount = 2), brake, tool)
        assertEquals(CheckLevel.REVIEW, unplaced.row("Bohrung zur Biegung").level)
        // A 20 × 10 cutout on the upright flange of a bend along x (outer radius 3): its lower edge
        // lies 9 mm from the bend axis, 6 mm from the bend zone, under the 7 mm guideline.
        val bend = DetectedBend(
            1, 1.0, 90.0, 90, outerRadiusMm = 3.0, radiusStatus = "MEASURED_RADIUS", manufacturingClass = BendRecords.CONFIRMED,
            axisOriginX = 0.0, axisOriginY = 0.0, axisOriginZ = 0.0, axisDirX = 1.0, axisDirY = 0.0, axisDirZ = 0.0,
        )
        // The cutout centre sits at z = 14 with width 10, so its lower edge is 14 − 10 / 2 = 9 mm
        // from the axis, and 9 − 3 (outer radius) = 6 mm from the bend zone.
        val cutout = ModelFeature(
            "C1", "CUTOUT", "MODEL", 50.0, 0.0, 14.0, diameterOrWidth = 10.0, lengthMm = 20.0,
            ox = 1.0, oy = 0.0, oz = 0.0, geometryConfirmed = true,
        )
        // The flat flange chain of part stays set; the 3D bend and cutout lists are added on top,
        // and the row still fails.
        val upright = part.copy(cutoutSpecifications = "20x10", manufacturingBends = listOf(bend), modelFeatures = listOf(cutout))
        assertEquals(CheckLevel.FAIL, ManufacturabilityChecker.check(upright, brake, tool).row("Bohrung zur Biegung").level)
    }

    @Test
    fun surveyRatesEveryBrakeAgainstOneSequence() {
        val survey = ManufacturabilityChecker.surveyAllBrakes(part, listOf(brake), listOf(tool))
        // Survey groups must come sorted by maker name.
        assertEquals(survey.map { it.maker }.sorted(), survey.map { it.maker })
        val lvd = survey.single { it.maker == "LVD" }
        // The shop's own brake appears among the LVD fits with its SHOP_CONFIGURED origin kept.
        assertTrue(lvd.fits.any { it.machine.model == "Easy-Form 135/30" && it.machine.equipmentOrigin == "SHOP_CONFIGURED" })
        // All fits share one bend sequence text, so the sequence is planned once per part and not
        // per brake.
        val sequences = survey.flatMap { it.fits }.map { it.result.row("Biegereihenfolge").detail }.toSet()
        assertEquals(1, sequences.size)
        // Brakes shorter than the bend fail, longer ones don't.
        val long = ManufacturabilityChecker.surveyAllBrakes(part.copy(bendLengthMm = "4000"), emptyList(), listOf(tool))
        val fits = long.flatMap { it.fits }
        assertTrue(fits.filter { it.machine.workingLengthMm < 4000 }.all { it.result.row("Arbeitslänge").level == CheckLevel.FAIL })
        assertTrue(fits.filter { it.machine.workingLengthMm >= 4000 }.none { it.result.row("Arbeitslänge").level == CheckLevel.FAIL })
    }

    @Test
    fun collisionAdviceSuggestsToolsThenALaserAndErsatzChoiceAppliesThem() {
        // Five flanges and four bends with directions "-;+;+;-", a shape whose sequence this test
        // expects to hit the tooling.
        val hat = part.copy(flangeChainMm = "20;40;60;40;20", bendDirections = "-;+;+;-", detectedBendLines = 4)
        // advise returns null when nothing hits (see the last assertion), so a non-null report
        // means the planner found a hit for this hat.
        val report = CollisionAdvice.advise(hat, brake, tool)
        assertNotNull(report)
        assertTrue(report!!.why.contains("Messer"))
        val brakes = report.suggestions.filterNot { it.asLaser }
        assertTrue(brakes.isNotEmpty())
        // Every non-laser suggestion is planned again and must have no step with toolingHit, so
        // the advice only offers machine and tool pairs that clear.
        brakes.forEach { assertTrue(BendSequencePlanner.plan(hat, it.machine, it.tool).none { step -> step.toolingHit }) }
        // Applying a brake suggestion records its tool name as the decision tool and keeps scope
        // BOTH.
        val toolFix = ErsatzChoice.apply(hat, listOf(brake), brakes.first())
        assertEquals(brakes.first().tool.name, toolFix.decisionToolLabel)
        assertEquals(ProcessScope.BOTH, toolFix.processScope)
        // The laser comes last and is applied as cutting instead of bending.
        val laser = report.suggestions.last()
        assertTrue(laser.asLaser)
        // Applying the laser suggestion switches the scope to CUT and labels the machine as "maker
        // model".
        val cut = ErsatzChoice.apply(hat, listOf(brake), laser)
        assertEquals(ProcessScope.CUT, cut.processScope)
        assertEquals("${laser.machine.maker} ${laser.machine.model}", cut.decisionMachineLabel)
        assertTrue(cut.decisionBasis.startsWith("Laser statt Kanten"))
        // No hit, no advice.
        assertNull(CollisionAdvice.advise(part, brake, tool))
    }

    @Test
    fun shopToolsAreCompletedFromPunchAndDieSegments() {
        // Punch and die segments each carry only their own half: the punch has die opening 0 and
        // the dies have punch radius 0. All are 835 mm long, and there are two punches.
        val punch = ToolSetup("P R2", 2.0, 0.0, 80.0, 835, quantity = 2, toolingSystem = "LVD", equipmentOrigin = "SHOP_CONFIGURED")
        val v12 = ToolSetup("D V12", 0.0, 12.0, 100.0, 835, quantity = 1, toolingSystem = "LVD", equipmentOrigin = "SHOP_CONFIGURED")
        val v24 = ToolSetup("D V24", 0.0, 24.0, 120.0, 835, quantity = 1, toolingSystem = "LVD", equipmentOrigin = "SHOP_CONFIGURED")
        // For 3 mm sheet the choice pairs the punch with the V24 die over V12, naming the pair
        // "punch + die" and taking the opening and radius from each segment.
        val chosen = ErsatzChoice.chosenTool(part.copy(thicknessMm = "3"), listOf(punch, v12, v24), brake)
        assertEquals("P R2 + D V24", chosen.name)
        assertEquals(24.0, chosen.dieOpeningMm)
        assertEquals(2.0, chosen.punchRadiusMm)
        // The combined tool counts as in the shop park because both of its segments come from the
        // given list.
        assertTrue(ErsatzChoice.inShopPark(chosen, listOf(punch, v12, v24)))
    }
}
