package com.selnotra.app.domain

/** The handover options with their display titles. */
enum class Handover(val title: String) {
    DELIVERY("Lieferung"),
    PICKUP("Abholung");

    /**
     * Matching compares the exact, case-sensitive constant name, never the title.
     */
    companion object {
        /** Looks up an entry by name; unknown or null values fall back to DELIVERY. */
        fun of(value: String?): Handover = entries.firstOrNull { it.name == value } ?: DELIVERY
    }
}
