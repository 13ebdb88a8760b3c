package com.selnotra.app.domain

/** Wie ein Auftrag zustande kam. */
enum class CommissionChannel(val label: String) {
    /**
     * CUSTOMER_APP and OFFER_ACCEPTED are left out of recordedByShop and therefore out of manual.
     */
    CUSTOMER_APP("Direktauftrag des Kunden in der App"),
    OFFER_ACCEPTED("Annahme des Angebots durch den Kunden"),
    PHONE("Telefonisch"),
    IN_PERSON("Persönlich"),
    EMAIL("Per E-Mail"),
    LETTER("Schriftlich (Brief, Fax)");

    /** Kanäle, die der Betrieb selbst erfasst. */
    val recordedByShop: Boolean
        get() = this == PHONE || this == IN_PERSON || this == EMAIL || this == LETTER

    companion object {
        /**
         * Matches the exact constant name, case-sensitive; returns null for anything else.
         */
        fun of(name: String): CommissionChannel? = entries.firstOrNull { it.name == name }

        /** Alle vom Betrieb selbst erfassten Kanäle. */
        val manual: List<CommissionChannel> get() = entries.filter { it.recordedByShop }
    }
}
