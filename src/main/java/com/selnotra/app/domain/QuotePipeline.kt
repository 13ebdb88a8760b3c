package com.selnotra.app.domain

import kotlin.math.abs

/**
 * Puts an imported file and its geometry analysis on the quote draft, and holds the small
 * input rules the price path shares (piece count, the workshop's standard brake and tool).
 */
object QuotePipeline {

    /** Standard press brake and tool of the workshop, used when a check names none. */
    val workshopBrake: MachineProfile get() = PublishedShopSeed.brake
    val workshopTool: ToolSetup get() = PublishedShopSeed.tool

    /** Whole positive piece count (1–6 digits); blank, decimals, zero or text give null. */
    fun parsePieceCount(raw: String): Int? = AddOnNumbers.pieces(raw)

    /**
     * The draft for a newly imported file: file identity from [asset], every file-derived value
     * from its analysis. Customer and quantity inputs stay; material, thickness and k-factor are
     * taken from the file only when it names them. A different file drops what was confirmed,
     * corrected or sequenced for the previous one and a parts list's process (a list line sets it
     * again, [BomApply]), and takes its own process scope:
     * CUT, or BOTH where it has bends ([QuoteCalculator.bendPossible]), UNKNOWN where it has no
     * usable geometry; a scope already set for the same file stays.
     */
    fun applyImport(draft: QuoteDraft, asset: ImportedAsset): QuoteDraft {
        val g = asset.geometry ?: GeometryAnalysis("", 0.0, 0.0, 0, 0, 0, false, "")
        val newFile = asset.localPath != draft.localFilePath
        val kept = if (!newFile) draft else draft.copy(
            confirmedEvidenceKeys = emptySet(),
            process = "",
            decisionFields = emptyList(),
            dimensionChanges = "",
            countersinkConfirmations = emptyList(),
            selectedHypothesisId = "",
            selectedHypothesisConfidence = 0,
            fileLineChoices = "",
            geometryTrust = "",
            toolOrigin = "",
            flangeChainMm = "",
            flangeLengthMm = "",
            bendDirections = "",
            bendSequenceOrder = "",
            bendSequenceSource = "",
            suggestedBendSequence = "",
            bendValueCorrections = "",
            bendRadiusMm = "",
            bendAngleDeg = "",
            bendAnglesDeg = "",
        )
        val flanges = rejectBlankExtentFlanges(g.inferredFlangeLengthsMm, g.widthMm, g.heightMm, g.bendLines)
        val directions = g.inferredBendDirections.takeIf { flanges.size >= 2 && it.size == flanges.size - 1 && it.all { d -> d != null } }
        val measuredK = g.measuredKFactor.takeIf { it.isFinite() && KFactorRule.parse(it.toString()) != null }
        return kept.copy(
            fileName = asset.name,
            localFilePath = asset.localPath,
            fileMimeType = asset.mimeType,
            fileSizeBytes = asset.sizeBytes,
            geometryWidthMm = num(g.widthMm),
            geometryHeightMm = num(g.heightMm),
            geometryDepthMm = num(g.depthMm),
            closedContours = g.closedContours,
            holeCount = g.holes,
            detectedBendLines = g.bendLines,
            geometryMessage = g.message,
            cutLengthMm = num(g.cutLengthMm),
            areaMm2 = num(g.areaMm2),
            contourIssue = g.contourIssue,
            openCutCount = g.openCutCount,
            openCutLengthMm = num(g.openCutLengthMm),
            filePartCount = g.partCount,
            extraOutlinePolylines = g.inferredExtraOutlines,
            openCutPolylines = g.inferredOpenCuts,
            islandPolylines = g.inferredIslandOutlines,
            markPolylines = g.inferredMarkLines,
            fileCirclesOnly = g.circlesOnly,
            fileLayerDoubts = g.layerDoubts,
            fileEngravingWork = g.engravingWork,
            textMarks = g.inferredTextMarks,
            contourNotes = g.contourNotes.joinToString("\n"),
            partNumber = g.partNumber.ifBlank { kept.partNumber },
            revision = g.revision.ifBlank { kept.revision },
            material = g.inferredMaterial.ifBlank { kept.material },
            thicknessMm = num(g.thicknessCandidateMm).ifBlank { kept.thicknessMm },
            bendLengthMm = num(g.inferredBendLengthMm),
            flangeChainMm = if (flanges.isEmpty()) kept.flangeChainMm else flanges.joinToString(";") { GeometryFormat.mm(it) },
            bendDirections = directions?.joinToString(";") ?: kept.bendDirections,
            sheetSideA = g.inferredASide,
            dimensionBasis = g.inferredDimensionBasis,
            holeSpecifications = g.inferredHoleSpecifications,
            notchSpecifications = g.inferredNotchSpecifications,
            cutContourPolylines = g.inferredCutContours,
            outerContourPolyline = g.inferredOuterContour,
            engraveSpecifications = g.inferredEngraveSpecifications,
            countersinkNote = g.inferredCountersinkNote,
            countersinkAngleDeg = num(g.inferredCountersinkAngleDeg),
            countersinkOuterDiaMm = num(g.inferredCountersinkOuterDiaMm),
            chamferNote = g.inferredChamferNote,
            miterNote = g.inferredMiterNote,
            blindHoleNote = g.inferredBlindHoleNote,
            counterboreNote = g.inferredCounterboreNote,
            threadNote = g.inferredThreadNote,
            tubeSpec = g.tubeSpec,
            bendRadiusMm = g.bendRadiiMm.firstOrNull()?.let(::num) ?: kept.bendRadiusMm,
            bendAngleDeg = g.bendAnglesDeg.firstOrNull()?.let(::num) ?: kept.bendAngleDeg,
            bendAnglesDeg = if (g.bendAnglesDeg.isEmpty()) kept.bendAnglesDeg else g.bendAnglesDeg.joinToString(";") { num(it) },
            kFactor = measuredK?.let(KFactorRule::text) ?: kept.kFactor,
            flatKFactor = g.coreKFactor.takeIf { it.isFinite() }?.let(KFactorRule::text).orEmpty(),
            measuredFlatLengthMm = num(g.measuredFlatLengthMm),
            measuredFlatWidthMm = num(g.measuredFlatWidthMm),
            flatExtentSource = g.flatExtentSource,
            estimatedFlatLengthMm = num(g.estimatedFlatLengthMm),
            estimatedFlatWidthMm = num(g.estimatedFlatWidthMm),
            estimatedFlatSource = g.estimatedFlatSource,
            estimatedFlatAreaMm2 = num(g.estimatedFlatAreaMm2),
            dxfUnitStatus = g.dxfUnitStatus,
            slotSpecifications = g.inferredSlotSpecifications,
            cutoutSpecifications = g.inferredCutoutSpecifications,
            drawingBendInstruction = g.drawingBendInstruction,
            kFactorSource = g.kFactorSource,
            manufacturingBends = g.detectedBends,
            modelFeatures = g.modelFeatures,
        ).let { d ->
            d.copy(processScope = d.processScope.takeUnless { newFile || it == ProcessScope.UNKNOWN } ?: when {
                !g.supported -> ProcessScope.UNKNOWN
                QuoteCalculator.bendPossible(d) -> ProcessScope.BOTH
                else -> ProcessScope.CUT
            })
        }
    }

    /**
     * Lays a fresh analysis of the draft's own file over it: only the values that are derived
     * from the file and not saved (see [DraftRestore.restoreDerived]) are taken, so what the user
     * entered or confirmed stays, and the same analysis gives the same draft again.
     */
    fun overlayDetectedGeometry(draft: QuoteDraft, analysis: GeometryAnalysis): QuoteDraft {
        val fresh = applyImport(
            draft,
            ImportedAsset(draft.fileName, draft.localFilePath, draft.fileMimeType, draft.fileSizeBytes, analysis),
        )
        return DraftRestore.restoreDerived(draft, fresh).copy(kFactorSource = draft.kFactorSource.ifBlank { fresh.kFactorSource })
    }

    /**
     * The flange chain a file offers, or nothing when it is no chain: unknown legs, no bend
     * line, or legs that are only the blank's outer size (a flat blank read as flanges).
     */
    fun rejectBlankExtentFlanges(flanges: List<Double?>, widthMm: Double, heightMm: Double, bendLines: Int): List<Double> {
        if (bendLines <= 0 || flanges.isEmpty() || flanges.any { it == null || !it.isFinite() || it <= 0.0 }) return emptyList()
        val legs = flanges.filterNotNull()
        val extents = listOf(widthMm, heightMm).filter { it > 0.0 }
        val onlyExtent = legs.all { leg -> extents.any { abs(leg - it) <= 0.5 } }
        return if (onlyExtent) emptyList() else legs
    }

    /** Clears a flange chain (and its directions) that is only the blank's outer size. */
    fun sanitizeBlankExtentFlanges(draft: QuoteDraft): QuoteDraft {
        val legs = draft.flangeChainMm.split(';').filter { it.isNotBlank() }.map { it.trim().replace(',', '.').toDoubleOrNull() }
        if (legs.isEmpty()) return draft
        val width = draft.geometryWidthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val height = draft.geometryHeightMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val bends = maxOf(draft.detectedBendLines, legs.size - 1)
        if (legs.any { it == null } || rejectBlankExtentFlanges(legs, width, height, bends).isNotEmpty()) return draft
        return draft.copy(flangeChainMm = "", bendDirections = "")
    }

    /** A DWG whose drawing could not be used as geometry (binary DWG without a readable DXF). */
    fun dwgWithoutGeometry(draft: QuoteDraft): Boolean {
        if (!draft.fileName.substringAfterLast('.', "").equals("dwg", ignoreCase = true)) return false
        val width = draft.geometryWidthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val height = draft.geometryHeightMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        return draft.geometryMessage.contains("nicht als Geometrie", ignoreCase = true) || width <= 0.0 || height <= 0.0
    }

    /** Millimetre text of a measured value; blank when it is not positive. */
    private fun num(value: Double): String = if (value.isFinite() && value > 0.0) GeometryFormat.mm(value) else ""
}
