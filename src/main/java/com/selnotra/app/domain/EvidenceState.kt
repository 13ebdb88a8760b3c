/*
 * Evidence levels for a value; FieldOriginStatus.fromEvidence turns them into field statuses.
 */
package com.selnotra.app.domain

enum class EvidenceState {
    DETECTED,
    CALCULATED,
    CONFIRMED,
    MISSING,
    UNKNOWN,
    CONFLICT,
    ESTIMATED
}
