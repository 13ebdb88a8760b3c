/*
 * Draws one published offer version as a card: a header with offer number, version, the caller's
 * status text and optional validity, decision time and reason, next to a button that passes the
 * order and version to onOpenPublishedOffer. Decision buttons appear only when
 * OfferDecisions.canDecide accepts the version, the pending decision and decisionsEnabled. They
 * send nothing themselves; they clear decisionReason and write a Triple of order, version and
 * decision code into decisionDialog, both states owned by the caller. When a decision is pending,
 * a notice and a refresh button are shown below.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.data.OfferDecisions
import com.selnotra.app.data.PendingOfferDecision
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.LocalOrder

@Composable
fun ColumnScope.PublishedOfferCard(
    remote: QaShopApi.RemoteOfferVersion,
    pending: PendingOfferDecision?,
    decisionsEnabled: Boolean,
    onOpenPublishedOffer: (LocalOrder, QaShopApi.RemoteOfferVersion) -> Unit,
    order: LocalOrder,
    publishedStatus: String,
    decisionReason: MutableState<String>,
    decisionDialog: MutableState<Triple<LocalOrder, QaShopApi.RemoteOfferVersion, String>?>,
    onRefreshPublishedOffers: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f lets the text column take all width left over, so the PDF button keeps its
            // natural size at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = L("Angebot") + " ${remote.offerNumber}",
                    color = OfficeInk,
                    fontWeight = FontWeight.SemiBold
                )
                Text(
                    text = L("Version") + " ${remote.version} · $publishedStatus",
                    color = OfficeMuted,
                    fontSize = 12.sp
                )
                // A blank validUntil hides the line instead of showing an empty date label.
                if (remote.validUntil.isNotBlank()) {
                    Text(
                        text = LF("Gültig bis {0}", offerDateLabel(remote.validUntil)),
                        color = OfficeMuted,
                        fontSize = 12.sp
                    )
                }
                // Any value of 0 or below counts as no decision time, so for example 0 hides this
                // line and decisionMomentLabel is never called with it.
                if (remote.decidedAtEpochMs > 0) {
                    Text(
                        text = LF("Entschieden am {0}", decisionMomentLabel(remote.decidedAtEpochMs)),
                        color = OfficeMuted,
                        fontSize = 12.sp
                    )
                }
                // A blank stored reason is skipped, so decisions made without a reason show no
                // empty label.
                if (remote.decisionReason.isNotBlank()) {
                    Text(
                        text = LF("Begründung: {0}", remote.decisionReason),
                        color = OfficeMuted,
                        fontSize = 12.sp
                    )
                }
            }
            // The callback gets both the order and this exact version, so the caller can tell
            // which of several versions of one offer was chosen.
            Button(
                onClick = { onOpenPublishedOffer(order, remote) },
                shape = RoundedCornerShape(ChipRadius),
                colors = ButtonDefaults.buttonColors(containerColor = Blue)
            ) { Text("PDF öffnen") }
        }
        // Recomputed on every recomposition from the current remote, pending and decisionsEnabled,
        // so the buttons disappear as soon as any of these changes.
        val canDecide = OfferDecisions.canDecide(remote, pending, decisionsEnabled)
        if (canDecide) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each decision button opens the reason dialog for this offer version
                Button(
                    onClick = {
                        decisionReason.value = ""
                        decisionDialog.value = Triple(order, remote, "ACCEPTED")
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(ChipRadius),
                    colors = ButtonDefaults.buttonColors(containerColor = Green)
                ) { Text("Angebot freigeben") }
                // The three buttons differ only in their decision code ("ACCEPTED",
                // "REVISION_REQUESTED", "REJECTED"); each resets decisionReason before setting the
                // dialog so text typed for an earlier choice is not carried into the new one.
                OutlinedButton(
                    onClick = {
                        decisionReason.value = ""
                        decisionDialog.value = Triple(order, remote, "REVISION_REQUESTED")
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(ChipRadius),
                    border = BorderStroke(1.dp, OfficeLine)
                ) { Text("Anpassung anfragen") }
                OutlinedButton(
                    onClick = {
                        decisionReason.value = ""
                        decisionDialog.value = Triple(order, remote, "REJECTED")
                    },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(ChipRadius),
                    border = BorderStroke(1.dp, OfficeLine)
                ) { Text("Ablehnen") }
            }
        }
        // The notice depends only on pending being non-null, independently of canDecide.
        pending?.let { queued ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The text for the queued decision comes from OfferDecisions.pendingNotice and is
                // passed through L.
                Text(
                    L(OfferDecisions.pendingNotice(queued.decision)),
                    modifier = Modifier.weight(1f),
                    color = Amber,
                    fontSize = 12.sp
                )
                // This only calls onRefreshPublishedOffers; the card never clears pending itself,
                // so the notice stays until the caller passes a null pending.
                TextButton(onClick = onRefreshPublishedOffers) { Text("Status prüfen") }
            }
        }
    }
}
