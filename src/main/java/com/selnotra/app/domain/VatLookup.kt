package com.selnotra.app.domain

object VatLookup {

    /** "4" / "4,5" / "18" — integer string for whole percentages, comma-decimal otherwise. */
    fun formatPercent(value: Double): String {
        // Rounds to one decimal, ties to even. For example, 4.5 gives "4,5" and 19.0 gives "19".
        val rounded = Math.rint(value * 10.0) / 10.0
        return if (rounded == Math.rint(rounded)) rounded.toInt().toString() else rounded.toString().replace('.', ',')
    }

    /**
     * Decide the position for (sellerCountry, buyerCountry, buyerVatId).
     * [ossRegistered] selects the buyer country's rate for EU→EU sales
     * without a VAT-ID.
     */
    fun decide(
        sellerCountry: String,
        buyerCountry: String,
        buyerVatId: String = "",
        ossRegistered: Boolean = false,
    ): VatDecision {
        // For an unknown country the rate text is blank, so apply() leaves the pricing rules
        // unchanged.
        val seller = VatCountries.byCode(sellerCountry)
            ?: return VatDecision(0.0, "", "UNKNOWN", "Land unbekannt — kein erfundener Steuersatz.")
        val buyer = VatCountries.byCode(buyerCountry)
            ?: return VatDecision(0.0, "", "UNKNOWN", "Land unbekannt — kein erfundener Steuersatz.")

        return when {
            // The same-country check comes first, so a domestic buyer with a VAT-ID still pays the
            // standard rate.
            buyer.code.equals(seller.code, ignoreCase = true) -> standard(buyer)
            // Reverse charge needs both parties in the EU and an ID that matches the buyer
            // country's prefix.
            seller.eu && buyer.eu && VatIdFormat.plausibleFor(buyerVatId, buyer.code) ->
                VatDecision(0.0, "0", "REVERSE_CHARGE", "Innergemeinschaftliche Lieferung · Reverse Charge 0 %")
            // A non-EU buyer gets 0 % whatever the seller or VAT-ID.
            !buyer.eu ->
                VatDecision(0.0, "0", "EXPORT", "Ausfuhr ${buyer.nameDe} · 0 % MwSt.")
            // Only EU buyers reach this branch, because non-EU buyers returned above.
            seller.eu && ossRegistered ->
                VatDecision(buyer.vatPercent, buyer.percentText, "OSS",
                    "Lieferung an EU-Kunden ohne USt-IdNr. · ${buyer.nameDe} ${buyer.percentText} % MwSt. (OSS)")
            seller.eu ->
                // EU, no VAT-ID, not OSS-registered → seller's own country VAT.
                VatDecision(seller.vatPercent, seller.percentText, "STANDARD",
                    "Lieferung an EU-Kunden ohne USt-IdNr. · ${seller.nameDe} " +
                        "${seller.percentText} % MwSt. (nicht OSS-registriert)")
            else -> standard(buyer) // non-EU seller to an EU buyer
        }
    }

    /** Convenience wrapper using an onboarded [CompanyProfile]. */
    fun decide(company: CompanyProfile, draft: QuoteDraft): VatDecision =
        decide(company.countryCode, draft.customerCountryCode, draft.customerVatId,
            ossRegistered = company.ossRegistered)

    /**
     * Apply a VAT decision's rate to pricing rules; a blank rate leaves them
     * unchanged.
     */
    fun apply(rules: PricingRules, company: CompanyProfile, draft: QuoteDraft): PricingRules {
        val decision = decide(company, draft)
        // The rate is stored as the display text, such as "4,5", not as a number.
        val percent = decision.percentText.ifBlank { null } ?: return rules
        return rules.copy(vatPercent = percent)
    }

    private fun standard(country: VatCountry) = VatDecision(
        country.vatPercent, country.percentText, "STANDARD",
        "${country.nameDe} · ${country.percentText} % MwSt.",
    )
}
