/*
 * Holds one service's review state, passed checks, note, reviewer and timestamp.
 */
package com.selnotra.app.domain

data class AddOnReview(
    val serviceId: String,
    val state: AddOnReviewState = AddOnReviewState.OPEN,
    val checks: Set<AddOnReviewCheck> = emptySet(),
    val note: String = "",
    val reviewer: String = "",
    val atEpochMs: Long = 0,
)
