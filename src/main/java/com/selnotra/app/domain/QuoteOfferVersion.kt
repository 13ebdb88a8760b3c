/*
 * Records one version of an offer with its approval, PDF path and calculation evidence.
 */
package com.selnotra.app.domain

/**
 * Fields left out default to null, an empty string or an empty list.
 */
data class QuoteOfferVersion(
    val offerNumber: String,
    val version: Int,
    val approvalStatus: String,
    val approvedAtEpochMs: Long,
    val approvedBy: String,
    val pdfRelativePath: String,
    val calculationEvidence: QuoteCalculationEvidence,
    val addOnQuote: AddOnQuote? = null,
    val scheduledDate: String = "",
    val revisionNote: String = "",
    val positions: List<FilePosition> = emptyList()
)
