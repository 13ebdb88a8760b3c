/*
 * Checks that VatLookup picks the VAT case from seller country, buyer country and the buyer's VAT
 * id. At home or without an id the seller's standard rate applies, reverse charge needs an EU id,
 * OSS takes the buyer's rate, export is zero, and an unknown country gives UNKNOWN.
 */
package com.selnotra.app.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class VatLookupTest {
    @Test
    fun rateFollowsSellerAndBuyerCountry() {
        assertEquals("STANDARD" to 19.0, VatLookup.decide("DE", "DE", "ATU12345678").run { code to percent })
        assertEquals("REVERSE_CHARGE", VatLookup.decide("DE", "AT", "ATU12345678").code)
        // Greece is GR as a country and EL as the VAT id prefix.
        assertEquals("REVERSE_CHARGE", VatLookup.decide("DE", "GR", "EL123456789").code)
        assertEquals("STANDARD" to 19.0, VatLookup.decide("DE", "FR", "").run { code to percent })
        assertEquals("OSS" to 20.0, VatLookup.decide("DE", "FR", "", ossRegistered = true).run { code to percent })
        assertEquals("EXPORT" to 0.0, VatLookup.decide("DE", "CH", "").run { code to percent })
        assertEquals("UNKNOWN", VatLookup.decide("DE", "XX").code)
    }
}
