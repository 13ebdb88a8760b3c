/*
 * Status of where a field value came from, stored by its wire string and shown through a German
 * badge label.
 */
package com.selnotra.app.domain

/**
 * Herkunftsstatus eines Felds; `wire` ist der serialisierte Wert.
 */
enum class FieldOriginStatus(val wire: String) {
    AUTO_DETECTED("AUTO_DETECTED"),
    USER_CONFIRMED("USER_CONFIRMED"),
    USER_CORRECTED("USER_CORRECTED"),
    UNKNOWN("UNKNOWN"),
    CONFLICT("CONFLICT"),
    ESTIMATED("ESTIMATED"),
    LEGACY_UNVERIFIED("LEGACY_UNVERIFIED"),
    STANDARD("STANDARD");

    /** Kurzlabel fuer Status-Badges (DE). */
    val badgeDE: String
        get() = when (this) {
            AUTO_DETECTED -> "AUTO"
            USER_CONFIRMED -> "BESTÄTIGT"
            USER_CORRECTED -> "KORRIGIERT"
            UNKNOWN -> "UNBEKANNT"
            CONFLICT -> "KONFLIKT"
            ESTIMATED -> "GESCHÄTZT"
            LEGACY_UNVERIFIED -> "ALTSTAND"
            STANDARD -> "STANDARD"
        }

    companion object {
        fun fromWire(raw: String): FieldOriginStatus {
            // Matching ignores case, and any unmatched string falls back to UNKNOWN instead of
            // failing.
            return entries.firstOrNull { it.wire.equals(raw, ignoreCase = true) } ?: UNKNOWN
        }

        /**
         * Evidence states map onto five statuses, so USER_CORRECTED, LEGACY_UNVERIFIED and
         * STANDARD never come from here. Because this when is exhaustive, a new EvidenceState
         * entry will not compile until it is mapped.
         */
        fun fromEvidence(state: EvidenceState): FieldOriginStatus = when (state) {
            EvidenceState.DETECTED, EvidenceState.CALCULATED -> AUTO_DETECTED
            EvidenceState.CONFIRMED -> USER_CONFIRMED
            EvidenceState.ESTIMATED -> ESTIMATED
            EvidenceState.CONFLICT -> CONFLICT
            EvidenceState.MISSING, EvidenceState.UNKNOWN -> UNKNOWN
        }
    }
}
