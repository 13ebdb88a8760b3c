package com.selnotra.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.UserMode

import java.net.URI
import java.time.LocalDate

class OrdersScreenItemContent(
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
    private val onOpenAddOnDrawing: (OfferAddOn) -> Unit,
    private val onReviewAddOn: (LocalOrder, OfferAddOn, Boolean) -> Unit,
    private val onCreateAddOnOffer: (LocalOrder) -> Unit,
    private val addOnMessage: Pair<String, Boolean?>?,
    private val officeOfferStatus: Map<String, String>,
    private val onReviseOffer: (LocalOrder) -> Unit,
    private val publishedOffers: Map<String, PublishedOffer?>,
    private val actorName: String,
    private val onUpdate: (LocalOrder) -> Unit,
    private val onExportConfirmation: (LocalOrder) -> Unit,
    private val activeInvoiceOrderIds: Set<String>,
    private val onInspectFile: (LocalOrder, ManufacturingFileMeta) -> Unit,
    private val pendingDelete: MutableState<LocalOrder?>,
    private val sapLive: Boolean,
    private val offerSyncState: Map<String, URI>,
    private val onOpenFinalOfferPdf: (LocalOrder, String) -> Unit,
    private val pendingOfferPublication: MutableState<LocalOrder?>,
    private val offerValidUntil: MutableState<LocalDate>,
    private val confirmTechnicalReview: MutableState<Boolean>,
    private val confirmEconomicReview: MutableState<Boolean>,
    private val onApprovePrice: (LocalOrder, Double) -> Unit,
    private val pendingDecisions: List<PublishedOffer>,
    private val decisionsEnabled: Boolean,
    private val onOpenPublishedOffer: (PublishedOffer, String) -> Unit,
    private val decisionReason: MutableState<String?>,
    private val decisionDialog: MutableState<Pair<PublishedOffer, String>?>,
    private val onRefreshPublishedOffers: () -> Unit,
    private val onOpenOfferPdf: (OfferLineDraft) -> Unit,
    private val onInspect: (LocalOrder) -> Unit,
    private val replyOrder: MutableState<LocalOrder?>,
    private val replyReason: MutableState<String?>,
    private val replyExtra: MutableState<Boolean?>,
    private val flowMessage: MutableState<String?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        // Row content for one lazy-list entry. `index` selects the order in `items`, and the same
        // index is used in `displayedOrders`, so the two lists must line up entry for entry.
        sourceInformation(composer, "C214@10657L26:LazyDsl.kt#428nma")
        // Bits 2 and 4 track `itemScope`, bits 16 and 32 track `index`. The higher value means the
        // argument changed since the last pass, the lower value means it did not.
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.changed(itemScope)) 4 else 2
        }
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.changed(index)) 32 else 16
        }
        // The body is skipped only when neither the scope nor the index changed and the composer
        // allows skipping. Otherwise the whole row is rebuilt.
        if ((dirty and 147) != 146 || !composer.skipping) {
            // Trace events are recorded only while a trace is running, so normal frames pay
            // nothing for them.
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            val order = items[index]
            composer.startReplaceGroup(860735515)
            sourceInformation(
                composer,
                "C*7193@459994L44,7194@460089L5,7194@460078L17,7194@460125L4,7194@460132L43195,7194@460051L43276:SelnoTraApp.kt#tsq0ql"
            )
            // Owners get a heading wherever the technology group changes.
            if (mode == UserMode.OWNER && (
                    index == 0 ||
                        RequestBoard.techGroup(displayedOrders[index - 1]) != RequestBoard.techGroup(
                        order
                    )
                    )
            ) {
                // Each branch opens its own group with a distinct key, so the heading and the
                // no-heading layouts keep separate remembered state.
                composer.startReplaceGroup(859512161)
                sourceInformation(composer, "7188@459665L78,7189@459760L29")
                val group = RequestBoard.techGroup(order)
                // The count scans every displayed order, so each heading costs one full pass over
                // the list.
                TechGroupHeading(
                    group,
                    displayedOrders.count { RequestBoard.techGroup(it) == group },
                    composer,
                    0
                )
                Spacer(
                    Modifier.height(8.dp),
                    composer,
                    6
                )
                composer.endReplaceGroup()
            } else {
                // This empty group keeps the group sequence balanced when no heading is shown.
                composer.startReplaceGroup(403588403)
                composer.endReplaceGroup()
            }
            // An order with no entry in `approvalValidity` gets an empty hash and counts as not
            // approved.
            val currentFileHash = approvalValidity[order.id]?.first ?: ""
            val approvalValid = approvalValidity[order.id]?.second ?: false
            sourceInformationMarkerStart(
                composer,
                -1773376453,
                "CC(remember):SelnoTraApp.kt#9igjgp"
            )
            // The evidence toggle is keyed on the order id. It resets to false whenever this row
            // position starts showing a different order.
            val invalid = composer.changed(order.id)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = mutableStateOf(false)
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val showQuoteEvidence = remembered as MutableState<Boolean>
            sourceInformationMarkerEnd(composer)
            // The card uses the panel colour as its background and a 1 dp border in the line
            // colour. Its body is built by `OrdersScreenCardContent`.
            Card(
                null,
                null,
                CardDefaults.cardColors(
                    getPanel(composer, 0),
                    0L,
                    0L,
                    0L,
                    composer,
                    CardDefaults.`$stable` shl 12,
                    14
                ),
                null,
                BorderStroke(1.dp, getLine(composer, 0)),
                rememberComposableLambda(
                    783070081,
                    true,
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
                    ),
                    composer,
                    54
                ),
                composer,
                196608,
                11
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
