/*
 * Checks how model features change cut and marking counts. An engraving linked to a hole takes
 * that hole out of the cut and adds its circle to the marking work. A countersink blocks release
 * until a staff confirmation matches its geometry key and parent hole. The tests also cover extra
 * pierces for open cuts, islands and extra outlines, where engraving marks land on a solid, and
 * whole-word matching of direction words.
 */
package com.selnotra.app.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class CountersinkEngravingTest {
    /**
     * The two holes, 6 and 8 mm, match the two hole specifications in the draft.
     */
    private val hole = ModelFeature("H1", CountersinkLink.THROUGH_CUT, "FLAT", 10.0, 10.0, 0.0, diameterOrWidth = 6.0)
    private val other = ModelFeature("H2", CountersinkLink.THROUGH_CUT, "FLAT", 40.0, 10.0, 0.0, diameterOrWidth = 8.0)
    /**
     * This engraving is linked to H1, so H1 counts as marked.
     */
    private val mark = ModelFeature("E1", CountersinkLink.LASER_ENGRAVING, "FLAT", 10.0, 10.0, 0.0, parentHoleId = "H1")
    private val draft = QuoteDraft(
        holeCount = 2,
        holeSpecifications = "10;10;6|40;10;8",
        engraveSpecifications = "60;20;12",
        cutLengthMm = "500",
        modelFeatures = listOf(hole, other, mark),
    )

    @Test
    fun markedHolesLeaveTheCutAndJoinTheMarking() {
        assertEquals(setOf("H1"), CountersinkMarks.markedHoleIds(draft))
        // Of the two holes only H2 is cut. engraves counts the one engraving specification plus
        // the marked hole.
        assertEquals(1, CutFeatureCounts.holes(draft))
        assertEquals(2, CutFeatureCounts.engraves(draft))
        // Leaving H1 out of the cut takes its circumference, π·6 ≈ 18.85 mm, off the 500 mm.
        assertEquals(500.0 - Math.PI * 6.0, CutFeatureCounts.cutLengthMm(draft), 1e-9)
        val work = EngravingWork.of(draft.copy(fileEngravingWork = EngravingWork(markCount = 2, markMm = 30.0).encode()))
        assertEquals(3, work.markCount)
        // The marked hole adds one mark and its circumference to the file's own engraving work: 2
        // + 1 marks and 30 + 18.85 mm.
        assertEquals(30.0 + Math.PI * 6.0, work.markMm, 1e-9)
        // Without the engraving link, both holes are cut.
        val plain = draft.copy(modelFeatures = listOf(hole, other))
        assertEquals(2, CutFeatureCounts.holes(plain))
        assertEquals(500.0, CutFeatureCounts.cutLengthMm(plain))
    }

    @Test
    fun countersinkReleaseNeedsAValidStaffConfirmation() {
        val sink = ModelFeature(
            "S1", CountersinkLink.COUNTERSINK, "FLAT", 10.0, 10.0, 0.0, diameterOrWidth = 6.6,
            parentHoleId = "H1", majorDiameterMm = 12.4, angleDeg = 90.0, associationStatus = "GEOMETRIC",
            sourceFingerprint = "ab".repeat(32),
        )
        val features = listOf(hole, sink)
        // Without any confirmation, the blocker names the countersink by its id.
        assertEquals("Senkung S1: Mitarbeiterbestätigung, Seite und belegte Bearbeitungszeit fehlen oder passen nicht zur Geometrie.",
            CountersinkLink.releaseBlocker(features))
        val confirmation = CountersinkProductionConfirmation(
            "S1", "H1", CountersinkProduction.geometryKey(sink), "SIDE_A", 18.0,
            CountersinkProduction.SHOP_EXPERIENCE, "Probeteil 12/2026", "M. Weber", 1_700_000_000_000L,
        )
        // The confirmation names the countersink, its parent hole, the key from geometryKey and a
        // side. Matching them clears the blocker.
        assertEquals(null, CountersinkLink.releaseBlocker(features, listOf(confirmation)))
        // A changed geometry voids the confirmation; an unlinked cone blocks the release.
        val moved = sink.copy(x = 11.0)
        // Moving the cone by 1 mm in x means the same confirmation no longer counts.
        assertEquals(false, CountersinkProduction.isConfirmed(moved, listOf(confirmation)))
        assertEquals("Senkungs-/Bohrungszuordnung UNKNOWN — keine automatische Freigabe.",
            CountersinkLink.releaseBlocker(listOf(hole, sink.copy(parentHoleId = "")), listOf(confirmation)))
    }

    @Test
    fun openCutsIslandsAndExtraOutlinesNeedTheirOwnPierce() {
        val contours = draft.copy(
            openCutPolylines = "0,0;10,0",
            islandPolylines = "1,1;5,1;5,5|20,20;30,20;30,30",
            extraOutlinePolylines = "100,0;150,0;150,50",
        )
        // One open cut, two islands and one extra outline each need a start: 1 + 2 + 1 = 4.
        assertEquals(4, ContourCheck.extraCutStarts(contours))
        assertEquals(CutFeatureCounts.pierces(draft) + 4, CutFeatureCounts.pierces(contours))
        // The stored count of open cuts wins when the file kept no polylines.
        assertEquals(3, ContourCheck.extraCutStarts(draft.copy(openCutCount = 3)))
    }

    @Test
    fun engravingMarksLieOnTheFlatBlankOnly() {
        val flat = BendSolid(emptyList(), emptyList(), 0, 2, null, "", 100.0, 2.0, 0.0)
        // A solid without faces gives no marks.
        assertEquals(emptyList<EngravingMarks.Mark>(), EngravingMarks.of(draft, flat))
        val face = BendFace(Vec3(0.0, 1.0, 0.0), Vec3(1.0, 1.0, 0.0), Vec3(1.0, 1.0, 1.0), Vec3(0.0, 1.0, 1.0), 0, false)
        val marks = EngravingMarks.of(draft, flat.copy(faces = listOf(face)))
        // The specification 60;20;12 lands at x 60 and z 20 on the face at y 1. It has the second
        // vector (0, 1, 0) and size 6, half of the 12.
        assertEquals(listOf(EngravingMarks.Mark(Vec3(60.0, 1.0, 20.0), Vec3(0.0, 1.0, 0.0), 6.0)), marks)
        // Once an operation is applied the blank counts as bent, and no marks are placed.
        assertEquals(emptyList<EngravingMarks.Mark>(), EngravingMarks.of(draft, flat.copy(faces = listOf(face), operations = 1)))
    }

    @Test
    fun drawingDirectionWordsMatchWholeWords() {
        // "UP" and "DOWN" inside longer words do not count, so the direction stays unknown.
        assertEquals("UNKNOWN" to "", BendEvidence.manufacturingDirection("+", 1.0, "A", "BAUGRUPPE SUPPORT DOWNLOAD", ""))
        assertEquals("UP" to "DRAWING_AND_REFERENCE_SIDE", BendEvidence.manufacturingDirection("+", 1.0, "A", "Bend up 90°", ""))
        // A user's word decides the direction even when there is no drawing text.
        assertEquals("DOWN" to "USER_CONFIRMATION", BendEvidence.manufacturingDirection("+", 1.0, "", "", "down"))
    }
}
