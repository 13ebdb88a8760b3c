package com.selnotra.app.domain

import com.selnotra.app.data.UnfoldFeatures

object BendSolidBuilder {

    // Solid extrusion width in mm: the Y-span of the outlines, else the bend length or the
    // geometry dimensions, falling back to 40 mm.
    fun solidExtrusionWidthMm(draft: QuoteDraft): Double {
        val main = UnfoldFeatures.outerContour(draft)
        val contour =
            if (main.size >= 3) {
                // Extra outlines count only when the outer contour has at least three points.
                main + UnfoldFeatures.extraOutlines(draft).flatten()
            } else {
                main
            }
        if (contour.size >= 3) {
            val zMax = contour.maxOf { it.second.toDouble() }
            val zMin = contour.minOf { it.second.toDouble() }
            val extent = zMax - zMin
            // A span of 2 mm or less is treated as degenerate and falls through to the dimension
            // fields.
            if (extent > 2.0) return extent
        }
        val gw = solidExtrusionWidthMmD(draft.geometryWidthMm)
        val gh = solidExtrusionWidthMmD(draft.geometryHeightMm)
        val bl = solidExtrusionWidthMmD(draft.bendLengthMm)
        val flat = BendDevelopmentCalculator.calculateChain(draft).flatLengthMm
        val flangeSum =
            draft.flangeChainMm.split(';')
                .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull()?.takeIf { v -> v > 0.0 } }
                .sum()

        val dims = listOf(gw, gh).filter { it > 2.0 }.sorted()
        // When the two dimensions differ by 2x or more, the shorter one is the width. Bend length
        // replaces it only within 25%: dims 30 and 120 with bend length 35 give 35 (5/30 ≈ 0.17).
        if (dims.size == 2 && dims[1] / dims[0] >= 2.0) {
            if (bl > 2.0 && kotlin.math.abs(bl - dims[0]) / dims[0] <= 0.25) {
                return bl
            }
            return dims[0]
        }
        if (bl > 2.0 && !solidExtrusionWidthMmLooksLikeFlatLength(flat, flangeSum, dims, bl)) {
            return bl
        }
        if (dims.size == 2) {
            return dims[0]
        }
        if (gh > 2.0 && !solidExtrusionWidthMmLooksLikeFlatLength(flat, flangeSum, dims, gh)) {
            return gh
        }
        if (gw > 2.0 && !solidExtrusionWidthMmLooksLikeFlatLength(flat, flangeSum, dims, gw)) {
            return gw
        }
        return 40.0
    }

}
