package com.selnotra.app.data

import com.selnotra.app.domain.BendEvidence
import com.selnotra.app.domain.BendGeometry
import com.selnotra.app.domain.BendRecords
import com.selnotra.app.domain.ClarificationQuestion
import com.selnotra.app.domain.DetectedBend
import com.selnotra.app.domain.EvidenceState
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.GeometryCircle
import com.selnotra.app.domain.GeometryEvidence
import com.selnotra.app.domain.GeometryHypothesis
import com.selnotra.app.domain.KFactorRule
import java.io.File
import kotlin.math.abs

object CadCoreBridge {

    /**
     * Converts a parsed CAD core report into a [GeometryAnalysis]. Unknown values stay zero or UNKNOWN.
     */
    fun toGeometryAnalysis(step: File, report: Report): GeometryAnalysis {
        val ds = listOf(report.bodyX, report.bodyY, report.bodyZ)
        // Zero or negative extents are ignored. If all three are zero, this is null and the
        // thickness check is skipped.
        val thinnest = ds.filter { it > 0.0 }.minOrNull()
        // A thickness larger than the thinnest body extent is discarded and the report is analysed again.
        if (thinnest != null && report.thickness > thinnest + 0.05) {
            // The retry always ends after one step, because a thickness of 0.0 can never exceed a
            // positive extent plus 0.05. For example, extents of 2.0, 120 and 300 with a thickness
            // of 3.0 give 3.0 > 2.05, so the report is re-run with thickness 0.0 and one more
            // warning.
            return toGeometryAnalysis(
                step,
                report.copy(
                    thickness = 0.0,
                    thicknessConfidence = 0.0,
                    warnings = report.warnings + ("Dicke ${fmt(report.thickness)} mm größer als der Körper " +
                            "(${fmt(thinnest)} mm) – verworfen"),
                ),
            )
        }
        // The first bend stands for the whole part in the summary. Without bends the contact
        // length is 0.0 and the source is UNKNOWN.
        val bendContact = report.bends.firstOrNull()?.length ?: 0.0
        val primarySource = report.bends.firstOrNull()?.lengthSource ?: "UNKNOWN"
        // Non-positive radii are dropped and exact duplicates removed while keeping first-seen
        // order. The hypothesis uses only the first entry.
        val radii = report.bends.mapNotNull { it.innerRadius.takeIf { r -> r > 0.0 } }.distinct()
        // The included inside angle wins. The rotation angle is used only as a fallback and is
        // turned into an inside angle, so a rotation of 30 gives 150. NaN, infinity and values
        // outside 1..179.9 drop the bend from the list.
        val angles = report.bends.mapNotNull { b ->
            b.includedInsideAngle.takeIf { it.isFinite() && it in 1.0..179.9 }
                ?: b.bendRotationAngle.takeIf { it.isFinite() && it in 1.0..179.9 }
                    ?.let { 180.0 - it }
        }
        // A material conflict is surfaced explicitly; the value is deliberately not chosen.
        val material = if (report.materialConflict) "" else
            report.materials.asSequence().map { materialText(it) }.firstOrNull { it.isNotBlank() }.orEmpty()
        // Holes whose diameters round to the same three decimals in the default locale share a
        // group, so 5.0004 and 4.9996 both fall under 5.000.
        val holes = report.holes.groupBy { String.format("%.3f", it.diameter) }
            .entries.joinToString("|") { holeGroupText(it) }
        val slots = report.slots.joinToString("|") { slotText(it) }
        val cutouts = report.cutoutReports.joinToString("|") { cutoutText(it) }
        // Both the DXF flag and a K-factor inside 0.05..0.95 are required before the value is
        // shown as measured here.
        val kCalibrated = report.raw.optJSONObject("flat")
            ?.optBoolean("kCalibratedFromDxf") == true && report.kFactor in 0.05..0.95
        val evidence = buildList {
            add(GeometryEvidence(
                "import",
                "STEP-Import",
                report.importStatus,
                "SelnoTraCADCore · ${report.representation}",
                confidenceOf(report.geometryConfidence),
                if (report.importStatus == "IMPORT_OK" || report.importStatus == "IMPORT_HEALED")
                    EvidenceState.DETECTED else EvidenceState.UNKNOWN,
            ))
            add(GeometryEvidence(
                "thickness",
                "Blechdicke",
                if (report.thickness > 0.0) "${fmt(report.thickness)} mm" else "UNKNOWN",
                "SelnoTraCADCore B-Rep",
                percentOf(report.thicknessConfidence),
                if (report.thickness > 0.0) EvidenceState.DETECTED else EvidenceState.UNKNOWN,
            ))
            // The bounding box is always listed as detected, even when all extents are zero.
            add(GeometryEvidence(
                "body_extent",
                "BODY_EXTENT",
                "${fmt(report.bodyX)} × ${fmt(report.bodyY)} × ${fmt(report.bodyZ)} mm",
                "Solid bounding box — not bend length",
                95,
                EvidenceState.DETECTED,
            ))
            val flatValue = if (report.flatLong > 0.0)
                "${fmt(report.flatLong)} × ${fmt(report.flatShort)} mm" else "UNKNOWN"
            val flatProvenance = "Placed contour span — not bend length · status ${report.flatStatus}"
            val flatConfidence = confidenceOf(report.flatConfidence)
            // An unlisted flat status is trusted only when the cross-format alignment shows no
            // unit conflict.
            val flatState = when (report.flatStatus) {
                "ESTIMATED" -> EvidenceState.ESTIMATED
                "GEOMETRIC_CONFLICT" -> EvidenceState.CONFLICT
                "UNSUPPORTED_TOPOLOGY" -> EvidenceState.UNKNOWN
                "INVALID_GEOMETRY" -> EvidenceState.UNKNOWN
                "CLOSED_SHEET_STRUCTURE" -> EvidenceState.UNKNOWN
                else -> if (report.alignment == "UNIT_CONFLICT") EvidenceState.UNKNOWN
                else EvidenceState.DETECTED
            }
            add(GeometryEvidence("flat_extent", "FLAT_PATTERN_EXTENT", flatValue, flatProvenance,
                flatConfidence, flatState))

            // UNKNOWN is checked before CONFLICT, so a conflicting source with a length of 0 or
            // less is still reported as UNKNOWN.
            report.bends.forEachIndexed { index, bend ->
                val state = if (bend.lengthSource == "UNKNOWN" || bend.length <= 0.0)
                    EvidenceState.UNKNOWN else if (bend.lengthSource.contains("CONFLICT"))
                    EvidenceState.CONFLICT else EvidenceState.DETECTED
                val intervalSummary = if (bend.intervals.isEmpty()) "keine Intervalle"
                else bend.intervals.joinToString("; ") { intervalLabel(it) }
                add(GeometryEvidence(
                    "bend_contact_$index",
                    "BEND_CONTACT_LENGTH #${bend.id}",
                    if (state == EvidenceState.UNKNOWN) "UNKNOWN"
                    else "${fmt(bend.length)} mm · ${bend.type} · ${bend.lengthSource}",
                    "CAD-12 provenance · intervals: $intervalSummary · FLANGE_EXTENT " +
                            "${fmt(bend.flangeExtent)} mm (getrennt)",
                    percentOf(bend.lengthConfidence),
                    state,
                ))
            }

            if (report.materialConflict) {
                add(GeometryEvidence("material", "Werkstoff", "CONFLICT",
                    "MATERIAL_CONFLICT — Werte nicht gleichgesetzt", 0, EvidenceState.CONFLICT))
            } else if (material.isNotBlank()) {
                val source = report.materials.firstOrNull()?.provenance ?: "STEP"
                add(GeometryEvidence("material", "Werkstoff", material, source, 70,
                    EvidenceState.DETECTED))
            } else {
                add(GeometryEvidence("material", "Werkstoff", "UNKNOWN",
                    "Kein Werkstoff aus STEP abgeleitet", 0, EvidenceState.UNKNOWN))
            }
            // Exactly one K-factor entry is added, in priority order. A machine rule is listed
            // only when bends exist, an estimate appears as "nicht gemessen" without a number, and
            // any other source adds no entry.
            if (kCalibrated)
                add(GeometryEvidence("k_factor", "K-Faktor", fmt(report.kFactor),
                    "Gemessen aus der Abwicklung der Begleit-DXF", 90, EvidenceState.DETECTED))
            else if (report.kSource == "MACHINE_RULE" && report.bends.isNotEmpty())
                add(GeometryEvidence("k_factor", "K-Faktor", fmt(report.kFactor),
                    "Betriebsregel; nicht aus der Datei gemessen. Die Abwicklung ist damit gerechnet.",
                    60, EvidenceState.CALCULATED))
            // An estimated K-factor is not shown as a value.
            else if (report.kSource == "DEFAULT_ESTIMATE" || report.kSource == "GEOMETRY")
                add(GeometryEvidence("k_factor", "K-Faktor", "nicht gemessen",
                    "Keine passende Abwicklung. Ein Schätzwert wird nicht eingesetzt.",
                    0, EvidenceState.UNKNOWN))
            report.conflicts.forEachIndexed { index, detail ->
                add(GeometryEvidence("conflict_$index", "Konflikt", detail, "FlatPattern", 0,
                    EvidenceState.CONFLICT))
            }
            // A report without alignment adds no entry. Only ALIGNED gets confidence 90; every
            // other value gets 40.
            report.alignment?.let { alignment ->
                val state = when (alignment) {
                    "ALIGNED" -> EvidenceState.DETECTED
                    "ALIGNMENT_AMBIGUOUS" -> EvidenceState.UNKNOWN
                    "UNIT_CONFLICT" -> EvidenceState.CONFLICT
                    "MATERIAL_CONFLICT" -> EvidenceState.CONFLICT
                    else -> EvidenceState.UNKNOWN
                }
                add(GeometryEvidence("alignment", "CrossFormat-Ausrichtung", alignment,
                    "CAD-5 Alignment", if (alignment == "ALIGNED") 90 else 40, state))
            }
        }

        // Raw bends were merged into fewer logical bends without any recorded raw bend ids.
        val mergedWithoutPairEvidence =
            (report.raw.optInt("rawBends")) > report.bends.size &&
                    report.bends.all { it.sourceRawBendIds.isEmpty() }

        // Bend numbers start at 1. The merge flag is the same for every bend because it describes
        // the whole report.
        val detectedBends = report.bends.mapIndexed { index, bend ->
            val confidence = percentOf(bend.lengthConfidence)
            BendRecords.normalize(DetectedBend(
                index + 1,
                bend.innerRadius,
                bend.bendRotationAngle,
                confidence,
                bend.type,
                bend.length,
                bend.lengthSource,
                bend.flangeExtent,
                bend.intervals.size,
                bend.outerRadius,
                includedInsideAngleDegrees = bend.includedInsideAngle,
                bendRotationAngleDegrees = bend.bendRotationAngle,
                resolutionEvidence = bend.evidence,
            )).let { base ->
                BendEvidence.attach(
                    base = base,
                    bendId = bend.id,
                    axis = bend.axis,
                    origin = bend.origin,
                    flangeA = bend.flangeA,
                    flangeB = bend.flangeB,
                    sourceRawBendIds = bend.sourceRawBendIds,
                    deduplicationReason = bend.deduplicationReason,
                    bendAllowance = bend.bendAllowance,
                    bendDeduction = bend.bendDeduction,
                    kFactor = bend.kFactor,
                    kSource = if (report.raw.optJSONObject("flat")
                            ?.optBoolean("kCalibratedFromDxf") == true) "MEASURED" else report.kSource,
                    directionSign = bend.directionSign,
                    thicknessMillimeters = report.thickness,
                    mergedWithoutPairEvidence = mergedWithoutPairEvidence,
                )
            }
        }.let(BendGeometry::assignIdentities)

        val questions = buildList {
            if (report.thickness <= 0.0)
                add(ClarificationQuestion("thickness", "Welche Blechdicke gilt?",
                    "Dicke aus dem Core unbekannt (UNKNOWN)."))
            if (report.materialConflict)
                add(ClarificationQuestion("material", "Welcher Werkstoff ist verbindlich?",
                    "MATERIAL_CONFLICT zwischen Quellen."))
            // A single bend with an unknown length source is enough to ask for the bend line
            // length.
            if (report.bends.any { it.lengthSource == "UNKNOWN" })
                add(ClarificationQuestion("bendLength", "Wie lang ist die Biegelinie?",
                    "Biegelänge topologisch unklar (UNKNOWN), nicht aus BODY_EXTENT übernommen."))
            if (noOneContour(report))
                add(ClarificationQuestion(
                    "flatPattern",
                    "Wie soll das Teil abgewickelt werden?",
                    "Die Abwicklung ergibt keine zusammenhängende Kontur. Dafür gibt es keine Zuschnittmaße.",
                ))
        }

        // A hypothesis needs at least one bend and a positive thickness. A missing radius or angle
        // is filled with 0.0.
        val hyp = if (report.bends.isNotEmpty() && report.thickness > 0) listOf(
            GeometryHypothesis(
                "CAD-CORE",
                "SelnoTraCADCore (${report.topology})",
                report.thickness,
                radii.firstOrNull() ?: 0.0,
                angles.firstOrNull() ?: 0.0,
                report.bends.size,
                confidenceOf(report.geometryConfidence),
                "OCCT B-Rep · ${report.importStatus} · BendLength $primarySource",
            ),
        ) else emptyList()

        val circles = report.holes.map {
            GeometryCircle(it.x, it.y, it.diameter / 2.0, "HOLE")
        }
        val flat = report.raw.optJSONObject("flat")
        val blockSummary = FlatPatternDxfExporter.coreFlatBlankBlock(report.raw)
        val flatUnusable = report.flatStatus == "UNSUPPORTED_TOPOLOGY" || report.flatStatus == "INVALID_GEOMETRY"
        // Without one connected contour, no flat segments are passed on, so no cut dimensions can
        // be drawn from them.
        val coreFlat = if (noOneContour(report)) emptyList()
        else FlatPatternDxfExporter.segmentsFromCoreFlat(flat)
        val coreBendLines = BendGeometry.coupleFlat(
            detectedBends,
            FlatPatternDxfExporter.flatBendLinesFromCore(flat),
        )
        // Sorted ascending, so the largest extent becomes X and the smallest becomes Z, whatever
        // the body axes were.
        val dims = listOf(report.bodyX, report.bodyY, report.bodyZ).sorted()
        // A closed sheet structure is checked first and caps confidence at 55 even for an ok
        // report. With bends present, confidence is at least 60.
        val conf = when {
            report.flatStatus == "CLOSED_SHEET_STRUCTURE" -> 55
            report.ok && report.bends.isNotEmpty() -> maxOf(60, confidenceOf(report.geometryConfidence))
            report.ok -> 50
            else -> 20
        }
        val message = buildString {
            append("SelnoTraCADCore · ${report.importStatus}")
            append(" · ${report.bends.size} Biegung(en)")
            append(" · Kontakt ${fmt(bendContact)} mm ($primarySource)")
            append(" · Flat ${fmt(report.flatLong)}×${fmt(report.flatShort)} mm (${report.flatStatus})")
            append(" · BODY_EXTENT ${fmt(report.bodyZ)} mm Z getrennt")
            if (report.warnings.isNotEmpty()) append(" · ${report.warnings.size} Hinweis(e)")
            // The array is read twice; the count is appended only when it is non-empty.
            if ((report.raw.optJSONArray("cornerSeams")?.length() ?: 0) > 0)
                append(" · ${report.raw.optJSONArray("cornerSeams").length()} Eckstoß/Eckstöße")
            if (noOneContour(report)) append(" · Abwicklung: keine zusammenhängende Kontur")
            if (blockSummary.isNotBlank()) append(" · $blockSummary")
        }
        val blankLengthMm = report.blankCutLengthMm
        val blankAreaMm2 = report.blankAreaMm2
        // Only a flat built from a non-estimated status, a non-estimated and non-rule K-factor and
        // consistent units counts as exact. Anything else is reported as ESTIMATED with zero
        // unfolded size.
        val visualUsableFlat = report.flatStatus != "ESTIMATED" &&
                report.kSource != "DEFAULT_ESTIMATE" &&
                report.kSource != "MACHINE_RULE" && report.alignment != "UNIT_CONFLICT"
        val unfoldedLabel = when {
            // An unusable topology gets an empty label rather than ESTIMATED, and its unfolded
            // size is 0.0 through the checks below.
            flatUnusable -> ""
            visualUsableFlat -> ""
            else -> "ESTIMATED"
        }
        val unfoldedLengthMm = if (!flatUnusable && visualUsableFlat) report.flatLong else 0.0
        val unfoldedWidthMm = if (!flatUnusable && visualUsableFlat) report.flatShort else 0.0
        // The blank envelope does not depend on K-factor quality. It only needs a usable status
        // and both flat extents above zero.
        val blankEnvelopeLengthMm = if (!flatUnusable && report.flatLong > 0 && report.flatShort > 0)
            report.flatLong else 0.0
        val blankEnvelopeWidthMm = if (!flatUnusable && report.flatLong > 0 && report.flatShort > 0)
            report.flatShort else 0.0
        val flatStatus = if (!flatUnusable && report.flatLong > 0 && report.flatShort > 0) report.flatStatus
        else ""
        // The contour area is kept only if it fits inside the flat extent.
        val developedAreaMm2 = if (!flatUnusable && blockSummary.isBlank() &&
            report.flatLong > 0 && report.flatShort > 0)
            // A 0.1 % margin allows for rounding. With a 200 × 100 flat extent, areas up to 20020
            // mm² are kept and anything larger becomes 0.0.
            FlatPatternDxfExporter.contourAreaFromCoreFlat(flat).takeIf {
                it > 0 && it <= report.flatLong * report.flatShort * 1.001
            } ?: 0.0 else 0.0
        // Size fields come from the sorted extents, while the body size fields keep the original
        // X, Y and Z order.
        return GeometryAnalysis(
            sourceFormat = "STEP",
            sizeXMillimeters = dims.getOrElse(2) { 0.0 },
            sizeYMillimeters = dims.getOrElse(1) { 0.0 },
            sizeZMillimeters = dims.getOrElse(0) { 0.0 },
            faceCount = report.raw.optInt("logicalFlanges"),
            edgeCount = report.holes.size,
            bendCount = report.bends.size,
            sheetMetalCandidate = report.ok || report.bends.isNotEmpty() ||
                    report.importStatus.startsWith("IMPORT_"),
            summary = message,
            flatBlankLengthMillimeters = blankLengthMm,
            flatBlankAreaSquareMillimeters = blankAreaMm2,
            flatSegments = coreFlat,
            circles = circles,
            bendLineCount = 0,
            intersectionCount = report.raw.optInt("logicalFlanges"),
            bendRadiiMillimeters = radii,
            thicknessMillimeters = report.thickness,
            openingAnglesDegrees = angles,
            confidence = conf,
            inputSupportEvidence = detectedBends,
            resolutionEvidence = evidence,
            clarificationQuestions = questions,
            hypotheses = hyp,
            flangeLengthsMillimeters = report.flangeLengths,
            holeGroupSummary = holes,
            flatPatternDiagnostic = "",
            bendContactLengthMillimeters =
                if (primarySource == "UNKNOWN") 0.0 else bendContact,
            materialText = material,
            thicknessLabel = "BODY_EXTENT≠BEND_CONTACT≠FLAT_PATTERN_EXTENT",
            viewerFlanges = orientForViewer(report),
            viewerFoldLines = foldLinesForViewer(report),
            viewerAxes = viewerAxes(report) ?: emptyList(),
            unfoldedLengthMillimeters = unfoldedLengthMm,
            unfoldedWidthMillimeters = unfoldedWidthMm,
            unfoldedStatusLabel = unfoldedLabel,
            blankEnvelopeLengthMillimeters = blankEnvelopeLengthMm,
            blankEnvelopeWidthMillimeters = blankEnvelopeWidthMm,
            flatPatternStatus = flatStatus,
            developedAreaSquareMillimeters = developedAreaMm2,
            kFactorLabel =
                when {
                    // The first matching branch wins, so a calibrated K-factor is labelled
                    // MEASURED whatever kSource says.
                    kCalibrated -> "MEASURED"
                    report.kSource == "DEFAULT_ESTIMATE" -> "DEFAULT_ESTIMATE"
                    // A rule value equal to KFactorRule.STANDARD within 1e-9 is labelled as the
                    // standard. Any other rule value counts as user-confirmed.
                    report.kSource == "MACHINE_RULE" ->
                        if (abs(report.kFactor - KFactorRule.STANDARD) < 1e-9)
                            "STANDARD_RT1" else "USER_CONFIRMED"
                    report.kSource == "GEOMETRY" -> "GEOMETRY_DERIVED_ESTIMATE"
                    report.kSource.isNotBlank() -> report.kSource
                    else -> ""
                },
            measuredKFactor = if (report.raw.optJSONObject("flat")
                    ?.optBoolean("kCalibratedFromDxf") == true) report.kFactor else Double.NaN,
            bendContactDerivedKFactor =
                if (report.bends.isNotEmpty() && report.kFactor.isFinite()) report.kFactor
                else Double.NaN,
            bodySizeXMillimeters = report.bodyX,
            bodySizeYMillimeters = report.bodyY,
            bodySizeZMillimeters = report.bodyZ,
            slotGroupSummary = slots,
            cutoutSummary = cutouts,
            logicalBendGroupCount = report.bends.size,
            modelFeatures = modelFeatures(report.raw),
            flatBendLines = coreBendLines,
            facePairGapSummary = blockSummary,
            coreEstimatedFlatSegments = coreFlat,
        )
    }

}
