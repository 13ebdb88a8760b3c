package com.selnotra.app.domain

/** Who set a draft value: the decision fields record what staff confirmed or corrected. */
object DraftOrigins {
    /** Decision field id → the draft value it stands for (fields that are a plain draft value). */
    internal val values: Map<String, Pair<(QuoteDraft) -> String, (QuoteDraft, String) -> QuoteDraft>> = mapOf(
        "material" to Pair({ d: QuoteDraft -> d.material }, { d: QuoteDraft, v: String -> d.copy(material = v) }),
        "thicknessMm" to Pair({ d: QuoteDraft -> d.thicknessMm }, { d: QuoteDraft, v: String -> d.copy(thicknessMm = v) }),
        "quantity" to Pair({ d: QuoteDraft -> d.quantity }, { d: QuoteDraft, v: String -> d.copy(quantity = v) }),
        "bendLengthMm" to Pair({ d: QuoteDraft -> d.bendLengthMm }, { d: QuoteDraft, v: String -> d.copy(bendLengthMm = v) }),
        "flangeLengthMm" to Pair({ d: QuoteDraft -> d.flangeLengthMm }, { d: QuoteDraft, v: String -> d.copy(flangeLengthMm = v) }),
        "flanges" to Pair({ d: QuoteDraft -> d.flangeChainMm.ifEmpty { d.flangeLengthMm } }, { d: QuoteDraft, v: String -> FlangeChainEditor.apply(d, v.split(';')) }),
        "bendCount" to Pair({ d: QuoteDraft -> (BendInputs.bendCount(d).takeIf { it > 0 } ?: d.detectedBendLines.takeIf { it > 0 })?.toString().orEmpty() }, { d: QuoteDraft, v: String -> d.copy(detectedBendLines = v.trim().toIntOrNull() ?: d.detectedBendLines) }),
        "bendAnglesDeg" to Pair({ d: QuoteDraft -> BendAngles.displayed(d).joinToString("; ").ifEmpty { d.bendAngleDeg } }, { d: QuoteDraft, v: String -> BendAngles.apply(d, v.split(';')) }),
        "bendRadiusMm" to Pair({ d: QuoteDraft -> d.bendRadiusMm }, { d: QuoteDraft, v: String -> d.copy(bendRadiusMm = v) }),
        "kFactor" to Pair({ d: QuoteDraft -> d.kFactor }, { d: QuoteDraft, v: String -> d.copy(kFactor = v) }),
        "partNumber" to Pair({ d: QuoteDraft -> d.partNumber }, { d: QuoteDraft, v: String -> d.copy(partNumber = v) }),
        "revision" to Pair({ d: QuoteDraft -> d.revision }, { d: QuoteDraft, v: String -> d.copy(revision = v) }),
    )

    /** True when staff confirmed or corrected one of these fields, so automatic migrations leave it alone. */
    fun userOwns(draft: QuoteDraft, vararg fieldIds: String): Boolean =
        draft.decisionFields.any {
            it.id in fieldIds &&
                (it.status == FieldOriginStatus.USER_CONFIRMED || it.status == FieldOriginStatus.USER_CORRECTED)
        }
}

/** Drafts saved by older versions, whose values were changed after staff confirmed them. */
object LegacyDraftOrigins {
    /**
     * A confirmed or corrected field whose draft value no longer matches what staff saw has an
     * unknown origin: it becomes LEGACY_UNVERIFIED and must be confirmed again.
     */
    fun migrate(draft: QuoteDraft): QuoteDraft {
        val fields = draft.decisionFields.map { field ->
            val value = DraftOrigins.values[field.id]?.first?.invoke(draft) ?: return@map field
            val owned = field.status == FieldOriginStatus.USER_CONFIRMED || field.status == FieldOriginStatus.USER_CORRECTED
            if (owned && value.filterNot(Char::isWhitespace) != field.currentValue.filterNot(Char::isWhitespace)) {
                field.copy(status = FieldOriginStatus.LEGACY_UNVERIFIED, currentValue = value)
            } else {
                field
            }
        }
        return if (fields == draft.decisionFields) draft else draft.copy(decisionFields = fields)
    }
}
