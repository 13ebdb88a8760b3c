/*
 * Wraps surface features as a Kotlin Grouping keyed by featureId, for per-id aggregation.
 */
package com.selnotra.app.domain

import kotlin.collections.Grouping

private class FeatureIdGrouping(private val source: Iterable<SurfaceFeature>) : Grouping<SurfaceFeature, String> {
    override fun sourceIterator(): Iterator<SurfaceFeature> = source.iterator()
    override fun keyOf(element: SurfaceFeature): String = element.featureId
}
