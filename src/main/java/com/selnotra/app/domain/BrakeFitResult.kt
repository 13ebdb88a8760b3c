/*
 * Pairs one machine profile and one tool setup with its manufacturability result, and renders both
 * as single display lines joined by " · ".
 */
package com.selnotra.app.domain

data class BrakeFitResult(
    val machine: MachineProfile,
    val tool: ToolSetup,
    val result: ManufacturabilityResult,
) {
    /**
     * Opening and throat depth are cut to whole millimetres by toInt(), while punch radius and die
     * opening go through GeometryFormat.mm.
     */
    val specsLine: String
        get() = listOf(
            "${machine.workingLengthMm} mm Arbeitslänge",
            "${machine.forceTons} t",
            machine.toolingSystem,
            "Öffnung ${machine.daylightMm.toInt()} mm",
            "Ausladung ${machine.throatDepthMm.toInt()} mm",
            "Stempel R${GeometryFormat.mm(tool.punchRadiusMm)}",
            "Messer V${GeometryFormat.mm(tool.dieOpeningMm)}",
            "${tool.availableLengthMm} mm Werkzeug",
        ).joinToString(" · ")

    /**
     * Gives one entry per check, in list order, mapping PASS, REVIEW and FAIL to "ja", "prüfen"
     * and "nein".
     */
    val checkLine: String
        get() = result.checks.joinToString(" · ") { check ->
            "${check.title} ${when (check.level) {
                CheckLevel.PASS -> "ja"
                CheckLevel.REVIEW -> "prüfen"
                CheckLevel.FAIL -> "nein"
            }}"
        }
}
