package com.selnotra.app.domain

import kotlin.math.PI

/**
 * Round holes that the laser only marks (a LASER_ENGRAVING linked to the hole): they are drilled
 * and countersunk after bending, so they leave the cut counts and cut length and join the marking.
 */
object CountersinkMarks {

    fun markedHoles(draft: QuoteDraft): List<ModelFeature> {
        val parents = draft.modelFeatures
            .filter { it.kind == CountersinkLink.LASER_ENGRAVING && it.parentHoleId.isNotBlank() }
            .map { it.parentHoleId }
            .toSet()
        return draft.modelFeatures.filter { it.kind == CountersinkLink.THROUGH_CUT && it.featureId in parents }
    }

    fun markedHoleIds(draft: QuoteDraft): Set<String> = markedHoles(draft).map { it.featureId }.toSet()

    /** Cut path of the marked holes (π·d each); holes without a usable ø add nothing. */
    fun cutReductionMm(draft: QuoteDraft): Double =
        markedHoles(draft)
            .map { it.diameterOrWidth }
            .filter { it.isFinite() && it > 0.0 }
            .sumOf { PI * it }
}
