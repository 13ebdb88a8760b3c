package com.selnotra.app.domain

/**
 * Fügt Kundenquellen zu EINEM Adressbuch zusammen. Verglichen wird großzügig (trim, ohne Groß- und
 * Kleinschreibung) – ein Eintrag je Firma. Fehlende Felder werden Feld für Feld aus den Quellen ergänzt.
 */
object CustomerDirectory {

    /** Alle Quellen zu einer Liste vereinen (doppelte Firmen = ein Eintrag), sortiert nach Firmenname. */
    fun merge(vararg sources: List<KnownCustomer>): List<KnownCustomer> {
        // Keyed by trimmed, lowercased company name; the first source to name a company creates
        // its entry, and later sources mostly only fill blank fields.
        val result = LinkedHashMap<String, KnownCustomer>()
        for (source in sources) {
            for (raw in source) {
                val company = raw.company.trim()
                // Blank names and "Direktanfrage" in any letter case never become entries.
                if (company.isEmpty() || company.equals("Direktanfrage", true)) continue
                // "ACME GmbH " and "acme gmbh" share one key, and the spelling seen first stays as
                // the company name.
                val key = company.lowercase()
                val mail = raw.email.trim()
                // Existierender Eintrag: über denselben Firmennamen ODER über einen bearbeiteten Eintrag,
                // der auf diesen Namen hört.
                val existing = result[key]
                    ?: result.values.firstOrNull { it.edited && it.answersTo(company) }
                // The fallback scans every entry, so each record costs time linear in the
                // directory size. A hit on an edited entry is written back under that entry's own
                // key, never under this record's key.
                if (existing == null) {
                    // Neuer Eintrag: getrimmter Name, getrimmte Mail, Land (Standard "DE"); alles Übrige
                    // kommt unverändert aus der Quelle.
                    result[key] = raw.copy(
                        company = company,
                        email = mail,
                        countryCode = raw.countryCode.ifBlank { "DE" },
                    )
                } else if (existing.edited) {
                    // Bearbeitete Stammdaten gewinnen FELDWEISE, Leeres wird aus der Quelle ergänzt.
                    // Schlüssel ist der Name des bearbeiteten Eintrags; Name und Land bleiben unverändert.
                    result[existing.company.trim().lowercase()] = existing.copy(
                        email = existing.email.ifBlank { mail },
                        vatId = existing.vatId.ifBlank { raw.vatId },
                        contactPerson = existing.contactPerson.ifBlank { raw.contactPerson },
                        phone = existing.phone.ifBlank { raw.phone },
                        street = existing.street.ifBlank { raw.street },
                        zip = existing.zip.ifBlank { raw.zip },
                        city = existing.city.ifBlank { raw.city },
                        serverCustomerId = existing.serverCustomerId.ifBlank { raw.serverCustomerId },
                    )
                } else {
                    // Nicht bearbeiteter Eintrag: Land und MwSt-Schlüssel kommen bevorzugt aus der Quelle,
                    // alles andere wird nur ergänzt, wo es fehlt.
                    result[key] = existing.copy(
                        email = existing.email.ifBlank { mail },
                        countryCode = raw.countryCode.ifBlank { existing.countryCode }.ifBlank { "DE" },
                        vatId = raw.vatId.ifBlank { existing.vatId },
                        contactPerson = existing.contactPerson.ifBlank { raw.contactPerson },
                        phone = existing.phone.ifBlank { raw.phone },
                        street = existing.street.ifBlank { raw.street },
                        zip = existing.zip.ifBlank { raw.zip },
                        city = existing.city.ifBlank { raw.city },
                        serverCustomerId = existing.serverCustomerId.ifBlank { raw.serverCustomerId },
                    )
                }
            }
        }
        // Sorted ignoring case, so the order of the sources does not survive.
        return result.values.sortedBy { it.company.lowercase() }
    }

    /** Kunden aus der Auftrags-Historie. */
    fun fromOrders(orders: List<LocalOrder>): List<KnownCustomer> =
        orders.map { KnownCustomer(company = it.company, email = it.email, countryCode = "") }

    /** Kunden-Konten des Portals (nur Rolle CUSTOMER mit Anzeigenamen). */
    fun fromUsers(users: List<AppUser>): List<KnownCustomer> =
        users
            .filter { it.role == AppUserRole.CUSTOMER && it.displayName.isNotBlank() }
            .map {
                // A blank country stays blank here; merge supplies "DE" only when no source has one.
                KnownCustomer(
                    company = it.displayName,
                    email = it.email,
                    countryCode = it.countryCode,
                    vatId = it.vatId,
                )
            }
}
