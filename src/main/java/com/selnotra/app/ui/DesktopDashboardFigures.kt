/*
 * Turns lists of orders, offer versions, machines and tools into the counts shown on the desktop
 * dashboards, with one figures object per audience. Each function works only on its arguments, and
 * office takes the current time and zone as parameters. Whether an entry is a request or an order
 * is decided by OrderFlow.isOrder through isPlainRequest, and cancelled entries are left out of
 * every request count.
 */
package com.selnotra.app.ui

import com.selnotra.app.data.InvoiceBook
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.MachineProfile
import com.selnotra.app.domain.OrderFlow
import com.selnotra.app.domain.OrderStatus
import com.selnotra.app.domain.ToolSetup
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId

object DesktopDashboardFigures {

    fun customerDecisions(
        versions: List<QaShopApi.RemoteOfferVersion>,
    ): CustomerDecisionFigures {
        // Only the highest offer version per request counts.
        val latest = versions
            .filter { it.decisionStatus.isNotBlank() }
            .groupBy { it.requestId }
            .values
            .map { group -> group.maxBy { it.version } }
        // Statuses other than these four strings are counted nowhere.
        return CustomerDecisionFigures(
            accepted = latest.count { it.decisionStatus == "ACCEPTED" },
            rejected = latest.count { it.decisionStatus == "REJECTED" },
            open = latest.count { it.decisionStatus == "OPEN" },
            expired = latest.count { it.decisionStatus == "EXPIRED" },
        )
    }

    fun office(
        orders: List<LocalOrder>,
        now: Long,
        zone: ZoneId = ZoneId.systemDefault(),
    ): OfficeFigures {
        // First day of the current month in the given zone, so a now on 15 March gives 1 March.
        val commissionMonth = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().withDayOfMonth(1)
        // Orders released on or after that first day, later dates included, feed the month value
        // and count.
        val released = orders.filter { order ->
            // Commission time, falling back to approval and then creation time.
            val releasedAt = order.commerce.commissionedAt.takeIf { it > 0L }
                ?: order.approvedAt.takeIf { it > 0L }
                ?: order.createdAt
            OrderFlow.isOrder(order) &&
                Instant.ofEpochMilli(releasedAt).atZone(zone).toLocalDate()
                    .let { date -> !date.isBefore(commissionMonth) }
        }
        return OfficeFigures(
            newRequests = orders.count {
                // Only status REQUESTED counts as new, even though the inReview count below does
                // not require a plain request.
                isPlainRequest(it) && !OrderFlow.isCancelled(it) && it.status == OrderStatus.REQUESTED
            },
            inReview = orders.count {
                !OrderFlow.isCancelled(it) && it.status == OrderStatus.REVIEW
            },
            offersWritten = orders.count {
                isPlainRequest(it) && !OrderFlow.isCancelled(it) && it.offerVersions.isNotEmpty()
            },
            activeOrders = orders.count { OrderFlow.isOrder(it) && it.status != OrderStatus.READY && it.status != OrderStatus.SHIPPED },
            readyToShip = orders.count { OrderFlow.isOrder(it) && it.status == OrderStatus.READY },
            monthValueCents = released.sumOf { InvoiceBook.listAmount(it) },
            monthReleased = released.size,
        )
    }

    fun technik(
        orders: List<LocalOrder>,
        machines: List<MachineProfile>,
        tools: List<ToolSetup>,
    ): TechnikFigures = TechnikFigures(
        awaitingRelease = orders.count {
            // Requests still in REQUESTED or REVIEW that lack technical approval.
            !OrderFlow.isCancelled(it) &&
                (it.status == OrderStatus.REQUESTED || it.status == OrderStatus.REVIEW) &&
                !it.technicallyApproved
        },
        released = orders.count {
            // Whether an order counts as released is decided entirely by
            // OrderFlow.occupiesMachines.
            OrderFlow.occupiesMachines(it)
        },
        machinesReady = machines.count { it.active && it.quantity > 0 },
        machinesTotal = machines.size,
        toolsInStock = tools.count { it.quantity > 0 },
    )

    fun customer(
        orders: List<LocalOrder>,
        ordersWithPublishedOffer: Set<String> = emptySet(),
    ): CustomerFigures = CustomerFigures(
        openRequests = orders.count {
            isPlainRequest(it) &&
                !OrderFlow.isCancelled(it)
        },
        offers = orders.count {
            // An offer counts if versions exist locally or its id is in the published set; with
            // the default empty set only local versions count.
            isPlainRequest(it) && !OrderFlow.isCancelled(it) &&
                (it.offerVersions.isNotEmpty() || it.id in ordersWithPublishedOffer)
        },
        activeOrders = orders.count {
            OrderFlow.isOrder(it) && it.status != OrderStatus.SHIPPED
        },
        shipped = orders.count {
            // Counted by status alone, without checking isOrder or cancellation.
            it.status == OrderStatus.SHIPPED
        },
    )

    fun greeting(time: LocalTime): String = when {
        // Hours 0 to 10 give the morning greeting, 11 to 17 the day one and 18 to 23 the evening
        // one, so 10:59 gives "Guten Morgen".
        time.hour < 11 -> "Guten Morgen"
        time.hour < 18 -> "Guten Tag"
        else -> "Guten Abend"
    }
}

/** A request that has not become an order yet. */
internal fun isPlainRequest(order: LocalOrder): Boolean = !OrderFlow.isOrder(order)
