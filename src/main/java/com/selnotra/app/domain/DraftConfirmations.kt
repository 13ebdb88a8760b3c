package com.selnotra.app.domain

private val stepExtensions = setOf("stp", "step", "ste")
private const val SPECIAL_PROCESS_KEY = "special_process"

/**
 * A STEP part whose own unfolding failed (UNSUPPORTED_TOPOLOGY / INVALID_GEOMETRY, see
 * FlatPatternMerge) needs a separate DXF, which staff must review before it counts as the basis.
 */
fun requiresSeparateStepDxfReview(draft: QuoteDraft): Boolean =
    draft.fileName.substringAfterLast('.', "").lowercase() in stepExtensions &&
        (draft.geometryMessage.contains("UNSUPPORTED_TOPOLOGY", true) ||
            draft.geometryMessage.contains("INVALID_GEOMETRY", true))

@JvmName("requiresSeparateStepDxfReviewOf")
fun QuoteDraft.requiresSeparateStepDxfReview(): Boolean = requiresSeparateStepDxfReview(this)

/** Evidence key of the staff confirmation of one separate DXF basis; another DXF extent needs its own. */
fun stepDxfBasisConfirmationKey(draft: QuoteDraft): String =
    "step_dxf_basis:${draft.fileName}:${draft.measuredFlatLengthMm}x${draft.measuredFlatWidthMm}"

@JvmName("stepDxfBasisConfirmationKeyOf")
fun QuoteDraft.stepDxfBasisConfirmationKey(): String = stepDxfBasisConfirmationKey(this)

/** Evidence key of the confirmation of the special processes (pre-, post-bend, W band) on the chosen machine and tool. */
fun specialProcessConfirmationKey(draft: QuoteDraft): String =
    "$SPECIAL_PROCESS_KEY:${draft.machineIndex}:${draft.toolIndex}:" +
        listOf(draft.preBend, draft.postBend, draft.wBand).joinToString("") { if (it) "1" else "0" }

/** Evidence key of the staff confirmation of the yellow (REVIEW) check points on the chosen machine and tool. */
fun reviewConfirmationKey(draft: QuoteDraft): String = "review_points:${draft.machineIndex}:${draft.toolIndex}"

/** A changed machine, tool or process drops the special-process confirmation. */
fun withoutSpecialProcessConfirmation(draft: QuoteDraft): QuoteDraft =
    draft.copy(confirmedEvidenceKeys = draft.confirmedEvidenceKeys.filterNot { it.startsWith(SPECIAL_PROCESS_KEY) }.toSet())

@JvmName("withoutSpecialProcessConfirmationOf")
fun QuoteDraft.withoutSpecialProcessConfirmation(): QuoteDraft = withoutSpecialProcessConfirmation(this)
