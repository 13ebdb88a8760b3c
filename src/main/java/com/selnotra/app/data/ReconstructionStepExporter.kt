/*
 * Decides whether a quote draft's sheet-metal part may be rebuilt as STEP text, and builds it when
 * allowed. Gate checks run first: lost bend geometry, a hollow-profile spec, an unconfirmed
 * separate DXF basis and a fold collision. Only then does SheetFlat derive a flat pattern and
 * SheetSolid turn it into STEP text, which is checked structurally. Any failed step yields an
 * Outcome with no step and a reason. missingRequirements lists the inputs still needed, and
 * exportForOffice can pass the customer's original STEP through instead; numeric text fields
 * accept a comma as decimal separator.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.BendAngles
import com.selnotra.app.domain.BendRecords
import com.selnotra.app.domain.FoldedProfileChecker
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.KFactorRule
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.requiresSeparateStepDxfReview
import com.selnotra.app.domain.stepDxfBasisConfirmationKey
import java.io.File
import java.util.Locale

/**
 * Einheitlicher Transfer-Exporteur für komplett rekonstruierte Blechteile.
 * Er baut kein belastbares STEP, wenn Mehrstellen-Biegewinkel in die legacy
 * Einzelwinkelkette kollabiert würden. Bricht ein Schritt in der Kette ab,
 * entsteht niemals eine neue Datei.
 */
object ReconstructionStepExporter {
    /**
     * Either step holds the STEP text and reason is null, or step is null and reason says why;
     * notes carry SheetFlat's remarks or a pass-through note, and report is set only for a rebuilt
     * solid.
     */
    data class Outcome(val step: String?, val reason: String?, val notes: List<String>, val report: SheetSolid.Report?)
    private data class P2(val x: Double, val y: Double)

    const val ORIGINAL_NOTE = "Original-STEP des Kunden unverändert weitergegeben — Änderungen im Büro sind darin nicht enthalten"
    const val ORIGINAL_PROFILE_NOTE = "Hohlprofil-STEP unverändert weitergegeben — keine Blechabwicklung rekonstruiert"
    /**
     * The BLOCKED_ codes are joined with NON_MANUFACTURING and NON_BINDING into one
     * space-separated reason, e.g. "BLOCKED_GEOMETRY_LOSS NON_MANUFACTURING NON_BINDING".
     */
    const val BLOCKED_GEOMETRY_LOSS = "BLOCKED_GEOMETRY_LOSS"
    const val BLOCKED_UNSUPPORTED_PROFILE = "BLOCKED_UNSUPPORTED_PROFILE"
    const val BLOCKED_SEPARATE_DXF_UNCONFIRMED = "BLOCKED_SEPARATE_DXF_UNCONFIRMED"
    const val NON_MANUFACTURING = "NON_MANUFACTURING"
    const val NON_BINDING = "NON_BINDING"

    /**
     * Anzahl der gespeicherten Biegestellen ohne NOT_A_BEND; fehlen solche,
     * zählen die erkannten Biegelinien.
     */
    fun sourceBendCount(draft: QuoteDraft): Int {
        val stored = BendRecords.stored(draft).count { it.manufacturingClass != "NOT_A_BEND" }
        // Stored records take precedence; the detected line count is only a fallback and is
        // clamped so a negative value gives 0.
        return if (stored > 0) stored else draft.detectedBendLines.coerceAtLeast(0)
    }

    /**
     * One fewer than the positive lengths in the ';'-separated chain, never below zero:
     * "20;30,5;0;x" keeps 20 and 30.5, so one bend, and an empty chain gives 0.
     */
    fun reconstructedBendCount(draft: QuoteDraft): Int =
        draft.flangeChainMm.split(';')
            .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull()?.takeIf { value -> value > 0.0 } }
            .size
            .minus(1)
            .coerceAtLeast(0)

    fun geometryLost(draft: QuoteDraft): Boolean {
        val sourceRecords = BendRecords.stored(draft).filter { it.manufacturingClass != "NOT_A_BEND" }
        val sourceCount = if (sourceRecords.isNotEmpty()) sourceRecords.size else draft.detectedBendLines.coerceAtLeast(0)
        // With no known source bends there is nothing that could be lost.
        if (sourceCount <= 0) return false
        val reconstructed = reconstructedBendCount(draft)
        if (reconstructed < sourceCount) return true
        // The checks below need per-bend records; a bare detected line count cannot be compared by
        // length, angle or radius.
        if (sourceRecords.isEmpty()) return false

        val usefulLengths = sourceRecords.map { it.lengthMm }.filter { it.isFinite() && it > 0.0 }
        // The draft holds a single bend length, so differing source lengths count as loss; they
        // are rounded to whole mm first, so 99.6 and 100.4 both give 100 and pass, while 100 and
        // 150 do not.
        if (usefulLengths.map { kotlin.math.round(it) }.distinct().size > 1) return true

        val sourceAngles = sourceRecords
            .map { it.bendRotationAngleDeg }
            .filter { it.isFinite() && it in 1.0..179.9 }
        val storedAngles = draft.bendAnglesDeg.split(';').mapNotNull {
            it.trim().replace(',', '.').toDoubleOrNull()?.takeIf { angle -> angle in 1.0..179.9 }
        }
        // Applies only with at least two valid source angles; a single source angle never triggers
        // this check.
        if (sourceAngles.size >= 2 && storedAngles.size < sourceAngles.size) return true

        val radiusUnknown = sourceRecords.any {
            it.radiusStatus == "UNKNOWN_RADIUS" || it.radiusStatus == "SHARP_FOLD_RADIUS_NOT_MODELLED"
        }
        // An unknown or unmodelled source radius together with a stored radius of exactly 0 counts
        // as loss; an unparseable radius becomes -1 and does not.
        if (radiusUnknown) {
            val storedRadius = draft.bendRadiusMm.replace(',', '.').toDoubleOrNull() ?: -1.0
            if (storedRadius == 0.0) return true
        }
        return false
    }

    fun unsupportedSheetReconstruction(draft: QuoteDraft): Boolean =
        draft.tubeSpec.isNotBlank()

    fun separateDxfBasisUnconfirmed(draft: QuoteDraft): Boolean =
        requiresSeparateStepDxfReview(draft) &&
            draft.flatExtentSource == "SEPARATE_DXF_UNCONFIRMED" &&
            stepDxfBasisConfirmationKey(draft) !in draft.confirmedEvidenceKeys

    /**
     * Order matters: a draft failing several checks reports only the first, so geometry loss wins
     * over the profile and DXF checks.
     */
    fun status(draft: QuoteDraft): String = when {
        geometryLost(draft) -> BLOCKED_GEOMETRY_LOSS
        unsupportedSheetReconstruction(draft) -> BLOCKED_UNSUPPORTED_PROFILE
        separateDxfBasisUnconfirmed(draft) -> BLOCKED_SEPARATE_DXF_UNCONFIRMED
        else -> "CHECKED"
    }

    /** Welche Angaben noch zu einem echten, geometrietragenden Biege-Export führen. */
    fun missingRequirements(draft: QuoteDraft): List<String> {
        val missing = mutableListOf<String>()
        // Unlike status and export, the profile and DXF blocks are checked before geometry loss;
        // each block returns one entry instead of a list of fields.
        if (unsupportedSheetReconstruction(draft)) {
            return listOf("$BLOCKED_UNSUPPORTED_PROFILE NON_MANUFACTURING NON_BINDING")
        }
        if (separateDxfBasisUnconfirmed(draft)) {
            return listOf("$BLOCKED_SEPARATE_DXF_UNCONFIRMED NON_MANUFACTURING NON_BINDING")
        }
        if (geometryLost(draft)) {
            missing += "$BLOCKED_GEOMETRY_LOSS NON_MANUFACTURING NON_BINDING"
            return missing
        }
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        if (thickness <= 0.0) missing += "Blechdicke"
        val flanges = draft.flangeChainMm.split(';').mapNotNull {
            it.trim().replace(',', '.').toDoubleOrNull()?.takeIf { v -> v > 0.0 }
        }
        // Directions are requested for the same bend count that is derived from the flange chain.
        val directions = BendRecords.directionsFor(draft, (flanges.size - 1).coerceAtLeast(0))
        val bendCount = (flanges.size - 1).coerceAtLeast(0)
        val sheetW = draft.geometryWidthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val sheetH = draft.geometryHeightMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val bendLen = draft.bendLengthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        // With fewer than two positive flanges only a flat sheet is needed: a width plus either a
        // height or a bend length.
        if (bendCount < 1) {
            // ehrliche One-Bend-Grenze: Ebene und Blechlänge müssen stehen
            if (sheetW <= 0.0 || (sheetH <= 0.0 && bendLen <= 0.0)) missing += "Länge und Breite"
            return missing
        }
        val radius = draft.bendRadiusMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        if (radius <= 0.0) missing += "Biegeradius"
        val angles = BendAngles.list(draft, bendCount)
        if (angles.isNotEmpty()) {
            // Every angle must lie in 1..179.9; an empty list is reported the same way.
            if (angles.any { it !in 1.0..179.9 }) missing += "Biegewinkel je Kantung"
        } else missing += "Biegewinkel je Kantung"
        if (bendLen <= 0.0) missing += "Biegelänge (Kantlänge)"
        if (KFactorRule.effective(draft) == null) missing += "k-Faktor zwischen 0 und 0,5"
        // Die Flanschkette braucht genau eine Länge mehr als Biegestellen
        if (flanges.size != bendCount + 1) missing += "Flanschkette in mm, z. B. 20;30;50"
        if (directions.size != bendCount) missing += "Biegerichtungen, z. B. +;+ für oben"
        // The collision check runs only when all other inputs are present, so it always sees
        // complete data.
        if (missing.isEmpty() && !FoldedProfileChecker.check(draft).collisionFree) {
            missing += "Faltung ist nicht kollisionsfrei – Flansche oder Winkel prüfen"
        }
        return missing
    }

    fun build(draft: QuoteDraft): String? = export(draft).step

    fun build(draft: QuoteDraft, geometry: GeometryAnalysis?): String? = export(draft, geometry).step

    fun export(draft: QuoteDraft, geometry: GeometryAnalysis? = null): Outcome {
        // The gates run in the same order as status, and each ends the export with no step and no
        // notes.
        if (geometryLost(draft)) {
            return Outcome(null, "$BLOCKED_GEOMETRY_LOSS NON_MANUFACTURING NON_BINDING", emptyList(), null)
        }
        if (unsupportedSheetReconstruction(draft)) {
            return Outcome(null, "$BLOCKED_UNSUPPORTED_PROFILE NON_MANUFACTURING NON_BINDING", emptyList(), null)
        }
        if (separateDxfBasisUnconfirmed(draft)) {
            return Outcome(null, "$BLOCKED_SEPARATE_DXF_UNCONFIRMED NON_MANUFACTURING NON_BINDING", emptyList(), null)
        }
        // Mit mindestens einer Biegestelle muss die Faltung zuerst kollisionsfrei sein.
        if (reconstructedBendCount(draft) >= 1 && !FoldedProfileChecker.check(draft).collisionFree) {
            return Outcome(null, "Faltung ist nicht kollisionsfrei – Flansche oder Winkel prüfen", emptyList(), null)
        }
        val flat = SheetFlat.from(draft, geometry)
        // A SheetFlat failure passes its own reason and notes on unchanged.
        val pattern = flat.flat ?: return Outcome(null, flat.reason, flat.notes, null)
        // "part.v2.step" gives "part.v2"; ".step" leaves nothing before the dot and falls back to
        // the default name.
        val name = draft.fileName.substringBeforeLast('.').ifBlank { "SELNOTRA_PART" }
        // Flanges are reparsed with the same rule as reconstructedBendCount, while directions and
        // angles in the notes come from the pattern's bends rather than the draft text.
        val flanges = draft.flangeChainMm.split(';').mapNotNull {
            it.trim().replace(',', '.').toDoubleOrNull()?.takeIf { v -> v > 0.0 }
        }
        // Biegedaten als Notizen an den Volumenkörper übergeben
        val notes = linkedMapOf(
            "SELNOTRA_FLANGES" to flanges.joinToString(";") { number(it) },
            "SELNOTRA_DIRS" to pattern.bends.joinToString(";") { if (it.up) "+" else "-" },
            "SELNOTRA_ANGLES" to pattern.bends.joinToString(";") { number(it.insideDeg) },
            "SELNOTRA_THICKNESS" to number(pattern.thickness),
            "SELNOTRA_K" to number(pattern.k)
        )
        // Even a successful build is rejected when the structural check finds an issue; that text
        // becomes the reason, flat notes are kept and the report is dropped.
        return when (val result = SheetSolid.build(pattern, name, notes)) {
            is SheetSolid.Result.Ok -> structuralValidationIssue(result.step)
                ?.let { Outcome(null, it, flat.notes, null) }
                ?: Outcome(result.step, null, flat.notes, result.report)
            is SheetSolid.Result.Fail -> Outcome(null, result.reason, flat.notes, null)
        }
    }

    /**
     * Geschäftspolicy des sicheren Transfers:
     * - Vollständige, gegatete Rekonstruktion, wenn alle Prüfungen bestehen.
     * - Original-STEP unverändert bei belegtem Geometrieverlust.
     */
    fun exportForOffice(draft: QuoteDraft, geometry: GeometryAnalysis? = null): Outcome {
        // Hohlprofile bleiben Ursprungsgeometrie: keine Blechabwicklung raten,
        // sondern das Original-STEP unverändert weitergeben.
        if (unsupportedSheetReconstruction(draft)) {
            // A hollow profile is never reconstructed: the readable original goes out with the
            // profile note, otherwise the draft is blocked.
            val original = originalStep(draft)
            return if (original != null)
                Outcome(original, null, listOf(ORIGINAL_PROFILE_NOTE), null)
            else Outcome(null, "$BLOCKED_UNSUPPORTED_PROFILE NON_MANUFACTURING NON_BINDING", emptyList(), null)
        }
        val rebuilt = export(draft, geometry)
        // The original is used only when reconstruction failed and geometry loss is present; other
        // failures such as missing data or collisions return export's outcome as is.
        if (rebuilt.step != null || !geometryLost(draft)) return rebuilt

        val original = originalStep(draft)
        // Without a readable original, the caller gets export's blocked geometry-loss outcome.
        return if (original != null) Outcome(original, null, listOf(ORIGINAL_NOTE), null) else rebuilt
    }

    fun originalStep(draft: QuoteDraft): String? {
        val path = draft.localFilePath.takeIf { it.isNotBlank() } ?: return null
        // The extension is compared in lower case, so ".STP" is accepted; a path with no dot is
        // compared in full.
        val extension = path.substringAfterLast('.').lowercase()
        if (extension != "stp" && extension != "step") return null
        val file = File(path)
        // The limit is 200 MiB, i.e. 209,715,200 bytes; directories and missing files give null.
        if (!file.isFile || file.length() > 200L * 1024 * 1024) return null
        // ISO-8859-1 maps every byte to one character, so byte content cannot break decoding; read
        // errors become null, and the text must start with the ISO-10303-21 header after leading
        // whitespace.
        return runCatching { file.readText(Charsets.ISO_8859_1) }
            .getOrNull()
            ?.takeIf { it.trimStart().startsWith("ISO-10303-21") }
    }

    internal fun structuralValidationIssue(step: String): String? {
        // Both ends must match exactly, so leading or trailing whitespace, even a final newline,
        // fails here although originalStep tolerates leading whitespace.
        if (!step.startsWith("ISO-10303-21;") || !step.endsWith("END-ISO-10303-21;")) {
            return "ISO-Hülle unvollständig"
        }
        // Plain substring checks in fixed order; the first missing keyword is the one reported.
        if ("CLOSED_SHELL" !in step) return "CLOSED_SHELL fehlt"
        if ("MANIFOLD_SOLID_BREP" !in step) return "MANIFOLD_SOLID_BREP fehlt"
        if ("ADVANCED_BREP_SHAPE_REPRESENTATION" !in step) return "B-Rep-Repräsentation fehlt"
        if ("SHAPE_DEFINITION_REPRESENTATION" !in step) {
            return "Produkt-Geometrie-Verknüpfung fehlt"
        }
        // Definitions are ids written as "#n=" with no space before the equals sign.
        val definitions = Regex("""#(\d+)=""")
            .findAll(step)
            .map { it.groupValues[1] }
            .toSet()
        if (definitions.isEmpty()) return "Keine Entitäten"
        // Every "#n" counts as a reference, definitions included, so the difference leaves only
        // ids used but never defined: "(#13)" without "#13=" reports 13.
        val references = Regex("""#(\d+)""").findAll(step).map { it.groupValues[1] }.toSet()
        val missing = references - definitions
        if (missing.isNotEmpty()) return "Nicht definierte Referenzen: ${missing.joinToString()}"
        // The set collapses repeated ids: if "#5=" occurs twice the set holds one entry while the
        // match count is two.
        if (definitions.size != Regex("""#(\d+)=""").findAll(step).count()) {
            return "Doppelte Entitäts-ID"
        }
        return null
    }

    /**
     * True only when every check in structuralValidationIssue passes.
     */
    internal fun isStructurallyValid(step: String): Boolean =
        structuralValidationIssue(step) == null

    /**
     * Six decimals with a dot, trailing zeros dropped, and whole numbers keep a trailing dot: 1.5
     * gives "1.5", 20.0 gives "20." and 0.3333333 gives "0.333333".
     */
    private fun number(value: Double) =
        String.format(Locale.US, "%.6f", value).trimEnd('0').trimEnd('.').let { if (it.contains('.')) it else "$it." }
}
