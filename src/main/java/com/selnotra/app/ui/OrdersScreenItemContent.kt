/*
 * Renders one row of a lazy order list from an index: it takes the order from items, adds a
 * technology-group heading for owners where the group changes, and wraps the order's card in a
 * bordered Card. The constructor gathers the screen's data maps, callbacks and MutableState
 * holders once, so invoke can then be called per index. Each call passes the same holders to
 * OrdersScreenCardContent, so dialog, confirmation and reply state is shared by every card rather
 * than kept per order. Only the quote-evidence flag is created here, and it is created per order.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selnotra.app.data.PendingOfferDecision
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.AddOnSelection
import com.selnotra.app.domain.FilePosition
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderConfirmationTexts
import com.selnotra.app.domain.QuoteOfferVersion
import com.selnotra.app.domain.UserMode

internal class OrdersScreenItemContent(
    private val items: List<LocalOrder>,
    private val mode: UserMode,
    private val displayedOrders: List<LocalOrder>,
    private val approvalValidity: Map<String, Pair<String, Boolean>>,
    private val onRetrySync: (LocalOrder) -> Unit,
    private val onExportProtocol: (LocalOrder) -> Unit,
    private val onArchive: (LocalOrder, String?) -> Unit,
    private val invoicedOrderIds: Set<String>,
    private val onServiceDate: (LocalOrder) -> Unit,
    private val onExportErp: (LocalOrder) -> Unit,
    private val onShareErp: (LocalOrder) -> Unit,
    private val onExportSap: (LocalOrder) -> Unit,
    private val addOnVatPercent: Double?,
    private val onOpenAddOnDrawing: (AddOnSelection) -> Unit,
    private val onReviewAddOn: (LocalOrder, AddOnSelection, Boolean) -> Unit,
    private val onCreateAddOnOffer: (LocalOrder) -> Unit,
    private val addOnMessage: Pair<String, Boolean?>?,
    private val officeOfferStatus: Map<String, List<QaShopApi.RemoteOfferVersion>>,
    private val onReviseOffer: (LocalOrder) -> Unit,
    private val publishedOffers: Map<String, QaShopApi.RemoteOfferVersion?>,
    private val actorName: String,
    private val onUpdate: (LocalOrder) -> Unit,
    private val onExportConfirmation: (LocalOrder) -> Unit,
    private val activeInvoiceOrderIds: Set<String>,
    private val onInspectFile: (LocalOrder, FilePosition) -> Unit,
    private val pendingDelete: MutableState<LocalOrder?>,
    private val sapLive: Boolean,
    private val offerSyncState: Map<String, String>,
    private val onOpenFinalOfferPdf: (LocalOrder, QuoteOfferVersion) -> Unit,
    private val pendingOfferPublication: MutableState<Pair<LocalOrder, QuoteOfferVersion>?>,
    private val offerValidUntil: MutableState<String>,
    private val confirmTechnicalReview: MutableState<Boolean>,
    private val confirmEconomicReview: MutableState<Boolean>,
    private val onApprovePrice: (LocalOrder, OrderConfirmationTexts.Shown) -> Unit,
    private val pendingDecisions: List<PendingOfferDecision>,
    private val decisionsEnabled: Boolean,
    private val onOpenPublishedOffer: (LocalOrder, QaShopApi.RemoteOfferVersion) -> Unit,
    private val decisionReason: MutableState<String>,
    private val decisionDialog: MutableState<Triple<LocalOrder, QaShopApi.RemoteOfferVersion, String>?>,
    private val onRefreshPublishedOffers: () -> Unit,
    private val onOpenOfferPdf: (LocalOrder) -> Unit,
    private val onInspect: (LocalOrder) -> Unit,
    private val replyOrder: MutableState<LocalOrder?>,
    private val replyReason: MutableState<String?>,
    private val replyExtra: MutableState<Boolean?>,
    private val flowMessage: MutableState<String?>

) {
    // index must be valid for items, and displayedOrders must hold at least index entries for the
    // previous-group check. With consecutive groups A, A, B, headings appear at index 0 and index
    // 2 only.
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException before anything is drawn.
        val order = items[index]
        // Owners get a heading wherever the technology group changes.
        if (mode == UserMode.OWNER && (
                index == 0 ||
                    RequestBoard.techGroup(displayedOrders[index - 1]) != RequestBoard.techGroup(
                    order
                )
                )
        ) {
            // The group is looked up again here because the condition above only compared groups
            // and did not keep them.
            val group = RequestBoard.techGroup(order)
            // The count covers all of displayedOrders, not just the run that follows. With groups
            // A, B, A, both A headings show 2.
            TechGroupHeading(
                group,
                displayedOrders.count { RequestBoard.techGroup(it) == group },
            )
            // Keeps the heading visually apart from the card that follows it.
            Spacer(Modifier.height(8.dp))
        }
        // An order without an entry in approvalValidity gets no hash and is treated as not
        // approved by the next line.
        val currentFileHash = approvalValidity[order.id]?.first ?: ""
        val approvalValid = approvalValidity[order.id]?.second ?: false
        // This state is keyed by order.id, so a reused item slot that now shows a different order
        // starts again at false. Without the key it would inherit the flag of the order shown
        // there before.
        val showQuoteEvidence = remember(order.id) { mutableStateOf(false) }
        Card(
            colors = CardDefaults.cardColors(containerColor = Panel),
            border = BorderStroke(1.dp, Line),
        ) {
            // The arguments are positional and must match the parameter order of
            // OrdersScreenCardContent. Several parameters share a type, such as the (LocalOrder)
            // -> Unit callbacks, so swapping them would still compile.
            OrdersScreenCardContent(
                order,
                mode,
                showQuoteEvidence,
                onRetrySync,
                approvalValid,
                currentFileHash,
                onExportProtocol,
                onArchive,
                invoicedOrderIds,
                onServiceDate,
                onExportErp,
                onShareErp,
                onExportSap,
                addOnVatPercent,
                onOpenAddOnDrawing,
                onReviewAddOn,
                onCreateAddOnOffer,
                addOnMessage,
                officeOfferStatus,
                onReviseOffer,
                publishedOffers,
                actorName,
                onUpdate,
                onExportConfirmation,
                activeInvoiceOrderIds,
                onInspectFile,
                pendingDelete,
                sapLive,
                offerSyncState,
                onOpenFinalOfferPdf,
                pendingOfferPublication,
                offerValidUntil,
                confirmTechnicalReview,
                confirmEconomicReview,
                onApprovePrice,
                pendingDecisions,
                decisionsEnabled,
                onOpenPublishedOffer,
                decisionReason,
                decisionDialog,
                onRefreshPublishedOffers,
                onOpenOfferPdf,
                onInspect,
                replyOrder,
                replyReason,
                replyExtra,
                flowMessage
            )
        }
    }
}
