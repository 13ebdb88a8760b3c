package com.selnotra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.domain.CommissionChannel
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.OrderFlow
import com.selnotra.app.domain.QuoteCalculator

/** The steps the office records on an order card itself. */
internal enum class ShopOrderStep(val button: String, val title: String, val field: String) {
    RECORD("Kundenauftrag erfassen", "Kundenauftrag erfassen", "Bestätigung des Kunden"),
    PRICE_APPROVAL("Preisfreigabe des Kunden erfassen", "Preisfreigabe des Kunden erfassen", "Bestätigung des Kunden"),
    CANCEL("Stornieren", "Vorgang stornieren", "Grund"),
}

/**
 * Records [step] on [order]: an order or a price approval received by phone, in person, by e-mail
 * or by letter (OrderFlow.recordedOrder / priceApproved, with the channel and the customer's
 * evidence), or a cancellation with its reason (OrderFlow.cancel). The order is recorded at the price
 * its card shows. A refusal of OrderFlow stays in the dialog; [onDone] gets the changed order.
 */
@Composable
internal fun ShopOrderStepDialog(step: ShopOrderStep, order: LocalOrder, actorName: String, onDismiss: () -> Unit, onDone: (LocalOrder) -> Unit) {
    val channel = remember { mutableStateOf(CommissionChannel.manual.first()) }
    val text = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val (price, binding) = RequestBoard.price(order)
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(L(step.title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                if (step != ShopOrderStep.CANCEL) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        CommissionChannel.manual.forEach { c ->
                            FilterChip(channel.value == c, { channel.value = c }, { Text(L(c.label)) })
                        }
                    }
                }
                if (step == ShopOrderStep.RECORD) {
                    Text(LF(if (binding) "Preis {0}" else "Richtwert {0}", QuoteCalculator.euro(price)), color = OfficeMuted, fontSize = 13.sp)
                }
                OutlinedTextField(text.value, { text.value = it }, label = { Text(L(step.field)) })
                error.value?.let { Text(L(it), color = Amber, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            TextButton({
                val now = System.currentTimeMillis()
                when (step) {
                    ShopOrderStep.RECORD -> OrderFlow.recordedOrder(order, now, actorName, channel.value, text.value, price, binding)
                    ShopOrderStep.PRICE_APPROVAL -> OrderFlow.priceApproved(order, now, actorName, channel.value, text.value)
                    ShopOrderStep.CANCEL -> OrderFlow.cancel(order, now, actorName, text.value)
                }.onSuccess(onDone).onFailure { error.value = it.message }
            }) { Text(L(if (step == ShopOrderStep.CANCEL) step.button else "Speichern")) }
        },
        dismissButton = { TextButton(onDismiss) { Text(L("Abbrechen")) } },
    )
}
