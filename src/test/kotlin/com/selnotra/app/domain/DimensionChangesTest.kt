/*
 * Checks flange dimension changes, which are kept on the draft as a change log. apply changes a
 * flange at once and records the entry. propose only records a proposal, which is later accepted
 * or rejected. A collision in a sequence step supplies the reason, and invalid changes return null
 * instead of a draft.
 */
package com.selnotra.app.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DimensionChangesTest {
    private val draft = QuoteDraft(fileName = "u.dxf", flangeChainMm = "40;100;40", detectedBendLines = 2, bendDirections = "+;+")

    @Test
    fun technikChangesAFlangeAfterACollision() {
        // Bend 2 with a punch hit gives the collision reason. Without the hit there is none.
        val hit = BendSequenceStep(operation = 1, bendNumber = 2, direction = "+", leftFlangeMm = 100.0, rightFlangeMm = 40.0, punchHit = true)
        val flanges = DimensionChanges.flangesAt(hit, 3)
        // Bend 2 lies between flanges 2 and 3, so those two may be changed.
        assertEquals(listOf(2, 3), flanges)
        val reason = DimensionChanges.reasonFor(hit)!!
        val changed = DimensionChanges.apply(draft, 3, "35,5", reason)!!
        // The entered 35,5 is stored with two decimals and a decimal comma, and the bend count
        // stays 2.
        assertEquals("40;100;35,50", changed.flangeChainMm)
        assertEquals(2, changed.detectedBendLines)
        assertEquals("35,50", changed.flangeLengthMm)
        val entry = DimensionChanges.applied(changed.dimensionChanges).single()
        // The entry holds the flange number, the old and new lengths and the reason.
        assertEquals(DimensionChanges.Entry(3, "40", "35,50", "Kollision", false), entry)
        // The same length, a missing flange or no number is no change.
        assertNull(DimensionChanges.apply(draft, 3, "40", reason))
        assertNull(DimensionChanges.apply(draft, 4, "30", reason))
        assertNull(DimensionChanges.propose(draft, 1, "abc", reason))
        assertNull(DimensionChanges.reasonFor(hit.copy(punchHit = false)))
    }

    @Test
    fun officeProposalsWaitForTechnik() {
        val proposed = DimensionChanges.propose(draft, 1, "45", "Kollision")!!
        // A proposal leaves the chain as it was.
        assertEquals(draft.flangeChainMm, proposed.flangeChainMm)
        val proposal = DimensionChanges.proposals(proposed.dimensionChanges).single()
        val accepted = DimensionChanges.accept(proposed, proposal)
        assertEquals("45;100;40", accepted.flangeChainMm)
        assertTrue(DimensionChanges.proposals(accepted.dimensionChanges).isEmpty())
        assertEquals(listOf("45"), DimensionChanges.applied(accepted.dimensionChanges).map { it.toMm })
        val rejected = DimensionChanges.reject(proposed, proposal)
        assertEquals(draft.flangeChainMm, rejected.flangeChainMm)
        // Rejecting the only proposal leaves an empty log, and text that is no JSON parses to an
        // empty list.
        assertEquals("", rejected.dimensionChanges)
        assertTrue(DimensionChanges.parse("not json").isEmpty())
    }
}
