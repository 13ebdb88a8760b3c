/*
 * Walks an order through OrderFlow's commercial steps: direct order, technical release with a
 * raised price, customer price approval, production, and cancellation. Each step takes the order,
 * a time in epoch ms and an actor, and returns either a Result or the changed order. Failures are
 * checked with isFailure and successes taken with getOrThrow. After each step the test checks the
 * stage, the blocker text for production, the confirmation records and the event log. At the end
 * it checks that the commerce record round-trips through OrderFlowCodec.
 */
package com.selnotra.app.domain

import com.selnotra.app.data.OrderFlowCodec
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class OrderFlowTest {
    /**
     * A plain request at 10 000 cents gross; its request number reappears in the price change text
     * below.
     */
    private val request = LocalOrder(
        id = "o1", company = "Kunde GmbH", email = "k@kunde.de", reference = "", fileName = "winkel.dxf",
        localFilePath = "", fileMimeType = "application/dxf", fileSizeBytes = 10, material = "S235",
        thicknessMm = "2", quantity = "4", deliveryTier = DeliveryTier.STANDARD, grossCents = 10_000,
        status = OrderStatus.REQUESTED, createdAt = 1L, requestNumber = "BS-00042",
    )

    @Test
    fun directOrderGoesThroughReleaseAndPriceApprovalToProduction() {
        // The confirmation text the customer saw, with the price formatted by euro. Its sha256 is
        // what the confirmation record must keep.
        val shown = OrderConfirmationTexts.german(OrderConfirmationTexts.DIRECT_ORDER, "Blech AG", "1", QuoteCalculator.euro(10_000))
        // Without the customer's confirmation the direct order fails.
        assertTrue(OrderFlow.directOrder(request, 100, "kunde", confirmed = false, grossCents = 10_000, binding = false).isFailure)
        val ordered = OrderFlow.directOrder(request, 100, "kunde", true, 10_000, false, shown).getOrThrow()
        assertEquals(OrderStage.COMMISSIONED, OrderFlow.stage(ordered))
        val record = ordered.commerce.confirmations.single()
        assertEquals(OrderConfirmationTexts.DIRECT_ORDER, record.textId)
        assertEquals(shown.sha256, record.textSha256)
        assertEquals(100L, record.atEpochMs)
        // A commissioned order is still blocked from production until it is technically released.
        assertEquals(OrderFlow.NOT_RELEASED, OrderFlow.blocker(ordered, OrderStatus.PRODUCTION))

        // The check finds a higher price: production waits for the customer's approval.
        val released = OrderFlow.technicallyReleased(
            ordered, ordered.copy(technicallyApproved = true, status = OrderStatus.RELEASED), 200, "technik", 12_000,
        )
        assertEquals(OrderStage.PRICE_APPROVAL, OrderFlow.stage(released))
        assertEquals(OrderFlow.PRICE_PENDING, OrderFlow.blocker(released, OrderStatus.PRODUCTION))
        assertTrue(released.commerce.log.last().note.startsWith("Preis 120,00 €"))
        val priceText = OrderConfirmationTexts.german(OrderConfirmationTexts.PRICE_CHANGE, "120,00 €", "100,00 €", "BS-00042")
        // The customer must approve the exact released price: 11 000 fails and 12 000 succeeds.
        assertTrue(OrderFlow.priceApprovedByCustomer(released, 300, "kunde", true, 11_000, priceText).isFailure)
        val approved = OrderFlow.priceApprovedByCustomer(released, 300, "kunde", true, 12_000, priceText).getOrThrow()
        assertFalse(OrderFlow.priceApprovalPending(approved))
        assertEquals("PRICE_CHANGE", approved.commerce.confirmations.last().kind)

        val inProduction = OrderFlow.advance(approved, OrderStatus.PRODUCTION, 400, "werk").getOrThrow()
        assertTrue(OrderFlow.occupiesMachines(inProduction))
        // A jump from PRODUCTION straight to SHIPPED is rejected.
        assertTrue(OrderFlow.advance(inProduction, OrderStatus.SHIPPED, 500, "werk").isFailure)
        val events = inProduction.commerce.log.map { it.event }
        // The log holds one event per step in call order. The failed SHIPPED attempt adds nothing,
        // and the last entry has time 400.
        assertEquals(
            listOf(OrderFlow.Events.DIRECT_ORDER, OrderFlow.Events.TECHNICAL_RELEASE, OrderFlow.Events.PRICE_APPROVED, OrderFlow.Events.STATUS_CHANGED),
            events,
        )
        assertEquals(400L, inProduction.commerce.log.last().atEpochMs)

        // The commerce record survives its JSON form whole.
        assertEquals(inProduction.commerce, OrderFlowCodec.fromJson(OrderFlowCodec.toJson(inProduction.commerce)))
    }

    @Test
    fun cancellationNeedsAReasonAndStopsTheOrder() {
        // The order is recorded by the shop on the first channel flagged recordedByShop, with a
        // note as evidence and a binding price.
        val ordered = OrderFlow.recordedOrder(request, 100, "büro", CommissionChannel.entries.first { it.recordedByShop }, "Mail vom 1.2.", 10_000, true).getOrThrow()
        assertTrue(ordered.commerce.evidence.startsWith("Vom Betrieb erfasst"))
        assertTrue(ordered.commerce.commissionedPriceBinding)
        // A reason that is only whitespace counts as missing.
        assertTrue(OrderFlow.cancel(ordered, 200, "büro", " ").isFailure)
        val cancelled = OrderFlow.cancel(ordered, 200, "büro", "Kunde verzichtet").getOrThrow()
        assertEquals(OrderStage.CANCELLED, OrderFlow.stage(cancelled))
        assertFalse(OrderFlow.isOrder(cancelled))
        // The reason is written into the cancellation confirmation text.
        assertTrue(cancelled.commerce.confirmations.last().text.contains("Grund: Kunde verzichtet"))
        assertEquals(OrderFlow.IS_CANCELLED, OrderFlow.blocker(cancelled, OrderStatus.PRODUCTION))
        // A request can be cancelled before it is ordered, and a later direct order then fails
        // with the IS_CANCELLED message.
        val cancelledRequest = OrderFlow.cancel(request, 200, "büro", "Kunde verzichtet").getOrThrow()
        assertEquals(OrderFlow.IS_CANCELLED, OrderFlow.directOrder(cancelledRequest, 300, "kunde", true, 10_000, false).exceptionOrNull()?.message)
        val shipped = ordered.copy(status = OrderStatus.SHIPPED)
        // A shipped order can no longer be cancelled.
        assertTrue(OrderFlow.cancel(shipped, 300, "büro", "zu spät").isFailure)
    }
}
