/*
 * Records one simulated bend step: colliding and clearance-violating pairs plus punch, die and
 * housing hit flags.
 */
package com.selnotra.app.domain

data class BendSequenceSimulationStep(
    val operation: Int,
    val bendNumber: Int,
    val collisionPairs: List<Pair<Int, Int>>,
    val clearancePairs: List<Pair<Int, Int>>,
    val punchHit: Boolean = false,
    val dieHit: Boolean = false,
    val housingHit: Boolean = false,
    val machineUp: Boolean = false,
) {
    val toolingHit: Boolean get() = punchHit || dieHit || housingHit
    /**
     * Safe only when both pair lists are empty and no tooling was hit.
     */
    val safe: Boolean get() = collisionPairs.isEmpty() && clearancePairs.isEmpty() && !toolingHit

    /**
     * Joins hit tool names, e.g. punch and housing give "Stempel / Gehäuse"; empty string if none
     * hit.
     */
    fun toolingLabel(): String = listOfNotNull(
        "Stempel".takeIf { punchHit },
        "Messer".takeIf { dieHit },
        "Gehäuse".takeIf { housingHit },
    ).joinToString(" / ")
}
