/*
 * Records one bend sequence step: flange lengths plus flags marking which tooling parts collide.
 */
package com.selnotra.app.domain

data class BendSequenceStep(
    val operation: Int,
    val bendNumber: Int,
    val direction: String,
    val leftFlangeMm: Double,
    val rightFlangeMm: Double,
    val punchHit: Boolean = false,
    val dieHit: Boolean = false,
    val housingHit: Boolean = false
) {
    val toolingHit: Boolean get() = punchHit || dieHit || housingHit
    /**
     * Joins names of hit parts with " / "; empty when none is hit.
     */
    fun toolingLabel(): String = listOfNotNull(
        if (punchHit) "Stempel" else null,
        if (dieHit) "Messer" else null,
        if (housingHit) "Gehäuse" else null
    ).joinToString(" / ")
}
