/*
 * Records one quote calculation as read-only fields: the material and machine choices, minutes per
 * step, the cost breakdown, and the net, VAT and gross amounts in whole cents, plus status, a
 * binding flag and the missing inputs.
 */
package com.selnotra.app.domain

/**
 * Equality and copy work field by field because this is a data class, and callers that leave out
 * the defaulted fields get version 1, a CALCULATED price source, UNKNOWN scope, an empty process
 * name and no steps.
 */
data class QuoteCalculationEvidence(
    val schemaVersion: Int = 1,
    val calculatedAtEpochMs: Long,
    val material: String,
    val thicknessMm: String,
    val flatAreaMm2: Double?,
    val flatSource: String,
    val materialRateSource: String,
    val quantity: Int?,
    val costBreakdown: QuoteCostBreakdown,
    val cutMinutes: Double?,
    val bendMinutes: Double?,
    val setupMinutes: Double?,
    val countersinkMinutes: Double?,
    val laserMachine: String,
    val brakeMachine: String,
    val deliveryTier: String,
    val parametersConfirmed: Boolean,
    val netCents: Long,
    val vatCents: Long,
    val grossCents: Long,
    val grossCentsPerPiece: Double?,
    val binding: Boolean,
    val status: String,
    val missingInputs: List<String>,
    val reason: String,
    val priceSource: String = "CALCULATED",
    val processScope: String = "UNKNOWN",
    val manufacturingProcess: String = "",
    val processSteps: List<QuoteProcessStepEvidence> = emptyList()
)
