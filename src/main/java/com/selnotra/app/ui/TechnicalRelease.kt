package com.selnotra.app.ui

import androidx.compose.runtime.MutableState
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.data.TechnicalProtocol
import com.selnotra.app.domain.BendDevelopmentCalculator
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.ManufacturabilityResult
import com.selnotra.app.domain.OrderFlow
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.QuoteCalculator
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.ShopFloor

/**
 * Technik releases the request the checked draft is tied to: TechnicalProtocol's decision id, the
 * file's hash and the check's figures become the order's approval record (what
 * TechnicalProtocol.buildForOrder prints), the order is released for production, and OrderFlow logs
 * the release with the quoted gross price. Returns the protocol id and the protocol's text.
 */
internal fun releaseTechnically(
    store: OfflineStore,
    orders: MutableState<List<LocalOrder>>,
    draft: QuoteDraft,
    result: ManufacturabilityResult,
    actor: String,
    now: Long = System.currentTimeMillis(),
): Pair<String, String> {
    val order = orders.value.first { it.id == draft.pendingRequestId }
    val (protocolId, protocolText) = TechnicalProtocol.build(draft, result)
    val quote = QuoteCalculator.calculate(draft, store.loadPricing(), store.loadMachines(), store.loadTools()).first
    val flat = BendDevelopmentCalculator.calculateChain(draft)
    val released = order.copy(
        technicallyApproved = true,
        technicalProtocolId = protocolId,
        approvedFileSha256 = TechnicalProtocol.fileSha256(draft.localFilePath),
        approvedAt = now,
        approvedMachineLabel = "${result.machine.maker} ${result.machine.model}",
        approvedToolLabel = result.tool.name,
        approvedHypothesisId = draft.selectedHypothesisId,
        approvedConfidencePercent = draft.selectedHypothesisConfidence,
        approvedRequiredForceTons = result.requiredForceTons,
        approvedFlangeChainMm = draft.flangeChainMm,
        approvedFlatLengthMm = if (flat.valid) flat.flatLengthMm else 0.0,
        approvedBendDirections = draft.bendDirections,
        approvedHoleSpecifications = draft.holeSpecifications,
        approvedNotchSpecifications = draft.notchSpecifications,
        approvalChecks = result.checks.joinToString("\n") { "- ${it.title}: ${it.level.name} – ${it.detail}" },
        // The minutes and the laser of the released price, the brake of the check where the part is bent:
        // what ShopFloor's machine load and the job ticket read.
        cutMinutes = quote.times.cutMin,
        bendMinutes = quote.times.bendMin,
        setupMinutes = quote.times.setupMin,
        countersinkMinutes = quote.times.countersinkMin,
        assignedLaserLabel = quote.times.laserLabel,
        assignedBrakeLabel = if (quote.times.bendMin > 0) ShopFloor.labelOf(result.machine) else "",
        // Released for production; an order already past that keeps its status.
        status = maxOf(order.status, OrderStatus.RELEASED),
    )
    val updated = OrderFlow.technicallyReleased(order, released, now, actor, quote.grossCents)
    orders.value = store.saveOrders(orders.value.map { if (it.id == order.id) updated else it })
    return protocolId to protocolText
}
