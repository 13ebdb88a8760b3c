/*
 * Turns the vector drawing in a PDF page into sheet-metal geometry and merges it into a
 * GeometryAnalysis built from text. The raw content is tokenized and replayed as path operators
 * under the current transformation matrix, which yields straight segments in PDF points. Those
 * segments are chained into closed loops. A first loop pick at the nominal point size sets a scale
 * that matches the dimensions from the text. The segments are then rescaled to millimetres, the
 * main outline is picked again, and it is written out relative to its bounding box along the
 * length axis. Holes, contours, notches and flanges come from the CadHoles, CadContours and
 * UnfoldFlanges helpers, and attachExtracted copies the results over the text analysis.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.GeometryCircle
import com.selnotra.app.domain.GeometrySegment
import com.selnotra.app.domain.PdfDisplayPolicy
import java.util.Locale
import kotlin.math.abs
import kotlin.math.hypot

/**
 * Holds no state between calls; every parser variable is local to a single call.
 */
object PdfVectorGeometry {

    /**
     * Carries one extraction result in millimetres. outerContour, cutContours, holeSpecs and
     * notchSpecs are encoded strings in the oriented length/width frame that fromPainted builds.
     */
    data class Extracted(
        val segments: List<GeometrySegment>,
        val circles: List<GeometryCircle>,
        val widthMm: Double,
        val heightMm: Double,
        val outerContour: String,
        val cutContours: String,
        val holeSpecs: String,
        val notchSpecs: String = "",
        val flanges: List<Double>,
        val bendLengthMm: Double,
        val closedContours: Int,
        val holes: Int,
        val cutLengthMm: Double,
        val areaMm2: Double,
    )

    // PDF points to millimetres
    private const val PT_TO_MM = 0.35277777777777775
    /**
     * This threshold applies to shoelace areas. After scaling the unit is mm², but the first pass
     * in closedLoops applies it to loops still measured in points.
     */
    private const val MIN_LOOP_AREA = 25.0
    /**
     * Limits both the stroked segments that parsePaths keeps and the scaled segments that
     * fromPainted passes on.
     */
    private const val MAX_SEGMENTS = 8_000

    /**
     * Returns null when the content is blank or no usable outline is found. Otherwise it returns
     * the text analysis overlaid with the vector result.
     */
    fun attach(
        text: GeometryAnalysis,
        raw: String,
    ): GeometryAnalysis? {
        if (raw.isBlank()) return null

        // The text dimensions go into extraction so that the scale and the loop choice can match
        // the stated part size.
        val extracted = extract(raw, text.widthMm, text.heightMm) ?: return null

        return attachExtracted(text, extracted, "PDF-Vektorpfade als Darstellung").let {
            // The merged analysis, the original text analysis and the raw content are handed to
            // PdfDisplayPolicy.hold, and its result is what attach returns.
            PdfDisplayPolicy.hold(it, text, raw)
        }
    }

    /**
     * headline is placed first in the combined status message, followed by the segment and contour
     * counts and the text analysis's own message.
     */
    fun attachExtracted(
        text: GeometryAnalysis,
        extracted: Extracted,
        headline: String,
    ): GeometryAnalysis {
        // Only flanges that UnfoldFlanges accepts for the extracted size are used, both for the
        // angle count and for the stored flange lengths.
        val plausibleFlanges = UnfoldFlanges.plausiblePdfFlanges(
            extracted.flanges,
            extracted.widthMm,
            extracted.heightMm,
        )

        // N flanges are separated by N - 1 bends. Zero or one flange therefore needs no bend
        // directions.
        val neededAngles = (plausibleFlanges.size - 1).coerceAtLeast(0)

        // Bend directions from the text are kept only when their count matches exactly. For
        // example, 3 plausible flanges need 2 directions: a text list of 2 is kept, while lists of
        // 1 or 3 are dropped.
        val inferredAngles =
            if (neededAngles <= 0) {
                emptyList()
            } else if (text.inferredBendDirections.size == neededAngles) {
                text.inferredBendDirections
            } else {
                emptyList()
            }

        // Drops the clarification question about geometry export, since vector geometry has now
        // been supplied.
        val cleanQuestions =
            text.clarificationQuestions.filterNot { q ->
                q.key == "geometry_export"
            }

        // Extracted values replace the text values, with these fallbacks: size when extracted ≤ 0,
        // holes when 0, bend length when ≤ 1 mm, and hole or notch specs when blank. Bend lines
        // stay from the text. Confidence is raised to at least 55, while automatic fold confidence
        // is capped at 50.
        return text.copy(
            segments = extracted.segments,

            circles = extracted.circles,

            message = "$headline · ${extracted.segments.size} Segmente · ${extracted.closedContours} Kontur(en) · ${text.message}",

            widthMm = extracted.widthMm.takeIf { it > 0.0 } ?: text.widthMm,

            heightMm = extracted.heightMm.takeIf { it > 0.0 } ?: text.heightMm,

            inferredOuterContour = extracted.outerContour,

            cutLengthMm = extracted.cutLengthMm,

            areaMm2 = extracted.areaMm2,

            closedContours = extracted.closedContours,

            holes = extracted.holes.takeIf { it > 0 } ?: text.holes,

            bendLines = text.bendLines,

            inferredBendLengthMm = extracted.bendLengthMm.takeIf { it > 1.0 } ?: text.inferredBendLengthMm,

            confidencePercent = maxOf(text.confidencePercent, 55),

            inferredFlangeLengthsMm = plausibleFlanges,

            clarificationQuestions = cleanQuestions,

            inferredBendDirections = inferredAngles,

            automaticFoldConfidence = minOf(text.automaticFoldConfidence, 50),

            inferredCutContours = extracted.cutContours,

            inferredHoleSpecifications = extracted.holeSpecs.ifBlank { text.inferredHoleSpecifications },

            inferredNotchSpecifications = extracted.notchSpecs.ifBlank { text.inferredNotchSpecifications },
        )
    }

    /**
     * Reads the page size, flattens all painted paths into point-space segments, and leaves
     * scaling and loop selection to fromPainted.
     */
    fun extract(
        raw: String,
        textWidthMm: Double = 0.0,
        textHeightMm: Double = 0.0,
    ): Extracted? {
        val (pageWpt, pageHpt) = mediaBoxPoints(raw)

        val painted = parsePaths(raw)

        return fromPainted(
            painted = painted,

            textWidthMm = textWidthMm,

            textHeightMm = textHeightMm,

            pageWpt = pageWpt,

            pageHpt = pageHpt,
        )
    }

    /**
     * forceScale, in millimetres per point, skips scale estimation. The page size is given in
     * points and is converted to millimetres only for loop scoring.
     */
    fun fromPainted(
        painted: List<GeometrySegment>,
        textWidthMm: Double = 0.0,
        textHeightMm: Double = 0.0,
        pageWpt: Double = 595.0,
        pageHpt: Double = 842.0,
        forceScale: Double? = null,
    ): Extracted? {
        // Four segments are needed both here and again after filtering below; with fewer, the
        // method returns null.
        if (painted.size < 4) return null

        // First pass in PDF points, scored at the nominal point-to-millimetre size. The seed loop
        // is only used to derive the scale, and the loops are rebuilt below after scaling.
        val loopsPt = closedLoops(painted, 64)

        // pickLoop's thresholds (sheet sizes, page border, aspect and span) are in millimetres, so
        // loops are converted only for scoring. The chosen loop is mapped back to points because
        // chooseScale compares text millimetres against its size in points.
        val seedLoop =
            pickLoop(
                loops = loopsPt.map { loop -> loop.map { (x, y) -> x * PT_TO_MM to y * PT_TO_MM } },

                segments = painted.map { s ->
                    GeometrySegment(s.x1 * PT_TO_MM, s.y1 * PT_TO_MM, s.x2 * PT_TO_MM, s.y2 * PT_TO_MM)
                },

                textW = textWidthMm,

                textH = textHeightMm,

                pageW = pageWpt * PT_TO_MM,

                pageH = pageHpt * PT_TO_MM,
            )?.map { (x, y) -> x / PT_TO_MM to y / PT_TO_MM } ?: return null

        // The scale is in millimetres per point. It comes from forceScale when given, otherwise it
        // is estimated from the seed loop.
        val scale = forceScale ?: chooseScale(
            seedLoop = seedLoop,
            painted = painted,
            textW = textWidthMm,
            textH = textHeightMm,
            pageWpt = pageWpt,
            pageHpt = pageHpt,
        )

        // Rejects a NaN, infinite, zero or negative forced or estimated scale before it is applied
        // to the coordinates.
        if (!scale.isFinite() || scale <= 0.0) return null

        // After scaling, segments shorter than 0.25 mm are dropped, and at most MAX_SEGMENTS are
        // kept in their original order.
        val segs =
            painted
                .map { s ->
                    GeometrySegment(s.x1 * scale, s.y1 * scale, s.x2 * scale, s.y2 * scale)
                }
                .filter { s -> hypot(s.x2 - s.x1, s.y2 - s.y1) >= 0.25 }
                .take(MAX_SEGMENTS)

        if (segs.size < 4) return null

        val xs =
            segs.flatMap {
                listOf(it.x1, it.x2)
            }

        val ys =
            segs.flatMap {
                listOf(it.y1, it.y2)
            }

        val minX = xs.min()

        val maxX = xs.max()

        val minY = ys.min()

        val maxY = ys.max()

        val bboxW = maxX - minX

        val bboxH = maxY - minY

        // Gives up only when both bounding sides are under 4 mm, so a long thin drawing still
        // continues.
        if (bboxW < 4.0 && bboxH < 4.0) return null

        // Loops are rebuilt from the scaled segments, up to 80 of them. The snap tolerance is now
        // derived from the diagonal in millimetres.
        val loops = closedLoops(segs, 80)

        val mainLoop =
            pickLoop(
                loops = loops,

                segments = segs,

                textW = textWidthMm,

                textH = textHeightMm,

                pageW = pageWpt * PT_TO_MM,

                pageH = pageHpt * PT_TO_MM,
            ) ?: return null

        // boundsOf returns [minX, minY, maxX, maxY].
        val loopBounds = boundsOf(mainLoop)

        val loopW = loopBounds[2] - loopBounds[0]

        val loopH = loopBounds[3] - loopBounds[1]

        // A sheet-sized frame much larger than the stated part only counts if it encloses other contours
        if (
            isIsoSheet(loopW, loopH) &&
            maxOf(textWidthMm, textHeightMm) < minOf(loopW, loopH) * 0.7
        ) {
            // Uses an identity check (!==), so a different loop with the same points as the main
            // loop still counts as an enclosed contour.
            val innerClosed = loops.filter { it !== mainLoop && polygonArea(it) >= MIN_LOOP_AREA }

            if (innerClosed.isEmpty()) return null
        }

        // A sheet-sized main loop with no dimensions from the text at all is rejected outright.
        if (
            isIsoSheet(loopW, loopH) &&
            textWidthMm <= 0.0 &&
            textHeightMm <= 0.0
        ) {
            return null
        }

        // Text dimensions decide the axis when both exceed 8 mm. For example, text 120 × 300 gives
        // lengthIsX false, so y becomes the length axis. Otherwise the longer side of the loop
        // decides.
        val lengthIsX = if (textWidthMm > 8.0 && textHeightMm > 8.0) {
            textWidthMm >= textHeightMm
        } else {
            loopW >= loopH
        }

        val originX = loopBounds[0]

        val originY = loopBounds[1]

        // Points are given relative to the loop's bounding-box minimum as "length,width", joined
        // by ';'. For example, point (110, 45) with origin (10, 5) and lengthIsX gives
        // "100.000,40.000".
        val outer =
            mainLoop.joinToString(";") { (x, y) ->
                val lengthAxis =
                    if (lengthIsX) {
                        x - originX
                    } else {
                        y - originY
                    }

                val widthAxis =
                    if (lengthIsX) {
                        y - originY
                    } else {
                        x - originX
                    }

                "${us(lengthAxis)},${us(widthAxis)}"
            }

        if (outer.isBlank()) return null

        // Circles are detected from the scaled segments. Cut contours and notches are then
        // classified and encoded with the same origin and axis choice as the outline, so all the
        // specs share one frame.
        val circles = CadHoles.fromSegments(segs)
        val classified = CadContours.classify(circles, emptyList(), segs)
        val cutContours = CadContours.contourSpecsOriented(classified.patterns, originX, originY, lengthIsX)
        val notchSpecs = CadContours.specsOriented(classified.patterns, originX, originY, lengthIsX)

        val specs =
            if (circles.isEmpty()) {
                ""
            } else {
                // Each hole is "length;width;diameter" with commas as decimal marks, because ';'
                // separates fields and '|' separates holes. For example, center (30, 20), radius
                // 2.5 and origin (10, 10) give "20,000;10,000;5,000".
                circles.joinToString("|") { c ->
                    val lengthAxis = if (lengthIsX) c.centerX - originX else c.centerY - originY
                    val widthAxis = if (lengthIsX) c.centerY - originY else c.centerX - originX

                    "${us(lengthAxis).replace('.', ',')};${us(widthAxis).replace('.', ',')};${us(c.radius * 2).replace('.', ',')}"
                }
            }

        // Flanges are read from the oriented outline string first. When that yields nothing, they
        // are read from the raw loop and its extents.
        val oriented = UnfoldFlanges.fromOriented(outer)

        val flanges =
            if (oriented.isEmpty()) {
                UnfoldFlanges.fromLoop(mainLoop, loopW, loopH)
            } else {
                oriented
            }

        // Dimensions from the text win when they exceed 8 mm. Otherwise the loop's bounding size
        // is used.
        val widthMm =
            if (textWidthMm > 8.0) textWidthMm else loopW

        val heightMm =
            if (textHeightMm > 8.0) textHeightMm else loopH

        // Sums the lengths of every kept segment, including holes, frames and other lines, not
        // just the main loop.
        val cutLength = segs.sumOf { hypot(it.x2 - it.x1, it.y2 - it.y1) }

        val area = polygonArea(mainLoop)

        // The bend length is the shorter loop side. For example, a 300 × 80 loop gives 80.
        val foldDepth = if (loopW >= loopH) loopH else loopW

        // closedContours counts loops with area of at least MIN_LOOP_AREA and is never reported
        // below 1.
        return Extracted(
            segments = segs,
            circles = circles,
            widthMm = widthMm,
            heightMm = heightMm,
            outerContour = outer,
            cutContours = cutContours,
            holeSpecs = specs,
            notchSpecs = notchSpecs,
            flanges = flanges,
            bendLengthMm = foldDepth,
            closedContours = loops.count { polygonArea(it) >= MIN_LOOP_AREA }.coerceAtLeast(1),
            holes = circles.size,
            cutLengthMm = cutLength,
            areaMm2 = area,
        )
    }

    /**
     * Uses the first MediaBox match and takes its third and fourth numbers directly as width and
     * height in points. It falls back to 595 × 842 when there is no match or a number fails to
     * parse.
     */
    private fun mediaBoxPoints(raw: String): Pair<Double, Double> {
        val media =
            Regex(
                """/MediaBox\s*\[\s*[-+0-9.]+\s+[-+0-9.]+\s+([-+0-9.]+)\s+([-+0-9.]+)\s*]""",

                RegexOption.IGNORE_CASE,
            ).find(raw)

        val w = media?.groupValues?.getOrNull(1)?.toDoubleOrNull() ?: 595.0

        val h = media?.groupValues?.getOrNull(2)?.toDoubleOrNull() ?: 842.0

        return w to h
    }

    /**
     * Returns millimetres per point. It uses the text dimensions when they fit the seed loop, and
     * PT_TO_MM otherwise.
     */
    private fun chooseScale(
        seedLoop: List<Pair<Double, Double>>,
        painted: List<GeometrySegment>,
        textW: Double,
        textH: Double,
        pageWpt: Double,
        pageHpt: Double,
    ): Double {
        val b = boundsOf(seedLoop)

        // Each side is floored at 0.01 so that the divisions below never divide by zero.
        val loopW = (b[2] - b[0]).coerceAtLeast(0.01)

        val loopH = (b[3] - b[1]).coerceAtLeast(0.01)

        // For example, text 300 × 150 against a loop of 850.4 × 425.2 pt gives sx = sy ≈ 0.3528,
        // and their average is used. With sx = 0.5 and sy = 0.3, the relative gap is 0.4, so the
        // ratio along the longer text side is used instead.
        if (textW > 8.0 && textH > 8.0) {
            val sx = textW / loopW

            val sy = textH / loopH

            val relative = abs(sx - sy) / maxOf(sx, sy)

            val scale = when {
                relative < 0.25 -> (sx + sy) / 2.0
                textW >= textH -> sx
                else -> sy
            }

            // A text-based scale outside 0.01 to 80 is discarded in favour of the nominal point
            // size.
            if (scale in 0.01..80.0) return scale
        }

        val biggestDim = maxOf(loopW, loopH)

        val pageBiggest = maxOf(pageWpt, pageHpt)

        if (biggestDim <= pageBiggest * 1.08 && biggestDim in 40.0..pageBiggest * 1.08) {
            return PT_TO_MM
        }

        return PT_TO_MM
    }

    /**
     * Picks the best closed loop by score. When no loop qualifies, it falls back to
     * CadContours.outerProfileLoop on the raw segments, which must itself have at least 4 points
     * and MIN_LOOP_AREA.
     */
    private fun pickLoop(
        loops: List<List<Pair<Double, Double>>>,
        segments: List<GeometrySegment>,
        textW: Double,
        textH: Double,
        pageW: Double,
        pageH: Double,
    ): List<Pair<Double, Double>>? {
        val candidates =
            loops.filter { loop ->
                loop.size >= 4 && polygonArea(loop) >= MIN_LOOP_AREA
            }

        if (candidates.isEmpty()) {
            val profile = CadContours.outerProfileLoop(segments)

            return profile.takeIf { it.size >= 4 && polygonArea(it) >= MIN_LOOP_AREA }
        }

        // A zero aspect turns off the aspect and span terms in score when the text gives no usable
        // size.
        val textAspect = if (textW > 8.0 && textH > 8.0) textW / textH else 0.0

        // Larger loops win; sheet frames and page borders are penalised, matching proportions are favoured
        fun score(loop: List<Pair<Double, Double>>): Double {
            val b = boundsOf(loop)

            val w = b[2] - b[0]

            val h = b[3] - b[1]

            var s = polygonArea(loop)

            if (isIsoSheet(w, h)) s *= 0.04

            if (
                pageW > 20.0 &&
                pageH > 20.0 &&
                abs(w - pageW) < 12.0 &&
                abs(h - pageH) < 12.0
            ) {
                s *= 0.04
            }

            if (textAspect > 0.0 && h > 0.2) {
                // The relative aspect error shrinks the score smoothly: an error of 0.25 halves
                // it.
                val arError = abs((w / h) - textAspect) / textAspect

                s *= 1.0 / (1.0 + 4.0 * arError)

                // A longest side within 18% of the longest text dimension multiplies the score by
                // four.
                val spanError = abs(maxOf(w, h) - maxOf(textW, textH)) / maxOf(textW, textH)

                if (spanError < 0.18) {
                    s *= 4.0
                }
            }

            return s
        }

        return candidates.maxByOrNull(::score)
    }

    /**
     * Maps (x, y) to (a·x + c·y + e, b·x + d·y + f), the same order as a PDF matrix [a b c d e f].
     */
    private data class Affine(
        val a: Double,
        val b: Double,
        val c: Double,
        val d: Double,
        val e: Double,
        val f: Double,
    ) {
        fun apply(x: Double, y: Double): Pair<Double, Double> =
            (a * x + c * y + e) to (b * x + d * y + f)

        /**
         * Returns this × cur, so this transform is applied first and cur afterwards. For example,
         * 2 0 0 2 10 20 times identity maps (1, 1) to (12, 22).
         */
        fun mul(cur: Affine): Affine =
            Affine(
                a * cur.a + b * cur.c,
                a * cur.b + b * cur.d,
                c * cur.a + d * cur.c,
                c * cur.b + d * cur.d,
                e * cur.a + f * cur.c + cur.e,
                e * cur.b + f * cur.d + cur.f,
            )

        companion object {
            fun identity() = Affine(1.0, 0.0, 0.0, 1.0, 0.0, 0.0)
        }
    }

    /**
     * Replays path-construction and painting operators into device-space segments in points. ctm,
     * the current point, the subpath start and pending together describe the path currently being
     * built.
     */
    private fun parsePaths(raw: String): List<GeometrySegment> {
        val out = mutableListOf<GeometrySegment>()

        // q pushes a copy of the CTM and Q restores it. An unmatched Q is ignored.
        val ctmStack = ArrayDeque<Affine>()

        var ctm = Affine.identity()

        var px = 0.0

        var py = 0.0

        var sx = 0.0

        var sy = 0.0

        var havePoint = false

        // Holds the segments of the path being built until a painting or clipping operator decides
        // whether they are kept.
        val pending = mutableListOf<GeometrySegment>()

        fun addLine(
            ax: Double,
            ay: Double,
            bx: Double,
            by: Double,
        ) {
            val (x1, y1) = ctm.apply(ax, ay)

            val (x2, y2) = ctm.apply(bx, by)

            // Points are transformed before the length test, so the 0.04 threshold applies in
            // device units.
            if (hypot(x2 - x1, y2 - y1) >= 0.04) {
                pending += GeometrySegment(x1, y1, x2, y2)
            }
        }

        // Flattens a cubic Bezier from the current point into 6 to 14 line pieces
        fun addCurve(
            x1: Double,
            y1: Double,
            x2: Double,
            y2: Double,
            x3: Double,
            y3: Double,
        ) {
            // A curve with no current point is dropped, and the current point stays unset.
            if (!havePoint) return

            val steps =
                (hypot(x3 - px, y3 - py) / 8.0)
                    .toInt()
                    .coerceIn(6, 14)

            var prevX = px

            var prevY = py

            for (i in 1..steps) {
                val t = i.toDouble() / steps

                val (ex, ey) = cubic(px, py, x1, y1, x2, y2, x3, y3, t)

                addLine(prevX, prevY, ex, ey)

                prevX = ex

                prevY = ey
            }

            px = x3

            py = y3
        }

        // Fill, stroke and close operators keep the pending path. End-path and clip operators
        // discard it. In both cases the current point is cleared.
        fun flushPath(stroke: Boolean) {
            if (stroke && pending.isNotEmpty()) {
                // The cap is checked before adding, so a whole pending path is appended even if it
                // pushes the list past MAX_SEGMENTS.
                if (out.size < MAX_SEGMENTS) {
                    out.addAll(pending)
                }
            }

            pending.clear()

            havePoint = false
        }

        val tokens = tokenize(raw)

        val stack = ArrayDeque<Double>()

        var i = 0

        while (i < tokens.size) {
            val tok = tokens[i]

            // Numeric tokens are pushed as operands. Any other token is treated as an operator
            // that consumes them.
            val n = tok.toDoubleOrNull()

            if (n != null) {
                stack.addLast(n)

                i++

                continue
            }

            when (tok) {
                "cm" -> {
                    // Operands come off the stack in reverse, so f is popped first and a last.
                    if (stack.size >= 6) {
                        val f = pop(stack)

                        val e = pop(stack)

                        val d = pop(stack)

                        val c = pop(stack)

                        val b = pop(stack)

                        val a = pop(stack)

                        // The new matrix is applied before the existing CTM, so nested cm
                        // operators compose from the inside out.
                        ctm = Affine(a, b, c, d, e, f).mul(ctm)
                    }
                }

                "q" -> ctmStack.addLast(ctm)

                "Q" -> if (ctmStack.isNotEmpty()) ctm = ctmStack.removeLast()

                "m" -> {
                    // Starts a new subpath. The point is also stored as the start that h and the
                    // closing paint operators return to.
                    if (stack.size >= 2) {
                        py = pop(stack)

                        px = pop(stack)

                        sx = px

                        sy = py

                        havePoint = true
                    }
                }

                "l" -> {
                    if (stack.size >= 2 && havePoint) {
                        val y2 = pop(stack)

                        val x2 = pop(stack)

                        addLine(px, py, x2, y2)

                        px = x2

                        py = y2
                    }
                }

                "c" -> {
                    // For c, both control points are explicit. For v, the first control point is
                    // the current point. For y, the second control point equals the end point.
                    if (stack.size >= 6 && havePoint) {
                        val y3 = pop(stack)

                        val x3 = pop(stack)

                        val y2 = pop(stack)

                        val x2 = pop(stack)

                        val y1 = pop(stack)

                        val x1 = pop(stack)

                        addCurve(x1, y1, x2, y2, x3, y3)
                    }
                }

                "v" -> {
                    if (stack.size >= 4 && havePoint) {
                        val y3 = pop(stack)

                        val x3 = pop(stack)

                        val y2 = pop(stack)

                        val x2 = pop(stack)

                        addCurve(px, py, x2, y2, x3, y3)
                    }
                }

                "y" -> {
                    if (stack.size >= 4 && havePoint) {
                        val y3 = pop(stack)

                        val x3 = pop(stack)

                        val y1 = pop(stack)

                        val x1 = pop(stack)

                        addCurve(x1, y1, x3, y3, x3, y3)
                    }
                }

                "h" -> {
                    if (havePoint) {
                        addLine(px, py, sx, sy)

                        px = sx

                        py = sy
                    }
                }

                "re" -> {
                    // Adds the four sides, then leaves the current point and the subpath start at
                    // the rectangle's origin corner.
                    if (stack.size >= 4) {
                        val h = pop(stack)

                        val w = pop(stack)

                        val y = pop(stack)

                        val x = pop(stack)

                        addLine(x, y, x + w, y)

                        addLine(x + w, y, x + w, y + h)

                        addLine(x + w, y + h, x, y + h)

                        addLine(x, y + h, x, y)

                        px = x

                        py = y

                        sx = x

                        sy = y

                        havePoint = true
                    }
                }

                "B", "F", "f", "f*", "B*" -> flushPath(stroke = true)

                "S" -> flushPath(stroke = true)

                "b", "s", "b*" -> {
                    // Closes the subpath back to its start before keeping it.
                    if (havePoint) {
                        addLine(px, py, sx, sy)
                    }

                    flushPath(stroke = true)
                }

                "n" -> flushPath(stroke = false)

                "W", "W*" -> flushPath(stroke = false)

                "BT" -> {
                    // Skips every token up to, but not including, the matching ET. The ET then
                    // matches no branch and is simply passed over.
                    flushPath(stroke = false)

                    while (i + 1 < tokens.size && tokens[i + 1] != "ET") {
                        i++
                    }
                }
            }

            // Clearing after every operator keeps operands of unhandled operators from reaching
            // the next one. Missing operands are read as 0 by pop.
            stack.clear()

            i++
        }

        // A path left unpainted at the end of the stream is discarded.
        flushPath(stroke = false)

        // Removes segments whose endpoints match to three decimals in the same direction. A
        // reversed copy of a segment is kept.
        return out.distinctBy { s ->
            listOf(s.x1, s.y1, s.x2, s.y2)
                .map { "%.3f".format(it) }
        }
    }

    // Splits a content stream into numbers and operators; strings, arrays, dictionaries and names
    // collapse to placeholders and operators inside text objects are dropped
    private fun tokenize(raw: String): List<String> {
        // The output holds numbers, operators and placeholder tokens: "()" for strings, "<>" for
        // hex strings, "[]" for arrays and "/nm" for names. Dictionaries produce no token.
        val tokens = ArrayList<String>(4096)

        var i = 0

        val n = raw.length

        var inTextObject = false

        // Tokenizing stops at 120,000 tokens, and any remaining content is ignored.
        while (i < n && tokens.size < 120_000) {
            val ch = raw[i]

            when {
                ch == '%' -> {
                    while (i < n && raw[i] != '\n') {
                        i++
                    }
                }

                ch.isWhitespace() -> {
                    i++
                }

                // Skips a literal string while tracking nested parentheses. A backslash skips the
                // character after it, so escaped parentheses do not change the depth.
                ch == '(' -> {
                    var depth = 1

                    i++

                    while (i < n && depth > 0) {
                        when (raw[i]) {
                            '\\' -> i += 2

                            '(' -> {
                                depth++; i++
                            }

                            ')' -> {
                                depth--; i++
                            }

                            else -> i++
                        }
                    }

                    tokens += "()"
                }

                // "<<" opens a dictionary, which is skipped with nesting counted in pairs. A
                // single '<' opens a hex string that runs to the next '>'.
                ch == '<' -> {
                    if (i + 1 < n && raw[i + 1] == '<') {
                        i += 2

                        var depth = 1

                        while (i + 1 < n && depth > 0) {
                            when {
                                raw[i] == '<' && raw[i + 1] == '<' -> {
                                    depth++; i += 2
                                }

                                raw[i] == '>' && raw[i + 1] == '>' -> {
                                    depth--; i += 2
                                }

                                else -> i++
                            }
                        }
                    } else {
                        i++

                        while (i < n && raw[i] != '>') {
                            i++
                        }

                        if (i < n) i++

                        tokens += "<>"
                    }
                }

                // Strings inside an array are skipped with their own depth count, so a ']' or '['
                // inside a string does not end or open an array.
                ch == '[' -> {
                    var depth = 1

                    i++

                    while (i < n && depth > 0) {
                        when (raw[i]) {
                            '(' -> {
                                var parenDepth = 1

                                i++

                                while (i < n && parenDepth > 0) {
                                    when (raw[i]) {
                                        '\\' -> i += 2

                                        '(' -> {
                                            parenDepth++; i++
                                        }

                                        ')' -> {
                                            parenDepth--; i++
                                        }

                                        else -> i++
                                    }
                                }
                            }

                            '[' -> {
                                depth++; i++
                            }

                            ']' -> {
                                depth--; i++
                            }

                            else -> i++
                        }
                    }

                    tokens += "[]"
                }

                ch == '/' -> {
                    i++

                    while (i < n && !isDelim(raw[i])) {
                        i++
                    }

                    tokens += "/nm"
                }

                ch == '+' || ch == '-' || ch == '.' || ch.isDigit() -> {
                    val start = i

                    if (ch == '+' || ch == '-') {
                        i++
                    }

                    while (i < n && (raw[i].isDigit() || raw[i] == '.')) {
                        i++
                    }

                    if (i < n && (raw[i] == 'e' || raw[i] == 'E')) {
                        i++

                        if (i < n && (raw[i] == '+' || raw[i] == '-')) {
                            i++
                        }

                        while (i < n && raw[i].isDigit()) {
                            i++
                        }
                    }

                    tokens += raw.substring(start, i)
                }

                else -> {
                    // An operator is a run of characters that are not delimiters and cannot start
                    // a number, name, string, array or comment. This makes "f*" one token while "1
                    // 0 0 1 0 0cm" splits before "cm".
                    val start = i

                    while (
                        i < n &&
                        !isDelim(raw[i]) &&
                        raw[i] != '/' &&
                        raw[i] != '<' &&
                        raw[i] != '(' &&
                        raw[i] != '[' &&
                        raw[i] != '%' &&
                        raw[i] != '+' &&
                        raw[i] != '-' &&
                        raw[i] != '.' &&
                        !raw[i].isDigit()
                    ) {
                        i++
                    }

                    // A stray character such as '{', '}', ')' or '>' matches no branch and is
                    // skipped on its own.
                    if (i == start) {
                        i++
                    } else {
                        val op = raw.substring(start, i)

                        if (op == "BT") {
                            inTextObject = true
                        }

                        if (op == "ET") {
                            inTextObject = false
                        }

                        // Inside BT…ET only the two markers are emitted and every other operator
                        // is dropped. Numbers are still emitted, but parsePaths skips them.
                        if (inTextObject && op != "BT" && op != "ET") {
                            continue
                        }

                        tokens += op
                    }
                }
            }
        }

        return tokens
    }

    /**
     * These are the whitespace and PDF delimiter characters that end names and operators.
     */
    private fun isDelim(ch: Char): Boolean =
        ch.isWhitespace() || ch in "()<>[]{}/%"

    /**
     * An empty stack yields 0.0, so an operator with too few operands reads zeros instead of
     * failing.
     */
    private fun pop(stack: ArrayDeque<Double>): Double =
        if (stack.isEmpty()) 0.0 else stack.removeLast()

    /**
     * Evaluates the cubic Bernstein form. At t = 0.5 it gives (x0 + 3·x1 + 3·x2 + x3) / 8.
     */
    private fun cubic(
        x0: Double,
        y0: Double,
        x1: Double,
        y1: Double,
        x2: Double,
        y2: Double,
        x3: Double,
        y3: Double,
        t: Double,
    ): Pair<Double, Double> {
        val mt = 1.0 - t

        val mt2 = mt * mt

        val t2 = t * t

        val x = mt2 * mt * x0 + 3 * mt2 * t * x1 + 3 * mt * t2 * x2 + t2 * t * x3

        val y = mt2 * mt * y0 + 3 * mt2 * t * y1 + 3 * mt * t2 * y2 + t2 * t * y3

        return x to y
    }

    // Chains segments end to end into closed polygons; the snap tolerance grows with the drawing size
    private fun closedLoops(
        segments: List<GeometrySegment>,
        maxLoops: Int,
    ): List<List<Pair<Double, Double>>> {
        // Returns no loops for fewer than three segments. This also keeps min() and max() below
        // from running on empty lists.
        if (segments.size < 3) return emptyList()

        val remaining = segments.toMutableList()

        val loops = mutableListOf<List<Pair<Double, Double>>>()

        val spanX = segments.flatMap { listOf(it.x1, it.x2) }

        val spanY = segments.flatMap { listOf(it.y1, it.y2) }

        val diag = hypot(spanX.max() - spanX.min(), spanY.max() - spanY.min())

        // The snap distance is 0.25% of the drawing diagonal, but never less than 0.55. For
        // example, a diagonal of 400 gives 1.0.
        val tol = maxOf(0.55, diag * 0.0025)

        while (remaining.isNotEmpty() && loops.size < maxLoops) {
            // The first remaining segment seeds each loop. It is consumed even if the loop never
            // closes, so an open chain's segments are not tried again.
            val start = remaining.removeAt(0)

            val loop =
                mutableListOf(start.x1 to start.y1, start.x2 to start.y2)

            var guard = 0

            // Extends greedily from the last point with the first touching segment in either
            // direction, for at most 400 steps per loop.
            while (guard++ < 400 && remaining.isNotEmpty()) {
                val last = loop.last()

                val idx =
                    remaining.indices.firstOrNull { j ->
                        val s = remaining[j]

                        hypot(s.x1 - last.first, s.y1 - last.second) <= tol ||
                            hypot(s.x2 - last.first, s.y2 - last.second) <= tol
                    } ?: break

                val s = remaining.removeAt(idx)

                val next =
                    if (hypot(s.x1 - last.first, s.y1 - last.second) <= tol) {
                        s.x2 to s.y2
                    } else {
                        s.x1 to s.y1
                    }

                // Closes when the next point returns to the start and the chain already has three
                // or more points. The closing point is not appended, because polygonArea wraps
                // around on its own.
                if (
                    hypot(next.first - loop.first().first, next.second - loop.first().second) <= tol &&
                    loop.size >= 3
                ) {
                    loops += loop

                    break
                }

                loop += next
            }
        }

        // Loops below MIN_LOOP_AREA are dropped after building, so small closed details never
        // become candidates.
        return loops.filter { polygonArea(it) >= MIN_LOOP_AREA }
    }

    /**
     * Requires a non-empty loop, since min() and max() throw on empty lists.
     */
    private fun boundsOf(loop: List<Pair<Double, Double>>): DoubleArray {
        val xs = loop.map { it.first }

        val ys = loop.map { it.second }

        return doubleArrayOf(xs.min(), ys.min(), xs.max(), ys.max())
    }

    /**
     * Computes the shoelace area with the wrap from the last point back to the first. The absolute
     * value makes winding direction irrelevant. For example, a 10 × 10 square gives 100.
     */
    private fun polygonArea(loop: List<Pair<Double, Double>>): Double {
        if (loop.size < 3) return 0.0

        var a = 0.0

        for (k in loop.indices) {
            val p0 = loop[k]

            val p1 = loop[(k + 1) % loop.size]

            a += p0.first * p1.second - p1.first * p0.second
        }

        return abs(a) * 0.5
    }

    /**
     * Matches when the short and long sides are each within 10 of one of the listed (short, long)
     * sheet sizes, in either orientation.
     */
    private fun isIsoSheet(
        w: Double,
        h: Double,
    ): Boolean {
        val long = maxOf(w, h)

        val short = minOf(w, h)

        return listOf(
            210.0 to 297.0,
            297.0 to 420.0,
            420.0 to 594.0,
            148.5 to 210.0,
            841.0 to 1189.0,
        ).any { (shortDim, longDim) ->
            abs(short - shortDim) < 10.0 && abs(long - longDim) < 10.0
        }
    }

    /**
     * Always uses a dot and three decimals, whatever the default locale.
     */
    private fun us(value: Double): String =
        String.format(Locale.US, "%.3f", value)
}
