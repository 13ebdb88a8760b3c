package com.selnotra.app.domain

/**
 * Only number, innerRadiusMm, angleDeg and confidencePercent are required; every other field has a
 * "missing" default. Angle, axis, allowance, deduction and K-factor fields default to NaN, so
 * callers must test them with isNaN(), because == against NaN is always false. Lengths and radii
 * default to 0.0, which a real zero cannot be told apart from. coreBendId defaults to -1.
 */
data class DetectedBend(
    val number: Int,
    val innerRadiusMm: Double,
    val angleDeg: Double,
    val confidencePercent: Int,
    val bendType: String = "",
    val lengthMm: Double = 0.0,
    val lengthSource: String = "",
    /** Along-bend flange extent; distinct from lengthMm. */
    val flangeExtentMm: Double = 0.0,
    val intervalCount: Int = 0,
    val outerRadiusMm: Double = 0.0,

    /** Provenance of the inner radius value, for report disclosure. */
    val radiusStatus: String = "",

    // --- Forensic fields ---
    /** Manufacturing-oriented bend class. */
    val manufacturingClass: String = "",
    /** Geometry-derived inside angle; NaN when unavailable. */
    val includedInsideAngleDeg: Double = Double.NaN,
    /** Absolute bend rotation amount; NaN when unavailable. */
    val bendRotationAngleDeg: Double = Double.NaN,
    val evidence: String = "",

    // --- Provenance/deduplication metadata ---
    /** Merged bend identity after deduplication. */
    val logicalBendId: String = "",
    val sourceRawBendIds: List<String> = emptyList(),
    val sourceFaceIds: List<String> = emptyList(),
    val sourceEdgeIds: List<String> = emptyList(),
    val deduplicationReason: String = "",
    val deduplicationConfidence: String = "",
    val provenanceEvidence: String = "",
    val axisOriginX: Double = Double.NaN,
    val axisOriginY: Double = Double.NaN,
    val axisOriginZ: Double = Double.NaN,
    val axisDirX: Double = Double.NaN,
    val axisDirY: Double = Double.NaN,
    val axisDirZ: Double = Double.NaN,
    val flangeA: String = "",
    val flangeB: String = "",

    // --- Report-only bend text fields ---
    /** Bend allowance; NaN when not computed. */
    val bendAllowanceMm: Double = Double.NaN,
    /** Bend deduction; NaN when not computed. */
    val bendDeductionMm: Double = Double.NaN,
    val allowanceStatus: String = "",
    val deductionStatus: String = "",

    // --- Report-only coordinate-transform metadata ---
    val bendKFactor: Double = Double.NaN,
    val geometricRotationSign: String = "",
    val manufacturingBendDirection: String = "",
    val manufacturingDirectionEvidence: String = "",
    val localFrameNote: String = "",
    val coreBendId: Int = -1
)
