/*
 * Checks how the shop plans machine times and laser fit for one sheet part. ShopTimeCalculator
 * picks a laser and a press brake from the shop's machines and tools. LaserFitChecker rates the
 * part against own lasers or the catalog, TubeLaser prices a tube from the planned cut minutes,
 * and Punching splits the punch tool list into round and shaped entries. The fixtures are shared
 * and each test varies them with copy, so a change to a fixture moves every expectation built on
 * it.
 */
package com.selnotra.app.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ShopTimesTest {
    /**
     * Press brake whose tooling system equals the tool's, so the tool fits it until a test copies
     * the tool onto another system.
     */
    private val brake = MachineProfile("LVD", "Easy-Form 135/30", 150, 3050, toolingSystem = "LVD")
    private val tool = ToolSetup("LVD R2 / V16", 2.0, 16.0, 100.0, 3050, quantity = 1, toolingSystem = "LVD")
    /**
     * Flat-sheet laser rated for up to 20 mm, so the 2 mm part fits and a 30 mm copy does not.
     */
    private val laser = MachineProfile("LVD", "Phoenix FL-3015", 0, 3000, kind = MachineKind.LASER, laserPowerKw = 6.0, maxThicknessMm = 20.0)
    /**
     * Both cutting and bending are in scope, so a plan needs a laser and a brake; the three bend
     * lines match the three entries of the direction list.
     */
    private val part = QuoteDraft(
        material = "S235JR", thicknessMm = "2", bendRadiusMm = "2", bendAngleDeg = "90",
        flangeChainMm = "25;80;25;80", bendDirections = "-;+;+", detectedBendLines = 3, bendLengthMm = "500",
        geometryWidthMm = "500", geometryHeightMm = "200", quantity = "10", processScope = ProcessScope.BOTH,
        cutLengthMm = "2000",
    )

    @Test
    fun shopTimesPickTheLaserAndBrake() {
        // The brake and the laser come in one list, so the plan has to tell them apart by machine
        // kind.
        val times = ShopTimeCalculator.plan(part, listOf(brake, laser), listOf(tool))
        assertEquals("LVD Phoenix FL-3015", times.laserLabel)
        assertEquals("LVD Easy-Form 135/30", times.brakeLabel)
        assertTrue(times.cutMin > 0.0)
        assertTrue(times.bendMin > 0.0)
        assertTrue(times.binding)
        // A tool of a foreign system leaves no brake able to bend.
        val foreign = ShopTimeCalculator.plan(part, listOf(brake, laser), listOf(tool.copy(toolingSystem = "TRUMPF")))
        assertEquals("", foreign.brakeLabel)
        assertEquals(0.0, foreign.bendMin)
    }

    @Test
    fun laserFitComparesOwnLasersAndTheCatalog() {
        assertEquals(CheckLevel.PASS, LaserFitChecker.check(part, listOf(laser)).level)
        val catalogOnly = LaserFitChecker.check(part, emptyList())
        // Without any own laser the catalog can only give a review, and the detail says why.
        assertEquals(CheckLevel.REVIEW, catalogOnly.level)
        assertTrue(catalogOnly.detail.startsWith("Kein eigener Laser"))
        // With a machine already decided, the catalog is no way out for a sheet too thick for the own laser.
        assertEquals(CheckLevel.FAIL, LaserFitChecker.check(part.copy(thicknessMm = "30", decisionMachineLabel = "LVD Phoenix FL-3015"), listOf(laser)).level)
        assertEquals("Schneiden nicht angefragt", LaserFitChecker.check(part.copy(processScope = ProcessScope.BEND), emptyList()).detail)
    }

    @Test
    fun tubeLaserQuotesMaterialMachineTimeAndSetup() {
        val tube = QuoteDraft(
            material = "S235JR", process = "TUBE", quantity = "20",
            tubeSpec = TubeProfile.manual(TubeProfile.Shape.SQUARE, 40.0, 40.0, 2.0, 1000.0)!!.encode(),
        )
        val tubeLaser = MachineProfile("TRUMPF", "TruLaser Tube 5000", 0, 6500, kind = MachineKind.TUBE_LASER,
            laserPowerKw = 4.0, maxThicknessMm = 10.0, maxProfileMm = 152.0, maxThicknessByGroupMm = mapOf("Warmband" to 1.5))
        // The wall of 2 mm is over this machine's limit for the part's material group.
        assertEquals("", ShopTimeCalculator.plan(tube, listOf(tubeLaser)).laserLabel)
        // Clearing the per-group limits leaves the general 10 mm, which the 2 mm wall is under.
        val fitting = tubeLaser.copy(maxThicknessByGroupMm = emptyMap())
        val times = ShopTimeCalculator.plan(tube, listOf(fitting))
        assertEquals("TRUMPF TruLaser Tube 5000", times.laserLabel)
        // Rates are cents per hour given as text; 10 % waste becomes the factor 1.1 checked below.
        val rules = PricingRules(tubeHourCents = "12000", setupHourCents = "6000", materialWastePercent = "10")
        val quote = TubeLaser.quote(tube, rules, times)
        val mass = TubeLaser.massKgPerPiece(tube)!!
        val breakdown = quote.costBreakdown
        assertEquals(mass * 1.1, breakdown.materialConsumptionKgPerPiece!!, 1e-9)
        // Laser cost is cut minutes over 60 times the tube hour rate, e.g. 3 minutes give 0.05 h ×
        // 12000 = 600 cents.
        assertEquals(times.cutMin / 60.0 * 12000.0, breakdown.laserCostCents!!, 1e-6)
        assertEquals(quote.netCents + quote.vatCents, quote.grossCents)
        // The shop parameters are not confirmed, so the quote is not binding.
        assertFalse(quote.binding)
        assertTrue(quote.reason.contains("nicht betrieblich bestätigt"))
    }

    @Test
    fun roundPunchesIgnoreShapeEntries() {
        val rules = PricingRules(punchToolsMm = "5 8,5;R 80 x 50|12")
        // Spaces, semicolons and bars separate entries and a decimal comma reads as a point, while
        // the R 80 x 50 entry is counted as the one shape tool.
        assertEquals(listOf(5.0, 8.5, 12.0), Punching.roundTools(rules))
        assertEquals(1, Punching.shapeTools(rules).size)
    }
}
