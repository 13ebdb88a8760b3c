package com.selnotra.app.domain

/**
 * Bestimmt beim Anmelden, welches Firmenprofil gilt: das gespeicherte oder das des Kontos.
 *
 * Regel: gehört der gespeicherte Eintrag dem aktuell angemeldeten Konto, führt er – gefüllte Felder
 * bleiben, leere werden aus dem Konto ergänzt. Gehört er einem anderen oder keinem Konto, gilt das
 * Kontoprofil.
 */
object CustomerProfiles {

    /**
     * The saved profile applies only when both IDs are non-blank and equal; a blank owner or user
     * ID always yields the account profile.
     */
    fun atSignIn(
        account: CompanyProfile,
        saved: CompanyProfile,
        savedOwner: String,
        userId: String,
    ): CompanyProfile {
        // Eigene Angabe, sonst die des Kontos.
        fun pick(mine: String, theirs: String) = mine.ifBlank { theirs }

        // Der Eintrag gehört diesem Konto → pro Feld ergänzen, nie ersetzen.
        return if (savedOwner.isNotBlank() && userId.isNotBlank() && savedOwner == userId) {
            // Saved values win field by field, e.g. saved city "" and account city "Bonn" give
            // "Bonn". Unlisted fields always come from saved.
            saved.copy(
                name = pick(saved.name, account.name),
                street = pick(saved.street, account.street),
                zip = pick(saved.zip, account.zip),
                city = pick(saved.city, account.city),
                vatId = pick(saved.vatId, account.vatId),
                email = pick(saved.email, account.email),
                phone = pick(saved.phone, account.phone),
                logoPath = pick(saved.logoPath, account.logoPath),
            )
        } else {
            // Fremder oder herrenloser Eintrag → das Kontoprofil greift.
            account
        }
    }
}
