/*
 * Renders one offer version inside a card column: a header with its number, version, status and
 * optional revision note, the customer's decision details when a remote offer record is given, and
 * a button that hands the order and offer to the caller's PDF callback. Offers that are approved
 * and not closed on the server also get a publish button and a line describing the transfer state.
 * The publish button transfers nothing itself. It resets the caller-owned review confirmations and
 * validity date, then stores the order and offer pair in pendingOfferPublication, leaving the next
 * step to whatever observes that state.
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
import com.selnotra.app.data.QaShopApi
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.QuoteOfferVersion

@Composable
internal fun ColumnScope.OfferVersionCardContent(
    offer: QuoteOfferVersion,
    closedOnServer: Boolean,
    order: LocalOrder,
    state: String?,
    onOpenFinalOfferPdf: (LocalOrder, QuoteOfferVersion) -> Unit,
    offerStatus: String,
    remoteOffer: QaShopApi.RemoteOfferVersion?,
    pendingOfferPublication: MutableState<Pair<LocalOrder, QuoteOfferVersion>?>,
    offerValidUntil: MutableState<String>,
    confirmTechnicalReview: MutableState<Boolean>,
    confirmEconomicReview: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column all the width the PDF button does not use, so the
            // button stays at the row's end even with long offer numbers.
            Column(Modifier.weight(1f)) {
                Text(
                    "${L("Angebot")} ${offer.offerNumber}",
                    color = OfficeInk,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "${L("Version")} ${offer.version} · $offerStatus",
                    color = OfficeMuted,
                    fontSize = 12.sp,
                )
                if (offer.revisionNote.isNotBlank()) {
                    Text(
                        revisionNoteLabel(offer.revisionNote),
                        color = OfficeMuted,
                        fontSize = 12.sp,
                    )
                }
                // Decision details appear only when a remote offer is passed. ACCEPTED is green,
                // REJECTED and EXPIRED are amber, and any other status string, including unknown
                // ones, falls back to muted.
                remoteOffer?.let { remote ->
                    val decisionColor = when (remote.decisionStatus) {
                        "ACCEPTED" -> Green
                        "REJECTED", "EXPIRED" -> Amber
                        else -> OfficeMuted
                    }
                    Text(
                        LF(
                            "Kundenentscheidung: {0}",
                            L(OfferDecisions.statusLabel(remote.decisionStatus)),
                        ),
                        color = decisionColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // A timestamp of zero or below counts as no decision time, so the line is
                    // hidden rather than showing a date for epoch zero.
                    if (remote.decidedAtEpochMs > 0) {
                        Text(
                            LF(
                                "Entschieden am {0}",
                                decisionMomentLabel(remote.decidedAtEpochMs),
                            ),
                            color = OfficeMuted,
                            fontSize = 12.sp,
                        )
                    }
                    if (remote.decisionReason.isNotBlank()) {
                        Text(
                            LF("Begründung: {0}", remote.decisionReason),
                            color = OfficeMuted,
                            fontSize = 12.sp,
                        )
                    }
                    if (remote.validUntil.isNotBlank()) {
                        Text(
                            LF("Gültig bis {0}", offerDateLabel(remote.validUntil)),
                            color = OfficeMuted,
                            fontSize = 12.sp,
                        )
                    }
                }
            }
            // The PDF action does not depend on approval or server state, so every version can be
            // opened.
            TextButton({ onOpenFinalOfferPdf(order, offer) }) { Text(L("PDF")) }
        }
        // Only approved offers that are still open on the server can be published.
        if (offer.approvalStatus == "APPROVED" && !closedOnServer) {
            // Both review checkboxes and the date are cleared on each click, so a new publication
            // never starts with confirmations or a validity date left from an earlier attempt.
            OutlinedButton(
                onClick = {
                    confirmTechnicalReview.value = false
                    confirmEconomicReview.value = false
                    offerValidUntil.value = ""
                    pendingOfferPublication.value = order to offer
                },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(ChipRadius),
                border = BorderStroke(1.dp, OfficeLine),
            ) {
                // The label changes only when the state equals "Veröffentlicht" exactly; any other
                // state, including null, shows the first-transfer label.
                Text(L(if (state == "Veröffentlicht") "Erneut übertragen" else "Angebot übertragen"))
            }
            // A null state shows no status line.
            state?.let { currentState ->
                val message = when {
                    // The order of the branches matters. "Nicht übertragen: Export nicht möglich:
                    // Grund" matches this branch and goes to ServerStatusText.translate with the
                    // prefix stripped. "Nicht übertragen: Zeitüberschreitung" skips it and reaches
                    // the next branch as LR("Zeitüberschreitung").
                    currentState.contains(" nicht möglich: ") ->
                        ServerStatusText.translate(currentState.removePrefix("Nicht übertragen: "))
                    currentState.startsWith("Nicht übertragen") ->
                        LR(currentState.removePrefix("Nicht übertragen: "))
                    currentState == "Veröffentlicht" -> L("Angebot wurde übertragen.")
                    currentState == "Übertragung läuft" -> L("Angebot wird übertragen …")
                    else -> L("Übertragungsstatus wird geprüft.")
                }
                Text(
                    L(message),
                    color = when {
                        // Color follows the raw state, not the message branch. Any state starting
                        // with "Nicht übertragen" is amber. A state containing " nicht möglich: "
                        // without that prefix is muted.
                        currentState.startsWith("Nicht übertragen") -> Amber
                        currentState == "Veröffentlicht" -> Green
                        else -> TextMuted
                    },
                    fontSize = 11.sp,
                )
            }
        }
    }
}
