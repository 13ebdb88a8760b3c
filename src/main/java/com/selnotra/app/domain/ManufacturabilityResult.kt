/*
 * Bundles the machine, tool and checks of one assessment and derives an overall level from the
 * worst check.
 */
package com.selnotra.app.domain

data class ManufacturabilityResult(
    val machine: MachineProfile,
    val tool: ToolSetup,
    val checks: List<TechnicalCheck>,
    val requiredForceTons: Double,
    val forceWasOverridden: Boolean,
) {
    /**
     * FAIL outranks REVIEW, which outranks PASS; an empty check list yields PASS.
     */
    val level: CheckLevel = when {
        checks.any { it.level == CheckLevel.FAIL } -> CheckLevel.FAIL
        checks.any { it.level == CheckLevel.REVIEW } -> CheckLevel.REVIEW
        else -> CheckLevel.PASS
    }
}
