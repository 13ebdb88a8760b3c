/*
 * Tests QuoteCalculator pricing on a shared park of a laser, a brake and a tube laser with one
 * tool, against rules confirmed by ShopParameterApproval. calculate returns the result paired with
 * FixedParts, the per-run shares that OrderQuote.total later counts once across positions. A price
 * is binding only when the confirmation still matches the current rules and equipment and all
 * inputs are present, and each reason is a German text checked by substring. Expected amounts are
 * rebuilt from the inputs, so a changed rate shows as a visible difference.
 */
package com.selnotra.app.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import kotlin.math.round

class QuoteCalculatorTest {

    private val material = "S235JR"
    /**
     * Rates are strings in cents: 12 000 per hour, 10 min setup, cutting at 3000 mm/min.
     */
    private val laser = MachineProfile(
        maker = "Test", model = "Laser 3 kW", forceTons = 0, workingLengthMm = 3000, kind = MachineKind.LASER,
        laserPowerKw = 3.0, maxThicknessMm = 20.0, hourlyRateCents = "12000", setupTimeMin = "10", cutSpeedMmMin = "3000",
    )
    /**
     * Brake at 9000 cents per hour, 15 min setup and 10 s per bend.
     */
    private val brake = MachineProfile(
        maker = "Test", model = "Kantbank 100 t", forceTons = 100, workingLengthMm = 3000,
        hourlyRateCents = "9000", setupTimeMin = "15", secondsPerBend = "10",
    )
    private val tubeLaser = MachineProfile(
        maker = "Test", model = "Rohrlaser", forceTons = 0, workingLengthMm = 6000, kind = MachineKind.TUBE_LASER,
        laserPowerKw = 3.0, maxThicknessMm = 10.0, maxProfileMm = 200.0, hourlyRateCents = "15000", setupTimeMin = "10",
        cutSpeedMmMin = "3000",
    )
    private val tool = ToolSetup("R2 / V16", 2.0, 16.0, 100.0, 3000, validated = true)
    private val machines = listOf(laser, brake, tubeLaser)
    private val tools = listOf(tool)

    /**
     * 2,00 €/kg becomes 200 cents/kg for S235JR; setup is 6000 cents per hour, with 10 % material
     * waste.
     */
    private val shopRules = MaterialRates.update(
        PricingRules(setupHourCents = "6000", materialWastePercent = "10"), material, euroPerKg = "2,00",
    )
    /**
     * The confirmation covers these rules, machines and tools at time 1000; confirm returns null
     * on failure, hence the !!.
     */
    private val confirmed = ShopParameterApproval.confirm(shopRules, machines, tools, "Meister", "Preisliste 2026", 1_000L)!!

    /**
     * 200 × 100 blank with area 20000 mm², one closed contour and 600 mm of cut per piece.
     */
    private val flat = QuoteDraft(
        fileName = "blech.dxf", material = material, thicknessMm = "2", quantity = "10", processScope = ProcessScope.CUT,
        geometryWidthMm = "200", geometryHeightMm = "100", areaMm2 = "20000", cutLengthMm = "600", closedContours = 1,
    )
    /**
     * The same blank bent twice, with legs 30;40;30 and a 100 mm bend length.
     */
    private val bent = flat.copy(
        fileName = "winkel.dxf", processScope = ProcessScope.BOTH, detectedBendLines = 2, bendLengthMm = "100",
        flangeChainMm = "30;40;30",
    )

    /**
     * A getter, so the density is read from the library when used.
     */
    private val density get() = MaterialLibrary.resolve(material).densityKgDm3

    @Test
    fun `flat laser part gets net, VAT, gross, per piece and its breakdown`() {
        val (r, fixed) = QuoteCalculator.calculate(flat, confirmed, machines, tools)
        val b = r.costBreakdown
        // Dividing by 1e6 turns mm² × mm into dm³: 0.02 × 2 = 0.04 dm³ per piece, times density in
        // kg/dm³.
        val kg = 20000 / 1_000_000.0 * 2 * density
        // Weight × 1.1 for 10 % waste, × 10 pieces, × 200 cents/kg.
        val materialCents = kg * 1.1 * 10 * 200
        // base + 6 m cut at 180 c/m + 2 min at 120 €/h; setup charge 30 € beats 10 min at 60 €/h.
        val laserCents = 7250 + 0.6 * 10 * 180 + r.times.cutMin / 60 * 12000
        // The 3000 is the setup charge and 2400 the logistics, with the sum rounded once.
        val net = round(materialCents + laserCents + 3000 + 2400).toLong()
        assertEquals(net, r.netCents)
        // VAT is 19 % of net, rounded to whole cents.
        assertEquals(round(net * 0.19).toLong(), r.vatCents)
        assertEquals(r.netCents + r.vatCents, r.grossCents)
        assertTrue(r.binding, r.reason)
        assertEquals(kg, b.materialWeightKgPerPiece!!, 1e-9)
        assertEquals(200.0, b.materialRateCentsPerKg)
        assertEquals(7250.0, b.laserBaseCents)
        assertEquals(180.0, b.cutRateCentsPerMeter)
        assertEquals(3000.0, b.setupCostCents)
        assertEquals(2400.0, b.logisticsCents)
        assertEquals(1.0, b.deliveryMultiplier)
        assertEquals(net, b.deliveredNetCents)
        assertEquals("MASCHINENSATZ", b.laserRateSource)
        assertNull(b.bendCostCents)
        // Logistics 2400 and laser base 7250 reappear as the shareable parts, with delivery
        // multiplier 1.0.
        assertEquals(QuoteCalculator.FixedParts(2400.0, 7250.0, 1.0), fixed)

        val evidence = QuoteCalculator.evidence(flat, confirmed, machines, tools, now = 5L)
        // The per-piece gross is the gross divided by 10 pieces.
        assertEquals(r.grossCents / 10.0, evidence.grossCentsPerPiece!!, 1e-9)
        assertEquals(20000.0, evidence.flatAreaMm2)
        assertTrue(evidence.parametersConfirmed)
        // With scope CUT, laser cutting is required and costed while bending is not required.
        assertEquals(QuoteProcessStepState.REQUIRED_AND_COSTED, evidence.processSteps.first { it.code == "LASER_CUT" }.state)
        assertEquals(QuoteProcessStepState.NOT_REQUIRED, evidence.processSteps.first { it.code == "BEND" }.state)
    }

    @Test
    fun `bent part adds the bends and the brake time`() {
        val (flatResult, _) = QuoteCalculator.calculate(flat, confirmed, machines, tools)
        val (r, _) = QuoteCalculator.calculate(bent, confirmed, machines, tools)
        val b = r.costBreakdown
        assertTrue(r.binding, r.reason)
        assertEquals("Test Kantbank 100 t", r.times.brakeLabel)
        assertEquals(2, b.bendCountPerPiece)
        // 2 bends × 10 pieces × 5 € plus the brake minutes at 90 €/h.
        assertEquals(2 * 10 * 500 + r.times.bendMin / 60 * 9000, b.bendCostCents!!, 1e-6)
        // The brake's setup adds to setupMin, and the charge is whichever is larger: the 30 €
        // minimum or the minutes at 60 €/h.
        val setup = maxOf(3000.0, r.times.setupMin / 60 * 6000)
        assertEquals(setup, b.setupCostCents)
        // The bent net equals the flat part's pre-delivery net with the flat 3000 setup swapped
        // for the new setup, plus the bend cost; nothing else changes.
        assertEquals(round(flatResult.costBreakdown.preDeliveryNetCents!! - 3000 + setup + b.bendCostCents!!).toLong(), r.netCents)
    }

    @Test
    fun `tube part goes through the tube laser`() {
        // Square tube 40 × 40 with 2 mm wall, 1000 mm long, with endCutMm 320.
        val profile = TubeProfile(TubeProfile.Shape.SQUARE, 40.0, 40.0, 2.0, 1000.0, endCutMm = 320.0)
        val tube = QuoteDraft(
            fileName = "rohr.step", material = material, quantity = "5", process = ManufacturingProcess.TUBE_LASER.code,
            tubeSpec = profile.encode(),
        )
        val (r, fixed) = QuoteCalculator.calculate(tube, confirmed, machines, tools)
        val times = ShopTimeCalculator.plan(tube, machines, tools, confirmed)
        // For tube parts calculate gives exactly what TubeLaser.quote gives with the planned shop
        // times.
        assertEquals(TubeLaser.quote(tube, confirmed, times), r)
        assertTrue(r.netCents > 0)
        assertEquals(r.netCents + r.vatCents, r.grossCents)
        assertEquals("Test Rohrlaser", r.times.laserLabel)
        assertEquals(15000.0, r.costBreakdown.laserHourlyRateCents)
        // A tube part has no shared run cost, so an order total saves nothing on it.
        assertEquals(0.0, fixed.sharedPerRunCents)
    }

    @Test
    fun `rush delivery multiplies the whole net`() {
        val (standard, _) = QuoteCalculator.calculate(flat, confirmed, machines, tools)
        val (express, fixed) = QuoteCalculator.calculate(flat.copy(deliveryTier = DeliveryTier.EXPRESS), confirmed, machines, tools)
        assertEquals(1.3, express.costBreakdown.deliveryMultiplier)
        assertEquals(standard.costBreakdown.preDeliveryNetCents, express.costBreakdown.preDeliveryNetCents)
        // The multiplier applies to the whole pre-delivery net, rounded once; the pre-delivery net
        // itself doesn't change with the tier.
        assertEquals(round(express.costBreakdown.preDeliveryNetCents!! * 1.3).toLong(), express.netCents)
        assertEquals(1.3, fixed.multiplier)
        assertTrue(express.binding)
    }

    @Test
    fun `unconfirmed or changed shop parameters give a non-binding price`() {
        // shopRules were never confirmed, so the reason names that and ends with "Unverbindlich.".
        val (open, _) = QuoteCalculator.calculate(flat, shopRules, machines, tools)
        assertFalse(open.binding)
        assertTrue("nicht betrieblich bestätigt" in open.reason, open.reason)
        assertTrue(open.reason.endsWith("Unverbindlich."))
        // A rate changed after the confirmation voids it.
        val (changed, _) = QuoteCalculator.calculate(flat, confirmed.copy(cutRateCentsPerMeter = "200"), machines, tools)
        assertFalse(changed.binding)
        // So does other equipment than the confirmed one.
        val (otherPark, _) = QuoteCalculator.calculate(flat, confirmed, machines + brake.copy(model = "Neu"), tools)
        assertFalse(otherPark.binding)
    }

    @Test
    fun `missing inputs keep the price non-binding with their reasons`() {
        val (noCount, _) = QuoteCalculator.calculate(flat.copy(quantity = ""), confirmed, machines, tools)
        assertFalse(noCount.binding)
        assertTrue(noCount.reason.startsWith("Stückzahl fehlt"))
        val (noArea, _) = QuoteCalculator.calculate(flat.copy(areaMm2 = ""), confirmed, machines, tools)
        assertFalse(noArea.binding)
        // A missing area leaves the material cost null rather than zero.
        assertNull(noArea.costBreakdown.materialCostCents)
        // Rules without a setup rate (and never confirmed) name the missing rate.
        val (noSetupRate, _) = QuoteCalculator.calculate(flat, PricingRules(materialWastePercent = "10"), machines, tools)
        assertTrue("Rüst-Stundensatz fehlt" in noSetupRate.reason)
        // With only a brake there is no laser to cut the part.
        val (noLaser, _) = QuoteCalculator.calculate(flat, confirmed, listOf(brake), tools)
        assertTrue("Kein passender Laser" in noLaser.reason)
    }

    @Test
    fun `punched part is priced by punch time, without laser base and cut metres`() {
        val punch = MachineProfile(
            maker = "Test", model = "Stanze", forceTons = 20, workingLengthMm = 2500, kind = MachineKind.PUNCH, maxThicknessMm = 6.0,
        )
        // A 10 mm punch tool matching the two Ø10 holes.
        val rules = confirmed.copy(punchToolsMm = "10")
        // Hole entries are separated by "|", each as "x;y;diameter".
        val part = flat.copy(process = ManufacturingProcess.PUNCH.code, holeCount = 2, holeSpecifications = "30;50;10|170;50;10")
        val (r, fixed) = QuoteCalculator.calculate(part, rules, listOf(punch), tools)
        val b = r.costBreakdown
        // The punch fills the laser label and the cut-minute fields; laser base and cut rate stay
        // null.
        assertEquals("Test Stanze", r.times.laserLabel)
        assertNull(b.laserBaseCents)
        assertNull(b.cutRateCentsPerMeter)
        assertEquals(0.0, fixed.sharedPerRunCents)
        // Without punchHourCents the reason names the missing punch rate.
        assertTrue("Stanz-Stundensatz fehlt" in r.reason, r.reason)
        val (rated, _) = QuoteCalculator.calculate(part, rules.copy(punchHourCents = "10000"), listOf(punch), tools)
        assertTrue(rated.times.cutMin > 0.0)
        // Punch cost is minutes / 60 × 10 000 cents per hour, sourced from the shop standard
        // rather than a machine rate ("MASCHINENSATZ" above).
        assertEquals(rated.times.cutMin / 60 * 10000, rated.costBreakdown.laserCostCents!!, 1e-6)
        assertEquals("BETRIEBSSTANDARD", rated.costBreakdown.laserRateSource)
    }

    @Test
    fun `order of several positions pays logistics and the laser base once`() {
        // Wraps one calculated draft as an order position with a BOM quantity of 10.
        fun position(draft: QuoteDraft, name: String): OrderPosition {
            val (result, fixed) = QuoteCalculator.calculate(draft, confirmed, machines, tools)
            return OrderPosition(BomLine(name, 10), "$name.dxf", draft, result, fixed, emptyList())
        }
        val a = position(flat, "A")
        val b = position(bent, "B")
        // C has 3 mm instead of 2 mm, so it shares no laser base with A and B.
        val other = position(flat.copy(thicknessMm = "3"), "C")
        val total = OrderQuote.total(listOf(a, b, other), "19")
        val sum = a.result!!.netCents + b.result!!.netCents + other.result!!.netCents
        assertEquals(sum, total.positionsNetCents)
        // Logistics twice, and one laser base for A and B, which share material and thickness.
        assertEquals(2 * 2400L + 7250L, total.savedCents)
        assertEquals(sum - total.savedCents, total.netCents)
        // VAT is computed on the reduced order total, not summed per position.
        assertEquals(round(total.netCents * 0.19).toLong(), total.vatCents)
        assertTrue(total.binding)
    }

    @Test
    fun `euro has no thousands dot and sheet line and mass follow the flat`() {
        // 12 345 678 cents prints without thousands separators; a negative amount under one euro
        // keeps its minus sign.
        assertEquals("123456,78 €", QuoteCalculator.euro(12_345_678))
        assertEquals("-0,05 €", QuoteCalculator.euro(-5))
        val mass = QuoteCalculator.sheetMass(flat)
        assertEquals(20000.0, mass.areaMm2)
        // 20000 mm² shows as 0,020 m², and the weight uses German decimal commas with two places.
        assertEquals("0,020 m² Abwicklung · ${"%.2f".format(java.util.Locale.GERMANY, mass.kilograms)} kg Material je Stück", QuoteCalculator.sheetLine(mass))
        // Without an area, the estimate uses flat length × width: 100 × 50 = 5000 mm².
        val estimate = QuoteCalculator.estimatedSheetMass(flat.copy(areaMm2 = "", estimatedFlatLengthMm = "100", estimatedFlatWidthMm = "50"))
        assertEquals(5000.0, estimate.areaMm2)
        // A DWG with the blocking message yields zero mass.
        assertEquals(0.0, QuoteCalculator.sheetMass(flat.copy(fileName = "x.dwg", geometryMessage = "DWG wird nicht als Geometrie verwendet.")).kilograms)
    }

    @Test
    fun `send gate orders only with a binding calculated price`() {
        // A PASS decision with no findings, so only the price decides the send kind.
        val pass = EmployeeDecision(CheckLevel.PASS, "", emptyList(), emptyList(), emptyList(), "")
        val (price, _) = QuoteCalculator.calculate(flat, confirmed, machines, tools)
        val (open, _) = QuoteCalculator.calculate(flat, shopRules, machines, tools)
        // No price or a non-binding price gives an inquiry; only a binding price gives an order.
        assertEquals(QuoteSendKind.CUSTOMER_INQUIRY, QuoteSendPolicy.customerKind(pass, null))
        assertEquals(QuoteSendKind.CUSTOMER_INQUIRY, QuoteSendPolicy.customerKind(pass, open))
        assertEquals(QuoteSendKind.CUSTOMER_ORDER, QuoteSendPolicy.customerKind(pass, price))
        val ready = flat.copy(customerCompany = "Kunde GmbH", customerEmail = "einkauf@kunde.de", customerConfirmed = true)
        assertTrue(QuoteCalculator.isBindingComputable(ready))
        // Forcing an order with the open price lists that price's reason among the blockers.
        assertTrue(open.reason in QuoteSendPolicy.blockers(QuoteSendKind.CUSTOMER_ORDER, ready, pass, priceResult = open))
        // Removing the cut length makes a binding price impossible to compute.
        assertFalse(QuoteCalculator.isBindingComputable(ready.copy(cutLengthMm = "")))
    }
}
