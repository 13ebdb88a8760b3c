/*
 * Carries one emergency extension's values as an immutable data class with generated equality and
 * copy.
 */
package com.selnotra.app.license

data class EmergencyExtension(
    val eid: String,
    val scope: String,
    val shop: String?,
    val nbf: Long,
    val exp: Long,
    /** Zusätzliche Tage der Verlängerung. */
    val extraDays: Long,
)
