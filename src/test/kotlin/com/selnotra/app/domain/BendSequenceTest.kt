/*
 * Exercises bend planning for flange profiles given as a semicolon list of lengths, with one + or
 * − direction per bend. The folded-profile check finds flanges that touch or cross. The sequence
 * planner orders bends from their directions or keeps a stored user order, and with a press brake
 * and tool it avoids tooling hits where some order allows it. seek stores such an order as a user
 * order or returns null, and the solid builder turns steps or a triangle mesh into bend lines.
 */
package com.selnotra.app.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BendSequenceTest {
    private val base = QuoteDraft(
        material = "S235JR", thicknessMm = "2", bendRadiusMm = "2", bendAngleDeg = "90",
        bendLengthMm = "500", geometryWidthMm = "500",
    )
    private val brake = MachineProfile("LVD", "Easy-Form 135/30", 150, 3050, toolingSystem = "LVD")
    private val tool = ToolSetup("LVD R2 / V16", 2.0, 16.0, 100.0, 3050)

    /**
     * Derives the bend count from the flange list, one fewer than the number of lengths, so the
     * count matches the chain the checks read.
     */
    private fun chain(lengths: String, directions: String) =
        base.copy(flangeChainMm = lengths, bendDirections = directions, detectedBendLines = lengths.split(';').size - 1)

    @Test
    fun foldedProfileFindsCollisionsAndClearance() {
        // With both bends up, 30 / 200 / 30 folds into a C that is 30 mm wide and 200 mm tall.
        val u = FoldedProfileChecker.check(chain("30;200;30", "+;+"))
        assertTrue(u.collisionFree)
        assertEquals(30.0, u.profileWidthMm, 1e-6)
        assertEquals(200.0, u.profileHeightMm, 1e-6)
        // A closed box whose last flange runs back onto the first.
        val box = FoldedProfileChecker.check(chain("50;50;50;60", "+;+;+"))
        assertEquals(listOf(1 to 4), box.clearancePairs)
        // Shortening the third flange to 40 lets the 80 mm last flange run past the first, which
        // counts as a collision rather than as clearance.
        val crossing = FoldedProfileChecker.check(chain("50;50;40;80", "+;+;+"))
        assertEquals(listOf(1 to 4), crossing.collisionPairs)
        // An empty thickness leaves the profile incomplete.
        assertTrue(!FoldedProfileChecker.check(chain("50;50;50", "+;+").copy(thicknessMm = "")).complete)
    }

    @Test
    fun planOrdersOuterBendsFirstAndKeepsAUserOrder() {
        val hat = chain("20;40;60;40;20", "-;+;+;-")
        val planned = BendSequencePlanner.plan(hat)
        // Bends 1 and 4 at the ends are bent first, then the inner ones. Operations are renumbered
        // 1 to 4 in run order, and each step keeps its bend's direction.
        assertEquals(listOf(1, 4, 2, 3), planned.map { it.bendNumber })
        assertEquals(listOf(1, 2, 3, 4), planned.map { it.operation })
        assertEquals(listOf("-", "-", "+", "+"), planned.map { it.direction })
        // At bend 1 the left flange is 20 mm and the right side sums the rest: 40 + 60 + 40 + 20 =
        // 160.
        assertEquals(20.0 to 160.0, planned[0].leftFlangeMm to planned[0].rightFlangeMm)
        assertEquals("W1- → W4- → W2+ → W3+ · aus Biegerichtungen geplant", BendSequencePlanner.summary(hat))
        val user = hat.copy(bendSequenceOrder = "3;2;4;1", bendSequenceSource = BendRecords.SEQUENCE_USER)
        assertEquals(listOf(3, 2, 4, 1), BendSequencePlanner.plan(user).map { it.bendNumber })
        // A user order stands even while directions are missing.
        assertEquals(listOf("", "+", "", "-"), BendSequencePlanner.plan(user.copy(bendDirections = "-;+")).map { it.direction })
        // Missing directions leave nothing to plan.
        assertTrue(BendSequencePlanner.plan(hat.copy(bendDirections = "-;+")).isEmpty())
        // The folded profile after a partial sequence is completed with a plan.
        val folded = FoldedProfileChecker.profileAfterOperations(hat, planned.take(1), Int.MAX_VALUE)
        assertEquals(6, folded.size)
    }

    @Test
    fun planWithABrakeAvoidsToolingHitsWhereAnOrderAllowsIt() {
        val part = chain("25;80;25;80", "-;+;+")
        val outerFirst = BendSequencePlanner.plan(part)
        // The plain outer-first order hits the tooling on this part, which the brake-aware plan
        // below must avoid.
        val outerHits = FoldedProfileChecker.applyBodyHits(part, outerFirst, brake, tool).count { it.toolingHit }
        assertTrue(outerHits > 0)
        val planned = BendSequencePlanner.plan(part, brake, tool)
        assertEquals(3, planned.size)
        // All three bends are still planned, only in an order free of tooling hits.
        assertTrue(planned.none { it.toolingHit })
        // A hat with flanges pointing down hits the die whatever the order: the hits are reported.
        val hat = BendSequencePlanner.plan(chain("20;40;60;40;20", "-;+;+;-"), brake, tool)
        assertTrue(hat.any { it.dieHit })
        // A laser is no press brake: no tooling check.
        val laser = brake.copy(kind = MachineKind.LASER)
        // With a laser profile the result equals the plan made without any machine.
        assertEquals(BendSequencePlanner.plan(part), BendSequencePlanner.plan(part, laser, tool))
    }

    @Test
    fun seekStoresAWorkingOrderOrGivesUp() {
        val found = BendSequencePlanner.seek(chain("10;50;100;50;10", "+;-;+;-"), brake, tool, emptyList())
        assertNotNull(found)
        assertEquals(BendRecords.SEQUENCE_USER, found!!.bendSequenceSource)
        assertTrue(BendSequencePlanner.plan(found, brake, tool).none { it.toolingHit })
        // The stored order is the bend numbers joined by semicolons. Planning the found draft
        // without a brake gives that same order back, because a user order is kept as it stands.
        assertEquals(found.bendSequenceOrder, BendSequencePlanner.plan(found).joinToString(";") { it.bendNumber.toString() })
        // For this chain with four upward bends, seek returns null.
        assertNull(BendSequencePlanner.seek(chain("40;100;40;100;40", "+;+;+;+"), brake, tool, emptyList()))
    }

    @Test
    fun bodyHitsComeFromTheBentSolidInTheDieFrame() {
        val hat = chain("20;40;60;40;20", "-;+;+;-")
        val steps = BendSequencePlanner.plan(hat)
        val hits = FoldedProfileChecker.applyBodyHits(hat, steps, brake, tool)
        // Body hits keep the steps' order and only mark them. Without a brake the steps come back
        // unchanged.
        assertEquals(steps.map { it.bendNumber }, hits.map { it.bendNumber })
        assertTrue(hits.any { it.dieHit })
        assertEquals(steps, FoldedProfileChecker.applyBodyHits(hat, steps, null, tool))
        // Building the solid with all operations applied gives one bend line per bend, four for
        // the hat.
        val solid = BendSolidBuilder.build(hat, steps, steps.size)
        assertEquals(4, solid.bendLines.size)
        assertEquals(steps.size, solid.totalOperations)
    }

    @Test
    fun aMeshSolidCarriesItsFoldAxes() {
        // A 100 × 50 plate in two triangles, with one fold line across it.
        val mesh = listOf(
            GeometryMeshFace(listOf(0.0, 100.0, 100.0), listOf(0.0, 0.0, 50.0), listOf(0.0, 0.0, 0.0)),
            GeometryMeshFace(listOf(0.0, 100.0, 0.0), listOf(0.0, 50.0, 50.0), listOf(0.0, 0.0, 0.0)),
        )
        val plain = BendSolidBuilder.fromMesh(mesh)
        assertTrue(plain.cadMesh)
        assertTrue(!plain.foldAxesResolved)
        // One fold axis, given as six numbers, resolves the axes and yields one bend line.
        val folded = BendSolidBuilder.fromMesh(mesh, listOf(listOf(50.0, 0.0, 0.0, 0.0, 1.0, 0.0)))
        assertTrue(folded.foldAxesResolved)
        assertEquals(1, folded.bendLines.size)
    }
}
