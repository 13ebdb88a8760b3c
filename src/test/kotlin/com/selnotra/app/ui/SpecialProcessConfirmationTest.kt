/*
 * Checks that a technical confirmation of a special process on a pre-bent draft belongs to the
 * machine, tool and process it was given for. confirmed adds the key from
 * specialProcessConfirmationKey to the draft's evidence keys, and protocolSays reads the value
 * after ": " on the protocol line that reports the confirmation. An automatic tool pick, a laser
 * replacement and a changed process flag each drop that key while keeping the other confirmed key,
 * and the protocol then no longer reports a confirmation.
 */
package com.selnotra.app.ui

import androidx.compose.runtime.mutableStateOf
import com.selnotra.app.data.TechnicalProtocol
import com.selnotra.app.domain.ErsatzChoice
import com.selnotra.app.domain.ManufacturabilityResult
import com.selnotra.app.domain.PublishedShopSeed
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.ToolSetup
import com.selnotra.app.domain.specialProcessConfirmationKey
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SpecialProcessConfirmationTest {
    private val brake = PublishedShopSeed.brake
    private val tools = listOf(PublishedShopSeed.tool, ToolSetup("R2 / V12", 2.0, 12.0, 60.0, 3000, true))
    private val result = ManufacturabilityResult(brake, PublishedShopSeed.tool, emptyList(), 10.0, false)
    private val preBent = QuoteDraft(fileName = "z.dxf", thicknessMm = "2", preBend = true, confirmedEvidenceKeys = setOf("kFactor"))
    private val confirmed = preBent.copy(confirmedEvidenceKeys = preBent.confirmedEvidenceKeys + specialProcessConfirmationKey(preBent))

    /**
     * first throws if TechnicalProtocol.build writes no such line, so the helper also checks that
     * the line is present.
     */
    private fun protocolSays(d: QuoteDraft) = TechnicalProtocol.build(d, result).second
        .lines().first { it.trim().startsWith("Sonderverfahren fachlich bestätigt") }.substringAfter(": ")

    @Test
    fun anotherMachineOrToolDropsTheConfirmation() {
        assertEquals("JA", protocolSays(confirmed))
        var picked: QuoteDraft? = null
        // The callback captures the draft that the auto-pick hands back.
        checkScreenAutoPick(0 to 1, 4, false, true, confirmed, listOf(brake), tools, { picked = it }, mutableStateOf(false))
        val auto = picked!!
        assertEquals(1, auto.toolIndex)
        assertEquals("R2 / V12", auto.decisionToolLabel)
        assertEquals("SUGGESTED", auto.toolOrigin)
        assertEquals(setOf("kFactor"), auto.confirmedEvidenceKeys)
        assertEquals("NEIN", protocolSays(auto))

        val laser = ErsatzChoice.applyLaser(confirmed, PublishedShopSeed.laser)
        assertEquals(setOf("kFactor"), laser.confirmedEvidenceKeys)
        assertTrue(laser.decisionBasis.startsWith("Laser statt Kanten"))
        // Changing the special process itself also needs a new confirmation.
        assertEquals("NEIN", protocolSays(confirmed.copy(postBend = true)))
    }
}
