/*
 * Holds one labeled value with its source, confidence percent and state.
 */
package com.selnotra.app.domain

data class GeometryEvidence(
    val key: String,
    val label: String,
    val value: String,
    val source: String,
    val confidencePercent: Int,
    val state: EvidenceState
)
