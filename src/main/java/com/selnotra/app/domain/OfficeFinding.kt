package com.selnotra.app.domain

/**
 * Buero-Sicht auf einen Auftrag: Maschine, Werkzeug und Shop-Vorpruefung.
 */
data class OfficeFinding(
    val brake: MachineProfile?,
    val tool: ToolSetup?,
    val result: ManufacturabilityResult?,
) {
    /** Ob die Shop-Pruefung den Auftrag traegt. */
    val ok get() = OfficeAssist.shopOk(this)

    /** Nicht freigegeben, aber die Pruefung verlangt eine Durchsicht. */
    val review get() = !ok && result?.level == CheckLevel.REVIEW
}
