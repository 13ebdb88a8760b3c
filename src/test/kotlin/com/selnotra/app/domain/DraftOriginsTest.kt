/*
 * Checks that origin flags on decision fields decide what may change a draft. A legacy migration
 * rewrites stored bend angles only when staff did not correct them. Corrections made on the board
 * for bend count and angles reach the draft fields and stay after saving and loading.
 */
package com.selnotra.app.domain

import com.selnotra.app.data.OfflineStore
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DraftOriginsTest {
    private val legacy = QuoteDraft(geometryMessage = "SelnoTraCADCore 1.2", bendAnglesDeg = "90;45;")

    @Test
    fun legacyRotationAnglesTurnIntoInsideAnglesUnlessStaffSetThem() {
        // The legacy draft stored 45 as a rotation. The migration turns it into the inside angle
        // 180 − 45 = 135, while 90 stays 90 and the empty trailing entry is kept.
        assertEquals("90;135;", BendAngles.migrateLegacyCadCoreRotation(legacy, "").bendAnglesDeg)
        val corrected = legacy.copy(
            decisionFields = listOf(DecisionField("bendAnglesDeg", "Biegewinkel", currentValue = "90;45", status = FieldOriginStatus.USER_CORRECTED)),
        )
        // A user-corrected angle field stops the migration.
        assertEquals("90;45;", BendAngles.migrateLegacyCadCoreRotation(corrected, "").bendAnglesDeg)
        // A field only seen by the automatic detection is not the user's.
        val detected = corrected.copy(decisionFields = corrected.decisionFields.map { it.copy(status = FieldOriginStatus.AUTO_DETECTED) })
        assertEquals("90;135;", BendAngles.migrateLegacyCadCoreRotation(detected, "").bendAnglesDeg)
    }

    @Test
    fun bendCountAndAnglesCorrectedOnTheBoardReachTheDraftAndStayTheStaffsAfterLoading() {
        var d = QuoteDraft(fileName = "platte.dxf")
        for ((id, value) in listOf("bendCount" to "1", "bendAnglesDeg" to "90")) {
            val fields = EmployeeDecisionBuilder.build(d).fields
            d = DecisionFieldActions.applyToDraft(d, DecisionFieldActions.upsert(fields, DecisionFieldActions.correct(fields.first { it.id == id }, value)))
        }
        assertEquals(1, d.detectedBendLines)
        assertEquals("90", d.bendAnglesDeg)
        // The single angle also fills the one-angle field, and the angle list reads back as 90.0.
        assertEquals("90", d.bendAngleDeg)
        assertEquals(listOf(90.0), BendAngles.list(d))
        val store = OfflineStore(Files.createTempDirectory("draft").toFile())
        store.saveDraft(d)
        assertEquals(d.decisionFields, store.loadDraft().decisionFields)
    }
}
