/*
 * A line segment with an owner index, a bounding box precomputed from its fixed endpoints, and a
 * mutable next index starting at -1.
 */
package com.selnotra.app.data

private class Seg(
    val x1: Double, val y1: Double,
    val x2: Double, val y2: Double,
    val owner: Int,
) {
    val minX = minOf(x1, x2); val maxX = maxOf(x1, x2)
    val minY = minOf(y1, y2); val maxY = maxOf(y1, y2)
    var next: Int = -1
}
