package com.selnotra.app.domain

/**
 * Equipment-trust capping: a FAIL on machine-envelope or tool checks
 * against sample or fallback equipment is capped to REVIEW.
 *
 * Confirmed equipment is `SHOP_CONFIGURED` / `USER_SELECTED`, plus
 * `CONFIRMED_SHOP_MACHINE` / `CONFIRMED_TOOL`.
 */
object EquipmentTrust {

    /** Title prefixes that constitute machine-envelope checks. */
    private val machineEnvelope = listOf(
        "Werkzeugaufnahme", "Arbeitslänge", "Presskraft", "Stößel", "Einbauhöhe", "Hinteranschlag",
        "Biegereihenfolge", "Zwischenzustände",
    )

    /** Title prefixes that constitute tool checks. */
    private val toolEnvelope = listOf("Werkzeuglänge", "Werkzeugbelastung", "Matrizenöffnung")

    /**
     * Any origin not listed here, including SAMPLE, counts as unconfirmed.
     */
    fun confirmedMachine(origin: String) =
        origin == "SHOP_CONFIGURED" || origin == "USER_SELECTED" || origin == "CONFIRMED_SHOP_MACHINE"

    fun confirmedTool(origin: String) =
        origin == "SHOP_CONFIGURED" || origin == "USER_SELECTED" || origin == "CONFIRMED_TOOL"

    /**
     * Caps FAIL → REVIEW for envelope checks whose equipment is still
     * sample/fallback. Returns [checks] unchanged when both equipment
     * origins are confirmed or neither is a sample.
     */
    fun capSampleFailures(
        machine: MachineProfile,
        tool: ToolSetup,
        checks: List<TechnicalCheck>,
    ): List<TechnicalCheck> {
        val machineUntrusted = !confirmedMachine(machine.equipmentOrigin)
        val toolUntrusted = !confirmedTool(tool.equipmentOrigin)
        // Nothing is capped when both machine and tool are confirmed.
        if (!machineUntrusted && !toolUntrusted) return checks
        // Only SAMPLE, UNKNOWN and SUGGESTED allow capping. Any other unconfirmed origin leaves
        // FAIL in place.
        val machineSample = machine.equipmentOrigin == "SAMPLE" ||
            machine.equipmentOrigin == "UNKNOWN" ||
            machine.equipmentOrigin == "SUGGESTED"
        val toolSample = tool.equipmentOrigin == "SAMPLE" ||
            tool.equipmentOrigin == "UNKNOWN" ||
            tool.equipmentOrigin == "SUGGESTED"
        if (!machineSample && !toolSample) return checks
        return checks.map { check ->
            val onMachine = machineSample && machineEnvelope.any { check.title.startsWith(it) }
            val onTool = toolSample && toolEnvelope.any { check.title.startsWith(it) }
            // Only FAIL is changed. The title must start with a listed prefix, matched
            // case-sensitively.
            if (check.level != CheckLevel.FAIL || (!onMachine && !onTool)) check
            else check.copy(
                level = CheckLevel.REVIEW,
                detail = check.detail + " · Simulation gegen nicht bestätigte Einrichtung",
            )
        }
    }
}
