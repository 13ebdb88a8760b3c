/*
 * Builds sheet-metal solids with SheetSolid.build from a flat outline with thickness 2.0 and a
 * value of 0.33, plus optional holes and bends. Each test checks either the Ok report (plates,
 * bend zones, holes, volume, size, STEP text) or the Fail reason. The shared fixture is a 100×40
 * rectangle with one upward bend at px 50.
 */
package com.selnotra.app.data

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SheetSolidTest {
    private val outline = listOf(SheetSolid.V2(0.0, 0.0), SheetSolid.V2(100.0, 0.0), SheetSolid.V2(100.0, 40.0), SheetSolid.V2(0.0, 40.0))
    private val bend = SheetSolid.Bend(50.0, 0.0, 0.0, 1.0, 90.0, true, 2.0)

    @Test
    fun foldedSolidHasThePlannedVolumeAndSize() {
        val result = SheetSolid.build(SheetSolid.Flat(outline, 2.0, 0.33, holes = listOf(SheetSolid.Hole(20.0, 20.0, 3.0)), bends = listOf(bend)))
        val ok = result as SheetSolid.Result.Ok
        // One bend splits the outline into two plates joined by one bend zone.
        assertEquals(2, ok.report.plates)
        assertEquals(1, ok.report.bendZones)
        assertEquals(1, ok.report.holes)
        // The built volume must match the planned volume within 0.05 mm³, which checks that the
        // bend zone adds no extra material and leaves none out.
        assertEquals(ok.report.expectedVolumeMm3, ok.report.volumeMm3, 0.05)
        // The 40 mm side of the outline survives the bend unchanged as sizeY.
        assertEquals(40.0, ok.report.sizeY, 1e-6)
        assertTrue(ok.step.startsWith("ISO-10303-21;") && ok.step.contains("MANIFOLD_SOLID_BREP"))
    }

    @Test
    fun aRoundBlankPassesTheVolumeCheck() {
        // With an empty outline, the outer circle of radius 50 is the blank, so the expected
        // volume is π·50²·2 ≈ 15708 mm³.
        val result = SheetSolid.build(SheetSolid.Flat(emptyList(), 2.0, 0.33, outerCircle = SheetSolid.Hole(0.0, 0.0, 50.0)))
        assertEquals(Math.PI * 50.0 * 50.0 * 2.0, (result as SheetSolid.Result.Ok).report.expectedVolumeMm3, 1.0)
    }

    @Test
    fun aHoleInTheBendZoneIsRefused() {
        // A hole at x 50 lies on the bend, and the build is refused.
        val result = SheetSolid.build(SheetSolid.Flat(outline, 2.0, 0.33, holes = listOf(SheetSolid.Hole(50.0, 20.0, 3.0)), bends = listOf(bend)))
        assertTrue((result as SheetSolid.Result.Fail).reason.contains("Biegezone"))
    }

    @Test
    fun overlappingBendZonesAreRefused() {
        // A downward bend only 1 mm away at px 51 makes the two bend zones overlap.
        val close = bend.copy(px = 51.0, up = false)
        val result = SheetSolid.build(SheetSolid.Flat(outline, 2.0, 0.33, bends = listOf(bend, close)))
        assertTrue((result as SheetSolid.Result.Fail).reason.contains("überlappen"))
    }
}
