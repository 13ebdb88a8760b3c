package com.selnotra.app.domain

/**
 * Der **Bereich** der App — nicht ein Nutzername.
 * Drei Bereiche: Kunde und Büro ohne PIN, Technik mit PIN.
 */
enum class UserMode {
    /** Kunde — Standard. Speicherwert `CUSTOMER`. */
    CUSTOMER,

    /** Büro. */
    EMPLOYEE,

    /** Technik; mit PIN geschützt. */
    OWNER;

    val isCustomer get() = this == CUSTOMER
    val isEmployee get() = this == EMPLOYEE
    /**
     * The Technik area is the OWNER constant, and fromStored expects the name OWNER.
     */
    val isTechnik get() = this == OWNER

    /** Nur Technik braucht die PIN‑Schranke. */
    val needsPin get() = this == OWNER

    /** Lesbare Bereichsbezeichnung. */
    fun areaLabel(): String = when (this) {
        CUSTOMER -> "Kunde"
        EMPLOYEE -> "Büro"
        OWNER -> "Technik"
    }

    /**
     * Matching ignores case; null or any unknown stored value falls back to CUSTOMER, which needs
     * no PIN.
     */
    companion object {
        /** Rückwärtskompatibel zu alten Speicherwerten (OFFICE -> EMPLOYEE). */
        fun fromStored(raw: String?): UserMode = when (raw?.uppercase()) {
            "OWNER" -> OWNER
            "OFFICE" -> EMPLOYEE
            "EMPLOYEE" -> EMPLOYEE
            else -> CUSTOMER
        }
    }
}
