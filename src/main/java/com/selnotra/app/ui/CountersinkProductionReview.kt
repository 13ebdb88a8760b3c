/*
 * Shows a card in which an operator confirms one detected countersink candidate for mechanical
 * production and records the side, the cycle time, the time basis, a reference and the operator
 * name. Candidates come from CountersinkProduction.candidates over the draft's model features.
 * When there are none, only a locked-status message is shown. The form fields live in remembered
 * Compose state keyed to the selected feature and are seeded from that feature's stored
 * confirmation. Saving or removing never changes the draft in place: a copied QuoteDraft, with
 * that feature's confirmations replaced or dropped, is handed to onDraft.
 */
package com.selnotra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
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
import com.selnotra.app.domain.CountersinkProduction
import com.selnotra.app.domain.CountersinkProductionConfirmation
import com.selnotra.app.domain.GeometryFormat
import com.selnotra.app.domain.L
import com.selnotra.app.domain.LF
import com.selnotra.app.domain.ModelFeature
import com.selnotra.app.domain.QuoteDraft
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Shared text colours: ink for headings, muted for hints, amber for locked or stale states, and
 * green for a saved confirmation that still matches.
 */
private val SinkReviewInk = Color(0xFF172033)
private val SinkReviewMuted = Color(0xFF64748B)
private val SinkReviewAmber = Color(0xFFB45309)
private val SinkReviewGreen = Color(0xFF047857)

/**
 * The through diameter comes from the single ROUND_HOLE whose featureId equals the countersink's
 * parentHoleId. singleOrNull gives null when no feature matches or when more than one does, so a
 * duplicated hole id also shows "unbekannt". A non-finite, zero or negative diameter falls back
 * the same way, and the mouth diameter follows the same rule.
 */
fun countersinkDiameterLabel(
    feature: ModelFeature,
    allFeatures: List<ModelFeature>,
): String {
    val through = allFeatures.singleOrNull {
        it.featureId == feature.parentHoleId && it.kind == "ROUND_HOLE"
    }?.diameterOrWidth?.takeIf { it.isFinite() && it > 0.0 }?.let(GeometryFormat::mm) ?: "unbekannt"
    val mouth = feature.majorDiameterMm?.takeIf { it.isFinite() && it > 0.0 }?.let(GeometryFormat::mm) ?: "unbekannt"
    return "Durchgang Ø$through / Mund Ø$mouth"
}

@Composable
fun CountersinkProductionReview(
    draft: QuoteDraft,
    onDraft: (QuoteDraft) -> Unit,
    defaultOperatorName: String = "",
) {
    // Keyed on the feature list, so candidate detection runs again only when draft.modelFeatures
    // changes.
    val candidates = remember(draft.modelFeatures) { CountersinkProduction.candidates(draft.modelFeatures) }
    if (candidates.isEmpty()) {
        // Without a usable candidate the confirmation stays locked; a verified
        // source carries a 64-digit hex fingerprint.
        val legacyOrUnverified = draft.modelFeatures.any {
            // The check covers COUNTERSINK and LASER_ENGRAVING features alike. A fingerprint with
            // uppercase hex or any length other than 64 fails the lowercase-only pattern, and the
            // stronger "not verified" message is then chosen.
            it.kind == "COUNTERSINK" && !Regex("[0-9a-f]{64}").matches(it.sourceFingerprint)
        } || draft.modelFeatures.any {
            it.kind == "LASER_ENGRAVING" && !Regex("[0-9a-f]{64}").matches(it.sourceFingerprint)
        }
        Text(
            if (legacyOrUnverified) {
                "Geometriequelle nicht verifiziert. Senkungsbestätigung und Fertigungsfreigabe bleiben gesperrt."
            } else "Senkungsgeometrie erkannt, aber nicht eindeutig einer Bohrung zugeordnet. Automatische Freigabe bleibt gesperrt.",
            color = SinkReviewAmber
        )
        // Returning here means none of the form state below is created for a draft without
        // candidates.
        return
    }
    // When the file path or the list of candidate ids changes, the selection resets to the first
    // candidate, so an id from an earlier model is not carried over.
    var selectedId by remember(draft.localFilePath, candidates.map { it.featureId }) {
        mutableStateOf(candidates.first().featureId)
    }
    // If selectedId no longer names a candidate, the first candidate is shown instead of failing.
    val selected = candidates.firstOrNull { it.featureId == selectedId } ?: candidates.first()
    // The newest matching entry wins if duplicates exist. Saving below leaves at most one entry
    // per feature.
    val existing = draft.countersinkConfirmations.lastOrNull { it.featureId == selected.featureId }
    // A stored confirmation counts only when CountersinkProduction.valid accepts it for the
    // current geometry. Otherwise the checkbox starts unchecked.
    val existingMatches = existing != null && CountersinkProduction.valid(selected, existing)
    var menu by remember(selected.featureId) { mutableStateOf(false) }
    // Every form field is keyed on selected.featureId, so switching features discards unsaved
    // edits and reseeds them from that feature's confirmation. The operator field also resets when
    // defaultOperatorName changes.
    var confirmed by remember(selected.featureId) { mutableStateOf(existingMatches) }
    var side by remember(selected.featureId) { mutableStateOf(existing?.side ?: "") }
    // A stored NaN or infinite cycle time shows an empty field rather than its text form.
    var seconds by remember(selected.featureId) { mutableStateOf(existing?.cycleSecondsPerPart?.takeIf { it.isFinite() }?.toString().orEmpty()) }
    var basis by remember(selected.featureId) { mutableStateOf(existing?.timeBasis ?: "SHOP_EXPERIENCE") }
    var reference by remember(selected.featureId) { mutableStateOf(existing?.timeReference.orEmpty()) }
    var operator by remember(selected.featureId, defaultOperatorName) {
        mutableStateOf(existing?.operatorName ?: defaultOperatorName)
    }
    // A decimal comma is accepted: " 12,5 " becomes 12.5. "Infinity" also parses, but the
    // MAX_VALUE bound below rejects it. "NaN" parses and then fails the > 0.0 test.
    val parsedSeconds = seconds.trim().replace(',', '.').toDoubleOrNull()
    val sourceVerified = Regex("[0-9a-f]{64}").matches(selected.sourceFingerprint)
    // Every gate must pass. For example, a verified source, a ticked box, SIDE_B, "45",
    // MACHINE_DATA, a reference and an operator enable saving. A blank operator or "0" seconds
    // keeps the button disabled.
    val ready = sourceVerified && confirmed && side in setOf("SIDE_A", "SIDE_B") && parsedSeconds != null &&
        parsedSeconds > 0.0 && parsedSeconds <= Double.MAX_VALUE && basis in setOf("SHOP_EXPERIENCE", "MACHINE_DATA") &&
        reference.isNotBlank() && operator.isNotBlank()

    Card(shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(L("Senkung fachlich bestätigen"), fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = SinkReviewInk)
            Text(
                L("Die Geometrie markiert nur einen Kandidaten. Erst diese Mitarbeiterentscheidung legt die Fertigungsart fest."),
                fontSize = 12.sp,
                color = SinkReviewMuted
            )

            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L("Merkmal"), color = SinkReviewMuted, modifier = Modifier.weight(0.25f))
                OutlinedButton(onClick = { menu = true }) {
                    // The button caption repeats the dropdown entry format, so the current choice
                    // reads the same as in the list.
                    Text("${selected.featureId} · ${countersinkDiameterLabel(selected, draft.modelFeatures)}")
                }
                DropdownMenu(menu, { menu = false }) {
                    candidates.forEach { feature ->
                        DropdownMenuItem(
                            { Text("${feature.featureId} · ${countersinkDiameterLabel(feature, draft.modelFeatures)}") },
                            {
                                // A new selectedId changes selected.featureId, which re-keys all
                                // of the remembered form state above.
                                selectedId = feature.featureId
                                menu = false
                            }
                        )
                    }
                }
            }
            // Measured values are shown read-only, so the operator can match the candidate against
            // the drawing before confirming.
            Text(
                LF(
                    "STEP-Messung: Winkel {0}° · Bohrung {1} · Position {2}, {3}, {4} mm",
                    GeometryFormat.mm(selected.angleDeg), selected.parentHoleId,
                    GeometryFormat.mm(selected.x),
                    GeometryFormat.mm(selected.y),
                    GeometryFormat.mm(selected.z)
                ),
                fontSize = 12.sp,
                color = SinkReviewMuted
            )
            // This warning explains why ready stays false even when every field is filled.
            if (!sourceVerified) {
                Text(
                    L("Quelle nicht verifiziert — Bestätigung ist gesperrt."),
                    fontSize = 12.sp,
                    color = SinkReviewAmber,
                )
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The tick is local state only and reaches the draft only through the save button.
                Checkbox(confirmed, { confirmed = it })
                Text(L("Ich bestätige: Dieses Merkmal ist mechanisch herzustellen (Bohren und Senken)."), color = SinkReviewInk)
            }
            Text(L("Bearbeitungsseite (Pflicht)"), fontSize = 12.sp, color = SinkReviewMuted)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { side = "SIDE_A" }) { Text(if (side == "SIDE_A") "✓ Seite A" else "Seite A") }
                OutlinedButton(onClick = { side = "SIDE_B" }) { Text(if (side == "SIDE_B") "✓ Seite B" else "Seite B") }
            }
            // Any text is accepted here. Parsing and range checks happen in parsedSeconds and
            // ready.
            OutlinedTextField(
                value = seconds,
                onValueChange = { seconds = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(L("Taktzeit pro Stück in Sekunden")) }
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { basis = "SHOP_EXPERIENCE" }) {
                    Text(if (basis == "SHOP_EXPERIENCE") "✓ Betriebserfahrung" else "Betriebserfahrung")
                }
                OutlinedButton(onClick = { basis = "MACHINE_DATA" }) {
                    Text(if (basis == "MACHINE_DATA") "✓ Maschinendaten" else "Maschinendaten")
                }
            }
            OutlinedTextField(
                value = reference,
                onValueChange = { reference = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = {
                    Text(if (basis == "MACHINE_DATA") {
                        "Maschine / Datenblatt / Programmstand"
                    } else "Betrieblicher Erfahrungswert / Arbeitsplan")
                }
            )
            OutlinedTextField(
                value = operator,
                onValueChange = { operator = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text(L("Bearbeiter")) }
            )

            // existingMatches is true only when existing is non-null, so the assertion holds. The
            // time is formatted in the device's default zone.
            if (existingMatches) {
                val saved = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
                    .withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(existing!!.confirmedAtEpochMillis))
                Text(
                    LF(
                        "Bestätigung gespeichert am {0} · {1} · {2} s · {3}",
                        saved,
                        existing.operatorName,
                        existing.cycleSecondsPerPart.toString(),
                        L(existing.side)
                    ),
                    fontSize = 12.sp,
                    color = SinkReviewGreen
                )
            } else if (existing != null) {
                // A stale confirmation stays in the draft and is only flagged here. It is replaced
                // on the next save.
                Text(
                    L("Vorhandene Bestätigung passt nicht mehr zur aktuellen STEP-Geometrie und gilt nicht."),
                    fontSize = 12.sp,
                    color = SinkReviewAmber
                )
            }

            Button(
                enabled = ready,
                onClick = {
                    val next = CountersinkProductionConfirmation(
                        featureId = selected.featureId,
                        parentHoleId = selected.parentHoleId,
                        geometryKey = CountersinkProduction.geometryKey(selected),
                        side = side,
                        cycleSecondsPerPart = parsedSeconds ?: Double.NaN,
                        timeBasis = basis,
                        timeReference = reference.trim(),
                        operatorName = operator.trim(),
                        confirmedAtEpochMillis = System.currentTimeMillis()
                    )
                    onDraft(draft.copy(countersinkConfirmations =
                        draft.countersinkConfirmations.filterNot { it.featureId == selected.featureId } + next
                    ))
                },
                modifier = Modifier.fillMaxWidth()
            ) {
                // The caption reflects whether a matching confirmation is about to be overwritten.
                Text(
                    if (existingMatches) "Bestätigung aktualisieren und speichern"
                    else "Senkung bestätigen und im Projekt speichern"
                )
            }
            // Removal is offered only for a matching confirmation. A stale one can only be
            // replaced by saving a new one.
            if (existingMatches) {
                OutlinedButton(
                    onClick = {
                        onDraft(
                            draft.copy(
                                countersinkConfirmations = draft.countersinkConfirmations
                                    .filterNot { it.featureId == selected.featureId }
                            )
                        )
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text(L("Bestätigung für dieses Merkmal entfernen")) }
            }
        }
    }
}
