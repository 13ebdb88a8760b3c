/*
 * Covers flat-length development, press force and flange-chain editing for one part with three
 * flanges and two 90° up bends. The shop K-factor rule is global state, so each test resets it
 * afterwards to keep the tests independent of their order.
 */
package com.selnotra.app.domain

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BendingTest {
    private val part = QuoteDraft(
        material = "S235JR", thicknessMm = "2", bendRadiusMm = "2", bendAngleDeg = "90",
        flangeChainMm = "50;30;50", bendDirections = "+;+", detectedBendLines = 2, bendLengthMm = "1000",
    )

    @AfterEach
    fun resetShopRule() {
        // An empty rule clears the shop setting before the next test.
        KFactorRule.applyShopRule("")
    }

    @Test
    fun flatLengthFollowsTheShopKFactor() {
        KFactorRule.applyShopRule("0,33")
        // Per 90° bend: BD = 2·(r+t) − π/2·(r + K·t) = 8 − 1.5708·2.66.
        val deduction = 8.0 - Math.PI / 2.0 * (2.0 + 0.33 * 2.0)
        val chain = BendDevelopmentCalculator.calculateChain(part)
        assertTrue(chain.valid)
        // With d ≈ 3.822 mm per bend, the 130 mm chain develops to about 122.36 mm.
        assertEquals(130.0 - 2 * deduction, chain.flatLengthMm, 1e-6)
        // The first bend line sits at 50 minus half a deduction. The second lies 30 mm further,
        // minus one more full deduction: 80 − 1.5·d.
        assertEquals(listOf(50.0 - deduction / 2, 80.0 - deduction * 1.5),
            BendDevelopmentCalculator.bendLinePositions(chain.lengthsMm, BendDevelopmentCalculator.bendDeductions(part)!!))
        // An invalid shop rule falls back to the default K, and an entered K wins over the rule.
        assertEquals(KFactorRule.DEFAULT, KFactorRule.applyShopRule("0,9"))
        val entered = KFactorRule.enter(part, "0,5")
        assertEquals("USER_CONFIRMED", entered.kFactorSource)
        assertEquals(0.5, KFactorRule.effective(entered))
        assertFalse(BendDevelopmentCalculator.calculateChain(part.copy(flangeChainMm = "50;30")).valid)
    }

    @Test
    fun pressForceUsesTheMaterialStrength() {
        val tool = ToolSetup("R2 / V16", 2.0, 16.0, 100.0, 3000)
        // 1.42 · 360 MPa · 1000 mm · 2² mm² / 16 mm = 127.8 kN.
        assertEquals(127.8 / 9.80665, PressForceCalculator.calculateTons(part, tool), 1e-9)
        // An unknown material or a zero die opening gives 0 instead of failing.
        assertEquals(0.0, PressForceCalculator.calculateTons(part.copy(material = "Unobtainium"), tool))
        assertEquals(0.0, PressForceCalculator.calculateTons(part, tool.copy(dieOpeningMm = 0.0)))
    }

    @Test
    fun flangeChainEditsKeepBendsAndDirectionsInStep() {
        // Four lengths give three bends. The new bend gets an empty direction, so the directions
        // read "+;+;", and the last flange length is copied into the single-flange field.
        val longer = FlangeChainEditor.apply(part, listOf("60", "30", "40", "20"))
        assertEquals(3, longer.detectedBendLines)
        assertEquals("60;30;40;20", longer.flangeChainMm)
        assertEquals("+;+;", longer.bendDirections)
        assertEquals("20", longer.flangeLengthMm)
        val down = FlangeChainEditor.setDirection(longer, 2, up = false)
        assertEquals("+;+;-", down.bendDirections)
        // Attaching at the start puts the new flange, its direction and its angle first, which
        // shifts the existing bends by one.
        val attached = FlangeChainEditor.attach(part, atStart = true, lengthMm = "15", angleDeg = "135", up = false)
        assertEquals("15;50;30;50", attached.flangeChainMm)
        assertEquals("-;+;+", attached.bendDirections)
        assertEquals("135;90;90", attached.bendAnglesDeg)
        assertEquals(3, attached.detectedBendLines)
        // A length that is no number leaves the part unchanged.
        assertEquals(part, FlangeChainEditor.attach(part, atStart = false, lengthMm = "x", angleDeg = "90", up = true))
    }
}
