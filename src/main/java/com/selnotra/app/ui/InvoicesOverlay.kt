/*
 * Runs invoicing over the caller's shared order list. Invoices, remembered recipients, company,
 * users and customers are loaded once when the overlay first composes. Selecting an open order
 * derives an editable recipient, and InvoiceBook.preview is recomputed from it on every
 * recomposition, so blockers follow the edits. Creating an invoice persists the new record, the
 * recipient under the order's key, and the order's invoice number, in that order. The issued list
 * is filtered by text and status and hands PDF bytes or e-invoice XML to the caller's save
 * callbacks. A confirmation dialog produces cancellations.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.data.DigitalInvoiceExporter
import com.selnotra.app.data.InvoiceBook
import com.selnotra.app.data.InvoiceRecipientChoice
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.domain.EInvoiceFormat
import com.selnotra.app.domain.InvoiceCodec
import com.selnotra.app.domain.InvoiceKind
import com.selnotra.app.domain.InvoiceParty
import com.selnotra.app.domain.InvoiceRecord
import com.selnotra.app.domain.InvoiceStatus
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.QuoteCalculator

/**
 * InvoiceBook's register: the released orders still to invoice, a preview of the chosen one with
 * its blockers and recipient (remembered per customer), creating the invoice, and the filtered
 * list of invoices with PDF, e-invoice and cancellation.
 */
@Composable
internal fun InvoicesOverlay(
    store: OfflineStore,
    orders: MutableState<List<LocalOrder>>,
    actorName: String,
    onSaveText: (String, String) -> Unit,
    onSaveBytes: (String, ByteArray) -> Unit,
    onClose: () -> Unit,
    now: () -> Long = System::currentTimeMillis,
) {
    // Always holds what store.saveInvoices returned, so the screen shows the stored list after
    // each write.
    val records = remember { mutableStateOf(store.loadInvoices()) }
    // Map from InvoiceCodec.recipientKey(order) to the recipient last used for that customer.
    val remembered = remember { mutableStateOf(store.loadInvoiceRecipients()) }
    // Company, users and customers are read once and are not reloaded while the overlay stays
    // open.
    val company = remember { store.loadCompany() }
    val users = remember { store.loadUsers() }
    val customers = remember { store.loadCustomers() }
    // The order chosen for preview. Null hides the preview card.
    val selected = remember { mutableStateOf<LocalOrder?>(null) }
    // Editable recipient for the selected order. Edits live only here until an invoice is created.
    val recipient = remember { mutableStateOf<InvoiceParty?>(null) }
    val query = remember { mutableStateOf("") }
    // Null means no status filter.
    val status = remember { mutableStateOf<InvoiceStatus?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    // A non-null value opens the cancellation dialog for that invoice.
    val cancelling = remember { mutableStateOf<InvoiceRecord?>(null) }
    val cancelReason = remember { mutableStateOf("") }

    // Calling this again, even for the same order, recomputes the recipient and discards unsaved
    // recipient edits.
    fun select(order: LocalOrder) {
        selected.value = order
        recipient.value = InvoiceBook.recipientOf(
            order, users, InvoiceRecipientChoice.storedFor(order, remembered.value, customers),
        )
        message.value = null
    }

    // Invoice numbers already recorded on orders, with blanks dropped. They are passed to the
    // cancellation so it can account for them.
    fun takenNumbers() = orders.value.map { it.invoiceNumber }.filter { it.isNotBlank() }.toSet()

    // The whole screen scrolls as one column, so both lists are built eagerly with forEach.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L("Rechnungen"), Modifier.weight(1f), color = OfficeInk, fontWeight = FontWeight.SemiBold, fontSize = 20.sp)
            TextButton(onClose) { Text(L("Schließen")) }
        }
        message.value?.let { Text(L(it), color = Amber, fontSize = 13.sp) }

        Text(L("Zu berechnen"), color = OfficeInk, fontWeight = FontWeight.SemiBold)
        // Recomputed from the current orders and records on each recomposition, so an order drops
        // out once its invoice exists.
        val open = InvoiceBook.openOrders(orders.value, records.value)
        if (open.isEmpty()) Text(L("Keine freigegebenen Aufträge ohne Rechnung."), color = OfficeMuted, fontSize = 13.sp)
        open.forEach { order ->
            Card(
                Modifier.fillMaxWidth().clickable { select(order) },
                colors = CardDefaults.cardColors(containerColor = if (selected.value?.id == order.id) PanelSoft else Panel),
            ) {
                Row(Modifier.padding(12.dp)) {
                    // Falls back to the order ID when no request number is set.
                    Text("${order.requestNumber.ifBlank { order.id }} · ${order.company}", Modifier.weight(1f), color = OfficeInk)
                    Text(QuoteCalculator.euro(InvoiceBook.priceToInvoice(order)), color = OfficeMuted)
                }
            }
        }

        // The preview is rebuilt from the current recipient, so editing a field can add or remove
        // blockers immediately.
        selected.value?.let { order ->
            val party = recipient.value
            val preview = InvoiceBook.preview(order, company, users, records.value, party)
            Card(colors = CardDefaults.cardColors(containerColor = Panel)) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(LF("Vorschau für {0}", order.requestNumber.ifBlank { order.id }), color = OfficeInk, fontWeight = FontWeight.SemiBold)
                    // Each edit replaces the whole recipient with a copy that changes only one
                    // field.
                    party?.let { p ->
                        RecipientField(L("Empfänger"), p.name) { recipient.value = p.copy(name = it) }
                        RecipientField(L("Straße"), p.street) { recipient.value = p.copy(street = it) }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            RecipientField(L("PLZ"), p.zip, Modifier.weight(1f)) { recipient.value = p.copy(zip = it) }
                            RecipientField(L("Ort"), p.city, Modifier.weight(2f)) { recipient.value = p.copy(city = it) }
                            RecipientField(L("Land"), p.countryCode, Modifier.weight(1f)) { recipient.value = p.copy(countryCode = it) }
                        }
                        RecipientField(L("USt-IdNr."), p.vatId) { recipient.value = p.copy(vatId = it) }
                        RecipientField(L("E-Mail"), p.email) { recipient.value = p.copy(email = it) }
                        // Only a warning; the create button depends on the preview's blockers and
                        // the existing invoice, not on this check.
                        if (!InvoiceBook.vatIdPlausible(p)) Text(L("Die USt-IdNr. passt nicht zum Land."), color = Amber, fontSize = 12.sp)
                    }
                    // Amounts are shown only when the preview could compute them.
                    preview.amounts?.let {
                        Text(LF("Brutto {0}, davon USt {1}", QuoteCalculator.euro(it.grossCents), QuoteCalculator.euro(it.vatCents)), color = OfficeInk)
                    }
                    if (preview.differsFromAgreed) {
                        Text(LF("Vereinbart waren {0}.", QuoteCalculator.euro(preview.agreedGrossCents)), color = Amber, fontSize = 12.sp)
                    }
                    // Blockers appear in amber and disable creation. Missing e-invoice data
                    // appears muted and does not block creation.
                    preview.blockers.forEach { Text("• " + L(it), color = Amber, fontSize = 12.sp) }
                    preview.eInvoiceMissing.forEach { Text("• " + L(it), color = OfficeMuted, fontSize = 12.sp) }
                    // Enabled only with no blockers and no existing invoice for the order.
                    Button(
                        enabled = preview.blockers.isEmpty() && preview.existing == null,
                        onClick = {
                            val at = now()
                            InvoiceBook.create(
                                order, company, users, records.value, orders.value, at, actorName, recipient = party,
                            ) { DigitalInvoiceExporter.nextNumber(at) }
                                .onSuccess { record ->
                                    records.value = store.saveInvoices(records.value + record)
                                    // The recipient is remembered only when one was set. The map
                                    // entry for this customer is replaced by the latest recipient.
                                    party?.let {
                                        remembered.value = store.saveInvoiceRecipients(remembered.value + (InvoiceCodec.recipientKey(order) to it))
                                    }
                                    // Writes the invoice number onto the order and persists the
                                    // list. This is what takenNumbers later reads.
                                    orders.value = store.saveOrders(
                                        orders.value.map { if (it.id == order.id) it.copy(invoiceNumber = record.number) else it },
                                    )
                                    // Closes the preview, since the order is no longer open.
                                    selected.value = null
                                    message.value = LF("Rechnung {0} erstellt.", record.number)
                                }
                                .onFailure { message.value = it.message }
                        },
                    ) { Text(L("Rechnung erstellen")) }
                }
            }
        }

        Text(L("Ausgestellte Rechnungen"), color = OfficeInk, fontWeight = FontWeight.SemiBold)
        OutlinedTextField(query.value, { query.value = it }, label = { Text(L("Suche")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The first chip clears the status filter. The chips after it select one status each.
            FilterChip(status.value == null, { status.value = null }, { Text(L("Alle")) })
            InvoiceStatus.entries.forEach { s -> FilterChip(status.value == s, { status.value = s }, { Text(L(s.label)) }) }
        }
        // Both the text query and the status apply to the issued list only.
        InvoiceBook.filter(records.value, query.value, status.value).forEach { record ->
            Card(colors = CardDefaults.cardColors(containerColor = Panel)) {
                Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row {
                        Text(InvoiceBook.title(record), Modifier.weight(1f), color = OfficeInk, fontWeight = FontWeight.SemiBold)
                        // Only ISSUED invoices get the green status colour.
                        Text(L(record.status.label), color = if (record.status == InvoiceStatus.ISSUED) Green else OfficeMuted, fontSize = 13.sp)
                    }
                    Text(
                        "${record.buyer.name} · ${InvoiceBook.germanDate(record.issueDate)} · ${QuoteCalculator.euro(record.grossCents)}",
                        color = OfficeMuted, fontSize = 13.sp,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton({
                            // Exceptions from building the PDF are shown as the message instead of
                            // escaping the click. The layer is read fresh on every click.
                            runCatching { InvoiceBook.pdf(record, company, store.loadNextLayer()) }
                                .onSuccess { onSaveBytes(InvoiceBook.pdfFileName(record), it) }
                                .onFailure { message.value = it.message }
                        }) { Text(L("PDF")) }
                        // The format is chosen from the seller's and buyer's country codes. The
                        // XML name is the PDF name without ".pdf" plus "_" and the file tag; for
                        // example, "R-100.pdf" with tag X becomes "R-100_X.xml".
                        val format = EInvoiceFormat.suggested(record.seller.countryCode, record.buyer.countryCode)
                        TextButton({
                            InvoiceBook.eInvoice(record, format)
                                .onSuccess { onSaveText(InvoiceBook.pdfFileName(record).removeSuffix(".pdf") + "_${format.fileTag}.xml", it) }
                                .onFailure { message.value = it.message }
                        }) { Text(L(format.fileTag)) }
                        // Only plain invoices that no cancellation references get the button, so
                        // cancellation records and already cancelled invoices show none.
                        if (record.kind == InvoiceKind.INVOICE && record.cancelledByNumber.isBlank()) {
                            // Resets the reason before opening, so text typed for an earlier
                            // invoice is not reused.
                            TextButton({ cancelReason.value = ""; cancelling.value = record }) { Text(L("Stornieren")) }
                        }
                    }
                }
            }
        }
    }

    cancelling.value?.let { record ->
        AlertDialog(
            onDismissRequest = { cancelling.value = null },
            title = { Text(LF("Rechnung {0} stornieren", record.number)) },
            text = { OutlinedTextField(cancelReason.value, { cancelReason.value = it }, label = { Text(L("Grund")) }) },
            confirmButton = {
                TextButton({
                    // One timestamp serves as both the cancellation time and the input to the
                    // number generator.
                    val at = now()
                    // Returns the full updated list, which is stored as a whole. On failure the
                    // dialog stays open and the error appears in the screen's message line.
                    InvoiceBook.cancel(records.value, record.number, cancelReason.value, at, actorName, takenNumbers()) {
                        DigitalInvoiceExporter.nextNumber(at)
                    }
                        .onSuccess { records.value = store.saveInvoices(it); cancelling.value = null; message.value = null }
                        .onFailure { message.value = it.message }
                }) { Text(L("Stornieren")) }
            },
            dismissButton = { TextButton({ cancelling.value = null }) { Text(L("Abbrechen")) } },
        )
    }
}

/**
 * Full width by default. Callers inside the address row pass weighted modifiers instead.
 */
@Composable
private fun RecipientField(label: String, value: String, modifier: Modifier = Modifier.fillMaxWidth(), onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true, modifier = modifier)
}
