package com.selnotra.app.domain

/**
 * System-filled economics for one quote: every input that fed the price formula plus the
 * rate source each machine rate came from. All fields are optional so a partially filled
 * breakdown is valid.
 *
 * Money is in cents, weight in kg, length in mm.
 */
data class QuoteCostBreakdown(
    // --- Material ---
    /** Material rate in cents per kg. */
    val materialRateCentsPerKg: Double? = null,
    /** Material weight per piece in kg. */
    val materialWeightKgPerPiece: Double? = null,
    /** Material consumption per piece in kg, including waste. */
    val materialConsumptionKgPerPiece: Double? = null,
    /** Waste percentage applied to the material weight. */
    val materialWastePercent: Double? = null,
    /** Material cost in cents. */
    val materialCostCents: Double? = null,

    // --- Laser ---
    /** Cut length in mm. */
    val cutLengthMm: Double? = null,
    /** Laser hourly rate in cents. */
    val laserHourlyRateCents: Double? = null,
    /** Laser base cost in cents. */
    val laserBaseCents: Double? = null,
    /** Cutting rate in cents per meter. */
    val cutRateCentsPerMeter: Double? = null,
    /** Sum of feature surcharges in cents. */
    val featureSurchargeCents: Double? = null,
    /** Total laser cost in cents. */
    val laserCostCents: Double? = null,

    // --- Bending ---
    /** Number of bends per piece. */
    val bendCountPerPiece: Int? = null,
    /** Bending hourly rate in cents. */
    val bendHourlyRateCents: Double? = null,
    /** Cost of a single bend operation in cents. */
    val bendPerOperationCents: Double? = null,
    /** Total bending cost in cents. */
    val bendCostCents: Double? = null,

    // --- Setup ---
    /** Setup hourly rate in cents. */
    val setupHourlyRateCents: Double? = null,
    /** Fixed setup cost in cents. */
    val fixedSetupCents: Double? = null,
    /** Total setup cost in cents. */
    val setupCostCents: Double? = null,
    /** Logistics cost in cents. */
    val logisticsCents: Double? = null,

    // --- Countersink ---
    /** Countersink hourly rate in cents. */
    val countersinkHourlyRateCents: Double? = null,
    /** Countersink cost in cents. */
    val countersinkCostCents: Double? = null,

    // --- Engraving ---
    /** Number of engraving elements. */
    val engraveElements: Int? = null,
    /** Engraving path length in mm. */
    val engravePathMm: Double? = null,
    /** Engraved area in mm². */
    val engraveAreaMm2: Double? = null,
    /** Number of engraved text characters. */
    val engraveTextChars: Int? = null,
    /** Engraving machine time in minutes. */
    val engraveMinutes: Double? = null,
    /** Per-element engraving cost in cents. */
    val engraveElementCents: Double? = null,
    /** Engraving hourly rate in cents. */
    val engraveHourlyRateCents: Double? = null,
    /** Total engraving cost in cents. */
    val engraveCostCents: Double? = null,

    // --- Delivery / VAT ---
    /** Net subtotal in cents before the delivery multiplier. */
    val preDeliveryNetCents: Double? = null,
    /** Delivery multiplier applied to the net subtotal. */
    val deliveryMultiplier: Double? = null,
    /** Net amount in cents after the delivery multiplier. */
    val deliveredNetCents: Long? = null,
    /** VAT percentage used for this quote. */
    val vatPercent: Double? = null,

    // --- Provenance: where each machine rate came from ---
    /** Source of the laser rate. */
    val laserRateSource: String = "",
    /** Source of the bending rate. */
    val bendRateSource: String = "",
    /** Source of the setup rate. */
    val setupRateSource: String = "",
)
