/*
 * Turns a quote draft, a geometry analysis or the CAD core's flat JSON into flat-blank DXF text,
 * and checks holes and notches against the blank and its bend lines. buildBest picks a source:
 * buildFromGeometry for analysed segments and circles, buildFromDraftContours for a draft outline,
 * and build for a rectangle from the draft's dimensions. Each builder appends LINE, CIRCLE and ARC
 * entities to one StringBuilder through line, circle and arc. wrapDxf then adds the header, an
 * optional status comment and the file end. previewAnalysis builds a display-only GeometryAnalysis
 * from the same inputs. The core JSON helpers turn the core's contours and bend lines into
 * segments, bend lines, a net area or a blocking message.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.BendDevelopmentCalculator
import com.selnotra.app.domain.FlatBendLine
import com.selnotra.app.domain.FoldedProfileChecker
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.GeometryCircle
import com.selnotra.app.domain.GeometrySegment
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.QuotePipeline
import com.selnotra.app.domain.requiresSeparateStepDxfReview
import com.selnotra.app.domain.stepDxfBasisConfirmationKey
import org.json.JSONObject
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.round
import kotlin.math.sin

object FlatPatternDxfExporter {
    /**
     * Parsed hole centre and diameter, used only inside analyzeFeatures.
     */
    private data class Hole(val x: Double, val y: Double, val diameter: Double)
    /**
     * x and y are the lower-left corner; width and height extend towards +x and +y, which is how
     * the containment and clearance checks read them.
     */
    private data class Notch(val x: Double, val y: Double, val width: Double, val height: Double)

    /**
     * coreFlatBlankBlock returns an empty string only when the core's coreFixes array contains
     * every entry of this set; if any entry is missing, it returns the blocking message.
     */
    val REQUIRED_FLAT_BLANK_FIXES: Set<String> = setOf(
        "FLAT_BLANK_EDGE_ORIENTATION",
        "FLAT_BLANK_THROUGH_FEATURES",
    )

    /**
     * valid covers blank size, notch parsing and containment; bendSafe is valid and
     * bendClearanceSafe together. message names only the first failing check, in the order of the
     * when in analyzeFeatures.
     */
    data class FeatureSummary(
        val valid: Boolean,
        val bendSafe: Boolean,
        // Nur der Abstandsteil von bendSafe: Bohrungen und Ausklinkungen gegen die
        // Biegelinien, ohne die Gültigkeit der Abwicklung.
        val bendClearanceSafe: Boolean,
        val holeCount: Int,
        val notchCount: Int,
        val message: String,
    )

    /**
     * Sizes the blank, parses holes and notches, checks that they lie inside it, and then checks
     * their distance from each bend line. Unparsable numbers become 0 instead of throwing, so a
     * bad blank size shows up as valid = false.
     */
    fun analyzeFeatures(draft: QuoteDraft): FeatureSummary {
        val chain = BendDevelopmentCalculator.calculateChain(draft)
        /**
         * For an unconfirmed separate DXF, or a draft that needs separate STEP/DXF review, the
         * blank size comes from the measured flat fields and not from the bend chain.
         */
        val separateStepDxf =
            draft.flatExtentSource == "SEPARATE_DXF_UNCONFIRMED" ||
            requiresSeparateStepDxfReview(draft)
        /**
         * Decimal commas are accepted. The chain length is used only if the chain is valid and
         * longer than 1 mm, otherwise the geometry width; for example, an invalid chain with
         * geometryWidthMm "120,5" gives 120.5.
         */
        val blankLength = (
            if (separateStepDxf) draft.measuredFlatLengthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
            else if (chain.valid && chain.flatLengthMm > 1.0) chain.flatLengthMm
            else draft.geometryWidthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        )
        /**
         * The width falls back from bendLengthMm to geometryHeightMm and then to 0, and 0 makes
         * valid false.
         */
        val blankWidth = (
            if (separateStepDxf) draft.measuredFlatWidthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
            else draft.bendLengthMm.replace(',', '.').toDoubleOrNull()
                ?: draft.geometryHeightMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        )
        /**
         * Each entry from UnfoldFeatures.holes is read as x, y and diameter at indices 0, 1 and 2.
         */
        val holes = UnfoldFeatures.holes(draft).map { Hole(it[0], it[1], it[2]) }
        val notches = parseGroups(draft.notchSpecifications, 4).map { Notch(it[0], it[1], it[2], it[3]) }
        /**
         * Checks that every non-blank '|' group parsed into four numbers; for example,
         * "5;5;10|2;2;4;4" yields one notch against two groups, so this is false and the message
         * reports incomplete input.
         */
        val parsedAllNotches =
            draft.notchSpecifications.isBlank() ||
            notches.size == draft.notchSpecifications.split('|').count { it.isNotBlank() }
        /**
         * Holes may stick out past the blank edge by half their diameter plus 8 mm; for a 10 mm
         * hole the tolerance is 13, so a centre at x = -5 (left edge -10) still passes. A
         * non-positive diameter always fails.
         */
        val holesInside = holes.all { hole ->
            val edgeTolerance = maxOf(hole.diameter / 2.0 + 8.0, 8.0)
            hole.diameter > 0 &&
                hole.x - hole.diameter / 2 >= -edgeTolerance &&
                hole.x + hole.diameter / 2 <= blankLength + edgeTolerance &&
                hole.y - hole.diameter / 2 >= -edgeTolerance &&
                hole.y + hole.diameter / 2 <= blankWidth + edgeTolerance
        }
        /**
         * Notches get only 0.5 mm of edge tolerance and need positive width and height.
         */
        val notchesInside = notches.all { it.width > 0 && it.height > 0 && it.x >= -0.5 && it.y >= -0.5 && it.x + it.width <= blankLength + 0.5 && it.y + it.height <= blankWidth + 0.5 }
        val valid = blankLength > 0 && blankWidth > 0 && parsedAllNotches && holesInside && notchesInside
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val bendRadius = draft.bendRadiusMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        /**
         * Required gap beyond the hole radius or notch edge: bend radius plus twice the thickness,
         * for example 2 + 2·1.5 = 5 mm.
         */
        val clearance = bendRadius + thickness * 2
        val deductions = BendDevelopmentCalculator.bendDeductions(draft)
        /**
         * Prefers the calculator's per-bend deductions; without them, the local bendPositions
         * spaces detectedBendLines lines using one uniform deduction.
         */
        val bendPositions = deductions?.let {
            BendDevelopmentCalculator.bendLinePositions(chain.lengthsMm, it)
        } ?: bendPositions(chain.lengthsMm, draft.detectedBendLines, BendDevelopmentCalculator.calculate(draft).bendDeductionMm)
        /**
         * Example: hole Ø6 at x = 50, bend at x = 55, clearance 5 gives |50 − 55| = 5 < 3 + 5, so
         * it is unsafe. Without bend positions this is always true.
         */
        val holesSafe =
            holes.all { hole -> bendPositions.all { kotlin.math.abs(hole.x - it) >= hole.diameter / 2 + clearance } }
        /**
         * Each bend line must lie at least clearance before the notch's left edge or at least
         * clearance after its right edge.
         */
        val notchesSafe =
            notches.all { notch ->
                bendPositions.all { x ->
                    x <= notch.x - clearance || x >= notch.x + notch.width + clearance
                }
            }
        val bendClearanceSafe = holesSafe && notchesSafe
        val bendSafe = valid && bendClearanceSafe
        /**
         * Only the first matching case is reported, so one input with several problems shows only
         * the highest one in this list.
         */
        val message = when {
            !parsedAllNotches -> "Eingabeformat ist unvollständig"
            !holesInside -> "Mindestens eine Bohrung liegt außerhalb der Abwicklung"
            // Bohrungsangaben vorhanden, aber keine zuordenbar: nicht blockieren, die Prüfung
            // läuft ohne Bohrungszuordnung weiter.
            draft.holeSpecifications.isNotBlank() && holes.isEmpty() ->
                "Bohrungen sind erkannt, liegen aber nicht in der Abwicklung — Prüfung geht weiter ohne Zuordnung"
            !notchesInside -> "Mindestens eine Ausklinkung liegt außerhalb der Abwicklung"
            !holesSafe -> "Mindestens eine Bohrung liegt zu nah an einer Biegelinie"
            !notchesSafe -> "Mindestens eine Ausklinkung liegt zu nah an einer Biegelinie"
            else -> {
                // The countersink diameter and angle are appended only when CountersinkSpec.of
                // returns a value.
                val sink = CountersinkSpec.of(draft)
                val sinkNote = sink?.let { " · Versenkung Ø${"%.1f".format(it.outerDiaMm)} ${"%.0f".format(it.angleDeg)}°" } ?: ""
                "${holes.size} Bohrung(en) · ${notches.size} Ausklinkung(en)$sinkNote"
            }
        }
        return FeatureSummary(valid, bendSafe, bendClearanceSafe, holes.size, notches.size, message)
    }

    /**
     * Returns the DXF text, or null when no blank may or can be generated from this source. The
     * checks run in order, and each STEP refusal stops before any fallback.
     */
    fun buildBest(draft: QuoteDraft, analysis: GeometryAnalysis?): String? {
        // PDF-Quellen: Zuschnitt aus der Draft-Kontur, sonst aus den Grundmaßen.
        val pdfSource = analysis?.format.equals("PDF", ignoreCase = true)
        if (pdfSource) {
            return buildFromDraftContours(draft) ?: build(draft)
        }
        // A non-blank flatExportBlock on the analysis always suppresses generation, whatever the
        // format.
        if (analysis != null && analysis.flatExportBlock.isNotBlank()) return null
        if (analysis != null && analysis.format.equals("STEP", ignoreCase = true)) {
            val measuredFlatExtent = analysis.flatExtentSource in setOf(
                "MEASURED_FLAT_EXTENT",
                "MEASURED_FLAT_EXTENT_UNIT_UNCONFIRMED",
                "SEPARATE_DXF_UNCONFIRMED",
            )
            // Without a measured or separate flat extent, a STEP with inferred slots or cutouts is
            // refused, because the draft builders could not reproduce those cuts.
            val canUseSeparateDraftExport = measuredFlatExtent || (
                analysis.inferredSlotSpecifications.isBlank() &&
                analysis.inferredCutoutSpecifications.isBlank()
            )
            if (!canUseSeparateDraftExport) return null
        }
        // An estimated STEP flat with bends whose cut segments form more than one connected group
        // is refused.
        if (analysis != null && analysis.format.equals("STEP", ignoreCase = true) &&
            analysis.flatExtentSource.equals("ESTIMATED", ignoreCase = true) &&
            analysis.bendLines > 0 && hasDisconnectedCutContours(analysis.segments)
        ) return null
        // Ein sich selbst kreuzender Umriss ist keine fertigbare Kontur.
        if (analysis != null && analysis.format.equals("STEP", ignoreCase = true) &&
            hasSelfCrossingCutContour(analysis.segments)
        ) return null
        // Analysed geometry wins when it yields anything; only a null result falls back to the
        // draft outline and then to the rectangle builder.
        if (analysis != null) buildFromGeometry(analysis)?.let { return it }
        return buildFromDraftContours(draft) ?: build(draft)
    }

    /**
     * Only real cut edges count: CUT layer, not bend or engraving, finite coordinates and longer
     * than 0.05 mm. Crossings with bend or engraving lines are therefore ignored.
     */
    internal fun hasSelfCrossingCutContour(segments: List<GeometrySegment>): Boolean =
        anyProperCrossing(
            segments.filter {
                !it.bendLine && !it.engrave && it.layer.equals("CUT", ignoreCase = true) &&
                    listOf(it.x1, it.y1, it.x2, it.y2).all { value -> value.isFinite() } &&
                    hypot(it.x2 - it.x1, it.y2 - it.y1) > 0.05
            }.map { doubleArrayOf(it.x1, it.y1, it.x2, it.y2) },
        )

    /**
     * The last point connects back to the first through the modulo index, so the closing edge is
     * tested too.
     */
    private fun loopCrossesItself(loop: List<Pair<Double, Double>>): Boolean =
        anyProperCrossing(
            loop.indices.map { k ->
                val a = loop[k]
                val b = loop[(k + 1) % loop.size]
                doubleArrayOf(a.first, a.second, b.first, b.second)
            },
        )

    // Echte Kreuzung: die Endpunkte jedes Segments liegen strikt auf verschiedenen Seiten des anderen.
    private fun anyProperCrossing(segments: List<DoubleArray>): Boolean {
        // Cross product of the segment direction and the vector to the point: its sign tells which
        // side of the infinite line the point lies on, and 0 means on the line.
        fun side(s: DoubleArray, px: Double, py: Double): Double =
            (s[2] - s[0]) * (py - s[1]) - (s[3] - s[1]) * (px - s[0])
        // Both values must clear 1e-9 with opposite signs, so shared endpoints, touching and
        // collinear overlap never count as a crossing. This is why adjacent edges of a loop are
        // not reported.
        fun opposite(a: Double, b: Double): Boolean =
            a > 1e-9 && b < -1e-9 || a < -1e-9 && b > 1e-9
        // Compares every pair once, which is quadratic in the number of segments.
        for (i in segments.indices) {
            val s = segments[i]
            for (j in i + 1 until segments.size) {
                val t = segments[j]
                if (opposite(side(t, s[0], s[1]), side(t, s[2], s[3])) &&
                    opposite(side(s, t[0], t[1]), side(s, t[2], t[3]))
                ) return true
            }
        }
        return false
    }

    // Union-Find über die auf 1/1000 mm gerundeten Endpunkte der Schnittsegmente.
    private fun hasDisconnectedCutContours(segments: List<GeometrySegment>): Boolean {
        // Uses the same cut-segment filter as hasSelfCrossingCutContour, so bend, engraving and
        // degenerate segments never link or split contours.
        val cuts = segments.filter {
            !it.bendLine && !it.engrave && it.layer.equals("CUT", ignoreCase = true) &&
                listOf(it.x1, it.y1, it.x2, it.y2).all { value -> value.isFinite() } &&
                hypot(it.x2 - it.x1, it.y2 - it.y1) > 0.05
        }
        if (cuts.isEmpty()) return false
        // parents holds one entry per distinct rounded point, indexed by the id that pointId hands
        // out.
        val parents = mutableListOf<Int>()
        val pointIds = LinkedHashMap<Pair<Long, Long>, Int>()
        fun root(index: Int): Int {
            var current = index
            while (parents[current] != current) {
                // Path halving: each visited node is pointed at its grandparent, which shortens
                // later lookups.
                parents[current] = parents[parents[current]]
                current = parents[current]
            }
            return current
        }
        fun pointId(x: Double, y: Double): Int {
            // Endpoints closer than about 0.0005 mm merge; for example, 10.0004 and 10.0001 both
            // round to key 10000.
            val key = round(x * 1000.0).toLong() to round(y * 1000.0).toLong()
            return pointIds.getOrPut(key) {
                parents.add(parents.size)
                parents.lastIndex
            }
        }
        cuts.forEach { segment ->
            val a = pointId(segment.x1, segment.y1)
            val b = pointId(segment.x2, segment.y2)
            val ra = root(a)
            val rb = root(b)
            // Joins the two endpoints' groups, so every chain of touching segments ends up with a
            // single root.
            if (ra != rb) parents[rb] = ra
        }
        // Two separate closed loops, such as an outline and a hole, already give two roots and so
        // count as disconnected.
        return pointIds.values.map { root(it) }.distinct().size > 1
    }

    /**
     * Builds the geometry shown in the preview, or null when there is nothing valid to show.
     * Imported DXF/DWG geometry is kept as is, STEP geometry is re-wrapped as DXF, and any other
     * format is drawn from the draft.
     */
    fun previewAnalysis(draft: QuoteDraft, analysis: GeometryAnalysis?): GeometryAnalysis? {
        if (QuotePipeline.dwgWithoutGeometry(draft)) return null
        val format = analysis?.format ?: ""
        if ((format.equals("DXF", ignoreCase = true) || format.equals("DWG", ignoreCase = true)) &&
            analysis != null &&
            (analysis.segments.isNotEmpty() || analysis.circles.isNotEmpty())
        ) {
            // Only the message changes; segments and circles of an imported drawing stay
            // untouched.
            return analysis.copy(message = drawingSourceMessage(draft, analysis))
        }
        if (format.equals("STEP", ignoreCase = true)) {
            val unsupportedStepFlat = (analysis?.message ?: "").let {
                it.contains("UNSUPPORTED_TOPOLOGY", ignoreCase = true) ||
                    it.contains("INVALID_GEOMETRY", ignoreCase = true)
            }
            val separateDxf = analysis?.flatExtentSource == "SEPARATE_DXF_UNCONFIRMED" ||
                draft.flatExtentSource == "SEPARATE_DXF_UNCONFIRMED" ||
                requiresSeparateStepDxfReview(draft)
            // Unsupported or invalid STEP topology hides the preview unless the flat comes from a
            // separate DXF.
            if (unsupportedStepFlat && !separateDxf) return null
            val closedSheet = (analysis?.evidence ?: emptyList()).any { it.source.contains("CLOSED_SHEET_STRUCTURE") } ||
                (analysis?.message ?: "").contains("CLOSED_SHEET_STRUCTURE")
            // Closed sheet structures, a flat-export block and self-crossing cut contours each
            // hide the preview.
            if (closedSheet) return null
            if ((analysis?.flatExportBlock ?: "").isNotBlank()) return null
            val placed = analysis?.circles ?: emptyList()
            val drawn = analysis?.segments ?: emptyList()
            if (hasSelfCrossingCutContour(drawn)) return null
            // This guard keeps xs and ys non-empty, so the max() and min() calls below cannot
            // throw.
            if (placed.isEmpty() && drawn.isEmpty()) return null
            // The bounding box spans circle extents (centre ± radius) and all segment endpoints,
            // bend lines included.
            val xs = placed.flatMap { listOf(it.centerX - it.radius, it.centerX + it.radius) } +
                drawn.flatMap { listOf(it.x1, it.x2) }
            val ys = placed.flatMap { listOf(it.centerY - it.radius, it.centerY + it.radius) } +
                drawn.flatMap { listOf(it.y1, it.y2) }
            val bends = drawn.count { it.bendLine }
            val importedDxfGeometry = analysis?.flatExtentSource == "MEASURED_FLAT_EXTENT" ||
                analysis?.flatExtentSource == "MEASURED_FLAT_EXTENT_UNIT_UNCONFIRMED"
            // The message depends on the source: a separate or measured DXF goes through
            // drawingSourceMessage; otherwise it depends on whether any non-bend outline exists
            // and whether the k-factor was measured.
            val message = if (!separateDxf && !importedDxfGeometry) {
                if (drawn.any { !it.bendLine }) {
                    if (analysis?.kFactorSource == "MEASURED") "Abwicklung aus STEP und DXF. Der k-Faktor ist gemessen."
                    else "Abwicklung aus der STEP. Der k-Faktor ist nicht gemessen."
                } else {
                    "Abwicklung · Bohrungen aus der STEP. Der Platinenumriss fehlt."
                }
            } else {
                drawingSourceMessage(draft, analysis!!)
            }
            return GeometryAnalysis(
                "DXF",
                (xs.max() - xs.min()).coerceAtLeast(0.0),
                (ys.max() - ys.min()).coerceAtLeast(0.0),
                if (drawn.any { !it.bendLine }) 1 else 0,
                placed.size,
                bends,
                true,
                message,
                segments = drawn,
                circles = placed + (analysis?.let { markRings(placed, it) } ?: emptyList()),
            )
        }
        // Any other format, or no analysis: the geometry is drawn from the draft outline, or else
        // from a width × height rectangle.
        val fromContour = UnfoldFlanges.parse(draft.outerContourPolyline)
        // A positive draft value wins; the analysis size is used only if the analysis is not an
        // unsupported DWG.
        val w = draft.geometryWidthMm.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
            ?: analysis?.takeUnless { it.format.equals("DWG", ignoreCase = true) && !it.supported }
                ?.widthMm?.takeIf { it > 0 }
        val h = draft.geometryHeightMm.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
            ?: draft.bendLengthMm.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }
            ?: analysis?.takeUnless { it.format.equals("DWG", ignoreCase = true) && !it.supported }
                ?.heightMm?.takeIf { it > 0 }
        val circles = UnfoldFeatures.holes(draft).map { GeometryCircle(it[0], it[1], it[2] / 2.0) }
        val segments = mutableListOf<GeometrySegment>()
        // A draft outline with at least three points replaces the rectangle entirely.
        if (fromContour.size >= 3) {
            segments += loopSegments(fromContour)
        } else if (w != null && h != null) {
            segments += listOf(
                GeometrySegment(0.0, 0.0, w, 0.0),
                GeometrySegment(w, 0.0, w, h),
                GeometrySegment(w, h, 0.0, h),
                GeometrySegment(0.0, h, 0.0, 0.0),
            )
        }
        segments += innerFeatureSegments(draft)
        // Returns null only when neither an outline nor inner features nor holes exist.
        if (segments.isEmpty() && circles.isEmpty()) return null
        return GeometryAnalysis(
            "DXF",
            w ?: 0.0,
            h ?: 0.0,
            if (segments.isNotEmpty()) 1 else 0,
            circles.size,
            0,
            true,
            "Erzeugte DXF des Teils",
            segments = segments,
            circles = circles,
        )
    }

    /**
     * Separate-DXF sources report whether the draft has confirmed this basis; other sources
     * describe where the flat came from.
     */
    private fun drawingSourceMessage(draft: QuoteDraft, analysis: GeometryAnalysis): String {
        if (analysis.flatExtentSource == "SEPARATE_DXF_UNCONFIRMED" ||
            draft.flatExtentSource == "SEPARATE_DXF_UNCONFIRMED" ||
            requiresSeparateStepDxfReview(draft)
        ) {
            // Counts as confirmed only when review is required and the draft's confirmed keys
            // contain this draft's confirmation key.
            val confirmed = requiresSeparateStepDxfReview(draft) &&
                draft.confirmedEvidenceKeys.contains(stepDxfBasisConfirmationKey(draft))
            return if (confirmed) "Separate DXF-Datenquelle · als Fertigungsgrundlage fachlich bestätigt"
            else "Separate DXF-Datenquelle · noch nicht als Fertigungsgrundlage bestätigt"
        }
        return if (analysis.format.equals("DXF", ignoreCase = true) || analysis.format.equals("DWG", ignoreCase = true)) {
            "Separat importierte ${analysis.format.uppercase(Locale.ROOT)}-Datenquelle · ${analysis.message}"
        } else {
            when (analysis.flatExtentSource) {
                "MEASURED_FLAT_EXTENT" -> "DXF-Datenquelle · Maße mit STEP abgeglichen"
                "MEASURED_FLAT_EXTENT_UNIT_UNCONFIRMED" -> "DXF-Datenquelle · Einheit noch nicht bestätigt"
                else -> "STEP-Abwicklung · ${analysis.message}"
            }
        }
    }

    /**
     * Returns null only when there are no segments, no circles and no outline of at least three
     * points. Engraving and countersink segments go to GRAVUR, bend lines to BEND, and everything
     * else to CUT.
     */
    fun buildFromGeometry(analysis: GeometryAnalysis): String? {
        val segs = analysis.segments
        val circles = analysis.circles
        val outer = UnfoldFlanges.parse(analysis.inferredOuterContour)
        if (segs.isEmpty() && circles.isEmpty() && outer.size < 3) return null
        val builder = StringBuilder()
        if (segs.isNotEmpty()) {
            segs.forEach { segment ->
                val layer = when {
                    segment.bendLine -> "BEND"
                    segment.engrave || segment.layer.equals("GRAVUR", true) || segment.layer.equals("CSINK", true) -> "GRAVUR"
                    else -> "CUT"
                }
                line(builder, segment.x1, segment.y1, segment.x2, segment.y2, layer)
            }
        } else {
            // The inferred outer outline is drawn only when the analysis has no segments; it is
            // closed when its ends are more than 0.2 mm apart.
            outer.zipWithNext { (x1, y1), (x2, y2) -> line(builder, x1, y1, x2, y2, "CUT") }
            if (outer.size >= 3) {
                val (lx, ly) = outer.last(); val (fx, fy) = outer.first()
                if (hypot(lx - fx, ly - fy) > 0.2) line(builder, lx, ly, fx, fy, "CUT")
            }
        }
        // Circles marked as engraving or countersink go to GRAVUR; all others are cut as HOLES.
        circles.forEach { feature ->
            val marking = feature.engrave || feature.layer.equals("GRAVUR", true) || feature.layer.equals("CSINK", true)
            circle(builder, feature.centerX, feature.centerY, feature.radius, if (marking) "GRAVUR" else "HOLES")
        }
        return wrapDxf(builder.toString(), flatDxfStatusComment(analysis))
    }

    /**
     * Zeichnet den Zuschnitt aus dem Draft-Umriss samt Bohrungen, Markierungen und
     * Innenkonturen. Null, wenn der Umriss weniger als drei Punkte hat.
     */
    fun buildFromDraftContours(draft: QuoteDraft): String? {
        val outer = UnfoldFlanges.parse(draft.outerContourPolyline)
        if (outer.size < 3) return null
        val b = StringBuilder()
        outer.zipWithNext { (x1, y1), (x2, y2) -> line(b, x1, y1, x2, y2, "CUT") }
        val (lx, ly) = outer.last(); val (fx, fy) = outer.first()
        // The closing edge is added only if the outline is not already closed within 0.2 mm, so an
        // explicitly repeated first point does not produce a zero-length line.
        if (hypot(lx - fx, ly - fy) > 0.2) line(b, lx, ly, fx, fy, "CUT")
        // Bohrungen als Kreise auf der HOLES-Lage.
        UnfoldFeatures.holes(draft).forEach { (x, y, dia) -> circle(b, x, y, dia / 2.0, "HOLES") }
        // Marks and inner cuts are drawn after the outline and holes; entity order does not change
        // the geometry.
        appendCountersinkAndEngravingMarks(b, draft)
        appendInnerCuts(b, draft)
        return wrapDxf(b.toString(), flatDxfStatusComment(draft))
    }

    /**
     * Draws a length × width rectangle with straight bend lines across the full width. Returns
     * null on a folding collision, missing or non-positive sizes, or bends without a valid chain
     * or without deductions.
     */
    fun build(draft: QuoteDraft): String? {
        // Kollidiert das gefaltete Profil, gibt es keinen Zuschnitt.
        val foldCheck = FoldedProfileChecker.check(draft)
        if (!foldCheck.collisionFree) return null
        // Ketten-Abwicklung: Länge und Biegelinien folgen der vollen Flanschkette.
        val chain = BendDevelopmentCalculator.calculateChain(draft)
        val bends = draft.detectedBendLines
        // Width means the bend-line length, taken from bendLengthMm, else from geometryHeightMm.
        val width = draft.bendLengthMm.replace(',', '.').toDoubleOrNull()
            ?: draft.geometryHeightMm.replace(',', '.').toDoubleOrNull() ?: return null
        // Die entfaltete Kettenlänge hat Vorrang vor der Geometriebreite.
        val length = when {
            chain.valid && chain.flatLengthMm > 1.0 -> chain.flatLengthMm
            else -> draft.geometryWidthMm.replace(',', '.').toDoubleOrNull() ?: return null
        }
        // With at least one detected bend, an invalid chain blocks output instead of falling back
        // to the geometry width.
        if (width <= 0 || length <= 0 || (bends >= 1 && !chain.valid)) return null
        // Biegelinien aus denselben Biegeabzügen wie die Kettenrechnung.
        val bendPositions = if (bends >= 1) {
            BendDevelopmentCalculator.bendLinePositions(chain.lengthsMm, BendDevelopmentCalculator.bendDeductions(draft)
                ?: return null)
        } else emptyList()
        val builder = StringBuilder()
        // Outline corners run counterclockwise: (0,0), (length,0), (length,width), (0,width).
        line(builder, 0.0, 0.0, length, 0.0, "CUT"); line(builder, length, 0.0, length, width, "CUT")
        line(builder, length, width, 0.0, width, "CUT"); line(builder, 0.0, width, 0.0, 0.0, "CUT")
        // Each bend line gets its own numbered layer, BEND_1, BEND_2 and so on, in the order of
        // the calculated positions.
        bendPositions.forEachIndexed { index, x -> line(builder, x, 0.0, x, width, "BEND_${index + 1}") }
        UnfoldFeatures.holes(draft).forEach { (x, y, dia) -> circle(builder, x, y, dia / 2.0, "HOLES") }
        appendCountersinkAndEngravingMarks(builder, draft)
        appendInnerCuts(builder, draft)
        return wrapDxf(builder.toString(), flatDxfStatusComment(draft))
    }

    // Innenkonturen und nicht abgedeckte Ausklinkungen als Schnitt auf der HOLES-Lage.
    private fun appendInnerCuts(builder: StringBuilder, draft: QuoteDraft) {
        // Inner contours are drawn first; each notch is then drawn as a slot only if no contour
        // already covers it.
        val cutContours = UnfoldFeatures.cutContours(draft)
        cutContours.forEach { contour -> appendLoop(builder, contour, "HOLES") }
        // Fallback: Ausschnitt ohne eigene Innenkontur als Kapsel, ausser eine Kontur
        // deckt ihn schon.
        UnfoldFeatures.notches(draft).forEachIndexed { index, (x, y, width, height) ->
            val hasContour = (cutContours.getOrNull(index)?.size ?: 0) >= 3
            val coveredByLoop = hasContour || cutContours.any { contour ->
                loopOverlapsBox(contour, x, y, width, height) }
            if (!coveredByLoop) langloch(builder, x, y, width, height, "HOLES")
        }
    }

    // Senkungen und gespeicherte Lasermarkierungen auf der grünen GRAVUR-Lage.
    private fun appendCountersinkAndEngravingMarks(builder: StringBuilder, draft: QuoteDraft) {
        // Rings are drawn only if the countersink is more than 0.2 mm wider than its through hole
        // and than each hole; for example, outer 12, through 6.6 and hole 6.5 give a GRAVUR circle
        // of radius 6 at that hole.
        CountersinkSpec.of(draft)?.let { sink ->
            if (sink.outerDiaMm > sink.throughDiaMm + 0.2) {
                UnfoldFeatures.holes(draft).forEach { (x, y, dia) ->
                    if (sink.outerDiaMm > dia + 0.2) {
                        circle(builder, x, y, sink.outerDiaMm / 2.0, "GRAVUR")
                    }
                }
            }
        }
        // Stored marks are groups of x, y and diameter, each drawn as a circle of half that
        // diameter.
        parseGroups(draft.engraveSpecifications, 3).forEach { (x, y, dia) ->
            circle(builder, x, y, dia / 2.0, "GRAVUR")
        }
    }

    /**
     * Senkungs- und Markierungsringe um die platzierten Bohrungen. Bevorzugt aus den
     * Modellmerkmalen, über parentHoleId nach Bohrungsdurchmesser gruppiert; ohne solche
     * Merkmale aus dem Senkungshinweis der Analyse.
     */
    private fun markRings(holes: List<GeometryCircle>, analysis: GeometryAnalysis): List<GeometryCircle> {
        val features = analysis.modelFeatures
        val markers = features.filter {
            it.kind == "LASER_ENGRAVING" || it.kind == "COUNTERSINK" || it.kind == "COUNTERBORE"
        }
        val green = 0xFF22C55E.toInt()
        if (markers.isEmpty()) {
            // Rückfall: Außendurchmesser und Durchgangsbohrung aus dem Senkungshinweis.
            val outer = analysis.inferredCountersinkOuterDiaMm
            // Reads the through diameter from the note, so "Bohrung Ø 6,5" gives 6.5. Holes within
            // 0.6 mm of it get a ring of half the outer diameter.
            val through = Regex("Bohrung\\s*Ø\\s*([0-9]+(?:[.,][0-9]+)?)", RegexOption.IGNORE_CASE)
                .find(analysis.inferredCountersinkNote)?.groupValues?.getOrNull(1)?.replace(',', '.')?.toDoubleOrNull()
            if (outer <= 0 || through == null) return emptyList()
            return holes.filter { !it.engrave && abs(it.radius * 2 - through) < 0.6 }
                .map { GeometryCircle(it.centerX, it.centerY, outer / 2.0, "GRAVUR", green, true) }
        }
        val rings = mutableListOf<GeometryCircle>()
        // Schlüssel: Durchmesser der Bezugsbohrung in 1/20 mm, -1 ohne gültige Bezugsbohrung.
        val groups = markers.groupBy { mark ->
            val parent = features.firstOrNull { it.featureId == mark.parentHoleId }
            if (parent == null) {
                -1
            } else {
                val dia = parent.diameterOrWidth
                if (dia.isFinite() && dia > 0) (dia * 20.0).toInt() else -1
            }
        }
        groups.forEach { (key, group) ->
            if (key < 0) return@forEach
            val dia = key / 20.0
            val matching = holes.filter { !it.engrave && abs(it.radius * 2.0 - dia) < 0.5 }
            // A group is skipped unless exactly as many unengraved holes of that diameter (within
            // 0.5 mm) exist as markers, so rings are never spread over ambiguous holes.
            if (matching.size != group.size) return@forEach
            val majors = group.map { it.majorDiameterMm }.filter { it.isFinite() && it > dia }
            // All majors must agree at 1/20 mm resolution; two different major diameters drop the
            // whole group.
            val major = majors.distinctBy { (it * 20.0).toInt() }.singleOrNull() ?: return@forEach
            matching.forEach { hole ->
                rings += GeometryCircle(hole.centerX, hole.centerY, major / 2.0, "GRAVUR", green, true)
            }
        }
        return rings
    }

    /**
     * Same coverage rule as appendInnerCuts, but it returns preview segments, and uncovered
     * notches become polygon slots instead of arcs.
     */
    private fun innerFeatureSegments(draft: QuoteDraft): List<GeometrySegment> {
        val cutContours = UnfoldFeatures.cutContours(draft)
        val result = mutableListOf<GeometrySegment>()
        cutContours.forEach { result.addAll(loopSegments(it)) }
        UnfoldFeatures.notches(draft).forEachIndexed { index, (x, y, width, height) ->
            val covered = (cutContours.getOrNull(index)?.size ?: 0) >= 3 ||
                cutContours.any { loopOverlapsBox(it, x, y, width, height) }
            if (!covered) result.addAll(loopSegments(stadiumPoints(x, y, width, height)))
        }
        return result
    }

    /**
     * Fewer than two points give no segments. The closing segment is added only when the ends are
     * more than 0.2 mm apart.
     */
    private fun loopSegments(loop: List<Pair<Double, Double>>): List<GeometrySegment> {
        if (loop.size < 2) return emptyList()
        val result = loop.zipWithNext { start, end ->
            GeometrySegment(start.first, start.second, end.first, end.second)
        }.toMutableList()
        val last = loop.last()
        val first = loop.first()
        if (hypot(last.first - first.first, last.second - first.second) > 0.2) {
            result += GeometrySegment(last.first, last.second, first.first, first.second)
        }
        return result
    }

    private fun loopOverlapsBox(
        loop: List<Pair<Double, Double>>,
        x: Double,
        y: Double,
        width: Double,
        height: Double,
    ): Boolean {
        // Compares only the loop's bounding box with the notch box, so a loop close to a notch can
        // count as covering it.
        if (loop.isEmpty() || width <= 0 || height <= 0) return false
        val minX = loop.minOf { it.first }
        val maxX = loop.maxOf { it.first }
        val minY = loop.minOf { it.second }
        val maxY = loop.maxOf { it.second }
        // Strict inequalities mean boxes that only touch at an edge do not overlap.
        return minX < x + width && maxX > x && minY < y + height && maxY > y
    }

    // Kapsel-Polygon einer Ausklinkung; fast quadratische Ausklinkungen werden zum Kreis.
    private fun stadiumPoints(x: Double, y: Double, width: Double, height: Double): List<Pair<Double, Double>> {
        // Example: 20 × 6 gives radius 3. It is not nearly square (20 > 6.4), so caps are centred
        // at x+3 and x+17 and each half circle gets 9 points, 18 in all.
        val radius = minOf(width, height) / 2.0
        if (radius < 0.2) return emptyList()
        // Sizes within 0.4 mm of each other, such as 6 × 6.3, become a 16-point circle whose
        // radius is half the smaller side.
        if (maxOf(width, height) <= minOf(width, height) + 0.4) {
            return (0 until 16).map { i ->
                val a = i * PI * 2.0 / 16.0
                (x + width / 2 + cos(a) * radius) to (y + height / 2 + sin(a) * radius)
            }
        }
        val steps = 8
        return if (width >= height) {
            val cy = y + radius; val lx = x + radius; val rx = x + width - radius
            (0..steps).map { i -> val a = -PI / 2.0 + PI * i / steps; Pair(rx + radius * cos(a), cy + radius * sin(a)) } +
                (0..steps).map { i -> val a = PI / 2.0 + PI * i / steps; Pair(lx + radius * cos(a), cy + radius * sin(a)) }
        } else {
            val by = y + radius; val ty = y + height - radius; val cx = x + radius
            (0..steps).map { i -> val a = 0.0 + PI * i / steps; Pair(cx + radius * cos(a), ty + radius * sin(a)) } +
                (0..steps).map { i -> val a = PI + PI * i / steps; Pair(cx + radius * cos(a), by + radius * sin(a)) }
        }
    }

    /**
     * Same closing rule as loopSegments, but it writes DXF lines on the given layer.
     */
    private fun appendLoop(builder: StringBuilder, loop: List<Pair<Double, Double>>, layer: String) {
        if (loop.size < 2) return
        loop.zipWithNext { start, end -> line(builder, start.first, start.second, end.first, end.second, layer) }
        val last = loop.last(); val first = loop.first()
        if (hypot(last.first - first.first, last.second - first.second) > 0.2) {
            line(builder, last.first, last.second, first.first, first.second, layer)
        }
    }

    /**
     * Draws the same slot as stadiumPoints with true arcs. DXF arcs run counterclockwise from
     * start to end angle, so 270→90 is the right cap and 90→270 the left cap. Slots narrower than
     * 0.4 mm are skipped.
     */
    private fun langloch(builder: StringBuilder, x: Double, y: Double, width: Double, height: Double, layer: String) {
        val radius = minOf(width, height) / 2.0
        if (radius < 0.2) return
        if (maxOf(width, height) <= minOf(width, height) + 0.4) {
            circle(builder, x + width / 2.0, y + height / 2.0, radius, layer)
        } else if (width >= height) {
            val cy = y + radius
            line(builder, x + radius, y + height, x + width - radius, y + height, layer)
            line(builder, x + width - radius, y, x + radius, y, layer)
            arc(builder, x + width - radius, cy, radius, 270.0, 90.0, layer)
            arc(builder, x + radius, cy, radius, 90.0, 270.0, layer)
        } else {
            val cx = x + radius
            line(builder, x, y + radius, x, y + height - radius, layer)
            line(builder, x + width, y + height - radius, x + width, y + radius, layer)
            arc(builder, cx, y + height - radius, radius, 0.0, 180.0, layer)
            arc(builder, cx, y + radius, radius, 180.0, 360.0, layer)
        }
    }

    /**
     * An estimated flat in either field takes precedence over the source value; unknown sources
     * get no comment at all.
     */
    private fun flatDxfStatusComment(analysis: GeometryAnalysis): String? {
        if (analysis.flatExtentSource.equals("ESTIMATED", true) || analysis.estimatedFlatSource.equals("ESTIMATED", true)) {
            return "SELNOTRA FLAT STATUS: ESTIMATED; NOT INDEPENDENTLY VERIFIED; NOT FOR MANUFACTURING"
        }
        return when (analysis.flatExtentSource) {
            "SEPARATE_DXF_UNCONFIRMED" ->
                "SELNOTRA FLAT SOURCE: SEPARATE DXF; NOT CONFIRMED AS MANUFACTURING BASIS"
            "MEASURED_FLAT_EXTENT",
            "MEASURED_FLAT_EXTENT_UNIT_UNCONFIRMED" ->
                "SELNOTRA FLAT SOURCE: DXF MEASURED; THIS IS NOT AN INDEPENDENT MANUFACTURING VERIFICATION"
            else -> null
        }
    }

    /**
     * Same mapping as the analysis overload, read from the draft's fields.
     */
    private fun flatDxfStatusComment(draft: QuoteDraft): String? {
        if (draft.flatExtentSource.equals("ESTIMATED", true) || draft.estimatedFlatSource.equals("ESTIMATED", true)) {
            return "SELNOTRA FLAT STATUS: ESTIMATED; NOT INDEPENDENTLY VERIFIED; NOT FOR MANUFACTURING"
        }
        return when (draft.flatExtentSource) {
            "SEPARATE_DXF_UNCONFIRMED" ->
                "SELNOTRA FLAT SOURCE: SEPARATE DXF; NOT CONFIRMED AS MANUFACTURING BASIS"
            "MEASURED_FLAT_EXTENT",
            "MEASURED_FLAT_EXTENT_UNIT_UNCONFIRMED" ->
                "SELNOTRA FLAT SOURCE: DXF MEASURED; THIS IS NOT AN INDEPENDENT MANUFACTURING VERIFICATION"
            else -> null
        }
    }

    /**
     * Builds the HEADER section, an optional 999 comment line and the version variable, then the
     * ENTITIES section and EOF, with one group code or value per line.
     */
    private fun wrapDxf(
        entities: String,
        statusComment: String? = null,
    ): String {
        val output = buildList {
            add("0"); add("SECTION"); add("2"); add("HEADER")
            if (statusComment != null) { add("999"); add(statusComment) }
            add("9"); add("\$ACADVER"); add("1"); add("AC1009")
            add("0"); add("ENDSEC"); add("0"); add("SECTION"); add("2"); add("ENTITIES")
            // Entity lines are trimmed of trailing spaces, and empty lines are dropped so that
            // code/value pairs stay aligned.
            entities.lineSequence().map { it.trimEnd() }.filter { it.isNotEmpty() }.forEach { add(it) }
            addAll(listOf("0", "ENDSEC", "0", "EOF"))
        }
        // Abschließender Zeilenvorschub nach EOF.
        return output.joinToString("\n", postfix = "\n")
    }

    /**
     * Writes one LINE entity with both endpoints at z = 0.
     */
    private fun line(
        builder: StringBuilder,
        x1: Double,
        y1: Double,
        x2: Double,
        y2: Double,
        layer: String,
    ) {
        builder.append("0\nLINE\n8\n$layer\n")
        // Only GRAVUR entities get an extra group 62 entry; all other layers keep their layer's
        // default.
        if (layer.equals("GRAVUR", true)) builder.append("62\n3\n")
        builder.append(
            "10\n${number(x1)}\n20\n${number(y1)}\n30\n0.0\n" +
                "11\n${number(x2)}\n21\n${number(y2)}\n31\n0.0\n",
        )
    }

    private fun circle(
        builder: StringBuilder,
        x: Double,
        y: Double,
        radius: Double,
        layer: String,
    ) {
        builder.append("0\nCIRCLE\n8\n$layer\n")
        if (layer.equals("GRAVUR", true)) builder.append("62\n3\n")
        builder.append(
            "10\n${number(x)}\n20\n${number(y)}\n30\n0.0\n" +
                "40\n${number(radius)}\n",
        )
    }

    private fun arc(
        builder: StringBuilder,
        cx: Double,
        cy: Double,
        radius: Double,
        startDeg: Double,
        endDeg: Double,
        layer: String,
    ) {
        builder.append("0\nARC\n8\n$layer\n")
        if (layer.equals("GRAVUR", true)) builder.append("62\n3\n")
        builder.append("10\n${number(cx)}\n20\n${number(cy)}\n30\n0.0\n40\n${number(radius)}\n")
        builder.append("50\n${number(startDeg)}\n51\n${number(endDeg)}\n")
    }

    // Gruppen durch '|', Werte durch ';' getrennt; Gruppen mit zu wenigen Zahlen entfallen.
    private fun parseGroups(text: String, size: Int): List<List<Double>> =
        text.split('|').mapNotNull { group ->
            val values = group.split(';').mapNotNull { it.trim().replace(',', '.').toDoubleOrNull() }
            // Extra values are cut off and short groups are dropped; for example, "10;20;5;9|abc"
            // with size 3 gives [[10, 20, 5]].
            values.takeIf { it.size >= size }?.take(size)
        }

    /**
     * Fallback spacing with one uniform deduction: the first line sits half a deduction before the
     * end of the first leg, and each later line one leg minus a full deduction further. Example:
     * lengths [40, 60, 30], 2 bends and deduction 4 give 38 and 94.
     */
    private fun bendPositions(lengths: List<Double>, bends: Int, deduction: Double): List<Double> {
        if (bends < 1 || lengths.size < bends) return emptyList()
        val positions = mutableListOf(lengths.first() - deduction / 2.0)
        for (index in 1 until bends) {
            positions += positions.last() + lengths[index] - deduction
        }
        return positions
    }

    /**
     * Locale.US forces a decimal point whatever the device locale; 12.5 becomes "12.5000".
     */
    private fun number(value: Double): String = String.format(Locale.US, "%.4f", value)

    /**
     * Returns an empty string when nothing blocks the blank: no input, a part with logical bends,
     * no flat contours, or all required core fixes present. Otherwise it returns the blocking
     * message.
     */
    fun coreFlatBlankBlock(raw: JSONObject?): String {
        if (raw == null || raw.optInt("logicalBends", 0) > 0) return ""
        val flat = raw.optJSONObject("flat")
        if ((flat?.optJSONArray("contours")?.length() ?: 0) == 0) return ""
        // Ohne alle geforderten Kern-Korrekturen wird der Zuschnitt gesperrt.
        val coreFixes = raw.optJSONArray("coreFixes")
        // The fixes are compared as a set, so order and duplicates do not matter.
        val hasRequiredCoreFixes = (0 until (coreFixes?.length() ?: 0)).map { coreFixes!!.optString(it) }
            .toSet().containsAll(REQUIRED_FLAT_BLANK_FIXES)
        if (hasRequiredCoreFixes) return ""
        return "Zuschnitt-DXF gesperrt: Der CAD-Kern dieser Plattform hat die Korrekturen vom " +
            "29.10.2026 (Konturrichtung, Durchbrüche) noch nicht. Zuschnitt aus dem CAD-System verwenden."
    }

    fun flatBendLinesFromCore(flat: JSONObject?): List<FlatBendLine> {
        if (flat == null) return emptyList()
        val identified = flat.optJSONArray("flatBendLines")
        // If flatBendLines is present, it is the only source used, even when it is empty.
        if (identified != null) {
            return (0 until identified.length()).mapNotNull { index ->
                val item = identified.optJSONObject(index) ?: return@mapNotNull null
                val start = item.optJSONArray("start") ?: return@mapNotNull null
                val end = item.optJSONArray("end") ?: return@mapNotNull null
                if (start.length() < 2 || end.length() < 2) return@mapNotNull null
                // A missing or null bendId becomes -1, the same value the fallback uses for
                // unnumbered lines.
                val coreId = if (item.has("bendId") && !item.isNull("bendId")) item.optInt("bendId") else -1
                FlatBendLine(coreId, start.optDouble(0), start.optDouble(1), end.optDouble(0), end.optDouble(1))
            }
        }
        // Fallback format: an array of point pairs, each point holding at least x and y.
        val pairs = flat.optJSONArray("bendLines") ?: return emptyList()
        return (0 until pairs.length()).mapNotNull { index ->
            val pair = pairs.optJSONArray(index) ?: return@mapNotNull null
            val a = pair.optJSONArray(0) ?: return@mapNotNull null
            val b = pair.optJSONArray(1) ?: return@mapNotNull null
            if (a.length() >= 2 && b.length() >= 2) {
                FlatBendLine(-1, a.optDouble(0), a.optDouble(1), b.optDouble(0), b.optDouble(1))
            } else {
                null
            }
        }
    }

    /**
     * Net area of the core's flat contours. Points that are not finite and loops with fewer than
     * three points are dropped, and any self-crossing loop makes the result 0.
     */
    fun contourAreaFromCoreFlat(flat: JSONObject?): Double {
        val contours = flat?.optJSONArray("contours") ?: return 0.0
        val loops = mutableListOf<List<Pair<Double, Double>>>()
        for (i in 0 until contours.length()) {
            val loop = contours.optJSONArray(i) ?: continue
            val poly = mutableListOf<Pair<Double, Double>>()
            for (p in 0 until loop.length()) {
                val xy = loop.optJSONArray(p) ?: continue
                if (xy.length() < 2) continue
                val x = xy.optDouble(0)
                val y = xy.optDouble(1)
                if (x.isFinite() && y.isFinite()) poly += x to y
            }
            if (poly.size >= 3) loops += poly
        }
        // Sich selbst kreuzende Konturen haben keine verlässliche Fläche.
        if (loops.any { loopCrossesItself(it) }) return 0.0
        return evenOddArea(loops)
    }

    // Fläche nach Gerade-Ungerade-Regel: Schleifen in ungerader Verschachtelungstiefe sind Löcher.
    internal fun evenOddArea(loops: List<List<Pair<Double, Double>>>): Double {
        // Shoelace formula over the closed polygon; taking abs makes the result independent of
        // point order.
        fun area(poly: List<Pair<Double, Double>>): Double {
            var sum = 0.0
            for (k in poly.indices) {
                val a = poly[k]
                val b = poly[(k + 1) % poly.size]
                sum += a.first * b.second - b.first * a.second
            }
            return abs(sum) / 2.0
        }
        // Even-odd ray cast towards +x; each edge the horizontal ray passes toggles the result.
        fun inside(pt: Pair<Double, Double>, poly: List<Pair<Double, Double>>): Boolean {
            var c = false
            var j = poly.size - 1
            for (i in poly.indices) {
                val (xi, yi) = poly[i]
                val (xj, yj) = poly[j]
                if ((yi > pt.second) != (yj > pt.second) &&
                    pt.first < (xj - xi) * (pt.second - yi) / (yj - yi) + xi
                ) {
                    c = !c
                }
                j = i
            }
            return c
        }
        var total = 0.0
        loops.forEachIndexed { index, loop ->
            val probe = loop.first()
            // Depth is the number of larger loops that contain this loop's first point. Example: a
            // 100 × 50 outline (5000) with a 10 × 10 hole at depth 1 gives 5000 − 100 = 4900.
            val depth = loops.indices.count { other ->
                other != index && area(loops[other]) > area(loop) && inside(probe, loops[other])
            }
            total += if (depth % 2 == 0) area(loop) else -area(loop)
        }
        return total.coerceAtLeast(0.0)
    }

    /**
     * Outer contours become CUT segments and inner contours CUT_INNER segments. Bend lines are
     * clipped to the outer contour points and, when inner contours exist, split into the parts
     * that lie in material.
     */
    fun segmentsFromCoreFlat(flat: JSONObject?): List<GeometrySegment> {
        if (flat == null) return emptyList()
        val segments = mutableListOf<GeometrySegment>()
        val points = mutableListOf<Pair<Double, Double>>()
        val contours = flat.optJSONArray("contours")
        if (contours != null) {
            for (i in 0 until contours.length()) {
                val loop = contours.optJSONArray(i) ?: continue
                val poly = mutableListOf<Pair<Double, Double>>()
                for (p in 0 until loop.length()) {
                    val xy = loop.optJSONArray(p) ?: continue
                    if (xy.length() < 2) continue
                    val point = xy.optDouble(0) to xy.optDouble(1)
                    val previous = poly.lastOrNull()
                    // Consecutive points within 0.05 mm are merged, so duplicate vertices create
                    // no zero-length segments.
                    if (previous == null || hypot(point.first - previous.first, point.second - previous.second) > 0.05) {
                        poly += point
                    }
                }
                if (poly.size >= 3) {
                    val first = poly.first()
                    val last = poly.last()
                    // The loop is closed by repeating its first point, so the segment loop below
                    // includes the closing edge.
                    if (hypot(first.first - last.first, first.second - last.second) > 0.05) poly += first
                }
                // Only outer-contour points feed clipBend; inner contours never lengthen a bend
                // line.
                points += poly
                for (k in 0 until poly.size - 1) {
                    val a = poly[k]
                    val b = poly[k + 1]
                    if (hypot(a.first - b.first, a.second - b.second) <= 0.05) continue
                    segments += GeometrySegment(a.first, a.second, b.first, b.second, layer = "CUT")
                }
            }
        }
        // Inner loops are closed through the modulo index instead of a repeated point, and their
        // short edges are skipped.
        val inner = flat.optJSONArray("innerContours")
        var hasInner = false
        if (inner != null) {
            for (i in 0 until inner.length()) {
                val loop = inner.optJSONArray(i) ?: continue
                val poly = (0 until loop.length()).mapNotNull { p ->
                    loop.optJSONArray(p)?.takeIf { it.length() >= 2 }?.let { it.optDouble(0) to it.optDouble(1) }
                }
                if (poly.size >= 3) {
                    hasInner = true
                    for (k in poly.indices) {
                        val a = poly[k]
                        val b = poly[(k + 1) % poly.size]
                        if (hypot(a.first - b.first, a.second - b.second) <= 0.05) continue
                        segments += GeometrySegment(a.first, a.second, b.first, b.second, layer = "CUT_INNER")
                    }
                }
            }
        }
        // Snapshot of the cut edges taken before any bend segment is added, so bend lines never
        // split each other.
        val cut = segments.toList()
        val bends = flat.optJSONArray("bendLines") ?: return segments
        for (i in 0 until bends.length()) {
            val pair = bends.optJSONArray(i) ?: continue
            val a = pair.optJSONArray(0) ?: continue
            val b = pair.optJSONArray(1) ?: continue
            val line = clipBend(a.optDouble(0), a.optDouble(1), b.optDouble(0), b.optDouble(1), points) ?: continue
            if (!hasInner) {
                segments += line
                continue
            }
            // Mit Innenkonturen nur die Abschnitte der Biegelinie, die im Material liegen.
            materialRuns(line.x1, line.y1, line.x2, line.y2, cut).forEach { (from, to) ->
                segments += line.copy(
                    x1 = line.x1 + (line.x2 - line.x1) * from,
                    y1 = line.y1 + (line.y2 - line.y1) * from,
                    x2 = line.x1 + (line.x2 - line.x1) * to,
                    y2 = line.y1 + (line.y2 - line.y1) * to,
                )
            }
        }
        return segments
    }

    /**
     * Returns the parameter ranges along a→b (0 to 1) that lie inside material, with touching
     * ranges merged. Example: a bend from x = 0 to 100 over a plate with a hole spanning x 40..60
     * gives [(0, 0.4), (0.6, 1)].
     */
    fun materialRuns(
        ax: Double,
        ay: Double,
        bx: Double,
        by: Double,
        cut: List<GeometrySegment>,
    ): List<Pair<Double, Double>> {
        val dx = bx - ax
        val dy = by - ay
        // Strahltest in eine schräge Richtung: ungerade Schnittzahl heißt im Material.
        fun inMaterial(px: Double, py: Double): Boolean {
            val rx = 0.7568024953
            val ry = 0.6536436209
            var crossings = 0
            cut.forEach { s ->
                val ex = s.x2 - s.x1
                val ey = s.y2 - s.y1
                val denominator = rx * ey - ry * ex
                if (abs(denominator) < 1e-12) return@forEach
                // t is the distance along the ray and u the position on the cut edge. The
                // half-open range [0, 1) counts a vertex shared by two edges only once.
                val t = ((s.x1 - px) * ey - (s.y1 - py) * ex) / denominator
                val u = ((s.x1 - px) * ry - (s.y1 - py) * rx) / denominator
                if (t > 0.0 && u >= 0.0 && u < 1.0) crossings++
            }
            return crossings % 2 == 1
        }
        // Split points are the interior intersections with cut edges; 0 and 1 are always included
        // so the ends form ranges too.
        val stops = sortedSetOf(0.0, 1.0)
        cut.forEach { s ->
            val ex = s.x2 - s.x1
            val ey = s.y2 - s.y1
            val denominator = dx * ey - dy * ex
            if (abs(denominator) < 1e-12) return@forEach
            val t = ((s.x1 - ax) * ey - (s.y1 - ay) * ex) / denominator
            val u = ((s.x1 - ax) * dy - (s.y1 - ay) * dx) / denominator
            // Hits at the very ends of the bend line are ignored, while the edge range is widened
            // slightly so that hits at edge vertices still count.
            if (t > 1e-9 && t < 0.999999999 && u >= -1e-9 && u <= 1.000000001) stops += t
        }
        val runs = ArrayList<Pair<Double, Double>>()
        // The midpoint of each range decides whether that range lies in material; neighbouring
        // material ranges that share an end are merged into one.
        stops.toList().zipWithNext().forEach { (from, to) ->
            if (to - from < 1e-9) return@forEach
            val middle = (from + to) / 2
            if (!inMaterial(ax + dx * middle, ay + dy * middle)) return@forEach
            if (runs.isNotEmpty() && abs(runs.last().second - from) < 1e-9) {
                runs[runs.lastIndex] = runs.last().first to to
            } else {
                runs += from to to
            }
        }
        return runs
    }

    // Kürzt eine Biegelinie auf die Konturpunkte, die höchstens 12 mm neben ihr liegen.
    private fun clipBend(
        ax: Double,
        ay: Double,
        bx: Double,
        by: Double,
        points: List<Pair<Double, Double>>,
    ): GeometrySegment? {
        val dx = bx - ax
        val dy = by - ay
        val length = hypot(dx, dy)
        // Lines shorter than 1 mm, or an empty point list, give no bend line.
        if (length < 1.0 || points.isEmpty()) return null
        val ux = dx / length
        val uy = dy / length
        val stations = points.mapNotNull { (x, y) ->
            val vx = x - ax
            val vy = y - ay
            val radial = abs(vx * uy - vy * ux)
            // A point's station is its projection onto the line. It can be negative or beyond the
            // end, so clipping can also lengthen the input line.
            if (radial <= 12.0) vx * ux + vy * uy else null
        }
        if (stations.size < 2) return null
        val lo = stations.min()
        val hi = stations.max()
        // At least two nearby points spanning 1 mm or more are required; otherwise the bend line
        // is dropped.
        if (hi - lo < 1.0) return null
        return GeometrySegment(ax + ux * lo, ay + uy * lo, ax + ux * hi, ay + uy * hi, bendLine = true, layer = "BEND")
    }
}
