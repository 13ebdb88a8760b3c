package com.selnotra.app.data

import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.atan2

object SheetSolid {

    /** Component of [p] relative to the cylinder origin, perpendicular to its axis. */
    private fun cylinderRadial(s: Surface.Cyl, axis: V3, p: V3): V3 {
        val rel = p.minus(s.p)
        // The axis must be unit length for this projection to hold.
        return rel.minus(axis.times(rel.dot(axis)))
    }

    /** Angle of [p] around the cylinder axis, measured in the (u, vv) frame. */
    private fun cylinderAngle(radial: (V3) -> V3, vv: V3, u: V3, p: V3): Double {
        val rr = radial(p)
        return atan2(rr.dot(vv), rr.dot(u))
    }

    private fun stepNum(v: Double): String = stepNumber(v)

    private fun stepAdd(id: Ref.IntRef, out: MutableList<String>, entity: String): Int {
        id.element += 1
        out += "#${id.element}=$entity;"
        return id.element
    }

    private fun stepPt(id: Ref.IntRef, out: MutableList<String>, p: V3): Int =
        stepAdd(id, out, "CARTESIAN_POINT('',(${stepNum(p.x)},${stepNum(p.y)},${stepNum(p.z)}))")

    private fun stepDir(id: Ref.IntRef, out: MutableList<String>, d: V3): Int =
        stepAdd(id, out, "DIRECTION('',(${stepNum(d.x)},${stepNum(d.y)},${stepNum(d.z)}))")

    private fun stepPerp(a: V3): V3 {
        // The helper axis is kept away from near-parallel to a unit a, so the cross product never
        // collapses.
        val h = if (abs(a.x) < 0.9) V3(1.0, 0.0, 0.0) else V3(0.0, 1.0, 0.0)
        return a.cross(h).unit()
    }

    private fun stepPlacement(
        id: Ref.IntRef, out: MutableList<String>, origin: V3, axis: V3, ref: V3,
    ): Int = stepAdd(
        id, out,
        "AXIS2_PLACEMENT_3D('',#${stepPt(id, out, origin)},#${stepDir(id, out, axis)},#${stepDir(id, out, ref)})",
    )

    /** Reference to a STEP entity by its id. */
    private fun stepRef(entityId: Int): CharSequence = "#$entityId"

    // ---- math helpers -------------------------------------------------------------------

    /** Doubles single quotes and drops every character outside printable ASCII. */
    private fun escape(text: String): String =
        text.replace("'", "''").filter { it >= ' ' && it < '\u007f' }

    /** A STEP (ISO 10303-21) float literal — US-locale decimal point, no thousands grouping. */
    internal fun stepNumber(v: Double): String {
        // Snapping values below 5e-12 to zero keeps rounding noise from printing as "-0.".
        val value = if (abs(v) < 5e-12) 0.0 else v
        // Trailing zeros are trimmed but the point stays, because a STEP real needs one: 2.0 gives
        // "2." and 1.5 gives "1.5".
        return String.format(Locale.US, "%.10f", value)
            .trimEnd('0')
            .let { if (it.endsWith('.')) it else if (it.contains('.')) it else "$it." }
    }

    private fun polyArea(poly: List<V2>): Double {
        var s = 0.0
        for (i in poly.indices) {
            val a = poly[i]; val b = poly[(i + 1) % poly.size]
            s += a.x * b.y - b.x * a.y
        }
        // Counter-clockwise gives a positive area: the unit square gives 1.0.
        return 0.5 * s
    }

    private fun pointInPoly(p: V2, poly: List<V2>): Boolean {
        var inside = false
        var j = poly.lastIndex
        for (i in poly.indices) {
            val a = poly[i]; val b = poly[j]
            // A straddling edge never has a.y == b.y, so the division is safe.
            if ((a.y > p.y) != (b.y > p.y) &&
                p.x < (b.x - a.x) * (p.y - a.y) / (b.y - a.y) + a.x
            ) inside = !inside
            j = i
        }
        return inside
    }

    private fun fmt(v: Double): String = String.format(Locale.GERMANY, "%.2f", v)
}
