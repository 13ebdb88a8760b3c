package com.selnotra.app.domain

/** Your own company identity, copied onto quote drafts. */
data class CompanyProfile(
    val name: String = "",
    val street: String = "",
    val zip: String = "",
    val city: String = "",
    val countryCode: String = "DE",
    val vatId: String = "",
    val email: String = "",
    val phone: String = "",
    val iban: String = "",
    val logoPath: String = "",         // stored logo file path
    val ossRegistered: Boolean = false, // registered for the EU One-Stop-Shop
    /** Holiday region code, e.g. "DE-BY". */
    val holidayRegion: String = "",
    /** Company closed days. */
    val closedDays: String = "",
) {
    /**
     * An unknown or blank code falls back to the "DE" entry; the !! throws if that lookup also
     * returns null.
     */
    val country: VatCountry get() = VatCountries.byCode(countryCode) ?: VatCountries.byCode("DE")!!
    /**
     * Blank parts are dropped, so an all-blank address yields an empty string rather than stray
     * commas.
     */
    val addressLine get() = buildList {
        if (street.isNotBlank()) add(street)
        // A blank zip leaves just the city, with no leading space.
        val zipCity = listOf(zip, city).filter { it.isNotBlank() }.joinToString(" ")
        if (zipCity.isNotBlank()) add(zipCity)
    }.joinToString(", ")

    /** Fills a draft's seller block from the profile; a blank country falls back to "DE". */
    fun applyToDraft(draft: QuoteDraft): QuoteDraft = draft.copy(
        sellerName = name,
        sellerEmail = email,
        sellerCountry = countryCode.ifBlank { "DE" },
        sellerVatId = vatId,
        sellerStreet = street,
        sellerZip = zip,
        sellerCity = city,
    )
}
