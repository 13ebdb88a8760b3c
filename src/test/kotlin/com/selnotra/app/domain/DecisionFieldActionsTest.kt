/*
 * Checks the staff decision board. Building the board from a draft, changing one field and writing
 * the fields back must update the draft and record each field's status. Saving and loading keeps
 * those statuses unless a value was changed outside the board.
 */
package com.selnotra.app.domain

import com.selnotra.app.data.OfflineStore
import java.nio.file.Files
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DecisionFieldActionsTest {
    private val draft = QuoteDraft(fileName = "blech.dxf", material = "S235", thicknessMm = "2", quantity = "4")

    /**
     * Rebuilds the board from the current draft before every action, so each step sees the result
     * of the step before it.
     */
    private fun act(d: QuoteDraft, id: String, action: (DecisionField) -> DecisionField): QuoteDraft {
        val fields = EmployeeDecisionBuilder.build(d).fields
        return DecisionFieldActions.applyToDraft(d, DecisionFieldActions.upsert(fields, action(fields.first { it.id == id })))
    }

    @Test
    fun staffConfirmCorrectAndMarkFieldsOnTheBoard() {
        var d = act(draft, "material") { DecisionFieldActions.confirm(it) }
        d = act(d, "thicknessMm") { DecisionFieldActions.correct(it, "3") }
        d = act(d, "quantity") { DecisionFieldActions.markUnknown(it) }
        assertEquals("3", d.thicknessMm)
        val decision = EmployeeDecisionBuilder.build(d)
        val byId = decision.fields.associateBy { it.id }
        // The board lists its fields in the builder's fixed order, whatever order the actions ran
        // in.
        assertEquals(EmployeeDecisionBuilder.fieldOrder.map { it.first }, decision.fields.map { it.id })
        assertEquals(FieldOriginStatus.USER_CONFIRMED, byId.getValue("material").status)
        assertEquals(FieldOriginStatus.USER_CORRECTED, byId.getValue("thicknessMm").status)
        assertEquals("3", byId.getValue("thicknessMm").currentValue)
        assertEquals(FieldOriginStatus.UNKNOWN, byId.getValue("quantity").status)
        assertTrue(DraftOrigins.userOwns(d, "thicknessMm"))

        // The staff's fields load back as they were saved ...
        val store = OfflineStore(Files.createTempDirectory("draft").toFile())
        d = act(d, "flanges") { DecisionFieldActions.correct(it, "40; 60") }
        // Spaces after the separators are dropped when the flange list reaches the draft.
        assertEquals("40;60", d.flangeChainMm)
        store.saveDraft(d)
        assertEquals(d.decisionFields, store.loadDraft().decisionFields)
        // ... but a value changed behind the board's back no longer counts as the staff's.
        store.saveDraft(d.copy(thicknessMm = "4"))
        // The saved thickness 4 differs from the 3 the board recorded. So on loading the field is
        // marked unverified instead of user-corrected.
        assertEquals(FieldOriginStatus.LEGACY_UNVERIFIED, store.loadDraft().decisionFields.first { it.id == "thicknessMm" }.status)
    }
}
