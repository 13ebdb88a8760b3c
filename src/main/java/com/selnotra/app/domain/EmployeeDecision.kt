/*
 * Holds an employee-facing verdict: a check level with summary, decision fields, open items,
 * release blockers and customer query text, plus two getters that derive labels from the level.
 */
package com.selnotra.app.domain

/** Mitarbeiter-Sicht: Ampel mit drei Zuständen. */
data class EmployeeDecision(
    val level: CheckLevel,
    val summary: String,
    val fields: List<DecisionField>,
    val openItems: List<String>,
    val releaseBlockers: List<String>,
    val customerQueryText: String,
) {
    /**
     * This when has no else branch, so adding a CheckLevel value forces an update here.
     */
    val ampelTitleDE: String get() = when (level) {
        CheckLevel.PASS -> "Freigabefähig"
        CheckLevel.REVIEW -> "Prüfung nötig"
        CheckLevel.FAIL -> "Nicht sicher"
    }

    /**
     * Yields the level's code as plain text, e.g. REVIEW gives "REVIEW".
     */
    val ampelCodeDE: String get() = when (level) {
        CheckLevel.PASS -> "PASS"
        CheckLevel.REVIEW -> "REVIEW"
        CheckLevel.FAIL -> "FAIL"
    }
}
