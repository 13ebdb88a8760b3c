package com.selnotra.app.domain

/**
 * Die Preisstellschrauben einer Werkstatt, als Eingabetexte gespeichert.
 * Beträge in Cent, Prozentwerte als ganze Prozentzahl.
 */
data class PricingRules(
    /** Materialpreis (Netto, Cent). */
    val materialRateCents: String = "620",
    /** Grundpauschale Laser (Netto, Cent). */
    val laserBaseCents: String = "7250",
    /** Biegeaufpreis je Teil (Netto, Cent). */
    val bendPerPartCents: String = "500",
    /** Rüstpauschale (Netto, Cent). */
    val setupCents: String = "3000",
    /** Transport/Logistik (Netto, Cent). */
    val logisticsCents: String = "2400",
    /** Schnittrate (Cent je Meter Schnittlinie). */
    val cutRateCentsPerMeter: String = "180",
    /** Einstichpauschale (Cent). */
    val pierceCents: String = "35",
    /** Pauschale je Ausklinkung (Cent). */
    val notchCents: String = "80",
    /** Gravierpauschale (Cent). */
    val engraveCents: String = "50",
    /** Aufschlag Express-Lieferung in Prozent. */
    val expressPercent: String = "30",
    /** Aufschlag Schnell-Lieferung in Prozent. */
    val fastPercent: String = "15",
    /** Umsatzsteuer in Prozent. */
    val vatPercent: String = "19",
    /** Laser-Stundensatz (Netto, Cent). */
    val laserHourCents: String = "9500",
    /** Biege-Stundensatz (Netto, Cent). */
    val bendHourCents: String = "",
    /** Senk-Stundensatz (Netto, Cent). */
    val countersinkHourCents: String = "",
    /** Rüst-Stundensatz (Netto, Cent). */
    val setupHourCents: String = "",
    /** Rüstzeit Laser in Minuten. */
    val laserSetupMin: String = "8",
    /** Rüstzeit Biegen in Minuten. */
    val bendSetupMin: String = "12",
    /** Zusätzliche Rüstzeit je Biegung in Minuten. */
    val bendSetupPerBendMin: String = "1,5",
    /** Biegezeit je Biegung in Sekunden. */
    val secondsPerBend: String = "6",
    /** Schnittgeschwindigkeit in mm/min. */
    val cutSpeedMmMin: String = "",
    /** Werkstofftarife als JSON. */
    val materialRatesJson: String = "",
    /** SAP-IDoc-Ziel. */
    val sapIdocUrl: String = "",
    // ─── Rohrbearbeitung ──────────────────────────────────────────────────────
    /** Rohr-Stundensatz (Netto, Cent). */
    val tubeHourCents: String = "",
    /** Rüstzeit Rohr in Minuten. */
    val tubeSetupMin: String = "10",
    /** Schnittgeschwindigkeit Rohr in mm/min. */
    val tubeCutSpeedMmMin: String = "",
    /** Handlingzeit Rohr in Sekunden. */
    val tubeHandlingSec: String = "30",
    // ─── Stanze ───────────────────────────────────────────────────────────────
    /** Stanz-Stundensatz (Netto, Cent). */
    val punchHourCents: String = "",
    /** Rüstzeit Stanze in Minuten. */
    val punchSetupMin: String = "15",
    /** Hubfrequenz in Hüben je Minute. */
    val punchHitsPerMin: String = "300",
    /** Werkzeugwechselzeit in Sekunden. */
    val punchToolChangeSec: String = "15",
    /** Schrittweite beim Nibbeln in mm. */
    val punchNibblePitchMm: String = "3",
    /** Werkzeugdurchmesser in mm. */
    val punchToolsMm: String = "",
    /** Fingerabdruck und Bestätigung der Werkstattparameter. */
    val shopParametersFingerprint: String = "",
    val shopParametersConfirmedBy: String = "",
    val shopParametersConfirmedAt: Long = 0L,
    val shopParametersConfirmationBasis: String = "",
    /** Materialverlust in Prozent. */
    val materialWastePercent: String = "",
    /** Freigabe der Lieferstufen Schnell und Express. */
    val fastReleased: Boolean = true,
    val expressReleased: Boolean = true,
    /** Abholungsbetrag (Netto, Cent). Leer bedeutet: keine Abholung angeboten. */
    val pickupLogisticsCents: String = "",
    /** Lieferzeit in Arbeitstagen. */
    val deliveryDays: String = "",
    /** Gravurparameter. */
    val engraveSpeedMmMin: String = "",
    val engraveAreaMm2Min: String = "",
    val engraveTextSecPerChar: String = "",
    val engraveHourCents: String = "",
    val engraveMachine: String = "",
    /** k-Faktor-Regel. */
    val kFactorRule: String = "",
    /** JSON-Liste eigener Materialien. */
    val ownMaterialsJson: String = "",
) {
    /** Preisfaktor der Lieferstufe aus ihrem Prozentaufschlag; unlesbare Eingaben nehmen 30 % bzw. 15 %. */
    fun multiplier(tier: DeliveryTier): Double = when (tier) {
        // A negative percentage is clamped to 0, so the factor never drops below 1.0 and a tier is
        // never cheaper than standard. For example, "30" gives 1.3 and "-10" gives 1.0.
        DeliveryTier.EXPRESS -> 1.0 + ShopMoney.parseNumber(expressPercent, 30.0).coerceAtLeast(0.0) / 100.0
        DeliveryTier.FAST -> 1.0 + ShopMoney.parseNumber(fastPercent, 15.0).coerceAtLeast(0.0) / 100.0
        DeliveryTier.STANDARD -> 1.0
    }

    /** Ob die Lieferstufe freigegeben ist; Standard ist es immer. */
    fun released(tier: DeliveryTier): Boolean = when (tier) {
        DeliveryTier.EXPRESS -> expressReleased
        DeliveryTier.FAST -> fastReleased
        // The standard tier cannot be withdrawn. Only fast and express depend on a release flag.
        DeliveryTier.STANDARD -> true
    }

    /** Ob ein gültiger, nicht negativer Abholungsbetrag eingetragen ist. */
    val pickupOffered: Boolean
        get() {
            val cents = pickupLogisticsCents.trim().replace(',', '.').toDoubleOrNull() ?: return false
            return cents.isFinite() && cents >= 0
        }

    /** Transportbetrag für den gewählten Übergabeweg. Abholung nutzt den Abholungsbetrag
        nur, wenn er gültig ist; sonst gilt der Standardtransport. */
    fun logisticsCentsFor(handover: Handover): String =
        if (handover == Handover.PICKUP && pickupOffered) {
            // The pickup amount is returned trimmed and with a dot instead of a comma. The
            // standard amount is returned exactly as entered.
            pickupLogisticsCents.trim().replace(',', '.')
        } else {
            logisticsCents
        }

    /** Lieferzeit in Arbeitstagen bei Lieferung, auf 0 bis 30 begrenzt; sonst 0. */
    fun handoverDays(handover: Handover): Int =
        if (handover == Handover.DELIVERY) {
            // Out-of-range values are clamped rather than rejected, so "45" gives 30 and "-3"
            // gives 0. Non-integer text such as "2,5" gives 0. The range 0 to 30 must match the
            // check in handoverProblems.
            deliveryDays.trim().toIntOrNull()?.coerceIn(0, 30) ?: 0
        } else {
            // Pickup and any other non-delivery handover add no delivery days.
            0
        }

    /** Ungültige Angaben zu Abholungsbetrag und Lieferzeit. */
    fun handoverProblems(): List<String> = buildList {
        // A blank field means pickup is not offered and is not an error. Only a filled field that
        // fails the pickupOffered check is reported.
        if (pickupLogisticsCents.isNotBlank() && !pickupOffered) {
            add("Abholung: Betrag ungültig")
        }
        // Values outside the range are reported here even though handoverDays clamps them. The
        // user sees a message while the calculation goes on with the clamped value.
        if (deliveryDays.isNotBlank() && deliveryDays.trim().toIntOrNull()?.takeIf { it in 0..30 } == null) {
            add("Lieferzeit: 0 bis 30 Arbeitstage eingeben")
        }
    }
}
