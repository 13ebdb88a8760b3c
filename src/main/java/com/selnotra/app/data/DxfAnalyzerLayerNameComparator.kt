/*
 * Orders layers by lowercase name, so "Wall" and "wall" tie and a stable sort keeps their input
 * order.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.GeometryLayer
import kotlin.comparisons.compareValues

internal class DxfAnalyzerLayerNameComparator : Comparator<GeometryLayer> {
    override fun compare(a: GeometryLayer, b: GeometryLayer): Int = compareValues(
        a.name.lowercase(),
        b.name.lowercase()
    )

}
