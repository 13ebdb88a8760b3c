/*
 * Estimates the engraving cost of a quote. `of` derives the engraving work from the draft,
 * `minutesPerPiece` sums machine time from the path, area and text rates in the pricing rules, and
 * `missing` lists which of those inputs are absent, so no partial time is ever reported. The cost
 * is a per-element charge plus time at an hourly rate, multiplied by quantity.
 */
package com.selnotra.app.domain

object EngravingCost {

    data class Result(
        val work: EngravingWork,
        /** Laufzeit für ein Werkstück; `null` sobald irgendein eingegebener Wert fehlt. */
        val minutesPerPiece: Double?,
        val missing: List<String>,
        val elementCents: Double,
        val hourlyRateCents: Double?,
        val costCents: Double,
    )

    /** Fehlende Voraussetzungen je Teilwert. */
    fun missing(work: EngravingWork, rules: PricingRules): List<String> = buildList {
        if (work.pathMm > 0 && entered(rules.engraveSpeedMmMin) == null) add(MISSING_FEED)
        if (work.areaMm2 > 0 && entered(rules.engraveAreaMm2Min) == null) add(MISSING_AREA_RATE)
        if (work.textChars > 0 && entered(rules.engraveTextSecPerChar) == null) add(MISSING_TEXT_TIME)
        /**
         * Unmeasured work is always reported, whatever rates are entered.
         */
        if (work.unmeasured > 0) add(MISSING_LENGTH)
    }

    fun minutesPerPiece(work: EngravingWork, rules: PricingRules): Double? {
        // Empty work takes zero minutes even when every rate is missing.
        if (work.isEmpty) return 0.0
        // Nie Laufzeit mit fehlenden Werten rechnen.
        if (missing(work, rules).isNotEmpty()) return null
        var minutes = 0.0
        if (work.pathMm > 0) minutes += work.pathMm / entered(rules.engraveSpeedMmMin)!!
        if (work.areaMm2 > 0) minutes += work.areaMm2 / entered(rules.engraveAreaMm2Min)!!
        // The text rate is seconds per character, hence the division by 60; for example, 30
        // characters at 2 s gives 1 minute.
        if (work.textChars > 0) minutes += work.textChars * entered(rules.engraveTextSecPerChar)!! / 60.0
        return minutes
    }

    fun of(
        draft: QuoteDraft,
        rules: PricingRules,
        quantity: Int,
        laserHourCents: Double?,
    ): Result? {
        if (!draft.processScope.includesCut) return null
        val work = EngravingWork.of(draft)
        if (work.isEmpty) return null
        val elementCents = ShopMoney.parseNumber(rules.engraveCents, 50.0)
        val minutes = minutesPerPiece(work, rules)
        // An entered engraving hourly rate wins; otherwise only a positive laser hourly rate is
        // used.
        val hourly = entered(rules.engraveHourCents)
            ?: laserHourCents?.takeIf { it > 0 }
        // When minutes or rate are unknown, only element charges remain; for example, 12 minutes
        // at 6000 cents per hour adds 1200 cents.
        val timeCost = if (minutes != null && hourly != null) minutes / 60.0 * hourly else 0.0
        return Result(
            work = work,
            minutesPerPiece = minutes,
            missing = missing(work, rules) + buildList {
                // The rate is flagged only when there is actual time to bill.
                if (minutes != null && minutes > 0 && hourly == null) {
                    add("Gravur-Stundensatz fehlt")
                }
            },
            elementCents = elementCents,
            hourlyRateCents = hourly,
            costCents = quantity * (work.elements * elementCents + timeCost),
        )
    }

    /** Eingegebener endlicher, positiver Zahlenwert (Komma oder Punkt als Dezimaltrenner), sonst `null`. */
    private fun entered(raw: String): Double? =
        raw.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }

    const val MISSING_FEED = "Graviervorschub fehlt"
    const val MISSING_AREA_RATE = "Flächenleistung für Flächengravur fehlt"
    const val MISSING_TEXT_TIME = "Beschriftungszeit je Zeichen fehlt"
    const val MISSING_LENGTH = "Gravurumfang ist aus der Datei nicht messbar"
}
