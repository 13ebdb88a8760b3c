/*
 * Enumerates the two e-invoice formats, each with a display label, a customization identifier and
 * a file-name tag; the companion suggests one from the seller's and buyer's country codes.
 */
package com.selnotra.app.domain

enum class EInvoiceFormat(val label: String, val customizationId: String, val fileTag: String) {
    XRECHNUNG(
        "XRechnung 3.0 (Deutschland)",
        "urn:cen.eu:en16931:2017#compliant#urn:xeinkauf.de:kosit:xrechnung_3.0",
        "XRechnung",
    ),
    PEPPOL_BIS(
        "Peppol BIS Billing 3.0 (international)",
        "urn:cen.eu:en16931:2017#compliant#urn:fdc:peppol.eu:2017:poacc:billing:3.0",
        "Peppol-BIS3",
    );

    /**
     * Case is ignored, so "de" and "DE" give XRECHNUNG; any other pair, blank codes included,
     * gives PEPPOL_BIS.
     */
    companion object {
        /** DE↔DE → XRechnung, sonst Peppol BIS. */
        fun suggested(sellerCountry: String, buyerCountry: String): EInvoiceFormat =
            if (sellerCountry.equals("DE", true) && buyerCountry.equals("DE", true)) XRECHNUNG else PEPPOL_BIS
    }
}
