package com.selnotra.app.data

import kotlin.math.sqrt

/**
 * Namespace for the flat-pattern value types. It holds no state of its own.
 */
object SheetSolid {

    /** A 2D point or vector in the flat pattern. */
    data class V2(val x: Double, val y: Double) {
        operator fun plus(o: V2) = V2(x + o.x, y + o.y)
        operator fun minus(o: V2) = V2(x - o.x, y - o.y)
        /**
         * Only vector * scalar is defined, so writing 2.0 * v will not compile.
         */
        operator fun times(s: Double) = V2(x * s, y * s)
        /**
         * Zero for perpendicular vectors. For a unit direction d, p.dot(d) is the signed distance
         * of p along d.
         */
        fun dot(o: V2) = x * o.x + y * o.y
        /**
         * Euclidean length, e.g. V2(3.0, 4.0).len() is 5.0.
         */
        fun len() = sqrt(x * x + y * y)
    }

    /** A circular hole in the flat pattern: center + radius. */
    data class Hole(val cx: Double, val cy: Double, val r: Double)

    /** Marks a circular arc around (cx, cy), running counterclockwise when [ccw]. */
    data class ArcOn(val cx: Double, val cy: Double, val ccw: Boolean)

    /** A bend line in the flat pattern. */
    data class Bend(
        val px: Double, val py: Double,   // point on the bend line
        val dx: Double, val dy: Double,   // direction of the bend line
        val insideDeg: Double,            // inside bend angle in degrees
        val up: Boolean,                  // bend direction
        val radius: Double,               // bend radius
        val lateralFrom: Double = -1e12,  // extent of the bend line
        val lateralTo: Double = 1e12,
        val label: String = ""
    )

    /**
     * Equality is structural, so two patterns match only if their point lists are in the same
     * order.
     */
    data class Flat(
        val outer: List<V2>,
        val thickness: Double,
        val k: Double,
        val cutouts: List<List<V2>> = emptyList(),
        val holes: List<Hole> = emptyList(),
        val bends: List<Bend> = emptyList(),
        /** Circle that the outer boundary follows, if any. */
        val outerCircle: Hole? = null,
        /** Arc markers on the outer boundary (see [ArcOn]). */
        val outerArcs: Map<Int, ArcOn> = emptyMap(),
        /** Same, for [cutouts]. */
        val cutoutArcs: List<Map<Int, ArcOn>> = emptyList()
    )

}
