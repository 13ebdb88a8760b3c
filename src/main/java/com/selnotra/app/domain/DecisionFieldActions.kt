package com.selnotra.app.domain

/** What staff do with a field of the decision board. */
object DecisionFieldActions {
    fun confirm(f: DecisionField): DecisionField = f.copy(status = FieldOriginStatus.USER_CONFIRMED)

    fun markUnknown(f: DecisionField): DecisionField = f.copy(status = FieldOriginStatus.UNKNOWN)

    /** The text is taken as typed, even when empty. */
    fun correct(f: DecisionField, text: String): DecisionField =
        f.copy(status = FieldOriginStatus.USER_CORRECTED, currentValue = text)

    /** Replaces the field with the same id, or adds it. */
    fun upsert(fields: List<DecisionField>, f: DecisionField): List<DecisionField> =
        if (fields.any { it.id == f.id }) fields.map { if (it.id == f.id) f else it } else fields + f

    /** Stores the fields on the draft; a corrected value also becomes the draft's value. */
    fun applyToDraft(draft: QuoteDraft, fields: List<DecisionField>): QuoteDraft =
        fields.filter { it.status == FieldOriginStatus.USER_CORRECTED }
            .fold(draft.copy(decisionFields = fields)) { d, f ->
                DraftOrigins.values[f.id]?.second?.invoke(d, f.currentValue) ?: d
            }
}
