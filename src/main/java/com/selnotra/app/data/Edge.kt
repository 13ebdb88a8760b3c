/*
 * Pairs a CutTopology curve with two integer indices and a gap value.
 */
package com.selnotra.app.data

private class Edge(
    val curve: CutTopology.Curve,
    val a: Int,
    val b: Int,
    val gap: Double,
)
