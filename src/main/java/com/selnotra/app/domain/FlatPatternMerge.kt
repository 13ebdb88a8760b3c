/*
 * Combines a STEP analysis with its companion DXF analysis into one GeometryAnalysis, and every
 * result is a copy of the STEP value with chosen fields replaced. merge tries three cases in
 * order. A failed STEP unfolding takes the DXF as a separate, unconfirmed source. A DXF that
 * disagrees with the STEP plate extent keeps the STEP values and blocks the flat export. Otherwise
 * the DXF contours and features replace the STEP ones whenever the unit check leaves a usable DXF
 * flat. unitsCompatible runs the same DxfUnits comparison without merging anything.
 */
package com.selnotra.app.domain

import java.util.Locale
import kotlin.math.abs
import kotlin.math.round

/**
 * Holds no state; each result is built only from the two arguments and the DxfUnits, PlateFlat,
 * FeaturePositionMerge and EvidenceNotes helpers.
 */
object FlatPatternMerge {
    /**
     * Written to flatExtentSource when a DXF flat is used and DxfUnits confirms the drawing unit;
     * it also starts the flat note added to the message.
     */
    const val MEASURED = "MEASURED_FLAT_EXTENT"
    /**
     * Chosen instead of MEASURED when a DXF flat is used but the drawing unit is not confirmed.
     */
    const val UNCONFIRMED = "MEASURED_FLAT_EXTENT_UNIT_UNCONFIRMED"
    const val UNIT_OPEN = "FLAT_EXTENT_UNIT_UNKNOWN"
    const val ESTIMATED_FLAT = "ESTIMATED"
    /**
     * Marks a flat extent taken from the DXF after the STEP unfolding failed; it is set only when
     * both DXF lengths are positive.
     */
    const val SEPARATE_DXF_UNCONFIRMED = "SEPARATE_DXF_UNCONFIRMED"
    /**
     * Searched for in both input messages to treat the DXF as not matching. merge writes the same
     * words into its mismatch note, so a message that already carries such a note takes the
     * mismatch path again whenever the plate-extent and size conditions hold.
     */
    const val DRAWING_NOT_BLANK = "passt nicht zum STEP-Blech"

    /**
     * Neither argument is changed; drawing only supplies values. The failed-unfolding case returns
     * before any unit comparison runs, so its dxfUnitStatus is set to UNKNOWN rather than
     * computed.
     */
    fun merge(step: GeometryAnalysis, drawing: GeometryAnalysis): GeometryAnalysis {
        // STEP unfolding failed: the DXF is carried over as a separate, unconfirmed source.
        if (step.format.equals("STEP", true) && (
                step.message.contains("UNSUPPORTED_TOPOLOGY", true) ||
                    step.message.contains("INVALID_GEOMETRY", true))) {
            // Longest DXF dimension among outline width, outline height and measured flat length.
            // For width 120, height 80 and no measured flat, this is 120.
            val dl = maxOf(drawing.widthMm, drawing.heightMm, drawing.measuredFlatLengthMm)
            // Second-largest positive value among width, height and measured flat width, or 0 when
            // fewer than two of them are positive. The values 120 and 80 give 80; equal sides of
            // 100 and 100 give 100.
            val dw = listOf(drawing.widthMm, drawing.heightMm, drawing.measuredFlatWidthMm)
                .filter { it > 0.0 }.sortedDescending().getOrElse(1) { 0.0 }
            // UNSUPPORTED_TOPOLOGY is named when the message holds both causes.
            val cause = if (step.message.contains("UNSUPPORTED_TOPOLOGY", true)) "UNSUPPORTED_TOPOLOGY" else "INVALID_GEOMETRY"
            // A missing length leaves its side of the × empty instead of printing 0.
            val note = "STEP-Abwicklung $cause · DXF ${dl.takeIf { it > 0 }?.let { GeometryFormat.mm(it) } ?: ""}×${dw.takeIf { it > 0 }?.let { GeometryFormat.mm(it) } ?: ""} mm als separate, ungeprüfte Quelle"
            // Takes the whole DXF set of contours, features, texts and frame while keeping the
            // other STEP values. The flat export block is cleared, and the unit status becomes
            // UNKNOWN without any comparison.
            return step.copy(
                closedContours = drawing.closedContours,
                message = EvidenceNotes.dedupe(listOf(step.message, note).filter { it.isNotBlank() }.joinToString(" · ")),
                measuredFlatLengthMm = dl,
                measuredFlatWidthMm = dw,
                flatExtentSource = if (dl > 0 && dw > 0) SEPARATE_DXF_UNCONFIRMED else "",
                dxfUnitStatus = "UNKNOWN",
                flatExportBlock = "",
                segments = drawing.segments,
                circles = drawing.circles,
                cutArcs = drawing.cutArcs,
                contourIssue = drawing.contourIssue,
                contourNotes = drawing.contourNotes,
                openCutCount = drawing.openCutCount,
                openCutLengthMm = drawing.openCutLengthMm,
                partCount = drawing.partCount,
                inferredExtraOutlines = drawing.inferredExtraOutlines,
                inferredOpenCuts = drawing.inferredOpenCuts,
                inferredIslandOutlines = drawing.inferredIslandOutlines,
                inferredMarkLines = drawing.inferredMarkLines,
                markLengthMm = drawing.markLengthMm,
                circlesOnly = drawing.circlesOnly,
                layerDoubts = drawing.layerDoubts,
                engravingWork = drawing.engravingWork,
                contourLoops = drawing.contourLoops,
                texts = drawing.texts,
                inferredTextMarks = drawing.inferredTextMarks,
                frameOriginX = drawing.frameOriginX,
                frameOriginY = drawing.frameOriginY,
                frameAlongIsX = drawing.frameAlongIsX,
                inferredHoleSpecifications = drawing.inferredHoleSpecifications,
                inferredSlotSpecifications = drawing.inferredSlotSpecifications,
                inferredCutoutSpecifications = drawing.inferredCutoutSpecifications,
                inferredNotchSpecifications = drawing.inferredNotchSpecifications,
                holes = drawing.holes,
                inferredOuterContour = drawing.inferredOuterContour,
                inferredCutContours = drawing.inferredCutContours,
                evidence = step.evidence.map {
                    // Only flat_extent evidence changes. It gets the DXF size when both lengths
                    // are positive and otherwise keeps its old value. In both cases it is marked
                    // UNKNOWN with the separate-DXF source.
                    if (it.key == "flat_extent") it.copy(
                        value = if (dl > 0 && dw > 0) "${GeometryFormat.mm(dl)} × ${GeometryFormat.mm(dw)} mm" else it.value,
                        source = SEPARATE_DXF_UNCONFIRMED,
                        state = EvidenceState.UNKNOWN,
                    ) else it
                },
            )
        }
        // Largest STEP size over the folded box, body box, measured flat, bend length and longest
        // flange, or 0 when all of them are absent. It is weighed against the largest DXF size to
        // judge the drawing unit.
        val stepExtentForCompare = listOf(
            step.foldedBoundingXmm,
            step.foldedBoundingYmm,
            step.foldedBoundingZmm,
            step.widthMm,
            step.heightMm,
            step.depthMm,
            step.measuredFlatLengthMm,
            step.inferredBendLengthMm,
            step.inferredFlangeLengthsMm.filterNotNull().maxOrNull() ?: 0.0,
        ).maxOrNull() ?: 0.0
        val drawingExtentForCompare = maxOf(
            drawing.measuredFlatLengthMm,
            drawing.widthMm,
            drawing.heightMm,
        )
        // crossChecked refines the plain size comparison using both full analyses. The result
        // feeds the confirmed flag and the returned dxfUnitStatus. When the result is CONFLICT,
        // the DXF flat is rejected below.
        val dxfUnitStatus = DxfUnits.crossChecked(
            DxfUnits.compare(stepExtentForCompare, drawingExtentForCompare, drawing.dxfUnitStatus),
            step,
            drawing,
        )
        val dxfUnitsConfirmed = DxfUnits.confirmed(dxfUnitStatus)
        // Plate extents are sorted largest first, so index 0 acts as length and index 1 as width.
        val stepExtent = PlateFlat.extents(step).sortedDescending()
        // Compare the DXF against the STEP plate body extents where at least two are known.
        val stepForCompare = if (stepExtent.size >= 2) {
            step.copy(
                estimatedFlatLengthMm = stepExtent[0],
                estimatedFlatWidthMm = stepExtent[1],
            )
        } else step
        val mismatchReported = step.message.contains(DRAWING_NOT_BLANK, ignoreCase = true) ||
            drawing.message.contains(DRAWING_NOT_BLANK, ignoreCase = true)
        // A mismatch is considered only when the STEP flat estimate came from PLATE_EXTENT and the
        // drawing is larger than 1 mm. A reported mismatch then decides without calling
        // flatsMatch; otherwise flatsMatch on the plate-extent copy decides.
        val drawingMismatch = step.estimatedFlatSource == "PLATE_EXTENT" &&
            drawingExtentForCompare > 1.0 && (
                mismatchReported ||
                !DxfUnits.flatsMatch(stepForCompare, drawing)
            )
        // All STEP geometry is kept here; only the message, a defaulted geometryClass, the export
        // block text and the unit status change.
        if (drawingMismatch) {
            val dl = maxOf(drawing.widthMm, drawing.heightMm, drawing.measuredFlatLengthMm)
            val dw = listOf(drawing.widthMm, drawing.heightMm, drawing.measuredFlatWidthMm)
                .filter { it > 0 }.let { if (it.size >= 2) it.sortedDescending()[1] else 0.0 }
            // The STEP side of this note prints the step's own estimatedFlat values, not the plate
            // extents placed in stepForCompare.
            val note = "DXF ${fmt(dl)}×${fmt(dw)} passt nicht zum STEP-Blech " +
                "${fmt(step.estimatedFlatLengthMm)}×${fmt(step.estimatedFlatWidthMm)} mm " +
                "— STEP-Maß verwendet, DXF bitte prüfen"
            return step.copy(
                message = EvidenceNotes.dedupe(
                    (listOf(step.message, note)).joinToString(" · "),
                ),
                geometryClass = step.geometryClass.ifBlank { "CAD_CONFIRMED_GEOMETRY" },
                flatExportBlock = "Zuschnitt-DXF gesperrt: Begleit-DXF weicht vom STEP-Blech ab; Revision und Geometrie fachlich prüfen.",
                dxfUnitStatus = dxfUnitStatus,
            )
        }
        val unitConflict = dxfUnitStatus == "CONFLICT"

        // DXF flat as a (length, width) pair. When both outline sides exceed 1, they are ordered
        // larger first, so width 80 and height 200 give (200, 80). Otherwise the measured flat
        // pair is used, and its width may be 0. A unit conflict forces (0, 0).
        val drawingFlat = when {
            !unitConflict && drawing.widthMm > 1.0 && drawing.heightMm > 1.0 ->
                maxOf(drawing.widthMm, drawing.heightMm) to minOf(drawing.widthMm, drawing.heightMm)
            !unitConflict && drawing.measuredFlatLengthMm > 1.0 ->
                drawing.measuredFlatLengthMm to drawing.measuredFlatWidthMm
            else -> 0.0 to 0.0
        }
        // With no DXF flat the STEP source is kept, so a unit conflict never yields MEASURED or
        // UNCONFIRMED.
        val flatSource = when {
            drawingFlat.first <= 0 -> step.flatExtentSource
            dxfUnitsConfirmed -> MEASURED
            else -> UNCONFIRMED
        }
        // Switch for every DXF-over-STEP field below; when it is false, the STEP values pass
        // through unchanged.
        val useDrawingFlat = !unitConflict && drawingFlat.first > 0.0
        // Feature lists go through FeaturePositionMerge only while a DXF flat is in use. Cutouts
        // and notches use the same mergeSlots as slots.
        val mergedHoleSpecs = if (useDrawingFlat) {
            FeaturePositionMerge.mergeHoles(step.inferredHoleSpecifications, drawing.inferredHoleSpecifications)
        } else {
            step.inferredHoleSpecifications
        }
        val mergedSlotSpecs = if (useDrawingFlat) {
            FeaturePositionMerge.mergeSlots(step.inferredSlotSpecifications, drawing.inferredSlotSpecifications)
        } else step.inferredSlotSpecifications
        val mergedCutoutSpecs = if (useDrawingFlat) {
            FeaturePositionMerge.mergeSlots(step.inferredCutoutSpecifications, drawing.inferredCutoutSpecifications)
        } else step.inferredCutoutSpecifications
        val mergedNotchSpecs = if (useDrawingFlat) {
            FeaturePositionMerge.mergeSlots(step.inferredNotchSpecifications, drawing.inferredNotchSpecifications)
        } else step.inferredNotchSpecifications
        // The hole count never drops below the STEP count: 4 STEP holes and 6 parsed merged specs
        // give 6, while 8 and 6 give 8.
        val mergedHoleCount = if (mergedHoleSpecs.isBlank()) {
            step.holes
        } else {
            maxOf(step.holes, FeaturePositionMerge.parseHoles(mergedHoleSpecs).size)
        }
        // A DXF cut length of zero falls back to the STEP value.
        val mergedCut = if (useDrawingFlat && drawing.cutLengthMm > 0) drawing.cutLengthMm else step.cutLengthMm
        // Message suffix naming the flat source and size; it is empty when the STEP source was
        // kept.
        val flatNote = when {
            flatSource == MEASURED ->
                "$MEASURED ${fmt(drawingFlat.first)}×${fmt(drawingFlat.second)} mm aus DXF-Außenmaß"
            flatSource == UNCONFIRMED ->
                "$UNCONFIRMED ${fmt(drawingFlat.first)}×${fmt(drawingFlat.second)} – DXF-Einheit nicht bestätigt"
            else -> ""
        }
        // Step questions come first, so distinctBy keeps the step's version of any key that both
        // sides ask. The units question is dropped once the units are confirmed.
        val mergedQuestions = (step.clarificationQuestions + drawing.clarificationQuestions)
            .distinctBy { it.key }
            .filterNot { it.key == "dxf_units" && dxfUnitsConfirmed }
            .filterNot {
                // Drops a thickness question that comes only from the drawing when the STEP
                // analysis already has a thickness candidate; a thickness question from step
                // itself stays.
                it.key == "thickness" &&
                    step.thicknessCandidateMm > 0 &&
                    step.clarificationQuestions.none { own -> own.key == "thickness" }
            }
        // When the unit is unconfirmed and a DXF flat exists, flat_extent shows the DXF size in
        // drawing units rather than millimetres and names the unit status as its source.
        val mergedEvidence = step.evidence.map { mark ->
            if (mark.key == "flat_extent" && !dxfUnitsConfirmed && drawingFlat.first > 0.0) {
                mark.copy(
                    value = "${fmt(drawingFlat.first)} × ${fmt(drawingFlat.second)} drawing units",
                    source = dxfUnitStatus,
                    state = if (unitConflict) EvidenceState.CONFLICT else EvidenceState.UNKNOWN,
                )
            } else {
                mark
            }
        }
        // Builds the normal result. When useDrawingFlat holds, the DXF replaces the contours,
        // arcs, texts, frame, engraving and cut data; otherwise the STEP values stay.
        return step.copy(
            cutLengthMm = mergedCut,
            segments = if (useDrawingFlat) drawing.segments else step.segments,
            circles = when {
                // DXF circles are taken only when the DXF has segments or circles, so an empty DXF
                // leaves the STEP circles in place.
                useDrawingFlat && (drawing.segments.isNotEmpty() || drawing.circles.isNotEmpty()) -> drawing.circles
                else -> step.circles
            },
            areaMm2 = when {
                // The DXF area is only a fallback, used for a plate-extent STEP that has no area
                // of its own and whose units are confirmed.
                step.estimatedFlatSource == "PLATE_EXTENT" && dxfUnitsConfirmed &&
                    step.areaMm2 <= 0.0 && drawing.areaMm2 > 0 -> drawing.areaMm2
                else -> step.areaMm2
            },
            inferredHoleSpecifications = mergedHoleSpecs.ifBlank { step.inferredHoleSpecifications },
            holes = if (mergedHoleSpecs.isBlank()) step.holes else mergedHoleCount,
            inferredSlotSpecifications = mergedSlotSpecs.ifBlank { step.inferredSlotSpecifications },
            inferredCutoutSpecifications = mergedCutoutSpecs.ifBlank { step.inferredCutoutSpecifications },
            // With a DXF flat in use, blank merged notches stay blank instead of falling back to STEP.
            inferredNotchSpecifications = mergedNotchSpecs.ifBlank {
                if (useDrawingFlat) "" else step.inferredNotchSpecifications
            },
            inferredOuterContour = if (useDrawingFlat) {
                // An empty DXF contour falls back to the STEP contour; the cut contours below
                // follow the same rule.
                drawing.inferredOuterContour.ifBlank { step.inferredOuterContour }
            } else step.inferredOuterContour,
            inferredCutContours = if (useDrawingFlat) {
                drawing.inferredCutContours.ifBlank { step.inferredCutContours }
            } else step.inferredCutContours,
            geometryClass = step.geometryClass.ifBlank {
                "CAD_CONFIRMED_GEOMETRY"
            },
            measuredFlatLengthMm = if (drawingFlat.first > 0) drawingFlat.first else step.measuredFlatLengthMm,
            measuredFlatWidthMm = if (drawingFlat.first > 0) drawingFlat.second else step.measuredFlatWidthMm,
            flatExtentSource = flatSource.ifBlank { step.flatExtentSource },
            closedContours = if (useDrawingFlat) drawing.closedContours else step.closedContours,
            dxfUnitStatus = dxfUnitStatus,
            inferredEngraveSpecifications = if (useDrawingFlat) drawing.inferredEngraveSpecifications else step.inferredEngraveSpecifications,
            engraveCount = if (useDrawingFlat) drawing.engraveCount else step.engraveCount,
            cutArcs = if (useDrawingFlat) drawing.cutArcs else step.cutArcs,
            contourIssue = if (useDrawingFlat) drawing.contourIssue else step.contourIssue,
            contourNotes = if (useDrawingFlat) drawing.contourNotes else step.contourNotes,
            openCutCount = if (useDrawingFlat) drawing.openCutCount else step.openCutCount,
            openCutLengthMm = if (useDrawingFlat) drawing.openCutLengthMm else step.openCutLengthMm,
            partCount = if (useDrawingFlat) drawing.partCount else step.partCount,
            inferredExtraOutlines = if (useDrawingFlat) drawing.inferredExtraOutlines else step.inferredExtraOutlines,
            inferredOpenCuts = if (useDrawingFlat) drawing.inferredOpenCuts else step.inferredOpenCuts,
            inferredIslandOutlines = if (useDrawingFlat) drawing.inferredIslandOutlines else step.inferredIslandOutlines,
            inferredMarkLines = if (useDrawingFlat) drawing.inferredMarkLines else step.inferredMarkLines,
            markLengthMm = if (useDrawingFlat) drawing.markLengthMm else step.markLengthMm,
            circlesOnly = if (useDrawingFlat) drawing.circlesOnly else step.circlesOnly,
            layerDoubts = if (useDrawingFlat) drawing.layerDoubts else step.layerDoubts,
            engravingWork = if (useDrawingFlat) drawing.engravingWork else step.engravingWork,
            contourLoops = if (useDrawingFlat) drawing.contourLoops else step.contourLoops,
            texts = if (useDrawingFlat) drawing.texts else step.texts,
            inferredTextMarks = if (useDrawingFlat) drawing.inferredTextMarks else step.inferredTextMarks,
            frameOriginX = if (useDrawingFlat) drawing.frameOriginX else step.frameOriginX,
            frameOriginY = if (useDrawingFlat) drawing.frameOriginY else step.frameOriginY,
            frameAlongIsX = if (useDrawingFlat) drawing.frameAlongIsX else step.frameAlongIsX,
            flatExportBlock = if (useDrawingFlat) "" else step.flatExportBlock,
            evidence = mergedEvidence,
            clarificationQuestions = mergedQuestions,
            message = EvidenceNotes.dedupe(
                listOf(step.message, flatNote)
                    .filter { it.isNotBlank() }
                    .joinToString(" · "),
            ),
        )
    }

    /** Prüft anhand der Außenmaße und der DXF-Einheit, ob STEP und DXF einheitenverträglich sind. */
    fun unitsCompatible(step: GeometryAnalysis, drawing: GeometryAnalysis): Boolean {
        // Uses the same STEP extent fields as stepExtentForCompare in merge. The two lists
        // currently match, which gives this check and merge the same unit verdict.
        val se = maxOf(
            step.foldedBoundingXmm, step.foldedBoundingYmm, step.foldedBoundingZmm,
            step.widthMm, step.heightMm, step.depthMm, step.measuredFlatLengthMm,
            step.inferredBendLengthMm, step.inferredFlangeLengthsMm.filterNotNull().maxOrNull() ?: 0.0,
        )
        // Largest DXF size, as in merge.
        val de = maxOf(drawing.measuredFlatLengthMm, drawing.widthMm, drawing.heightMm)
        val unit = DxfUnits.compare(se, de, drawing.dxfUnitStatus)
        val clean = DxfUnits.crossChecked(unit, step, drawing)
        // True only for a status that DxfUnits.confirmed accepts; no contours or features are
        // compared here.
        return DxfUnits.confirmed(clean)
    }

    /**
     * Whole numbers within 1e-6 print without decimals, so 120.0000001 gives 120. Other values get
     * two decimals with a comma, so 12.5 gives 12,50.
     */
    private fun fmt(v: Double): String =
        if (abs(v - round(v)) < 1e-6) round(v).toInt().toString()
        else "%.2f".format(Locale.US, v).replace('.', ',')
}
