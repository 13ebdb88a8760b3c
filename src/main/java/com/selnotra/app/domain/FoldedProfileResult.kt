/*
 * Carries the outcome of the folded-profile check: completeness, conflicting flange pairs and the
 * profile's bounding size.
 */
package com.selnotra.app.domain

/** Ergebnis der Kollisionspruefung. */
data class FoldedProfileResult(
    val complete: Boolean,
    val collisionPairs: List<Pair<Int, Int>>,
    val clearancePairs: List<Pair<Int, Int>> = emptyList(),
    val profileWidthMm: Double = 0.0,
    val profileHeightMm: Double = 0.0,
) {
    /**
     * An incomplete result is never collision-free, even when both pair lists are empty.
     */
    val collisionFree: Boolean get() = complete && collisionPairs.isEmpty() && clearancePairs.isEmpty()
}
