/*
 * Checks add-on pricing from a versioned catalog through to the customer request. A draft that
 * selects a service is priced by the UI preview helper, and an order made only of add-ons becomes
 * a request and, once the shop confirms its lines, price evidence. Both tests share one per-piece
 * grinding service with two processing days, so each expected sum is that unit price times the
 * quantity.
 */
package com.selnotra.app.domain

import com.selnotra.app.ui.addOnPreview
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class AddOnPricingTest {
    /**
     * Prices and days are held as strings, as typed into a form. The 150 cents per piece and the 2
     * extra working days drive every expectation below.
     */
    private val grinding = AddOnService(
        id = "grind", kind = AddOnKind.GRINDING, enabled = true, unit = AddOnUnit.PIECE,
        unitPriceCents = "150", processingDays = "2",
    )
    private val catalog = AddOnCatalog(version = 3, fingerprint = "f3", services = listOf(grinding))

    @Test
    fun addOnIsPricedPerPieceAndAddsItsWorkingDays() {
        val draft = QuoteDraft(
            fileName = "blech.dxf", material = "S235", thicknessMm = "2", quantity = "10",
            geometryWidthMm = "100", geometryHeightMm = "50",
            addOns = AddOnOrder(selections = listOf(AddOnSelection("grind"))),
        )
        val preview = addOnPreview(catalog, draft)
        val line = preview.quote.lines.single()
        assertEquals(AddOnLineState.PRICED, line.state, line.messages.joinToString())
        // 10 pieces at 150 cents give 1,500 cents net.
        assertEquals(1_500L, preview.quote.netCents)
        assertEquals(2, preview.quote.extraWorkingDays)
        // The add-on days come on top of the part's own lead time, which stays at the standard
        // tier.
        assertEquals(DeliveryDatePlanner.tierDays(DeliveryTier.STANDARD), preview.quote.partDays)
        assertTrue(preview.schedule.valid)
        assertEquals(2, preview.schedule.extraWorkingDays)
        // A service the shop does not offer is not priced.
        val unknown = AddOnPricing.quote(catalog, AddOnOrder(selections = listOf(AddOnSelection("paint"))), AddOnPart.of(AddOnOrder(), draft))
        assertEquals(AddOnLineState.NOT_AVAILABLE, unknown.lines.single().state)
        assertEquals(0L, unknown.netCents)
    }

    @Test
    fun addOnOnlyRequestCarriesGrossPriceAndItsEvidence() {
        val order = AddOnOrder(selections = listOf(AddOnSelection("grind")), customerParts = true, partMaterial = "S235", partThicknessMm = "2", partPieces = "10")
        val quoted = order.copy(quote = AddOnPricing.quote(catalog, order, AddOnPart.of(order, null)))
        // The 19.0 is the VAT rate for the gross price: 1,500 × 1.19 = 1,785 cents.
        val request = AddOnRequests.create("BS-00007", quoted, "", "k@kunde.de", "u1", "", "", "", 19.0, 5L)
        assertTrue(AddOnRequests.isAddOnOnly(request))
        // With an empty company argument the request carries a fixed fallback name.
        assertEquals("Direktanfrage", request.company)
        assertEquals("BS-00007", request.requestNumber)
        assertEquals(1_785L, request.grossCents)
        // Only lines the shop confirmed in its review are offered.
        assertEquals(null, AddOnRequests.offered(quoted))
        val reviewed = quoted.copy(reviews = listOf(AddOnReview("grind", AddOnReviewState.CONFIRMED)))
        val evidence = AddOnRequests.evidence(request, AddOnRequests.offered(reviewed)!!, 19.0, 9L)
        assertEquals(1_500L, evidence.netCents)
        assertEquals(285L, evidence.vatCents)
        // VAT is 1,500 × 0.19 = 285, and the gross per piece is 1,785 cents over 10 pieces, which
        // is 178.5.
        assertEquals(178.5, evidence.grossCentsPerPiece!!, 1e-9)
        assertEquals(1_500L, evidence.costBreakdown.deliveredNetCents)
        assertEquals(listOf("ADDON_GRIND"), evidence.processSteps.map { it.code })
    }
}
