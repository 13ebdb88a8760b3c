package com.selnotra.app.domain

import kotlin.math.abs

/** Kleinster Abstand Loch → Biegung in mm, oder `null`. */
internal data class HoleBendGap(val minGapMm: Double?)

/**
 * Smallest distance from a hole edge (flat X;Y;Ø entries) to a bend line of the flat blank. Null
 * without holes; a null gap when the holes have no position or the flange chain gives no bend lines.
 */
internal fun QuoteDraft.holeBendGap(): HoleBendGap? {
    val holes = holeSpecifications.split('|').mapNotNull { item ->
        item.split(';').mapNotNull { it.trim().replace(',', '.').toDoubleOrNull() }.takeIf { it.size >= 3 }
    }
    if (holes.isEmpty()) return if (holeCount > 0) HoleBendGap(null) else null
    val chain = BendDevelopmentCalculator.calculateChain(this)
    val deductions = BendDevelopmentCalculator.bendDeductions(this) ?: return HoleBendGap(null)
    val lines = BendDevelopmentCalculator.bendLinePositions(chain.lengthsMm, deductions)
    if (lines.isEmpty()) return HoleBendGap(null)
    return HoleBendGap(holes.minOf { h -> lines.minOf { abs(h[0] - it) } - h[2] / 2.0 })
}
