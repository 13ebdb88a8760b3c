package com.selnotra.app.domain

/**
 * Which tooling parts (punch, die, housing) were hit.
 */
data class ToolingHit(
    val punch: Boolean = false,
    val die: Boolean = false,
    val housing: Boolean = false,
) {
    val any: Boolean get() = punch || die || housing

    /** Weighted severity: housing 8, punch 4, die 1. */
    fun score(): Int = (if (housing) 8 else 0) + (if (punch) 4 else 0) + (if (die) 1 else 0)

    /**
     * Combines flags by OR, so a part stays hit once any merged result hit it.
     */
    fun merge(other: ToolingHit) = ToolingHit(punch || other.punch, die || other.die, housing || other.housing)
}
