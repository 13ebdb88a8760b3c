/*
 * Carries one bend's allowance, setback, deduction and flat length, in millimetres.
 */
package com.selnotra.app.domain

data class BendDevelopmentResult(
    val bendAllowanceMm: Double,
    val outsideSetbackMm: Double,
    val bendDeductionMm: Double,
    val symmetricFlatLengthMm: Double,
)
