/*
 * Places the holes and notches of a quote draft on a bent part and gives each one a 2D point in
 * the folded profile, a flange number, a safety flag and a German verdict text. `map` takes the
 * folded path only when it has a valid flange chain, one "+" or "-" direction per detected bend
 * line, bend deductions and one angle per direction. Otherwise it falls back to `mapOnBlank`,
 * which only checks features against the flat blank. On the folded path, flat boundaries and
 * per-flange headings and origins are built first, then each feature goes through `locate`. For
 * separate DXF drafts, `mapOnBlank` also tests holes against the outer contour with
 * `circleInsideOutline` and `pointInside`.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.BendAngles
import com.selnotra.app.domain.BendDevelopmentCalculator
import com.selnotra.app.domain.FlangeChainResult
import com.selnotra.app.domain.QuoteDraft
import com.selnotra.app.domain.requiresSeparateStepDxfReview
import kotlin.math.cos
import kotlin.math.sin

object FoldedFeatureMapper {
    fun map(draft: QuoteDraft): List<FoldedFeaturePosition> {
        // Drafts on a separate DXF basis never reach the folded calculation, so their features are
        // only judged on the blank.
        if (draft.usesSeparateDxfBasis()) {
            return mapOnBlank(draft)
        }
        val chain = BendDevelopmentCalculator.calculateChain(draft)
        // Only exact "+" and "-" tokens count, so "+;-;x" gives two directions, and that count
        // must equal `detectedBendLines`.
        val directions = draft.bendDirections.split(';').filter { it == "+" || it == "-" }
        if (!chain.valid || directions.size != draft.detectedBendLines) {
            return mapOnBlank(draft)
        }
        val deductions = BendDevelopmentCalculator.bendDeductions(draft) ?: return mapOnBlank(draft)
        val bendLines = BendDevelopmentCalculator.bendLinePositions(chain.lengthsMm, deductions).toMutableList()
        // Flange i spans `boundaries[i]` to `boundaries[i + 1]` on the flat blank; for example,
        // bend lines at 40 and 90 with a flat length of 130 give [0, 40, 90, 130].
        val boundaries = listOf(0.0) + bendLines + chain.flatLengthMm
        // The first flange keeps heading 0, so it runs along +x from the origin.
        val headings = MutableList(chain.lengthsMm.size) { 0.0 }
        val angles = BendAngles.list(draft, directions.size)
        // A short angle list falls back to blank-only positions.
        if (angles.size != directions.size) {
            return mapOnBlank(draft)
        }
        // Each bend turns the following flange by the supplement of its bend angle.
        for (index in 1 until headings.size) {
            // A 90° bend turns the next flange by 90°, and a 180° angle gives no turn; "+" adds
            // the turn to the previous heading and "-" subtracts it.
            val turn = Math.toRadians(180.0 - angles[index - 1])
            headings[index] = headings[index - 1] + if (directions[index - 1] == "+") turn else -turn
        }
        val origins = mutableListOf(0.0 to 0.0)
        // Each origin is the previous origin plus the previous flange's length along its heading;
        // for lengths [40, 50] with headings [0, π/2], the origins are (0,0) and (40,0). The last
        // length is dropped because no flange starts after it.
        chain.lengthsMm.dropLast(1).forEachIndexed { index, length ->
            val origin = origins.last()
            origins += origin.first + cos(headings[index]) * length to origin.second + sin(headings[index]) * length
        }

        val result = mutableListOf<FoldedFeaturePosition>()
        // Each hole entry is used as along-position, across-position and diameter, so the span
        // passed on is centre ± radius.
        UnfoldFeatures.holes(draft).forEachIndexed { index, feature ->
            val radius = feature[2] / 2.0
            result += locate(draft, boundaries, origins, headings, chain, feature[0] - radius, feature[0] + radius, feature[1], "Bohrung", index + 1, radius)
        }
        // Each notch has four numbers: along start, across start, along extent and across extent.
        // It is located by its along interval and its across midpoint.
        parse(draft.notchSpecifications, 4).forEachIndexed { index, feature ->
            result += locate(
                draft, boundaries, origins, headings, chain, feature[0], feature[0] + feature[2],
                feature[1] + feature[3] / 2.0, "Ausklinkung", index + 1,
            )
        }
        return result
    }

    private fun mapOnBlank(draft: QuoteDraft): List<FoldedFeaturePosition> {
        val separateDxf = draft.usesSeparateDxfBasis()
        // Candidates are tried in order, and the first one above 1 mm wins. If none qualifies, 0
        // is used, which marks every feature unsafe. Decimal commas are accepted.
        val blankLength = listOfNotNull(
            if (separateDxf) draft.measuredFlatLengthMm.replace(',', '.').toDoubleOrNull() else null,
            draft.geometryWidthMm.replace(',', '.').toDoubleOrNull(),
            BendDevelopmentCalculator.calculateChain(draft).flatLengthMm,
        ).firstOrNull { it > 1.0 } ?: 0.0
        val blankWidth = listOfNotNull(
            if (separateDxf) draft.measuredFlatWidthMm.replace(',', '.').toDoubleOrNull() else null,
            draft.geometryHeightMm.replace(',', '.').toDoubleOrNull(),
            draft.bendLengthMm.replace(',', '.').toDoubleOrNull(),
        ).firstOrNull { it > 1.0 } ?: 0.0
        val blankOutline = UnfoldFeatures.outerContour(draft)
        val holes = UnfoldFeatures.holes(draft).mapIndexed { index, feature ->
            val radius = feature[2] / 2.0
            // Holes may overhang the blank by up to 8 mm on each side and still count as inside.
            val inside = blankLength > 0.0 && blankWidth > 0.0 && feature[2] > 0.0 &&
                feature[0] - radius >= -8.0 && feature[0] + radius <= blankLength + 8.0 &&
                feature[1] - radius >= -8.0 && feature[1] + radius <= blankWidth + 8.0
            // Drafts without a separate DXF skip the contour test. DXF drafts need at least one
            // closed contour and a hole circle fully inside the outline.
            val verifiedOutlineContains = !separateDxf ||
                draft.closedContours > 0 && circleInsideOutline(
                    blankOutline,
                    feature[0],
                    feature[1],
                    radius,
                )
            val safe = inside && verifiedOutlineContains
            FoldedFeaturePosition(
                "Bohrung",
                index + 1,
                if (safe) 1 else 0,
                feature[0],
                0.0,
                feature[1],
                safe,
                when {
                    safe -> "in der Abwicklung"
                    // The verdict order matters: a missing contour is reported before "outside
                    // contour", and both apply only when the hole passes the rectangular check.
                    separateDxf && (draft.closedContours <= 0 || blankOutline.size < 3) && inside ->
                        "DXF-Außenkontur fehlt; Lochlage nicht verifizierbar"
                    separateDxf && inside -> "Loch liegt außerhalb der DXF-Außenkontur"
                    else -> "außerhalb der Abwicklung"
                },
                radius.coerceAtLeast(0.5),
            )
        }
        val notches = parse(draft.notchSpecifications, 4).mapIndexed { index, feature ->
            val safe = blankLength > 0.0 && blankWidth > 0.0 && feature[2] > 0.0 && feature[3] > 0.0 &&
                feature[0] >= -0.5 && feature[1] >= -0.5 &&
                feature[0] + feature[2] <= blankLength + 0.5 &&
                feature[1] + feature[3] <= blankWidth + 0.5
            FoldedFeaturePosition(
                "Ausklinkung",
                index + 1,
                if (safe) 1 else 0,
                feature[0] + feature[2] / 2.0,
                0.0,
                feature[1] + feature[3] / 2.0,
                safe,
                if (safe) "in der Abwicklung" else "außerhalb der Abwicklung",
                minOf(feature[2], feature[3]).let { (it / 2.0).coerceAtLeast(0.5) },
            )
        }
        return holes + notches
    }
    /**
     * Entries are split on '|' and numbers on ';'. Unparsable tokens are dropped before the count
     * check, so "1;x;2;3;4" still yields four numbers, while an entry with any other count is
     * discarded.
     */
    private fun parse(text: String, size: Int): List<List<Double>> = text.split('|').mapNotNull { item ->
        item.split(';').mapNotNull { it.trim().replace(',', '.').toDoubleOrNull() }.takeIf { it.size == size }
    }

    private fun QuoteDraft.usesSeparateDxfBasis(): Boolean =
        flatExtentSource == "SEPARATE_DXF_UNCONFIRMED" || requiresSeparateStepDxfReview()

    private fun locate(draft: QuoteDraft, boundaries: List<Double>, origins: List<Pair<Double, Double>>, headings: List<Double>, chain: FlangeChainResult, start: Double, end: Double, across: Double, kind: String, number: Int, radiusMm: Double = 0.0): FoldedFeaturePosition {
        val center = (start + end) / 2.0
        val lineWidth = draft.bendLengthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        // When the bend length is missing or at most 1 mm, the across check is skipped.
        val insideWidth = lineWidth <= 1.0 || across >= -0.5 && across <= lineWidth + 0.5
        // Flange whose flat interval contains the centre, otherwise the one with the nearest midpoint.
        val flange = (0 until boundaries.lastIndex).firstOrNull { center >= boundaries[it] - 0.5 && center <= boundaries[it + 1] + 0.5 }
            ?: (0 until boundaries.lastIndex).minByOrNull { kotlin.math.abs(((boundaries[it] + boundaries[it + 1]) / 2.0) - center) }
        if (flange == null || flange !in origins.indices || flange !in headings.indices) {
            return FoldedFeaturePosition(kind, number, 0, center, 0.0, across, false, "außerhalb der Abwicklung", radiusMm)
        }
        // A feature whose span passes more than 0.2 mm beyond its flange's flat interval is
        // flagged as crossing a bend.
        val crossesBend = start < boundaries[flange] - 0.2 || end > boundaries[flange + 1] + 0.2
        val insideBoundary = center >= boundaries.first() - 8.0 && center <= boundaries.last() + 8.0
        // The floor keeps a zero-width interval from dividing by zero.
        val interval = (boundaries[flange + 1] - boundaries[flange]).coerceAtLeast(0.000001)
        // The position within the flat interval is scaled onto the flange length; for example,
        // centre 65 in [40, 90] with a 52 mm flange gives 0.5 × 52 = 26.
        val along = ((center - boundaries[flange]) / interval).coerceIn(0.0, 1.0) * (chain.lengthsMm.getOrElse(flange) { 0.0 })
        val origin = origins[flange]
        val heading = headings[flange]
        // (-sin, cos) of the heading, returned as the last two values, is the unit vector
        // perpendicular to the flange direction.
        val internalSide = kotlin.math.sin(heading)
        val safe = insideWidth && insideBoundary && !crossesBend
        return FoldedFeaturePosition(kind, number, flange + 1, origin.first + cos(heading) * along, origin.second + sin(heading) * along, across, safe, when {
            !insideWidth -> "außerhalb der Kantlänge"
            !insideBoundary -> "außerhalb der Abwicklung"
            crossesBend -> "Flansch ${flange + 1} · Abstand zur Biegelinie prüfen"
            else -> "Flansch ${flange + 1}"
        }, radiusMm, -internalSide, cos(heading))
    }

    private fun circleInsideOutline(
        outline: List<Pair<Double, Double>>,
        centerX: Double,
        centerY: Double,
        radius: Double,
    ): Boolean {
        // The centre must lie inside the polygon, and every edge must be at least one radius away;
        // a circle that only touches an edge passes.
        if (outline.size < 3 || !pointInside(outline, centerX, centerY)) return false
        for (index in outline.indices) {
            val first = outline[index]
            val second = outline[(index + 1) % outline.size]
            val segmentX = second.first - first.first
            val segmentY = second.second - first.second
            val lengthSquared = segmentX * segmentX + segmentY * segmentY
            // The projection is clamped to the segment, so the nearest point is an endpoint when
            // the foot falls outside it; a zero-length edge uses its start point.
            val projection = if (lengthSquared <= 1e-12) 0.0 else {
                (((centerX - first.first) * segmentX + (centerY - first.second) * segmentY) / lengthSquared)
                    .coerceIn(0.0, 1.0)
            }
            val nearestX = first.first + projection * segmentX
            val nearestY = first.second + projection * segmentY
            val deltaX = centerX - nearestX
            val deltaY = centerY - nearestY
            if (deltaX * deltaX + deltaY * deltaY < radius * radius) return false
        }
        return true
    }

    // Ray-casting point-in-polygon test.
    private fun pointInside(outline: List<Pair<Double, Double>>, x: Double, y: Double): Boolean {
        var inside = false
        // Starting `previous` at the last index includes the closing edge from the last vertex
        // back to the first.
        var previous = outline.lastIndex
        for (index in outline.indices) {
            val current = outline[index]
            val other = outline[previous]
            // Only edges that straddle the horizontal line through y can be crossed. The crossing
            // x is then compared with the point, and each crossing to its right flips the result.
            if ((current.second > y) != (other.second > y)) {
                val delta = other.second - current.second
                val divisor = if (delta == 0.0) 1e-12 else delta
                if (x < (other.first - current.first) * (y - current.second) / divisor + current.first) {
                    inside = !inside
                }
            }
            previous = index
        }
        return inside
    }
}
