/*
 * Records one quote process step's state, with an optional cost and note.
 */
package com.selnotra.app.domain

data class QuoteProcessStepEvidence(
    val code: String,
    val label: String,
    val state: QuoteProcessStepState,
    val costCents: Double? = null,
    val note: String = ""
)
