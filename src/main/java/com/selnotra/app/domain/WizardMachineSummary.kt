/*
 * Builds the wizard's machine line from a draft: tubes show only the laser label, bending parts
 * add brake text, and a blank laser label may fall back to the draft's decision label.
 */
package com.selnotra.app.domain

/**
 * Machine line for the quote wizard: brake text when the part bends, plus
 * the laser label (falling back to the draft's decision machine label).
 */
data class WizardMachineSummary(
    val brake: String?,
    val laser: String,
    val showLaser: Boolean,
) {
    companion object {
        fun of(
            draft: QuoteDraft,
            isTube: Boolean,
            laserLabel: String,
            brakeText: String,
        ): WizardMachineSummary {
            // Tubes skip bend checks: brake is null and the given laser label shows even when
            // blank.
            if (isTube) {
                return WizardMachineSummary(
                    brake = null,
                    laser = laserLabel,
                    showLaser = true,
                )
            }

            // Bending needs both a bend-including scope and at least one detected bend line.
            val bendClassifies = draft.processScope.includesBend && draft.detectedBendLines > 0
            val laser = laserLabel.ifBlank {
                if (bendClassifies && draft.processScope != ProcessScope.CUT) ""
                else draft.decisionMachineLabel.trim()
            }
            // Bending parts hide the laser unless the scope also cuts and a laser label remains.
            return if (bendClassifies) {
                WizardMachineSummary(
                    brake = brakeText,
                    laser = laser,
                    showLaser = draft.processScope.includesCut && laser.isNotBlank(),
                )
            } else {
                WizardMachineSummary(
                    brake = null,
                    laser = laser,
                    showLaser = true,
                )
            }
        }
    }
}
