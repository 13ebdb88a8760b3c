package com.selnotra.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.data.AddOnDrawings
import com.selnotra.app.data.OfflineStore
import com.selnotra.app.domain.AddOnCatalog
import com.selnotra.app.domain.AddOnOrder
import com.selnotra.app.domain.AddOnPart
import com.selnotra.app.domain.AddOnPricing
import com.selnotra.app.domain.AddOnSelection
import com.selnotra.app.domain.AddOnUnit
import com.selnotra.app.domain.DeliveryWish
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.PricingRules
import com.selnotra.app.domain.QuoteDraft
import java.io.File

private val ChoiceInk = Color(0xFF111827)
private val ChoiceMuted = Color(0xFF6B7280)

/**
 * The customer's add-on choice on QUOTE: the services the shop published, each with its released
 * variants, amount, note and a PDF drawing (checked and kept through AddOnDrawings.store), and the
 * fields of parts the customer supplies, which make the request a pure add-on request.
 */
@Composable
internal fun QuoteAddOnChoice(
    catalog: AddOnCatalog,
    draft: QuoteDraft,
    onDraft: (QuoteDraft) -> Unit,
    store: OfflineStore,
    rules: PricingRules,
    onPickDrawing: () -> File?,
) {
    val a = draft.addOns
    val problem = remember { mutableStateOf("") }
    fun set(addOns: AddOnOrder) = onDraft(draft.copy(addOns = addOns))
    fun put(s: AddOnSelection) = set(a.copy(selections = a.selections.map { if (it.serviceId == s.serviceId) s else it }))

    Text(L("Zusatzleistungen"), color = ChoiceInk, fontSize = 14.sp)
    if (catalog.offered.isEmpty()) Text(L("Der Betrieb bietet noch keine Zusatzleistungen an."), color = ChoiceMuted, fontSize = 12.sp)
    catalog.offered.forEach { service ->
        val chosen = a.selections.firstOrNull { it.serviceId == service.id }
        Tick(addOnName(service), chosen != null) {
            set(a.copy(selections = if (chosen != null) a.selections - chosen else a.selections + AddOnSelection(service.id)))
        }
        if (chosen != null) {
            service.optionGroups.filter { it.customerOptions.isNotEmpty() }.forEach { group ->
                val picks = chosen.options[group.id].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
                FlowRow(Modifier.padding(start = 24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(L(group.label), color = ChoiceMuted, fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterVertically))
                    group.customerOptions.forEach { option ->
                        Tick(optionLabel(option.displayLabel), option.id in picks) {
                            val next = when {
                                option.id in picks -> picks - option.id
                                group.multiple -> picks + option.id
                                else -> listOf(option.id)
                            }
                            put(chosen.copy(options = chosen.options + (group.id to next.joinToString(","))))
                        }
                    }
                }
            }
            FlowRow(Modifier.padding(start = 24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (service.unit in setOf(AddOnUnit.METER, AddOnUnit.SQUARE_METER, AddOnUnit.KILOGRAM)) {
                    ChoiceField(LF("Menge ({0})", service.unit.symbol), "${service.id}-amount", chosen.amount) { put(chosen.copy(amount = it)) }
                }
                ChoiceField(L("Hinweis"), "${service.id}-note", chosen.note) { put(chosen.copy(note = it)) }
                OutlinedButton({
                    onPickDrawing()?.let { file ->
                        AddOnDrawings.store(store.profileRoot(), file).onSuccess { d ->
                            problem.value = ""
                            put(chosen.copy(drawingName = d.name, drawingPath = d.path, drawingSha256 = d.sha256, drawingSizeBytes = d.sizeBytes))
                        }.onFailure { problem.value = L(it.message.orEmpty()) }
                    }
                }, Modifier.align(Alignment.CenterVertically).testTag("${service.id}-drawing")) {
                    Text(chosen.drawingName.ifBlank { L("PDF-Zeichnung wählen") })
                }
            }
        }
    }
    Tick(L("Eigene Teile anliefern"), a.customerParts) { set(a.copy(customerParts = !a.customerParts)) }
    if (a.customerParts) {
        FlowRow(Modifier.padding(start = 24.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ChoiceField(L("Material"), "part-material", a.partMaterial) { set(a.copy(partMaterial = it)) }
            ChoiceField(L("Dicke (mm)"), "part-thickness", a.partThicknessMm) { set(a.copy(partThicknessMm = it)) }
            ChoiceField(L("Stückzahl"), "part-pieces", a.partPieces) { set(a.copy(partPieces = it)) }
            ChoiceField(L("Länge mm"), "part-length", a.partLengthMm) { set(a.copy(partLengthMm = it)) }
            ChoiceField(L("Breite mm"), "part-width", a.partWidthMm) { set(a.copy(partWidthMm = it)) }
            ChoiceField(L("Höhe mm"), "part-height", a.partHeightMm) { set(a.copy(partHeightMm = it)) }
            ChoiceField(L("Beschreibung"), "part-description", a.partDescription) { set(a.copy(partDescription = it)) }
            ChoiceField(L("Wunschtermin"), "part-wish", a.wishDate) { set(a.copy(wishDate = it)) }
        }
        if (!a.isEmpty) {
            val wish = DeliveryWish.ownParts(a.wishDate, a, draft.handover, rules, { tier ->
                AddOnPricing.quote(catalog, a.copy(tier = tier), AddOnPart.of(a, null))
            })
            Text(addOnMessage(wish.text), color = ChoiceMuted, fontSize = 12.sp)
        }
    }
    if (problem.value.isNotBlank()) Text(problem.value, color = ChoiceMuted, fontSize = 12.sp)
}

@Composable
private fun Tick(label: String, checked: Boolean, onToggle: () -> Unit) {
    Row(Modifier.clickable(onClick = onToggle), verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked, { onToggle() })
        Text(label, color = ChoiceInk)
    }
}

@Composable
private fun ChoiceField(label: String, tag: String, value: String, onChange: (String) -> Unit) {
    OutlinedTextField(value, onChange, label = { Text(label) }, singleLine = true,
        modifier = Modifier.width(180.dp).testTag(tag))
}
