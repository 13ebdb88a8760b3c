/*
 * Shows a correction panel for one tapped bend of a quote draft, plus the open proposals and the
 * applied dimension changes stored on that draft. Current flange lengths come from
 * FlangeChainEditor.displayed, and DimensionChanges.flangesAt narrows them to the flanges of the
 * tapped bend. The form sends the chosen flange, raw value and reason to DimensionChanges.apply or
 * propose depending on technik. The panel never edits the draft itself: each result is a new
 * QuoteDraft handed to onDraft, and the caller is expected to recompose with it. Local form state
 * is remembered per file name and bend number, so tapping another bend starts a fresh form.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selnotra.app.domain.BendSequenceStep
import com.selnotra.app.domain.DimensionChanges
import com.selnotra.app.domain.FlangeChainEditor
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.QuoteDraft

/**
 * Fixes ONE flange length where an error occurred, nothing else gets touched.
 * [technik] decides whether the new value applies right away (and is printed on
 * the offer plus the order confirmation) or only lands as a proposal that waits
 * for Technik sign-off.
 */
@Composable
fun DimensionFixPanel(
    draft: QuoteDraft,
    hit: BendSequenceStep?,
    technik: Boolean,
    onDraft: (QuoteDraft) -> Unit,
) {
    // Flange numbers are 1-based while this list is 0-based, so flange n reads lengths[n - 1];
    // getOrNull turns an out-of-range flange into null, e.g. flange 3 with two lengths yields null
    // and is filtered out below.
    val lengths = FlangeChainEditor.displayed(draft)
    // Only flanges of the hit bend that currently have a length are offered.
    val targets = hit?.let { DimensionChanges.flangesAt(it, lengths.size) }
        ?.filter { !lengths.getOrNull(it - 1).isNullOrBlank() }
        .orEmpty()
    // Proposals and applied entries are both split out of draft.dimensionChanges on every
    // recomposition, so a draft returned through onDraft immediately updates both lists.
    val proposals = DimensionChanges.proposals(draft.dimensionChanges)
    val applied = DimensionChanges.applied(draft.dimensionChanges)

    // State resets per file and tapped bend.
    val key = "${draft.fileName}:${hit?.bendNumber ?: 0}"
    // With no tapped bend the key ends in 0, so all bend-less states share one slot per file.
    var open by remember(key) { mutableStateOf(false) }
    // Falls back to 0 when there are no targets; the form is hidden in that case, so flange 0 is
    // never submitted from here.
    var selectedFlange by remember(key) { mutableStateOf(targets.firstOrNull() ?: 0) }
    // Also keyed on selectedFlange, so picking another chip prefills that flange's current length
    // and discards any value typed for the previous one.
    var newValue by remember(key, selectedFlange) { mutableStateOf(lengths.getOrNull(selectedFlange - 1).orEmpty()) }
    // A reason derived from the tapped bend wins; when DimensionChanges gives none, the
    // untranslated "Kollision" is the default.
    val tapped = hit?.let { DimensionChanges.reasonFor(it) }
    val defaultReason = tapped ?: "Kollision"
    // Blank means the default reason; the translated default text is never stored
    // as the reason.
    var reason by remember(key) { mutableStateOf("") }
    // Empty means no message; every edit and chip selection clears it, so a message only survives
    // until the next input.
    var error by remember(key) { mutableStateOf("") }

    // Stacks three independent sections: the open button or the form, the pending proposals, and
    // the list of applied changes.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // One tap opens the correction; without a flange to change, no button is shown.
        if (hit != null && targets.isNotEmpty() && !open) {
            // Shown only while the form is closed; tapping it just flips open, and the form below
            // takes its place.
            Surface(
                modifier = Modifier.clip(RoundedCornerShape(20.dp)).clickable { open = true },
                shape = RoundedCornerShape(20.dp),
                color = Color(0xFFE8730C),
            ) {
                Text(
                    L("Maß jetzt ändern"),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = Color.White,
                )
            }
        }

        // Uses the same guards as the button, so if the bend loses all editable flanges the form
        // disappears even though open stays true.
        if (hit != null && targets.isNotEmpty() && open) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shape = RoundedCornerShape(12.dp),
            ) {
                Column(
                    modifier = Modifier.padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(L("Nur das betroffene Maß ändern"), color = Color(0xFF1D2430), fontWeight = FontWeight.SemiBold)
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // One chip per offered flange, labelled with its current length so the
                        // user sees what is being replaced.
                        for (target in targets) {
                            val selected = target == selectedFlange
                            Surface(
                                color = if (selected) Color(0xFFE8730C) else Color(0xFFEDEFF3),
                                shape = RoundedCornerShape(16.dp),
                                modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable {
                                    // Changing selectedFlange re-keys newValue above, which
                                    // reloads the field with this flange's length.
                                    selectedFlange = target
                                    error = ""
                                },
                            ) {
                                Text(
                                    LF("F{0}: {1} mm", target.toString(), lengths.getOrNull(target - 1).orEmpty()),
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                    fontSize = 12.sp,
                                    color = if (selected) Color.White else Color(0xFF1D2430),
                                )
                            }
                        }
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The field keeps raw text; parsing and range checks happen only on submit
                        // inside DimensionChanges.
                        OutlinedTextField(
                            value = newValue,
                            onValueChange = { newValue = it; error = "" },
                            label = { Text(LF("F{0} neu (mm)", selectedFlange.toString())) },
                            modifier = Modifier.width(160.dp),
                            singleLine = true,
                        )
                        // When nothing is stored, the translated default is displayed; clearing
                        // the field sets reason back to blank, which shows the default again, so
                        // the field never looks empty.
                        val shown = reason.ifBlank { L(defaultReason) }
                        OutlinedTextField(
                            value = shown,
                            onValueChange = { reason = it; error = "" },
                            label = { Text(L("Begründung")) },
                            modifier = Modifier.width(280.dp),
                            singleLine = true,
                        )
                    }
                    if (error.isNotBlank()) {
                        Text(error, color = Color(0xFFC0392B), fontSize = 12.sp)
                    }
                    Text(
                        when {
                            // The note matches the action below: without technik the change is
                            // only a proposal, with technik it applies at once.
                            !technik -> L(
                                "Wird als Vorschlag gespeichert und gilt erst nach Freigabe durch die Technik. Bis dahin gibt es kein verbindliches Angebot."
                            )
                            else -> L(
                                "Der Preis wird sofort neu gerechnet. Die Änderung steht in Angebot und Auftragsbestätigung."
                            )
                        },
                        color = Color(0xFF5B6472), fontSize = 12.sp,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // A blank reason or one still equal to the translated default is replaced
                        // by the untranslated defaultReason, so the stored reason stays a source
                        // string that line() can translate later; e.g. an untouched field stores
                        // "Kollision".
                        Button(onClick = {
                            val usedReason = reason.takeIf { it.isNotBlank() && it != L(defaultReason) } ?: defaultReason
                            val result =
                                if (technik) DimensionChanges.apply(draft, selectedFlange, newValue, usedReason)
                                else DimensionChanges.propose(draft, selectedFlange, newValue, usedReason)
                            if (result == null) {
                                // A null result means the value was rejected; the form stays open
                                // with the user's input so it can be corrected.
                                error = L("Bitte einen neuen, gültigen Wert in mm eingeben.")
                            } else {
                                // The new draft is handed up first; open and reason are then
                                // reset, while newValue keeps its text until the key or flange
                                // changes.
                                onDraft(result)
                                open = false
                                reason = ""
                            }
                        }) { Text(if (technik) L("Maß übernehmen") else L("Als Vorschlag speichern")) }
                        // Cancel only closes and clears the error; newValue and reason survive, so
                        // reopening shows the last input.
                        OutlinedButton(onClick = { open = false; error = "" }) { Text(L("Abbrechen")) }
                    }
                }
            }
        }

        // Open proposals from Büro wait for Technik before they count.
        for (proposal in proposals) {
            // One card per pending proposal; each card acts only on its own proposal object.
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFFFFF3E0),
                shape = RoundedCornerShape(10.dp),
            ) {
                Column(
                    modifier = Modifier.padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        L("Vorschlag des Büros") + ": " + line(proposal),
                        color = Color(0xFF1D2430), fontSize = 12.sp,
                    )
                    // Only technik may decide; accept and reject each return a new draft that
                    // replaces the current one through onDraft.
                    if (technik) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            Button(onClick = { onDraft(DimensionChanges.accept(draft, proposal)) }) {
                                Text(L("Freigeben"))
                            }
                            OutlinedButton(onClick = { onDraft(DimensionChanges.reject(draft, proposal)) }) {
                                Text(L("Ablehnen"))
                            }
                        }
                    } else {
                        // Other users only see the waiting note, with no way to act on the
                        // proposal.
                        Text(L("Wartet auf Freigabe durch die Technik."), color = Color(0xFF5B6472), fontSize = 12.sp)
                    }
                }
            }
        }

        // The heading and list appear only once at least one change has been applied.
        if (applied.isNotEmpty()) {
            Text(L("Maßänderungen"), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            for (entry in applied) {
                Text("• ${line(entry)}", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
            }
        }
    }
}

/**
 * The reason is passed through L at display time because it is stored untranslated, while the from
 * and to values are inserted as stored.
 */
private fun line(entry: DimensionChanges.Entry): String =
    LF(
        "F{0} geändert von {1} auf {2} mm wegen {3}",
        entry.flange.toString(), entry.fromMm, entry.toMm, L(entry.reason),
    )
