/*
 * Draws a review board for a quote draft with Compose. It shows a traffic-light strip, a table of
 * decision fields with confirm, correct and unknown buttons, lists of open items and release
 * blockers, and a button that copies a customer query. EmployeeDecisionBuilder.build derives the
 * whole board from the draft and the optional analysis inputs. Each action yields an updated
 * DecisionField that applyField merges into the field list and folds into a new draft for onDraft.
 * Corrections go through a dialog driven by the editFieldId and editText state, and flange values
 * pass through OfflineSheetReader conversions when the basis is "innen".
 */
package com.selnotra.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.selnotra.app.data.OfflineSheetReader
import com.selnotra.app.domain.CheckLevel
import com.selnotra.app.domain.DecisionField
import com.selnotra.app.domain.DecisionFieldActions
import com.selnotra.app.domain.EmployeeDecisionBuilder
import com.selnotra.app.domain.FieldOriginStatus
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.L
import com.selnotra.app.domain.ManufacturabilityResult
import com.selnotra.app.domain.QuoteDraft
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection

private val BoardGreen = Color(0xFF059669)
private val BoardAmber = Color(0xFFD97706)
private val BoardFail = Color(0xFFDC2626)
private val BoardBlue = Color(0xFF2563EB)
private val BoardMuted = Color(0xFF6B7280)
private val BoardCard = Color(0xFFFFFFFF)
private val BoardLine = Color(0xFFD5DEE8)
private val BoardCorrected = Color(0xFF26738C)

/**
 * Freigabe-Board (Ampel + Feldtabelle + Aktionen).
 *
 * Die Entscheidungslogik liegt in [EmployeeDecisionBuilder] und [DecisionFieldActions].
 * Bestätigen/Korrigieren/Unbekannt geben den geänderten Draft über onDraft weiter (+ optional onPersist).
 */
@Composable
fun EmployeeDecisionBoard(
    draft: QuoteDraft,
    onDraft: (QuoteDraft) -> Unit,
    preview: GeometryAnalysis? = null,
    manufacturability: ManufacturabilityResult? = null,
    checkBlockers: List<String> = emptyList(),
    onCopyQuery: ((String) -> Unit)? = null,
    onPersist: (() -> Unit)? = null,
) {
    // Keyed on all four inputs, so the decision is rebuilt only when one of them changes. An
    // action's new draft comes back from the caller as a new draft argument, and that argument
    // triggers the rebuild.
    val decision = remember(draft, preview, manufacturability, checkBlockers) {
        EmployeeDecisionBuilder.build(draft, preview, manufacturability, checkBlockers)
    }
    // Null means no dialog is open. A field id opens the correction dialog for the field with that
    // id.
    var editFieldId by remember { mutableStateOf<String?>(null) }
    // A drawing dimensioned inside: the flange chain shows and takes inner values, the draft keeps the outer ones.
    val inner = OfflineSheetReader.resolveBasis(draft) == "innen"
    // Accepts a comma as the decimal separator, so "2,5" becomes 2.5. Empty or unparseable text
    // gives 0.0, and that value is still passed to the flange conversions.
    val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: 0.0
    // Returns every field unchanged except "flanges" on an inner basis. For that field it adds a
    // label suffix and converts each semicolon-separated entry, so "10;20" is split into two
    // values, converted and joined again. Only label and currentValue are replaced, and
    // currentValue is what seeds the correction text.
    fun shown(field: DecisionField) = if (field.id != "flanges" || !inner) field else field.copy(
        label = "${field.label} · ${L("Innenmaße")}",
        currentValue = OfflineSheetReader.presentDisplayed(field.currentValue.split(';'), thickness, true).joinToString(";"),
    )
    // Text of the correction dialog. onCorrect sets it before it opens the dialog, so an earlier
    // edit never carries over.
    var editText by remember { mutableStateOf("") }

    // An exhaustive when over the three CheckLevel values, so adding a level forces a colour
    // choice here.
    val ampelColor = when (decision.level) {
        CheckLevel.PASS -> BoardGreen
        CheckLevel.FAIL -> BoardFail
        CheckLevel.REVIEW -> BoardAmber
    }

    // widthIn comes before fillMaxWidth, so the board fills narrow windows and stops growing at
    // 1100 dp.
    Column(
        modifier = Modifier.widthIn(max = 1100.dp).fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(L("Mitarbeiterprüfung"), fontWeight = FontWeight.Medium, fontSize = 13.sp, color = BoardMuted)
        StatusStrip(
            title = decision.ampelTitleDE,
            subtitle = decision.summary,
            badge = decision.ampelCodeDE,
            badgeColor = ampelColor,
        )

        // Governed field table header
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
        ) {
            // These weights (0.28, 0.22, 0.14, 0.36) sum to 1 and repeat the column weights in
            // FieldTableRow. Change both places together.
            Text(L("Feld"), fontWeight = FontWeight.SemiBold, fontSize = 11.sp, color = BoardMuted, modifier = Modifier.weight(0.28f))
            Text(L("Wert"), fontWeight = FontWeight.SemiBold, fontSize = 11.sp, color = BoardMuted, modifier = Modifier.weight(0.22f))
            Text(L("Status"), fontWeight = FontWeight.SemiBold, fontSize = 11.sp, color = BoardMuted, modifier = Modifier.weight(0.14f))
            Text(L("Aktionen"), fontWeight = FontWeight.SemiBold, fontSize = 11.sp, color = BoardMuted, modifier = Modifier.weight(0.36f))
        }

        // The callbacks work on the unconverted field, so confirm and unknown never store inner
        // flange values. Only the dialog seed uses the shown value.
        for (field in decision.fields) {
            FieldTableRow(
                field = shown(field),
                onConfirm = {
                    val updated = DecisionFieldActions.confirm(field)
                    applyField(draft, decision.fields, updated, onDraft, onPersist)
                },
                onCorrect = {
                    editText = shown(field).currentValue
                    editFieldId = field.id
                },
                onUnknown = {
                    val updated = DecisionFieldActions.markUnknown(field)
                    applyField(draft, decision.fields, updated, onDraft, onPersist)
                },
            )
        }

        // The heading and the strips appear only when the list has entries.
        if (decision.openItems.isNotEmpty()) {
            Text(L("Offene Punkte"), fontWeight = FontWeight.Medium, fontSize = 13.sp, color = BoardMuted)
            for (item in decision.openItems) {
                StatusStrip(title = L("Offen"), subtitle = item, badge = L("OFFEN"), badgeColor = BoardAmber)
            }
        }

        // Same pattern as the open items, but with red "blocked" badges.
        if (decision.releaseBlockers.isNotEmpty()) {
            Text(L("Freigabe-Sperren"), fontWeight = FontWeight.Medium, fontSize = 13.sp, color = BoardMuted)
            for (item in decision.releaseBlockers) {
                StatusStrip(title = L("Sperre"), subtitle = item, badge = L("GESPERRT"), badgeColor = BoardFail)
            }
        }

        // The text goes to onCopyQuery when a callback is given. Otherwise it is placed on the AWT
        // system clipboard with no clipboard owner.
        OutlinedButton(
            onClick = {
                val text = decision.customerQueryText
                if (onCopyQuery != null) onCopyQuery(text) else
                    Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(10.dp),
            border = BorderStroke(1.dp, BoardLine),
        ) { Text(L("Kundenrückfrage kopieren")) }
    }

    // Copied into a local val so the null check can smart-cast. A delegated state property cannot
    // be smart-cast.
    val target = editFieldId
    if (target != null) {
        // The lookup uses the current decision. If the id is no longer present, field is null: the
        // dialog shows the generic label, and Übernehmen only closes it.
        val field = decision.fields.firstOrNull { it.id == target }
        // Dismissing clears editFieldId without applying anything. The typed text stays in
        // editText until the next onCorrect overwrites it.
        Dialog(onDismissRequest = { editFieldId = null }) {
            Card(
                modifier = Modifier.widthIn(min = 420.dp, max = 560.dp),
                shape = RoundedCornerShape(16.dp),
                colors = CardDefaults.cardColors(containerColor = BoardCard),
            ) {
                Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(L("Korrigieren"), fontWeight = FontWeight.SemiBold, fontSize = 18.sp)
                    // Goes through shown() so that the inner-basis suffix also appears in the
                    // dialog title.
                    Text(field?.let { shown(it).label } ?: L("Wert"), color = BoardMuted, fontSize = 13.sp)
                    OutlinedTextField(
                        value = editText,
                        onValueChange = { editText = it },
                        label = { Text(L("Neuer Wert")) },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End,
                        verticalAlignment = Alignment.Top,
                    ) {
                        TextButton(onClick = { editFieldId = null }) { Text(L("Abbrechen")) }
                        Button(
                            onClick = {
                                if (field != null) {
                                    // The typed text is passed on as entered (inner flange values turned
                                    // back into outer ones). It is not trimmed or checked here. An empty
                                    // string is passed as well.
                                    val typed = if (field.id == "flanges") OfflineSheetReader.commitDisplayed(editText.split(';'), thickness, inner).joinToString(";") else editText
                                    // Commits the correction and then closes the dialog.
                                    // editFieldId is cleared whether or not the field was found.
                                    val updated = DecisionFieldActions.correct(field, typed)
                                    applyField(draft, decision.fields, updated, onDraft, onPersist)
                                }
                                editFieldId = null
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF111827)),
                        ) { Text(L("Übernehmen")) }
                    }
                }
            }
        }
    }
}

/**
 * Card with title and subtitle on the left, filling the remaining width, and a pill badge on the
 * right. The badge uses the badge colour as text over the same colour at 12% alpha.
 */
@Composable
private fun StatusStrip(title: String, subtitle: String, badge: String, badgeColor: Color) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = BoardCard),
        border = BorderStroke(1.dp, BoardLine),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
                Text(title, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
                Text(subtitle, color = BoardMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 4.dp))
            }
            // 100.dp corners exceed half the badge height, so the shape clamps to a full pill.
            Surface(shape = RoundedCornerShape(100.dp), color = badgeColor.copy(alpha = 0.12f)) {
                Text(
                    badge,
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = badgeColor,
                    fontWeight = FontWeight.SemiBold,
                    fontSize = 11.sp,
                )
            }
        }
    }
}

/**
 * One stateless card per field with four weighted columns. The three buttons only forward to the
 * callbacks the board supplies.
 */
@Composable
private fun FieldTableRow(
    field: DecisionField,
    onConfirm: () -> Unit,
    onCorrect: () -> Unit,
    onUnknown: () -> Unit,
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = BoardCard),
        border = BorderStroke(1.dp, BoardLine),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Column(modifier = Modifier.weight(0.28f)) {
                Text(field.label, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
                // The note is hidden when it is blank, and also once the field is USER_CONFIRMED.
                if (field.note.isNotBlank() && field.status != FieldOriginStatus.USER_CONFIRMED) {
                    Text(field.note, color = BoardMuted, fontSize = 11.sp)
                }
            }
            // Shows displayValue, not currentValue. The row therefore shows whatever the decision
            // builder set as the display text.
            Text(
                field.displayValue,
                fontWeight = FontWeight.Medium,
                fontSize = 14.sp,
                modifier = Modifier.weight(0.22f),
            )
            // Status badge in white bold text on the colour from badgeColor.
            Surface(
                modifier = Modifier.weight(0.14f),
                shape = RoundedCornerShape(100.dp),
                color = badgeColor(field.status),
            ) {
                Text(
                    field.status.badgeDE,
                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp).fillMaxWidth(),
                    color = Color.White,
                    fontWeight = FontWeight.Bold,
                    fontSize = 11.sp,
                )
            }
            Row(
                modifier = Modifier.weight(0.36f),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // In order, the buttons are confirm, correct (opens the dialog) and mark unknown.
                OutlinedButton(onClick = onConfirm, shape = RoundedCornerShape(8.dp)) { Text("✓", fontSize = 11.sp) }
                OutlinedButton(onClick = onCorrect, shape = RoundedCornerShape(8.dp)) { Text("✎", fontSize = 11.sp) }
                OutlinedButton(onClick = onUnknown, shape = RoundedCornerShape(8.dp)) { Text("?", fontSize = 11.sp) }
            }
        }
    }
}

/**
 * An exhaustive mapping, so a new FieldOriginStatus will not compile until it gets a colour here.
 * AUTO_DETECTED and STANDARD share blue, and UNKNOWN and LEGACY_UNVERIFIED share the muted grey.
 */
private fun badgeColor(status: FieldOriginStatus): Color = when (status) {
    FieldOriginStatus.AUTO_DETECTED -> BoardBlue
    FieldOriginStatus.USER_CONFIRMED -> BoardGreen
    FieldOriginStatus.USER_CORRECTED -> BoardCorrected
    FieldOriginStatus.UNKNOWN -> BoardMuted
    FieldOriginStatus.CONFLICT -> BoardFail
    FieldOriginStatus.ESTIMATED -> BoardAmber
    FieldOriginStatus.LEGACY_UNVERIFIED -> BoardMuted
    FieldOriginStatus.STANDARD -> BoardBlue
}

/**
 * Shared commit path for all three actions. The field is upserted into the list from the decision
 * the board was built from. applyToDraft folds the whole list back into the draft, and the result
 * goes to onDraft. onPersist takes no arguments and is called last, after the new draft has been
 * handed over.
 */
private fun applyField(
    draft: QuoteDraft,
    fields: List<DecisionField>,
    field: DecisionField,
    onDraft: (QuoteDraft) -> Unit,
    onPersist: (() -> Unit)?,
) {
    val newFields = DecisionFieldActions.upsert(fields, field)
    onDraft(DecisionFieldActions.applyToDraft(draft, newFields))
    onPersist?.invoke()
}
