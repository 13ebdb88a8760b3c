/*
 * Shows a price-change approval block inside a column: a heading, the shown confirmation text, a
 * note on what gets stored, a checkbox row and an approve button. The checkbox flag lives in a
 * MutableState that the caller owns, so its value survives recomposition and stays under the
 * caller's control. The same Shown object whose text is displayed is the one handed to
 * onApprovePrice, so the approval refers to exactly the text the user saw.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.selnotra.app.domain.L
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderConfirmationTexts

@Composable
internal fun ColumnScope.PriceApprovalContent(
    priceText: OrderConfirmationTexts.Shown,
    priceConfirmed: MutableState<Boolean>,
    onApprovePrice: (LocalOrder, OrderConfirmationTexts.Shown) -> Unit,
    order: LocalOrder,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(L("Preisänderung braucht Ihre Freigabe"), color = OfficeInk, fontWeight = FontWeight.SemiBold)
        // The price text comes from the Shown object, the same one that the button later passes
        // on.
        Text(priceText.text, color = OfficeInk, fontSize = 13.sp)
        Text(L("Gespeichert werden Zeitpunkt, Preis, Angebotsversion, die zugehörigen Dateien und dieser Text."), color = OfficeMuted, fontSize = 12.sp)
        // Clicking anywhere on the row flips the flag, so tapping the label text ticks or unticks
        // the box just as the box itself does.
        Row(
            Modifier.fillMaxWidth().clickable { priceConfirmed.value = !priceConfirmed.value },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both the row click and the checkbox write to the same state, so the two can never
            // disagree.
            Checkbox(checked = priceConfirmed.value, onCheckedChange = { priceConfirmed.value = it })
            Text(L("Ich habe den geänderten Preis geprüft."), color = OfficeInk, fontSize = 13.sp)
        }
        // The button stays disabled until the flag is true, so approval needs an explicit tick
        // first.
        Button(
            onClick = { onApprovePrice(order, priceText) },
            enabled = priceConfirmed.value,
            shape = RoundedCornerShape(ChipRadius),
            colors = ButtonDefaults.buttonColors(containerColor = Green),
        ) {
            Text(L("Preis prüfen & freigeben"))
        }
    }
}
