package com.selnotra.app.domain

/**
 * Processing scope of a part: cutting, bending, both, or undetermined.
 */
enum class ProcessScope {
    /** Cutting only. */
    CUT,

    /** Bending only. */
    BEND,

    /** Cutting and bending. */
    BOTH,

    /** Cannot be determined unambiguously. */
    UNKNOWN;

    /**
     * Both flags are true only for BOTH. UNKNOWN reports neither cut nor bend.
     */
    val includesCut: Boolean get() = this == CUT || this == BOTH
    val includesBend: Boolean get() = this == BEND || this == BOTH

    companion object {
        fun fromStored(value: String?): ProcessScope {
            // A null, blank or unmatched value maps to UNKNOWN. Matching ignores case, so " bend "
            // gives BEND.
            val raw = value?.trim().orEmpty()
            if (raw.isEmpty()) return UNKNOWN
            return entries.firstOrNull { it.name.equals(raw, ignoreCase = true) } ?: UNKNOWN
        }
    }
}
