/*
 * Builds the plain-text approval record of a sheet-metal bending job and the ID that comes with
 * it, in German. Each builder returns a pair of ID and text. buildForOrder works from a stored
 * order: it re-hashes the source file and compares that hash with the one saved at approval. build
 * works from a live quote draft and its manufacturability result: it derives a fixed ID from the
 * decision inputs and stamps the current time. Both builders rely on trimIndent to strip the
 * template indent, so every interpolated multi-line block must carry that same indent.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.BendDevelopmentCalculator
import com.selnotra.app.domain.HoleSummary
import com.selnotra.app.domain.LocalOrder
import com.selnotra.app.domain.ManufacturabilityResult
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.reviewConfirmationKey
import com.selnotra.app.domain.specialProcessConfirmationKey
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object TechnicalProtocol {
    /**
     * Returns the lowercase hex SHA-256 of the file contents, or an empty string when the path is
     * not a regular file or reading fails. Callers treat an empty string as "file not available".
     */
    fun fileSha256(path: String): String = runCatching {
        val file = File(path)
        // runCatching is inline, so this return leaves fileSha256 itself and hands back the empty
        // string.
        if (!file.isFile) return ""
        sha256(file.readBytes())
    }.getOrDefault("")

    /**
     * Fields that were never stored fall back to readable placeholders instead of empty values, so
     * records for older orders still render fully.
     */
    fun buildForOrder(order: LocalOrder): Pair<String, String> {
        val currentHash = fileSha256(order.localFilePath)
        val approvedHash = order.approvedFileSha256.ifBlank { "nicht historisch gespeichert" }
        // Order matters here. A missing current file wins over a missing stored hash, so an old
        // order whose file is gone reports the file as unavailable. The comparison runs only when
        // both hashes exist.
        val integrity = when {
            currentHash.isBlank() -> "QUELLDATEI NICHT VERFÜGBAR"
            order.approvedFileSha256.isBlank() -> "FÜR ALTEN AUFTRAG NICHT PRÜFBAR"
            currentHash == order.approvedFileSha256 -> "UNVERÄNDERT"
            else -> "DATEI SEIT FREIGABE VERÄNDERT"
        }
        // approvedAt is taken as epoch milliseconds, and zero or negative counts as undocumented.
        // Formatting uses the device's default time zone, and the Z pattern adds the offset, for
        // example "+0100".
        val approvedAt = if (order.approvedAt > 0) {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.GERMANY).format(Date(order.approvedAt))
        } else "nicht dokumentiert"
        val id = order.technicalProtocolId.ifBlank { "BS-TECH-UNBEKANNT" }
        // The stored checks may span several lines. Each newline gets the template's twelve-space
        // indent so that trimIndent strips those lines evenly with the rest of the block.
        val text = """
            SELNOTRA – GESPEICHERTER FREIGABENACHWEIS
            Vorgangs-ID: $id
            Auftrag: ${order.id}
            Freigegeben: $approvedAt

            QUELLDATEI
            Name: ${order.fileName}
            SHA-256 bei Freigabe: $approvedHash
            SHA-256 aktuell: ${currentHash.ifBlank { "nicht verfügbar" }}
            Integrität: $integrity

            AUFTRAG
            Kunde: ${order.company}
            Referenz: ${order.reference.ifBlank { "keine" }}
            Material: ${order.material}
            Blechdicke: ${order.thicknessMm} mm
            Stückzahl: ${order.quantity}
            Kunden-Wunschtermin: ${order.requestedDeliveryDate.ifBlank { "nicht angegeben" }}
            Lieferzeit: ${order.deliveryTier.days}

            TECHNISCHE FREIGABE
            Hypothese: ${order.approvedHypothesisId.ifBlank { "manuelle Geometrieentscheidung" }}
            Sicherheit: ${order.approvedConfidencePercent} %
            Maschine: ${order.approvedMachineLabel}
            Werkzeug: ${order.approvedToolLabel}
            Benötigte Presskraft: ${"%.2f".format(Locale.US, order.approvedRequiredForceTons)} t
            Flanschkette: ${order.approvedFlangeChainMm.ifBlank { "nicht hinterlegt" }}
            Gesamtabwicklung: ${if (order.approvedFlatLengthMm > 0.0) "%.2f mm".format(Locale.US, order.approvedFlatLengthMm) else "nicht berechnet"}
            Biegerichtungen: ${order.approvedBendDirections.ifBlank { "nicht hinterlegt" }}
            Bohrungen: ${HoleSummary.sentence(order.approvedHoleSpecifications)}
            Ausklinkungen X;Y;Breite;Höhe: ${order.approvedNotchSpecifications.ifBlank { "keine" }}

            EINZELPRÜFUNGEN
            ${order.approvalChecks.ifBlank { "Keine historischen Einzelprüfungen gespeichert." }.replace("\n", "\n            ")}

            HINWEIS
            Dieser Datensatz bildet den Zustand zum Freigabezeitpunkt ab. Er ersetzt keine
            Arbeitsschutzprüfung oder Freigabe unmittelbar an der Maschine.
        """.trimIndent()
        // The ID comes first in the pair. It is the stored protocol ID or a fixed placeholder,
        // never a recomputed one.
        return id to text
    }

    /**
     * A missing file feeds its placeholder text into the decision basis, so the ID stays stable
     * for otherwise identical inputs.
     */
    fun build(draft: QuoteDraft, result: ManufacturabilityResult): Pair<String, String> {
        val fileHash = fileSha256(draft.localFilePath).ifBlank { "nicht verfügbar" }
        // The decision ID is derived from a hash over all decision-relevant inputs
        val decisionBasis = listOf(
            fileHash,
            draft.selectedHypothesisId,
            draft.thicknessMm,
            draft.bendRadiusMm,
            draft.bendAngleDeg,
            draft.detectedBendLines.toString(),
            draft.flangeChainMm,
            draft.bendDirections,
            draft.holeSpecifications,
            draft.notchSpecifications,
            draft.preBend.toString(),
            draft.postBend.toString(),
            draft.wBand.toString(),
            draft.confirmedEvidenceKeys.contains(specialProcessConfirmationKey(draft)).toString(),
            draft.confirmedEvidenceKeys.contains(reviewConfirmationKey(draft)).toString(),
            result.machine.maker,
            result.machine.model,
            result.tool.name,
            result.level.name
        ).joinToString("|")
        // The 64-hex-digit digest is cut to its first 12 characters and uppercased, so the ID
        // always has 8 + 12 = 20 characters. The timestamp is not part of the basis, so rebuilding
        // with unchanged inputs reproduces the same ID.
        val id = "BS-TECH-" + sha256(decisionBasis.toByteArray()).take(12).uppercase(Locale.ROOT)
        val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.GERMANY).format(Date())
        // Sorting makes the text independent of the order in which evidence keys were confirmed.
        val confirmed = draft.confirmedEvidenceKeys.sorted().joinToString(", ")
            .ifBlank { "keine manuellen Bestätigungen" }
        // Each further line carries the template's indent, so that trimIndent takes it off with the rest.
        val checks = result.checks.joinToString("\n            ") { "- ${it.title}: ${it.level.name} – ${it.detail}" }
        // Numeric output uses Locale.US to get a dot as the decimal separator; for example, a
        // force of 12.5 prints as "12.50 t". Radius and angle get their unit only when a value was
        // entered, and "–" is used otherwise.
        val text = """
            SELNOTRA – TECHNISCHER ENTSCHEIDUNGSNACHWEIS
            Vorgangs-ID: $id
            Erstellt: $now

            QUELLDATEI
            Name: ${draft.fileName}
            SHA-256: $fileHash

            GEOMETRIEENTSCHEIDUNG
            Hypothese: ${draft.selectedHypothesisId.ifBlank { "keine Hypothese gewählt" }}
            Sicherheit: ${draft.selectedHypothesisConfidence} %
            Grundlage: ${draft.decisionBasis.ifBlank { "manuelle Dateneingabe" }}
            Manuell bestätigt: $confirmed
            Blechdicke: ${draft.thicknessMm} mm
            Innenradius: ${draft.bendRadiusMm.trim().ifBlank { "–" }.let { if (it == "–") it else "$it mm" }}
            Biegewinkel: ${draft.bendAngleDeg.trim().ifBlank { "–" }.let { if (it == "–") it else "$it°" }}
            Anzahl Biegungen: ${draft.detectedBendLines}
            Kunden-Wunschtermin: ${draft.requestedDeliveryDate.ifBlank { "nicht angegeben" }}
            Flanschkette: ${draft.flangeChainMm.ifBlank { "nicht hinterlegt" }}
            Gesamtabwicklung: ${calculateFlatLength(draft)}
            Biegerichtungen: ${draft.bendDirections.ifBlank { "nicht hinterlegt" }}
            Bohrungen: ${HoleSummary.sentence(draft.holeSpecifications, draft.holeCount)}
            Ausklinkungen X;Y;Breite;Höhe: ${draft.notchSpecifications.ifBlank { "keine" }}
            3D-Merkmalszuordnung: ${FoldedFeatureMapper.map(draft).joinToString(" | ") { feature -> if (feature.valid) "${feature.kind} ${feature.number} -> Flansch ${feature.flangeNumber} (${"%.2f".format(Locale.US, feature.x)}, ${"%.2f".format(Locale.US, feature.y)}, ${"%.2f".format(Locale.US, feature.z)})" else "${feature.kind} ${feature.number} -> NICHT ZUORDENBAR" }.ifBlank { "keine Schnittmerkmale" }}
            Sonderverfahren: ${listOfNotNull("Vorbiegen".takeIf{draft.preBend},"Nachbiegen".takeIf{draft.postBend},"W-Band".takeIf{draft.wBand}).joinToString(", ").ifBlank{"keines"}}
            Sonderverfahren fachlich bestätigt: ${if (draft.confirmedEvidenceKeys.contains(specialProcessConfirmationKey(draft))) "JA" else "NEIN"}
            Gelbe Prüfpunkte fachlich bestätigt: ${if (draft.confirmedEvidenceKeys.contains(reviewConfirmationKey(draft))) "JA" else "NEIN"}

            FERTIGUNGSPRÜFUNG
            Maschine: ${result.machine.maker} ${result.machine.model}
            Werkzeug: ${result.tool.name}
            Benötigte Presskraft: ${"%.2f".format(Locale.US, result.requiredForceTons)} t
            Gesamtergebnis: ${result.level.name}
            $checks

            HINWEIS
            Dieser Nachweis dokumentiert eine automatische Vorprüfung. Er ersetzt keine finale
            Kollisionssimulation, Werkzeugfreigabe oder Produktionsfreigabe durch den Betrieb.
        """.trimIndent()
        return id to text
    }

    /**
     * Unlike buildForOrder, which reads a stored flat length, this recomputes the development from
     * the draft's bend chain, and an invalid chain shows the placeholder.
     */
    private fun calculateFlatLength(draft: QuoteDraft): String {
        val calculated = BendDevelopmentCalculator.calculateChain(draft)
        return if (calculated.valid) "%.2f mm".format(Locale.US, calculated.flatLengthMm) else "nicht berechnet"
    }

    /**
     * Each signed byte prints as two hex digits because %02x formats negative bytes as unsigned,
     * giving 64 characters in total.
     */
    private fun sha256(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") { "%02x".format(it) }
}
