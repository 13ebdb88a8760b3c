package com.selnotra.app.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DraftOriginsTest {
    private val legacy = QuoteDraft(geometryMessage = "SelnoTraCADCore 1.2", bendAnglesDeg = "90;45;")

    @Test
    fun legacyRotationAnglesTurnIntoInsideAnglesUnlessStaffSetThem() {
        assertEquals("90;135;", BendAngles.migrateLegacyCadCoreRotation(legacy, "").bendAnglesDeg)
        val corrected = legacy.copy(
            decisionFields = listOf(DecisionField("bendAnglesDeg", "Biegewinkel", currentValue = "90;45", status = FieldOriginStatus.USER_CORRECTED)),
        )
        assertEquals("90;45;", BendAngles.migrateLegacyCadCoreRotation(corrected, "").bendAnglesDeg)
        // A field only seen by the automatic detection is not the user's.
        val detected = corrected.copy(decisionFields = corrected.decisionFields.map { it.copy(status = FieldOriginStatus.AUTO_DETECTED) })
        assertEquals("90;135;", BendAngles.migrateLegacyCadCoreRotation(detected, "").bendAnglesDeg)
    }
}
