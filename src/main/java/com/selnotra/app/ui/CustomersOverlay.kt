/*
 * Lets the user search the merged customer list, pick a customer for the current quote draft, or
 * edit a stored customer record. The list comes from store.directory and is filtered on every
 * recomposition by the trimmed search text. Tapping a card copies the record into the draft
 * through withCustomer, saves the draft and closes the overlay. Editing goes through a dialog that
 * holds both the name the record had when editing began and the edited copy. A successful save
 * bumps a counter, and that counter is a remember key, so the directory is rebuilt.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.domain.KnownCustomer
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.QuoteDraft

/** A customer of the directory as the draft's customer; fields the record leaves blank keep the draft's. */
internal fun QuoteDraft.withCustomer(customer: KnownCustomer): QuoteDraft = copy(
    customerCompany = customer.company,
    customerEmail = customer.email.ifBlank { customerEmail },
    customerCountryCode = customer.countryCode.ifBlank { customerCountryCode },
    customerVatId = customer.vatId.ifBlank { customerVatId },
    customerStreet = customer.street.ifBlank { customerStreet },
    customerZip = customer.zip.ifBlank { customerZip },
    customerCity = customer.city.ifBlank { customerCity },
)

/**
 * The customer directory (saved customers, customer accounts, past orders and the draft's
 * customer, merged by CustomerDirectory): search, pick one as the customer of the draft, or edit
 * one through OfflineStore.updateCustomer (a rename keeps the old name among its former names).
 */
@Composable
internal fun CustomersOverlay(
    store: OfflineStore,
    orders: List<LocalOrder>,
    draft: MutableState<QuoteDraft>,
    onClose: () -> Unit,
) {
    val query = remember { mutableStateOf("") }
    val saved = remember { mutableStateOf(0) }
    // First is the company name captured when the dialog opened and second is the edited record;
    // null means no dialog. First stays fixed while the company field changes, so updateCustomer
    // receives the name the record had before the edit.
    val editing = remember { mutableStateOf<Pair<String, KnownCustomer>?>(null) }
    // Error text from the last failed save. It is cleared whenever an edit dialog opens.
    val message = remember { mutableStateOf<String?>(null) }
    // Recomputed only when orders or the save counter change. A change to the draft or to the
    // users alone does not rebuild the directory.
    val customers = remember(orders, saved.value) { store.directory(orders, draft.value, store.loadUsers()) }
    // Trimming means a query of only spaces counts as empty and shows every customer.
    val q = query.value.trim()
    // Case-insensitive substring match over company, email, city, VAT ID, contact person and every
    // former name. For example, the query "berl" keeps a customer whose city is Berlin even though
    // the company name does not match.
    val shown = customers.filter { c ->
        q.isEmpty() || (listOf(c.company, c.email, c.city, c.vatId, c.contactPerson) + c.formerNames)
            .any { it.contains(q, ignoreCase = true) }
    }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(L("Kunden"), Modifier.weight(1f), color = OfficeInk, fontWeight = FontWeight.SemiBold, fontSize = 20.sp)
            TextButton(onClose) { Text(L("Schließen")) }
        }
        OutlinedTextField(query.value, { query.value = it }, label = { Text(L("Suche")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // Counts the filtered list, not the whole directory.
        Text(LF("{0} Kunden", shown.size.toString()), color = OfficeMuted, fontSize = 12.sp)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys must be unique among shown items. Two entries whose company names are equal
            // after trimming and lowercasing would produce the same key.
            items(shown, key = { it.company.trim().lowercase() }) { customer ->
                val current = draft.value.customerCompany.isNotBlank() && customer.answersTo(draft.value.customerCompany)
                // The card is highlighted only when the draft already names a company and this
                // customer answers to that name.
                Card(
                    Modifier.fillMaxWidth().clickable {
                        // Order matters: update the draft state, then persist that same value,
                        // then close. Saving before the assignment would store the old draft.
                        draft.value = draft.value.withCustomer(customer)
                        store.saveDraft(draft.value)
                        onClose()
                    },
                    colors = CardDefaults.cardColors(containerColor = if (current) PanelSoft else Panel),
                ) {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(customer.company, Modifier.weight(1f), color = OfficeInk, fontWeight = FontWeight.SemiBold)
                            // Captures the current company as the lookup name and clears any stale
                            // error from a previous dialog.
                            TextButton({ editing.value = customer.company to customer; message.value = null }) { Text(L("Bearbeiten")) }
                        }
                        // Zip and city are joined with a space first, then the non-blank parts are
                        // joined with " · ". For example, a blank email, zip 10115, city Berlin,
                        // country DE and a blank VAT ID give "10115 Berlin · DE".
                        Text(
                            listOf(customer.email, listOf(customer.zip, customer.city).filter { it.isNotBlank() }.joinToString(" "), customer.countryCode, customer.vatId)
                                .filter { it.isNotBlank() }.joinToString(" · "),
                            color = OfficeMuted, fontSize = 12.sp,
                        )
                    }
                }
            }
        }
    }
    editing.value?.let { (previous, c) ->
        AlertDialog(
            onDismissRequest = { editing.value = null },
            title = { Text(L("Kunde bearbeiten")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Each triple holds a field label, its current value and a function that
                    // returns an edited copy. Every keystroke stores previous paired with the new
                    // copy, so edits to different fields accumulate in editing.value.
                    listOf<Triple<String, String, (String) -> KnownCustomer>>(
                        Triple("Firma", c.company) { c.copy(company = it) },
                        Triple("Ansprechpartner", c.contactPerson) { c.copy(contactPerson = it) },
                        Triple("E-Mail", c.email) { c.copy(email = it) },
                        Triple("Telefon", c.phone) { c.copy(phone = it) },
                        Triple("Straße", c.street) { c.copy(street = it) },
                        Triple("PLZ", c.zip) { c.copy(zip = it) },
                        Triple("Ort", c.city) { c.copy(city = it) },
                        Triple("Land", c.countryCode) { c.copy(countryCode = it) },
                        Triple("USt-IdNr.", c.vatId) { c.copy(vatId = it) },
                    ).forEach { (label, value, change) ->
                        OutlinedTextField(value, { editing.value = previous to change(it) }, label = { Text(L(label)) }, singleLine = true)
                    }
                    // Shows the save error inside the dialog.
                    message.value?.let { Text(L(it), color = Amber, fontSize = 12.sp) }
                }
            },
            confirmButton = {
                TextButton({
                    // On success the dialog closes and the counter reloads the directory. On
                    // failure the dialog stays open with the edits kept and the exception message
                    // shown.
                    runCatching { store.updateCustomer(previous, c) }
                        .onSuccess { editing.value = null; saved.value++ }
                        .onFailure { message.value = it.message }
                }) { Text(L("Speichern")) }
            },
            dismissButton = { TextButton({ editing.value = null }) { Text(L("Abbrechen")) } },
        )
    }
}
