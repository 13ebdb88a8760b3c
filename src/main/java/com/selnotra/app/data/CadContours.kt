/*
 * Finds openings (slots, ovals, cutouts) and the outer blank contour in flat CAD geometry, and
 * formats them as strings measured from a given origin. classify is the main entry point. It turns
 * cut circles into holes or paired slots, chains loose segments into closed loops through
 * closedLoops, and builds patterns from ellipses and from pairs of half-circle arcs. It drops
 * arc-pair and elongated candidates whose box mostly overlaps one already found. outerProfileLoop
 * works on its own: it takes the largest closed loop from the outer-profile layer or, failing
 * that, a plausible loop from filtered blank segments. The spec functions then format Pattern
 * lists or that loop, and no member keeps state between calls.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.CadAci
import com.selnotra.app.domain.GeometryCircle
import com.selnotra.app.domain.GeometrySegment
import java.util.Locale
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.sin

/** Hittar öppningar (slots, ovaler, cutouts) och ytterkontur i CAD-geometri. */
object CadContours {

    /** AABB-specar per mönster relativt minX/minY; dubbletter (på två decimaler) tas bort. */
    fun specs(patterns: List<Pattern>, minX: Double, minY: Double): String {
        // A non-finite origin (for example infinite bounds from an empty drawing) or an empty
        // pattern list gives an empty string instead of text containing NaN or Infinity.
        if (patterns.isEmpty() || !minX.isFinite() || !minY.isFinite()) return ""
        // Two patterns count as duplicates when x, y, w and h all match after formatting to two
        // decimals; the first one in list order is kept.
        val unique = patterns.distinctBy { p ->
            listOf(p.x, p.y, p.w, p.h).map { String.format("%.2f", it) }
        }
        // Each pattern becomes "x;y;w;h" with comma decimals, and patterns are joined by "|"; for
        // example x = 12.5 with minX = 2 gives "10,50" as the first field.
        return unique.joinToString("|") { p ->
            val x = p.x - minX
            val y = p.y - minY
            "${fmt(x)};${fmt(y)};${fmt(p.w)};${fmt(p.h)}"
        }
    }

    /** Som [specs] men i along/across-axlar och utan dubblettfiltrering. */
    fun specsOriented(
        patterns: List<Pattern>,
        minX: Double,
        minY: Double,
        alongIsX: Boolean,
    ): String {
        if (patterns.isEmpty() || !minX.isFinite() || !minY.isFinite()) return ""
        return patterns.joinToString("|") { p ->
            val x0 = p.x - minX
            val y0 = p.y - minY
            val x1 = x0 + p.w
            val y1 = y0 + p.h
            // The four box corners are projected to (along, across) pairs and the box is rebuilt
            // from their min and max, so each entry reads "along start;across start;along
            // length;across length"; with alongIsX false, along values come from y and across
            // values from x.
            val (a0, a1, c0, c1) =
                (if (alongIsX) {
                    listOf(
                        Pair(x0, y0),
                        Pair(x1, y0),
                        Pair(x0, y1),
                        Pair(x1, y1),
                    )
                } else {
                    listOf(
                        Pair(y0, x0),
                        Pair(y1, x0),
                        Pair(y0, x1),
                        Pair(y1, x1),
                    )
                }).let { pts ->
                    val along0 = pts.minOf { it.first }
                    val along1 = pts.maxOf { it.first }
                    val cross0 = pts.minOf { it.second }
                    val cross1 = pts.maxOf { it.second }
                    listOf(along0, along1, cross0, cross1)
                }
            "${fmt(a0)};${fmt(c0)};${fmt(a1 - a0)};${fmt(c1 - c0)}"
        }
    }

    /**
     * Varje mönsters kontur som `along,across`-punkter relativt minX/minY,
     * punkter åtskilda med `;` och mönster med `|`.
     */
    fun contourSpecsOriented(
        patterns: List<Pattern>,
        minX: Double,
        minY: Double,
        alongIsX: Boolean,
    ): String {
        if (patterns.isEmpty() || !minX.isFinite() || !minY.isFinite()) return ""
        // Patterns with fewer than three outline points, such as boxes built without an outline,
        // are skipped rather than emitted as empty entries.
        return patterns.mapNotNull { p ->
            if (p.outline.size < 3) return@mapNotNull null
            p.outline
                .joinToString(";") { (x, y) ->
                    val along = if (alongIsX) x - minX else y - minY
                    val across = if (alongIsX) y - minY else x - minX
                    "${us(along)},${us(across)}"
                }
        }.filter { it.isNotBlank() }
            .joinToString("|")
    }

    /** Blankets yttre kontur som `along,across`-punkter relativt minX/minY. */
    fun outerContourOriented(
        segments: List<GeometrySegment>,
        minX: Double,
        minY: Double,
        alongIsX: Boolean,
    ): String {
        if (!minX.isFinite() || !minY.isFinite()) return ""
        // The loop comes back in raw drawing coordinates; only the origin offset and the axis
        // choice are applied here.
        val loop = outerProfileLoop(segments)
        // Fewer than three points, including the empty list returned when no plausible loop
        // exists, gives an empty string.
        if (loop.size < 3) return ""
        return loop
            .joinToString(";") { (x, y) ->
                val along = if (alongIsX) x - minX else y - minY
                val across = if (alongIsX) y - minY else x - minX
                "${us(along)},${us(across)}"
            }
    }

    /** Största slutna ytterkontur: först från ytterprofil-lager, annars från blank-kandidater. */
    fun outerProfileLoop(segments: List<GeometrySegment>): List<Pair<Double, Double>> {
        // The first attempt uses only outer-profile layer segments without engraving or bend
        // lines, considers up to 16 loops and keeps the one with the largest area.
        val fromLayer =
            largestClosedLoop(
                segments.filter {
                    !it.engrave &&
                        !it.bendLine &&
                        CadAci.isOuterProfileLayer(it.layer)
                },
                maxLoops = 16,
            )
        // A loop from the outer-profile layer is accepted without the area plausibility test
        // applied to the fallback below.
        if (fromLayer != null && fromLayer.size >= 3) return fromLayer

        // The fallback works on every segment that is not engraving, a bend line, an aid layer or
        // a "Kantung"/"Gravur" role.
        val candidates = blankCandidateSegments(segments)
        if (candidates.isEmpty()) return emptyList()
        // If stripping construction axes leaves fewer than four segments, the unstripped
        // candidates are used instead.
        val core = withoutConstructionAxes(candidates).let { if (it.size >= 4) it else candidates }
        val bbox = segmentBounds(core)
        // The box area is clamped to at least 1, so the plausibility threshold stays positive even
        // for collinear or single-point input.
        val bboxArea = ((bbox[2] - bbox[0]) * (bbox[3] - bbox[1])).coerceAtLeast(1.0)
        // Segments with an endpoint near the box edge are tried first because the outer contour
        // runs along that box; fewer than three such segments falls back to the whole core.
        val boundaryPool = boundaryTouchingSegments(core).let { if (it.size >= 3) it else core }

        fun loopIfPlausible(loop: List<Pair<Double, Double>>?): List<Pair<Double, Double>>? {
            if (loop == null || loop.size < 3) return null
            val area = polygonArea(loop)
            // For example a 100×50 box gives an area of 5000, so any loop enclosing less than 2250
            // is rejected as too small to be the blank outline.
            if (area < bboxArea * 0.45) return null
            return loop
        }

        // The boundary pool is searched first with up to 64 loops, then the whole core with up to
        // 200; an empty list results when neither gives a plausible loop.
        return loopIfPlausible(largestClosedLoop(boundaryPool, maxLoops = 64))
            ?: loopIfPlausible(largestClosedLoop(core, maxLoops = 200))
            ?: emptyList()
    }

    private fun blankCandidateSegments(segments: List<GeometrySegment>): List<GeometrySegment> =
        segments.filter { s ->
            !s.engrave &&
                !s.bendLine &&
                !CadAci.isAid(s.layer) &&
                CadAci.layerRole(s.layer) != "Kantung" &&
                CadAci.layerRole(s.layer) != "Gravur"
        }

    /** Tar bort långa nästan vertikala/horisontala linjer och långa diagonaler över hela omslutet. */
    fun withoutConstructionAxes(segments: List<GeometrySegment>): List<GeometrySegment> {
        // With fewer than four segments the list is returned unchanged.
        if (segments.size < 4) return segments
        val bbox = segmentBounds(segments)
        // Width and height are clamped to 1e-6 so the length ratios below stay finite for flat
        // input.
        val bw = (bbox[2] - bbox[0]).coerceAtLeast(1e-6)
        val bh = (bbox[3] - bbox[1]).coerceAtLeast(1e-6)
        val diag = hypot(bw, bh)
        val filtered =
            segments.filter { s ->
                val dx = kotlin.math.abs(s.x2 - s.x1)
                val dy = kotlin.math.abs(s.y2 - s.y1)
                val len = hypot(dx, dy)
                // A line counts as horizontal when its rise is at most 2% of its run or 0.8,
                // whichever is larger; the vertical test is the same with the axes swapped.
                val mostlyHorizontal = dy <= kotlin.math.max(dx * 0.02, 0.8)
                val mostlyVertical = dx <= kotlin.math.max(dy * 0.02, 0.8)
                // Example with a 200×100 box: horizontal lines of length 164 or more, vertical
                // lines of 82 or more, and slanted lines of at least about 205.7 (92% of the 223.6
                // diagonal) with both dx and dy above 1 are all removed.
                when {
                    mostlyHorizontal && len >= bw * 0.82 -> false
                    mostlyVertical && len >= bh * 0.82 -> false
                    len >= diag * 0.92 && kotlin.math.min(dx, dy) > 1.0 -> false
                    else -> true
                }
            }
        return filtered
    }

    /**
     * Returns [minX, minY, maxX, maxY]. For an empty list the minimums stay +∞ and the maximums
     * −∞, which callers detect with isFinite.
     */
    private fun segmentBounds(segments: List<GeometrySegment>): DoubleArray {
        var minX = Double.POSITIVE_INFINITY
        var maxX = Double.NEGATIVE_INFINITY
        var minY = Double.POSITIVE_INFINITY
        var maxY = Double.NEGATIVE_INFINITY
        for (s in segments) {
            minX = kotlin.math.min(minX, kotlin.math.min(s.x1, s.x2))
            maxX = kotlin.math.max(maxX, kotlin.math.max(s.x1, s.x2))
            minY = kotlin.math.min(minY, kotlin.math.min(s.y1, s.y2))
            maxY = kotlin.math.max(maxY, kotlin.math.max(s.y1, s.y2))
        }
        return doubleArrayOf(minX, minY, maxX, maxY)
    }

    private fun aabbRectangle(bbox: DoubleArray): List<Pair<Double, Double>> {
        val (loX, loY, hiX, hiY) = bbox
        if (!loX.isFinite() || !hiX.isFinite() || !loY.isFinite() || !hiY.isFinite()) return emptyList()
        return listOf(
            loX to loY,
            hiX to loY,
            hiX to hiY,
            loX to hiY,
        )
    }

    /** Segment vars ändar ligger nära blank-omslutet. */
    private fun boundaryTouchingSegments(segments: List<GeometrySegment>): List<GeometrySegment> {
        if (segments.isEmpty()) return emptyList()
        val bbox = segmentBounds(segments)
        // An infinite minX means no bounds were taken, so the input is returned unchanged.
        if (!bbox[0].isFinite()) return segments
        val diag = hypot(bbox[2] - bbox[0], bbox[3] - bbox[1])
        // The tolerance grows with size: a diagonal of 1000 gives 4, and any diagonal below 375
        // gets the floor of 1.5.
        val tol = kotlin.math.max(1.5, diag * 0.004)
        fun nearEdge(x: Double, y: Double): Boolean =
            kotlin.math.abs(x - bbox[0]) <= tol ||
                kotlin.math.abs(x - bbox[2]) <= tol ||
                kotlin.math.abs(y - bbox[1]) <= tol ||
                kotlin.math.abs(y - bbox[3]) <= tol
        // One endpoint near any of the four box edges is enough. If fewer than three segments
        // qualify, the full list is returned.
        return segments.filter { s -> nearEdge(s.x1, s.y1) || nearEdge(s.x2, s.y2) }
            .let { if (it.size >= 3) it else segments }
    }

    private fun largestClosedLoop(
        segments: List<GeometrySegment>,
        maxLoops: Int = 16,
    ): List<Pair<Double, Double>>? {
        val loops = closedLoops(segments, maxLoops)
        // Chooses the loop with the largest shoelace area, or null when no loop closed.
        return loops.maxByOrNull { polygonArea(it) }?.takeIf { it.size >= 3 }
    }

    fun classify(
        circles: List<GeometryCircle>,
        arcs: List<CadHoles.Arc>,
        segments: List<GeometrySegment>,
        ellipses: List<Ellipse> = emptyList(),
        pairCirclesAsSlot: Boolean = false,
    ): Result {
        // Engraved circles and radii outside 0.4–80 are discarded before pairing. Circles not
        // turned into slots become the holes of the result.
        val cut = circles.filter { !it.engrave && it.radius in 0.4..80.0 }
        val (slots, holes) =
            if (pairCirclesAsSlot) slotsFromCircles(cut)
            else emptyList<Pattern>() to cut

        // The hole list is passed so that segment loops centred on an existing hole are not
        // reported a second time.
        val rawContours = exactCutLoops(segments, arcs, holes)
        val ellipsePatterns =
            ellipses.mapNotNull { e ->
                if (ellipseRatioRound(e.major, e.minor)) return@mapNotNull null
                val poly = tessellateEllipse(e)
                // The box is taken from the tessellated polygon, so it spans twice the major value
                // in x and twice the minor value in y.
                val minX = poly.minOf { it.first }
                val maxX = poly.maxOf { it.first }
                val minY = poly.minOf { it.second }
                val maxY = poly.maxOf { it.second }
                Pattern(minX, minY, maxX - minX, maxY - minY, "oval", poly)
            }
        // Arc pairing runs over every arc passed in; the unpaired arcs it returns are not used
        // here.
        val (arcSlots, _) = slotsFromArcPairs(arcs)
        // An arc slot is dropped when it overlaps a segment loop by more than 45% of the smaller
        // box, so an opening drawn both ways is counted once.
        val arcKept =
            arcSlots.filter { slot ->
                rawContours.none { overlaps(it, slot) }
            }
        // Bara när pairCirclesAsSlot är aktiv.
        val elongated =
            if (pairCirclesAsSlot) {
                // Elongated boxes carry no outline and are kept only when they overlap neither a
                // segment loop nor a kept arc slot.
                elongatedLoops(segments, holes).filter { slot ->
                    rawContours.none { overlaps(it, slot) } &&
                        arcKept.none { overlaps(it, slot) }
                }
            } else emptyList()

        // Order of the list: paired-circle slots, ovals, segment loops, arc slots, elongated
        // boxes. Circle slots and ovals are not checked for overlap against the others.
        val contours = slots + ellipsePatterns + rawContours + arcKept + elongated
        val openings =
            contours.filter {
                // Final size window: both sides at least 1.2, the long side at most 220 and the
                // short side at most 55.
                it.w >= 1.2 &&
                    it.h >= 1.2 &&
                    kotlin.math.max(it.w, it.h) <= 220.0 &&
                    kotlin.math.min(it.w, it.h) <= 55.0
            }
        // Holes are the circles left after pairing and are not put through the size window used
        // for openings.
        return Result(holes, openings)
    }

    /** Slots från par av ≈180°-bågar med nästan samma radie. Returnerar (slots, oparade bågar). */
    fun slotsFromArcPairs(arcs: List<CadHoles.Arc>): Pair<List<Pattern>, List<CadHoles.Arc>> {
        // Only arcs sweeping 155–205° with a radius of 0.8–40 are candidates. Their original
        // indices are kept so the unpaired arcs can be returned.
        val semis =
            arcs.mapIndexedNotNull { i, a ->
                val sweep = CadHoles.arcSweep(a.startDeg, a.endDeg)
                if (sweep in 155.0..205.0 && a.radius in 0.8..40.0) i to a else null
            }
        val used = mutableSetOf<Int>()
        val slots = mutableListOf<Pattern>()
        // Pairing is greedy: each arc takes the first later unused candidate that fits, so list
        // order decides between several possible partners.
        for (i in semis.indices) {
            val (ia, a) = semis[i]
            if (ia in used) continue
            val partner =
                (i + 1 until semis.size).firstOrNull { j ->
                    val (ib, b) = semis[j]
                    if (ib in used) return@firstOrNull false
                    if (kotlin.math.abs(b.radius - a.radius) > 0.35) return@firstOrNull false
                    val r = (a.radius + b.radius) / 2.0
                    val dx = kotlin.math.abs(b.cx - a.cx)
                    val dy = kotlin.math.abs(b.cy - a.cy)
                    // The centres must share a nearly horizontal or vertical line: the smaller
                    // offset may be at most 40% of the radius or 1.5, whichever is larger.
                    val vert = kotlin.math.min(dx, dy) <= kotlin.math.max(r * 0.4, 1.5)
                    val along = kotlin.math.max(dx, dy)
                    // Example r = 5 with centres 20 apart in x: overall length 30 and ratio 30/10
                    // = 3, inside 1.35–12, so the pair fits; along must also be at least 4 (0.8r)
                    // and at most 200.
                    val overall = along + 2 * r
                    vert && along >= r * 0.8 && along <= 200.0 &&
                        overall / (2 * r).coerceAtLeast(0.2) in 1.35..12.0
                }
            if (partner != null) {
                val (ib, b) = semis[partner]
                used += ia
                used += ib
                // The averaged radius pads the box by r around both centres.
                val r = (a.radius + b.radius) / 2.0
                slots +=
                    Pattern(
                        x = kotlin.math.min(a.cx, b.cx) - r,
                        y = kotlin.math.min(a.cy, b.cy) - r,
                        w = (kotlin.math.max(a.cx, b.cx) + r) - (kotlin.math.min(a.cx, b.cx) - r),
                        h = (kotlin.math.max(a.cy, b.cy) + r) - (kotlin.math.min(a.cy, b.cy) - r),
                        kind = "langloch",
                        outline = stadiumOutlineFromArcs(a, b),
                    )
            }
        }
        // The second element holds every arc whose index was not used, including arcs that were
        // never semicircle candidates.
        return slots to arcs.filterIndexed { i, _ -> i !in used }
    }

    private fun overlaps(a: Pattern, b: Pattern): Boolean {
        // Intersection width and height are clamped at zero, so boxes that do not intersect give
        // zero.
        val ix = kotlin.math.max(0.0, kotlin.math.min(a.x + a.w, b.x + b.w) - kotlin.math.max(a.x, b.x))
        val iy = kotlin.math.max(0.0, kotlin.math.min(a.y + a.h, b.y + b.h) - kotlin.math.max(a.y, b.y))
        val inter = ix * iy
        val smaller = kotlin.math.min(a.w * a.h, b.w * b.h)
        // Overlap means the intersection covers more than 45% of the smaller box. A box with an
        // area of 1 or less never counts as overlapping.
        return smaller > 1.0 && inter / smaller > 0.45
    }

    /** Ligger punkten inom 1,5 från någon bockningslinje? */
    fun onBendLine(x: Double, y: Double, bends: List<GeometrySegment>): Boolean =
        bends.any { s ->
            val dx = s.x2 - s.x1
            val dy = s.y2 - s.y1
            val len2 = dx * dx + dy * dy
            // A degenerate segment, with squared length at most 1e-8, is measured as a single
            // point.
            val d =
                if (len2 <= 1e-8) hypot(x - s.x1, y - s.y1)
                else {
                    // The projection parameter is clamped to [0, 1], so the distance is to the
                    // nearest point on the segment rather than on the infinite line.
                    val t = (((x - s.x1) * dx + (y - s.y1) * dy) / len2).coerceIn(0.0, 1.0)
                    hypot(x - (s.x1 + t * dx), y - (s.y1 + t * dy))
                }
            d <= 1.5
        }

    /** Slår ihop exakt två hål med samma diameter (avrundad till 0,5) till en slot när avståndet passar.
     *  Returnerar (kvarvarande-hål, slot-mönster). */
    fun slotsFromPoints(
        holes: List<Triple<Double, Double, Double>>,
        pairCirclesAsSlot: Boolean = false,
    ): Pair<List<Triple<Double, Double, Double>>, List<Pattern>> {
        // With pairing off, the holes come back unchanged with no slots.
        if (!pairCirclesAsSlot) return holes to emptyList()
        val used = BooleanArray(holes.size)
        val slots = mutableListOf<Pattern>()
        // Holes are grouped by diameter rounded to the nearest 0.5. Only groups of exactly two are
        // considered, so three equal holes never form a slot.
        holes.indices.groupBy { kotlin.math.round(holes[it].third * 2.0) / 2.0 }.forEach { (_, idx) ->
            if (idx.size != 2) return@forEach
            val (i, j) = idx[0] to idx[1]
            val a = holes[i]
            val b = holes[j]
            // The third component is a diameter, so r is half of it.
            val r = a.third / 2.0
            val d = hypot(b.first - a.first, b.second - a.second)
            // Example diameter 6 (r = 3): the centre distance must be at least 6.55 and at most
            // min(80, max(42, 40)) = 42.
            if (d < r * 2.05 + 0.4 || d > kotlin.math.min(80.0, kotlin.math.max(r * 14, 40.0))) return@forEach
            used[i] = true
            used[j] = true
            slots += slotBox(a.first, a.second, b.first, b.second, r)
        }
        // The holes not consumed keep their original order and are returned together with the new
        // slots.
        return holes.filterIndexed { i, _ -> !used[i] } to slots
    }

    private fun slotsFromCircles(
        circles: List<GeometryCircle>,
    ): Pair<List<Pattern>, List<GeometryCircle>> {
        // Circles become (x, y, diameter) triples so slotsFromPoints can pair them, with pairing
        // forced on.
        val (rest, slots) =
            slotsFromPoints(
                circles.map { Triple(it.centerX, it.centerY, it.radius * 2) },
                pairCirclesAsSlot = true,
            )
        // Kvarvarande punkter mappas tillbaka till sina cirklar.
        val leftover =
            rest.mapNotNull { p ->
                circles.firstOrNull { c ->
                    kotlin.math.abs(c.centerX - p.first) < 0.2 &&
                        kotlin.math.abs(c.centerY - p.second) < 0.2 &&
                        kotlin.math.abs(c.radius * 2 - p.third) < 0.3
                }
            }
        return slots to leftover
    }

    /** Slutna segment-loopar utanför ytterprofilen som ser ut som tillverkningsöppningar. */
    private fun exactCutLoops(
        segments: List<GeometrySegment>,
        arcs: List<CadHoles.Arc>,
        holes: List<GeometryCircle>,
    ): List<Pattern> {
        // Loops are searched only among cut segments: outer-profile layers, engraving, bend lines
        // and "Kantung"/"Gravur" roles are left out.
        val cutSegs =
            segments.filter { s ->
                !s.engrave &&
                    !s.bendLine &&
                    !CadAci.isOuterProfileLayer(s.layer) &&
                    CadAci.layerRole(s.layer) != "Kantung" &&
                    CadAci.layerRole(s.layer) != "Gravur"
            }
        // Blank area is measured from every non-engraving, non-bend segment, outer profile
        // included; it falls back to 1 when there are no bounds.
        val (bx0, by0, bx1, by1) = segmentBounds(segments.filter { !it.engrave && !it.bendLine })
        val blankArea =
            if (bx0.isFinite()) ((bx1 - bx0) * (by1 - by0)).coerceAtLeast(1.0) else 1.0
        return closedLoops(cutSegs, 200).mapNotNull { loop ->
                if (loop.size < 3) return@mapNotNull null
                val minX = loop.minOf { it.first }
                val maxX = loop.maxOf { it.first }
                val minY = loop.minOf { it.second }
                val maxY = loop.maxOf { it.second }
                val w = maxX - minX
                val h = maxY - minY
                // Bara små/smala slutna konturer.
                if (kotlin.math.min(w, h) < 1.2 || kotlin.math.min(w, h) > 55 || kotlin.math.max(w, h) > 220) return@mapNotNull null
                val cx = (minX + maxX) / 2.0
                val cy = (minY + maxY) / 2.0
                // A loop whose box centre lies within 40% of its short side from a hole centre is
                // taken as that hole's drawn outline and skipped.
                if (holes.any { hypot(it.centerX - cx, it.centerY - cy) < kotlin.math.min(w, h) * 0.4 }) {
                    return@mapNotNull null
                }

                val rs = loop.map { hypot(it.first - cx, it.second - cy) }
                val meanR = rs.average()
                // Round means a mean radius above 0.4, an aspect under 1.25 and every vertex
                // within 16% of the mean radius; circles drawn as segments are dropped here.
                val isCircle =
                    meanR > 0.4 &&
                        kotlin.math.max(w, h) / kotlin.math.min(w, h).coerceAtLeast(0.2) < 1.25 &&
                        rs.all { kotlin.math.abs(it - meanR) <= meanR * 0.16 }
                if (isCircle) return@mapNotNull null
                val bboxArea = w * h
                val area = polygonArea(loop)
                // A fill below 15% of the box, such as a thin diagonal sliver, is rejected.
                if (area < bboxArea * 0.15) return@mapNotNull null
                // Loops enclosing more than 35% of the blank area are too large to be openings.
                if (area > blankArea * 0.35) return@mapNotNull null

                val fill = area / bboxArea.coerceAtLeast(1e-6)
                if (!looksLikeManufacturingSlot(loop, w, h, area)) return@mapNotNull null

                // A stadium match gives "langloch"; a near-rectilinear loop with a fill of at
                // least 0.82 gives "cutout"; every other loop also falls back to "langloch".
                val kind =
                    when {
                        openingKind(loop) == "langloch" -> "langloch"
                        isNearlyRectilinear(loop) && fill >= 0.82 -> "cutout"
                        else -> "langloch"
                    }
                Pattern(minX, minY, w, h, kind, loop)
            }.let { demoteGlyphCluster(it) }
    }

    /** Skiljer tillverkningsöppningar från grafiska glyfer. */
    private fun looksLikeManufacturingSlot(
        loop: List<Pair<Double, Double>>,
        w: Double,
        h: Double,
        area: Double,
    ): Boolean {
        val bboxArea = w * h
        val fill = area / bboxArea.coerceAtLeast(1e-6)
        val perimeter = loopPerimeter(loop)
        // Thinness is perimeter² / area: about 12.6 for a circle and 16 for a square, so values
        // above 48 mean a ragged or very thin outline.
        val thinness = perimeter * perimeter / kotlin.math.max(area, 1e-6)
        val aspect = kotlin.math.max(w, h) / kotlin.math.min(w, h).coerceAtLeast(0.2)

        // Rejections come first: many vertices with low fill, then ragged outlines with more than
        // 12 vertices.
        if (loop.size > 36 && fill < 0.72) return false
        if (thinness > 48 && loop.size > 12) return false

        // Acceptances: at most 8 vertices with fill ≥ 0.55; aspect 1.35–12 with fill ≥ 0.5 and at
        // most 48 vertices; near-rectilinear with fill ≥ 0.55 and at most 16 vertices.
        if (loop.size <= 8 && fill >= 0.55) return true
        if (aspect in 1.35..12.0 && fill >= 0.5 && loop.size <= 48) return true
        if (isNearlyRectilinear(loop) && fill >= 0.55 && loop.size <= 16) return true
        return false
    }

    private fun loopPerimeter(loop: List<Pair<Double, Double>>): Double {
        if (loop.size < 2) return 0.0
        var sum = 0.0
        for (i in loop.indices) {
            // The index wraps to 0, so the closing edge from the last point back to the first is
            // included.
            val j = (i + 1) % loop.size
            sum += hypot(loop[j].first - loop[i].first, loop[j].second - loop[i].second)
        }
        return sum
    }

    private fun isNearlyRectilinear(loop: List<Pair<Double, Double>>): Boolean {
        if (loop.size < 4) return false
        val axisAligned =
            loop.indices.count { i ->
                val j = (i + 1) % loop.size
                val dx = kotlin.math.abs(loop[j].first - loop[i].first)
                val dy = kotlin.math.abs(loop[j].second - loop[i].second)
                // An edge counts as axis-aligned when its shorter component is at most 12% of the
                // longer one plus 0.35.
                kotlin.math.min(dx, dy) <= kotlin.math.max(dx, dy) * 0.12 + 0.35
            }
        // At least 70% of edges must be axis-aligned; loops with fewer than four points never
        // qualify.
        return axisAligned >= loop.size * 0.7
    }

    /** Ett tätt kluster av små öppningar behandlas som glyfer; bara avlånga konturer behålls. */
    private fun demoteGlyphCluster(patterns: List<Pattern>): List<Pattern> {
        // With fewer than ten patterns, or fewer than ten whose long side is at most 45, the list
        // is returned unchanged.
        if (patterns.size < 10) return patterns
        val tiny = patterns.filter { kotlin.math.max(it.w, it.h) <= 45.0 }
        if (tiny.size < 10) return patterns

        val cx = tiny.map { it.x + it.w / 2 }.average()
        val cy = tiny.map { it.y + it.h / 2 }.average()
        // Spread is the mean distance of the small patterns' centres from their common centroid.
        val spread =
            tiny.map { hypot((it.x + it.w / 2) - cx, (it.y + it.h / 2) - cy) }.average()
        // The extent is taken over all patterns, not over the blank geometry itself.
        val blankW = (patterns.maxOf { it.x + it.w } - patterns.minOf { it.x }).coerceAtLeast(1.0)
        val blankH = (patterns.maxOf { it.y + it.h } - patterns.minOf { it.y }).coerceAtLeast(1.0)
        val blankDiag = hypot(blankW, blankH)

        // The cluster is demoted only when it is tight (spread under 35% of that diagonal) and
        // small patterns make up at least 55% of the list.
        if (spread >= blankDiag * 0.35 || tiny.size < patterns.size * 0.55) return patterns

        // Once demoted, only patterns with an aspect of at least 1.55 and at most 28 outline
        // points survive; this test is applied to every pattern, not just the small ones.
        return patterns.filter { p ->
            val aspect = kotlin.math.max(p.w, p.h) / kotlin.math.min(p.w, p.h).coerceAtLeast(0.2)
            // Behåll avlånga konturer med få punkter
            aspect >= 1.55 && p.outline.size <= 28
        }
    }

    /**
     * Klassar en sluten kontur som `langloch` (avlång, inga punkter i omslutets hörn,
     * yta inom 3 % av ett stadium) eller annars `cutout`.
     */
    fun openingKind(outline: List<Pair<Double, Double>>): String {
        // Outlines with fewer than six points are always "cutout".
        if (outline.size < 6) return "cutout"
        val minX = outline.minOf { it.first }
        val maxX = outline.maxOf { it.first }
        val minY = outline.minOf { it.second }
        val maxY = outline.maxOf { it.second }
        val a = minOf(maxX - minX, maxY - minY) // bredd
        val b = maxOf(maxX - minX, maxY - minY) // hela längden
        // A zero short side, or an aspect under 1.15, gives "cutout".
        if (a <= 0.0 || b / a < 1.15) return "cutout"
        val corners =
            listOf(
                minX to minY, maxX to minY, maxX to maxY, minX to maxY,
            )
        // Any vertex within 12% of the short side from a box corner signals a square corner, which
        // gives "cutout".
        if (corners.any { c -> outline.any { hypot(it.first - c.first, it.second - c.second) < a * 0.12 } }) {
            return "cutout"
        }
        // Stadium area is the rectangle (b − a)·a plus a circle of diameter a; for example a = 10
        // and b = 30 give 200 + 78.54 = 278.54, with a tolerance of ±8.36.
        val stadium = (b - a) * a + Math.PI * a * a / 4.0
        return if (kotlin.math.abs(polygonArea(outline) - stadium) <= stadium * 0.03) "langloch" else "cutout"
    }

    private fun polygonArea(pts: List<Pair<Double, Double>>): Double {
        if (pts.size < 3) return 0.0
        var s = 0.0
        for (i in pts.indices) {
            val (x1, y1) = pts[i]
            val (x2, y2) = pts[(i + 1) % pts.size]
            // Shoelace sum; taking the absolute value below makes the area independent of winding
            // direction.
            s += x1 * y2 - x2 * y1
        }
        return kotlin.math.abs(s) / 2.0
    }

    /** Avlånga slutna loopar (förhållande 1,55–10) som langloch-lådor. */
    private fun elongatedLoops(
        segments: List<GeometrySegment>,
        holes: List<GeometryCircle>,
    ): List<Pattern> {
        // Unlike exactCutLoops, the "Kantung" and "Gravur" layer roles are not excluded here.
        val cutSegs =
            segments.filter { s ->
                !s.engrave &&
                    !s.bendLine &&
                    !CadAci.isOuterProfileLayer(s.layer)
            }
        return closedLoops(cutSegs, 200).mapNotNull { loop ->
            if (loop.size < 3) return@mapNotNull null
            val minX = loop.minOf { it.first }
            val maxX = loop.maxOf { it.first }
            val minY = loop.minOf { it.second }
            val maxY = loop.maxOf { it.second }
            val w = maxX - minX
            val h = maxY - minY
            if (kotlin.math.min(w, h) < 1.2 ||
                kotlin.math.min(w, h) > 55 ||
                kotlin.math.max(w, h) > 220
            ) return@mapNotNull null
            val cx = (minX + maxX) / 2.0
            val cy = (minY + maxY) / 2.0
            if (holes.any { hypot(it.centerX - cx, it.centerY - cy) < kotlin.math.min(w, h) * 0.4 }) {
                return@mapNotNull null
            }
            // Cirkulära konturer är hål, inte slots.
            val rs = loop.map { hypot(it.first - cx, it.second - cy) }
            val meanR = rs.average()
            val aspect = kotlin.math.max(w, h) / kotlin.math.min(w, h).coerceAtLeast(0.2)
            val isCircle =
                meanR > 0.4 &&
                    aspect < 1.25 &&
                    rs.all { kotlin.math.abs(it - meanR) <= meanR * 0.16 }
            if (isCircle) return@mapNotNull null
            // Only aspects of 1.55–10 become boxes, and those boxes carry no outline.
            if (aspect !in 1.55..10.0) return@mapNotNull null

            box(minX, minY, w, h, "langloch")
        }
    }

    /** Kedjar segment till slutna ringar; högst `maxLoops` ringar. */
    private fun closedLoops(
        segments: List<GeometrySegment>,
        maxLoops: Int = 80,
    ): List<List<Pair<Double, Double>>> {
        val all = segments.filter { !it.engrave && !it.bendLine }
        // Reach is both the endpoint tolerance and the grid cell size, so any endpoint within
        // reach of a point lies in that point's cell or one of its eight neighbours.
        val reach = 0.9 // kedjetolerans
        val n = all.size
        val alive = BooleanArray(n) { true }
        var aliveCount = all.size
        // Rutnät över ändpunkter så att grannsökningen inte blir O(n²).
        val cells = HashMap<Long, IntArray>()
        run {
            val tmp = HashMap<Long, MutableList<Int>>()
            fun put(x: Double, y: Double, i: Int) {
                // Both endpoints of each segment are indexed, so a chain can attach to either end.
                tmp.getOrPut(cellKey(floor(x / reach).toLong(), floor(y / reach).toLong())) { ArrayList(2) }.add(i)
            }
            all.forEachIndexed { i, s ->
                put(s.x1, s.y1, i)
                put(s.x2, s.y2, i)
            }
            tmp.forEach { (k, v) -> cells[k] = v.toIntArray() }
        }
        // Segments are stamped with the current chain id, so a chain skips its own segments
        // without clearing the array between chains.
        val usedInChain = IntArray(all.size)
        var chainId = 0
        var seedCursor = 0
        val out = mutableListOf<List<Pair<Double, Double>>>()
        while (aliveCount >= 3 && out.size < maxLoops) {
            // Seeds are taken in index order, and the cursor never moves back.
            while (seedCursor < all.size && !alive[seedCursor]) seedCursor++
            if (seedCursor >= all.size) break
            val first = all[seedCursor]
            chainId++
            usedInChain[seedCursor] = chainId
            val taken = mutableListOf(seedCursor)
            // The chain starts at the seed's first endpoint and grows from its second endpoint.
            val pts = mutableListOf(first.x1 to first.y1, first.x2 to first.y2)
            var guard = 0
            var closedFromSeed = false
            var chainLen = hypot(first.x2 - first.x1, first.y2 - first.y1)
            // A chain may grow by at most 256 segments before it is abandoned.
            while (guard++ < 256) {
                val (tx, ty) = pts.last()
                var bestI = -1
                var bestD = reach
                var bestFromStart = true
                val cxk = floor(tx / reach).toLong()
                val cyk = floor(ty / reach).toLong()
                for (gx in -1L..1L) {
                    for (gy in -1L..1L) {
                        val bucket = cells[cellKey(cxk + gx, cyk + gy)] ?: continue
                        for (i in bucket) {
                            if (!alive[i] || usedInChain[i] == chainId) continue
                            val s = all[i]
                            val da1 = hypot(s.x1 - tx, s.y1 - ty)
                            val da2 = hypot(s.x2 - tx, s.y2 - ty)
                            val d = minOf(da1, da2)
                            // The nearest endpoint strictly under reach wins, and ties go to the
                            // lower index, so the result does not depend on bucket iteration
                            // order.
                            if (d < bestD || (d == bestD && bestI >= 0 && i < bestI)) {
                                bestD = d
                                bestI = i
                                // Records which end touched the chain; the other end becomes the
                                // new free end.
                                bestFromStart = da1 <= da2
                            }
                        }
                    }
                }
                if (bestI < 0) break
                usedInChain[bestI] = chainId
                taken += bestI
                val s = all[bestI]
                val next = if (bestFromStart) s.x2 to s.y2 else s.x1 to s.y1
                chainLen += hypot(s.x2 - s.x1, s.y2 - s.y1)
                // The chain closes when the new free end is within reach of the start, at least
                // three points exist and the total length is at least 2.7; the closing point is
                // not appended.
                if (hypot(
                        next.first - pts.first().first,
                        next.second - pts.first().second,
                    ) < reach &&
                    pts.size >= 3 &&
                    chainLen >= 2.7
                ) {
                    closedFromSeed = true
                    break
                }
                pts += next
            }
            // On closure every segment in the chain is retired. Otherwise only the seed is
            // retired, and segments it touched stay free for later chains.
            if (closedFromSeed) {
                taken.forEach { ti ->
                    if (alive[ti]) {
                        alive[ti] = false
                        aliveCount--
                    }
                }
                out += pts
            } else {
                alive[seedCursor] = false
                aliveCount--
            }
        }
        return out
    }

    /**
     * Combines the grid indices into a hash key. A collision only merges buckets, and the distance
     * test still rejects endpoints that are far away.
     */
    private fun cellKey(ix: Long, iy: Long): Long =
        (ix * 73856093L) xor (iy * 19349663L)

    /** Bågen som segment i steg om högst ca 12°. */
    private fun tessellateArcSegments(a: CadHoles.Arc): List<GeometrySegment> {
        val sweep = CadHoles.arcSweep(a.startDeg, a.endDeg)
        if (sweep < 1.0 || a.radius < 0.05) return emptyList()
        val steps = (sweep / 12.0).toInt().coerceIn(4, 36)
        val start = Math.toRadians(a.startDeg)
        return (0..steps).map { i ->
            val ang = start + Math.toRadians(sweep) * i / steps
            a.cx + a.radius * cos(ang) to a.cy + a.radius * sin(ang)
        }.zipWithNext { (x1, y1), (x2, y2) -> GeometrySegment(x1, y1, x2, y2) }
    }

    /** Kontur av två halvcirkelbågar, den andra vänd så att den fortsätter från den förstas slut. */
    private fun stadiumOutlineFromArcs(a: CadHoles.Arc, b: CadHoles.Arc): List<Pair<Double, Double>> {
        val ptsA = tessellateArcPoints(a)
        val ptsB = tessellateArcPoints(b)
        if (ptsA.size < 3 || ptsB.size < 3) return emptyList()
        val aEnd = ptsA.last()
        val bStartDist = hypot(ptsB.first().first - aEnd.first, ptsB.first().second - aEnd.second)
        val bEndDist = hypot(ptsB.last().first - aEnd.first, ptsB.last().second - aEnd.second)
        // The second arc is reversed when its last point lies nearer to the first arc's end, so
        // the outline runs around in one direction.
        val second = if (bStartDist <= bEndDist) ptsB else ptsB.asReversed()
        // The second arc's first point is kept, so a straight side runs from the first arc's end to it.
        return ptsA + second
    }

    private fun tessellateArcPoints(a: CadHoles.Arc): List<Pair<Double, Double>> {
        val sweep = CadHoles.arcSweep(a.startDeg, a.endDeg)
        // Example: a 180° sweep gives 15 steps and 16 points; sweeps under 48° still get 4 steps,
        // and the step count is capped at 36.
        val steps = (sweep / 12.0).toInt().coerceIn(4, 36)
        val start = Math.toRadians(a.startDeg)
        return (0..steps).map { i ->
            val ang = start + Math.toRadians(sweep) * i / steps
            a.cx + a.radius * cos(ang) to a.cy + a.radius * sin(ang)
        }
    }

    /**
     * 32 points with no repeated closing point; the major value is applied along x and the minor
     * along y.
     */
    private fun tessellateEllipse(e: Ellipse, steps: Int = 32): List<Pair<Double, Double>> =
        (0 until steps).map { i ->
            val ang = 2 * Math.PI * i / steps
            e.cx + e.major * cos(ang) to e.cy + e.minor * sin(ang)
        }

    private fun slotBox(x1: Double, y1: Double, x2: Double, y2: Double, r: Double): Pattern =
        Pattern(
            x = kotlin.math.min(x1, x2) - r,
            y = kotlin.math.min(y1, y2) - r,
            w = (kotlin.math.max(x1, x2) + r) - (kotlin.math.min(x1, x2) - r),
            h = (kotlin.math.max(y1, y2) + r) - (kotlin.math.min(y1, y2) - r),
            kind = "langloch",
            outline = stadiumFromCenters(x1, y1, x2, y2, r),
        )

    /** Stadium-kontur runt två centrumpunkter med radie r. */
    private fun stadiumFromCenters(
        x1: Double,
        y1: Double,
        x2: Double,
        y2: Double,
        r: Double,
    ): List<Pair<Double, Double>> {
        // Unit direction from the first centre to the second; (px, py) is its left-hand
        // perpendicular.
        val dx = x2 - x1
        val dy = y2 - y1
        val len = hypot(dx, dy).coerceAtLeast(1e-6)
        val ux = dx / len
        val uy = dy / len
        val px = -uy
        val py = ux
        val pts = mutableListOf<Pair<Double, Double>>()
        val steps = 8
        // Nine points on the cap around the second centre, from −90° to +90° relative to the
        // direction, then nine around the first centre from +90° to +270°, giving 18 points whose
        // straight sides are implicit edges.
        for (i in 0..steps) {
            val a = -Math.PI / 2 + Math.PI * i / steps
            pts += x2 + ux * r * cos(a) + px * r * sin(a) to
                y2 + uy * r * cos(a) + py * r * sin(a)
        }
        for (i in 0..steps) {
            val a = Math.PI / 2 + Math.PI * i / steps
            pts += x1 + ux * r * cos(a) + px * r * sin(a) to
                y1 + uy * r * cos(a) + py * r * sin(a)
        }
        return pts
    }

    /**
     * Widths are made non-negative, and the pattern is left without an outline.
     */
    private fun box(x: Double, y: Double, w: Double, h: Double, kind: String): Pattern =
        Pattern(x, y, kotlin.math.abs(w), kotlin.math.abs(h), kind)

    /**
     * Round means long/short < 1.12; the short value is clamped to 0.05 so zero cannot divide.
     */
    private fun ellipseRatioRound(major: Double, minor: Double): Boolean {
        val ma = kotlin.math.max(major, minor)
        val mi = kotlin.math.min(major, minor).coerceAtLeast(0.05)
        return ma / mi < 1.12
    }

    /**
     * Formats with a dot under Locale.US, then swaps the dot for a comma; for example 3.14159
     * becomes "3,14".
     */
    private fun fmt(value: Double): String = "%.2f".format(Locale.US, value).replace('.', ',')

    /**
     * Two decimals with a dot, used where commas already act as separators.
     */
    private fun us(value: Double): String = "%.2f".format(Locale.US, value)

    /**
     * Centre plus the x-extent (major) and y-extent (minor) that tessellateEllipse applies; there
     * is no rotation.
     */
    data class Ellipse(
        val cx: Double,
        val cy: Double,
        val major: Double,
        val minor: Double,
    )

    /**
     * x and y are the minimum corner of the box, and w and h its size, in the input's drawing
     * units.
     */
    data class Pattern(
        val x: Double,
        val y: Double,
        val w: Double,
        val h: Double,
        /** "langloch", "cutout" eller "oval". */
        val kind: String,
        /** Kontur som punktlista (kan vara tom). */
        val outline: List<Pair<Double, Double>> = emptyList(),
    )

    /**
     * Holes are the cut circles left after pairing, and patterns are the openings that passed the
     * size window.
     */
    data class Result(
        val holes: List<GeometryCircle>,
        val patterns: List<Pattern>,
    )
}
