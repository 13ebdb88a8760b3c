/*
 * Builds the plain-text offer summary for a customer from a quote draft and its calculated result,
 * one German line per fact, and leaves out optional fields that are blank. The VAT label comes
 * from VatLookup.decide, the total from QuoteCalculator.euro, and the weight line from
 * QuoteCalculator.sheetMass. The text ends with a fixed price disclaimer and, only when the
 * payment slot is armed, the ShopPayment receipt. The final trimEnd removes the newline that the
 * last appendLine leaves behind.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.CompanyProfile
import com.selnotra.app.domain.NextLayerConfig
import com.selnotra.app.domain.QuoteCalculator
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.QuoteResult
import com.selnotra.app.domain.ShopPayment
import com.selnotra.app.domain.VatCountries
import com.selnotra.app.domain.VatLookup

object QuoteOfferExporter {
    fun customerText(
        draft: QuoteDraft,
        result: QuoteResult,
        company: CompanyProfile = CompanyProfile(),
        nextLayer: NextLayerConfig = NextLayerConfig(),
    ): String = buildString {
        appendLine("SelnoTra Angebot")
        if (company.name.isNotBlank()) appendLine("Betrieb: ${company.name}")
        if (company.logoPath.isNotBlank()) appendLine("Firmenlogo: hinterlegt")
        appendLine("Firma: ${draft.customerCompany}")
        if (draft.customerEmail.isNotBlank()) appendLine("E-Mail: ${draft.customerEmail}")
        // The country line appears only when byCode knows the code, so an empty or unknown country
        // code drops it.
        val country = VatCountries.byCode(draft.customerCountryCode)
        if (country != null) appendLine("Land: ${country.nameDe}")
        if (draft.customerVatId.isNotBlank()) appendLine("USt-IdNr.: ${draft.customerVatId}")
        if (draft.reference.isNotBlank()) appendLine("Referenz: ${draft.reference}")
        appendLine("Datei: ${draft.fileName}")
        appendLine("Material: ${draft.material}")
        appendLine("Dicke: ${draft.thicknessMm} mm")
        appendLine("Stück: ${draft.quantity}")
        // A requested date takes precedence, and a blank one falls back to the delivery tier's
        // days value.
        appendLine("Wunschtermin: ${draft.requestedDeliveryDate.ifBlank { draft.deliveryTier.days }}")
        val vat = VatLookup.decide(company, draft)
        appendLine("MwSt.: ${vat.label}")
        appendLine("Gesamtpreis: ${QuoteCalculator.euro(result.grossCents)}")
        val mass = QuoteCalculator.sheetMass(draft)
        // Only a positive mass gets a weight line, and zero kilograms (no measured sheet area)
        // prints the notice instead.
        if (mass.kilograms > 0) appendLine(QuoteCalculator.sheetLine(mass))
        else appendLine("Ohne gemessene Blechfläche ist kein Materialgewicht enthalten.")
        appendLine()
        appendLine("Dieser Preis ist eine Schätzung. Er gilt erst nach technischer Freigabe im Betrieb.")
        // Zahlungsangaben nur, wenn der Zahlungsweg scharf geschaltet ist
        val payment = ShopPayment.prepare(draft.reference.ifBlank { draft.fileName }, result.grossCents, company, nextLayer)
        if (payment.slot.remoteArmed) appendLine(payment.receipt())
    }.trimEnd()

}
