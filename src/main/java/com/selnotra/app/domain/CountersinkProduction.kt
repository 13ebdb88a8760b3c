/*
 * Picks countersink and laser-engraving features with complete, finite geometry and matches them
 * to production confirmations. A confirmation counts only if valid accepts it. It must name the
 * same feature and parent hole, and carry a geometry key equal to one rebuilt from the feature
 * now. find and isConfirmed both go through valid.
 */
package com.selnotra.app.domain

import java.util.Locale

object CountersinkProduction {
    /**
     * The only two timeBasis values that valid accepts.
     */
    const val SHOP_EXPERIENCE = "SHOP_EXPERIENCE"
    const val MACHINE_DATA = "MACHINE_DATA"

    private val candidateKinds = setOf("COUNTERSINK", "LASER_ENGRAVING")

    /**
     * Keeps input order. A fingerprint must be exactly 64 lowercase hex characters, and diameters
     * and angle must be finite and above zero.
     */
    fun candidates(features: List<ModelFeature>): List<ModelFeature> =
        features.filter { feature ->
            feature.featureId.isNotBlank() &&
                feature.parentHoleId.isNotBlank() &&
                feature.sourceFingerprint.matches(Regex("[0-9a-f]{64}")) &&
                feature.kind in candidateKinds &&
                feature.associationStatus in setOf("GEOMETRIC", "MEASURED") &&
                feature.majorDiameterMm.isFinite() &&
                feature.majorDiameterMm > 0.0 &&
                feature.angleDeg.isFinite() &&
                feature.angleDeg > 0.0 &&
                feature.diameterOrWidth.isFinite() &&
                feature.diameterOrWidth > 0.0 &&
                feature.x.isFinite() &&
                feature.y.isFinite() &&
                feature.z.isFinite()
        }

    /**
     * Each number is fixed to five decimals with Locale.ROOT, so 1.5 always becomes "1.50000"
     * whatever the device locale; non-finite values become UNKNOWN.
     */
    fun geometryKey(feature: ModelFeature): String =
        listOf(
            feature.featureId,
            feature.sourceFingerprint,
            feature.parentHoleId,
            feature.kind,
            feature.x.mm(),
            feature.y.mm(),
            feature.z.mm(),
            feature.diameterOrWidth.mm(),
            feature.majorDiameterMm.mm(),
            feature.angleDeg.mm(),
        ).joinToString("|")

    /**
     * Scans for the last match, so a later confirmation in the list wins over earlier ones;
     * returns null when none is valid.
     */
    fun find(
        feature: ModelFeature,
        confirmations: List<CountersinkProductionConfirmation>,
    ): CountersinkProductionConfirmation? =
        confirmations.lastOrNull { it.featureId == feature.featureId && valid(feature, it) }

    fun valid(
        feature: ModelFeature,
        confirmation: CountersinkProductionConfirmation,
    ): Boolean {
        // The key comparison means that any later change to position, size, angle, kind or
        // fingerprint voids an existing confirmation.
        if (
            feature !in candidates(listOf(feature)) ||
            confirmation.featureId != feature.featureId ||
            confirmation.parentHoleId != feature.parentHoleId ||
            confirmation.geometryKey != geometryKey(feature) ||
            confirmation.side !in setOf("SIDE_A", "SIDE_B") ||
            !confirmation.cycleSecondsPerPart.isFinite() ||
            confirmation.cycleSecondsPerPart <= 0.0 ||
            confirmation.timeBasis !in setOf(SHOP_EXPERIENCE, MACHINE_DATA) ||
            confirmation.timeReference.isBlank() ||
            confirmation.operatorName.isBlank() ||
            confirmation.confirmedAtEpochMillis <= 0L
        ) return false
        return true
    }

    fun isConfirmed(
        feature: ModelFeature,
        confirmations: List<CountersinkProductionConfirmation>,
    ): Boolean = find(feature, confirmations) != null

    private fun Double.mm(): String = if (isFinite()) "%.5f".format(Locale.ROOT, this) else "UNKNOWN"
}
