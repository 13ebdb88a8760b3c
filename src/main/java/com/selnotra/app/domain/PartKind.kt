package com.selnotra.app.domain

/**
 * Welcher Teiletyp liegt vor? Leitet ihn aus den Angaben des Angebotsentwurfs ab ([of]) und
 * passt die Prüfliste daran an ([adjust]).
 */
object PartKind {

    enum class Kind { SHEET, LASER_ONLY, CLOSED_PROFILE, UNCERTAIN_BENDS }

    /** `estimatedFlatSource`-Wert, an dem [of] das geschlossene Profil ([Kind.CLOSED_PROFILE]) erkennt. */
    const val SEAM = "REQUIRES_SEAM"

    /** Hinweis zum geschlossenen Profil. */
    const val CLOSED_PROFILE_TEXT =
        "Geschlossener Querschnitt (Rohr oder Kantprofil mit Schweißnaht) — als Blech nur mit " +
            "Naht abwickelbar. Bitte Fertigungsart festlegen: Rohrlaserteil oder Kant-/Schweißteil."

    /**
     * Branch order decides the result because the first match wins. A chosen tube-laser process
     * overrides a seam profile, and a seam profile with three or more bend lines is classified
     * before the laser-only test. An empty bend list never counts as all uncertain.
     */
    fun of(draft: QuoteDraft): Kind {
        val bends = BendRecords.stored(draft)
        return when {
            // Eine gewählte Fertigungsart Rohrlaser schlägt alles.
            ManufacturingProcess.of(draft) == ManufacturingProcess.TUBE_LASER -> Kind.LASER_ONLY
            // Geschlossener Querschnitt: REQUIRES_SEAM und mindestens drei Biegelinien.
            draft.estimatedFlatSource == SEAM && draft.detectedBendLines >= 3 -> Kind.CLOSED_PROFILE
            // Ein benanntes Teil ohne erkannte Biegelinien, ohne gespeicherte Biegung und ohne
            // Flanschkette ist ein reines Laserteil.
            draft.fileName.isNotBlank() && draft.detectedBendLines <= 0 && bends.isEmpty() &&
                draft.flangeChainMm.isBlank() -> Kind.LASER_ONLY
            // Biegungen vorhanden, aber alle unsicher.
            bends.isNotEmpty() && BendRecords.uncertain(draft).size == bends.size -> Kind.UNCERTAIN_BENDS
            else -> Kind.SHEET
        }
    }

    /**
     * Passt die Blech-Prüfliste an den Teiletyp an: Rohrlaserteile bekommen einen eigenen
     * Rohrlaser-Punkt, reine Laserteile einen bestandenen Kantprüfungs-Punkt; bei geschlossenem
     * Profil oder nur unsicheren Biegungen wird FAIL zu REVIEW abgeschwächt.
     */
    fun adjust(draft: QuoteDraft, checks: List<TechnicalCheck>): List<TechnicalCheck> =
        if (ManufacturingProcess.of(draft) == ManufacturingProcess.TUBE_LASER) {
            // Tube-laser parts drop the incoming sheet checks entirely. A profile that cannot be
            // decoded yields a REVIEW item instead of PASS.
            val profile = TubeProfile.decode(draft.tubeSpec)
            listOf(
                if (profile != null) TechnicalCheck(
                    "Rohrlaser",
                    "${profile.label} · Länge ${TubeProfile.mm(profile.lengthMm)} mm " +
                        "— Rohrlaserteil, die Kantbank wird nicht gebraucht.",
                    CheckLevel.PASS,
                ) else TechnicalCheck(
                    "Rohrlaser",
                    "Rohrlaserteil laut Auswahl, aber kein Rohrprofil im STEP erkannt. Bitte Maße prüfen.",
                    CheckLevel.REVIEW,
                ),
            )
        } else adjustSheet(draft, checks)

    private fun adjustSheet(draft: QuoteDraft, checks: List<TechnicalCheck>): List<TechnicalCheck> =
        when (of(draft)) {
            Kind.SHEET -> checks
            // All incoming checks, including any FAIL, are replaced by this single PASS item.
            Kind.LASER_ONLY -> listOf(
                TechnicalCheck(
                    "Kantprüfung",
                    "Keine Biegung im Teil — reines Laserteil, die Kantbank wird nicht gebraucht.",
                    CheckLevel.PASS,
                ),
            )
            // The result is one item longer than the input: every softened check plus the closing
            // REVIEW notice.
            Kind.CLOSED_PROFILE -> checks.map { check -> check.softened("geschlossenes Profil") } +
                TechnicalCheck(
                    "Geschlossenes Profil",
                    CLOSED_PROFILE_TEXT,
                    CheckLevel.REVIEW,
                )
            // The result has the same length as the input; only FAIL entries change.
            Kind.UNCERTAIN_BENDS -> checks.map { check -> check.softened("nur unsichere Biegung — prüfen") }
        }

    /** FAIL → REVIEW mit Begründung; alle anderen Stufen bleiben unverändert. */
    private fun TechnicalCheck.softened(why: String): TechnicalCheck =
        if (level == CheckLevel.FAIL) copy(detail = "$detail · $why", level = CheckLevel.REVIEW) else this
}
