/*
 * Groups text items by layer name for Kotlin Grouping operations such as eachCount, and items are
 * visited in the source's own order.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.GeometryText

internal class DxfAnalyzerLayerGrouping(
    private val source: Iterable<GeometryText>,
) : Grouping<GeometryText, String> {
    override fun sourceIterator(): Iterator<GeometryText> = source.iterator()

    // Texts without a layer fall into layer "0".
    override fun keyOf(element: GeometryText): String =
        element.layer.ifBlank { "0" }
}
