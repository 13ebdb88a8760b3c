package com.selnotra.app.data

import com.selnotra.app.domain.GeometrySegment
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.Ref.DoubleRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

class DxfAnalyzer {

    private fun addArc(
        collectedArcs: MutableList<Pair<CadHoles.Arc, Triple<String, Int, Boolean>>>,
        exactCurves: MutableList<Pair<CutTopology.Curve, Boolean>>,
        unitScale: Double, entityDash: Ref.ObjectRef<List<Double>>, dashPhase: DoubleRef, bends: IntRef,
        segments: MutableList<GeometrySegment>, minX: DoubleRef, maxX: DoubleRef, minY: DoubleRef, maxY: DoubleRef,
        cx: Double, cy: Double, radius: Double, startDeg: Double, endDeg: Double, layer: String, color: Int,
        engrave: Boolean, alreadyMm: Boolean = false,
    ) {
        if (radius <= 0.0) return
        val cxU = if (alreadyMm) cx else sx(unitScale, cx)
        val cyU = if (alreadyMm) cy else sx(unitScale, cy)
        val rU = if (alreadyMm) radius else sx(unitScale, radius)
        collectedArcs += Pair(CadHoles.Arc(cxU, cyU, rU, startDeg, endDeg), Triple(layer, color, engrave))
        exactCurves += Pair<CutTopology.Curve, Boolean>(CutTopology.Arc(cxU, cyU, rU, startDeg, endDeg, layer), engrave)
        val start = startDeg
        var end = endDeg
        // Equal or reversed angles wrap by 360, so start 350 and end 10 give a 20° span, and equal
        // angles give a full circle.
        if (end <= start) end += 360.0
        val span = end - start
        // The dash pattern is fitted to the whole arc length before the arc is split into lines.
        fitDash(entityDash, dashPhase, rU * Math.toRadians(span))
        // The segment count is about one per 8°, clamped to 8..48. A 90° arc gets 11 segments.
        var steps = (span / 8.0).toInt().coerceIn(8, 48)
        val pts = (0..steps).map { i ->
            val a = Math.toRadians(start + span * i / steps)
            Pair<Double, Double>(cxU + rU * cos(a), cyU + rU * sin(a))
        }
        for ((a, b) in pts.zipWithNext()) {
            addLine(
                bends, segments, entityDash, dashPhase, unitScale, minX, maxX, minY, maxY,
                a.first, a.second, b.first, b.second, layer, color, engrave, false, true,
            )
        }
    }

    private fun placePolyline(
        approximatedCurves: IntRef,
        unitScale: Double,
        local: List<Pair<Double, Double>>,
        bulges: List<Double>,
        closed: Boolean,
        xf: Xform,
    ): Pair<List<Pair<Double, Double>>, List<Double>> {
        // Arcs are flattened only under a non-uniform transform. Otherwise bulges survive, with
        // their sign flipped by any mirroring.
        val curved = xf.uniformScale == null && bulges.any { kotlin.math.abs(it) >= 1e-9 }
        if (!curved) {
            return Pair(
                local.map { xf.apply(it.first, it.second) },
                bulges.map { it * xf.mirrorSign },
            )
        }
        approximatedCurves.element++
        val out = ArrayList<Pair<Double, Double>>()
        val edges = if (closed && local.size >= 2) local.indices.toList() else (0 until local.size - 1).toList()
        for (i in edges) {
            val p = local[i]
            val q = local[(i + 1) % local.size]
            out += p
            val bu = bulges.getOrElse(i) { 0.0 }
            val chord = kotlin.math.hypot(q.first - p.first, q.second - p.second)
            if (kotlin.math.abs(bu) < 1e-9 || chord < 1e-9) continue
            // Arc centre from the bulge (tan of a quarter of the sweep), on the chord's perpendicular bisector
            val k = (1.0 - bu * bu) / (4.0 * bu)
            val ccx = (p.first + q.first) / 2.0 - (q.second - p.second) * k
            val ccy = (p.second + q.second) / 2.0 + (q.first - p.first) * k
            val r = kotlin.math.hypot(p.first - ccx, p.second - ccy)
            val sa = kotlin.math.atan2(p.second - ccy, p.first - ccx)
            val sweep = 4.0 * atan(bu)
            val rTargetMm = sx(unitScale, r * xf.maxScale)
            val step = if (rTargetMm > 0.002) {
                // This is the largest step whose chord strays at most 0.002 mm from the arc. For r
                // = 10 mm, acos(0.9998) ≈ 0.02, so the step is about 0.04 rad, and it is capped at
                // 5° below.
                2.0 * kotlin.math.acos((1.0 - 0.002 / rTargetMm).coerceIn(-1.0, 1.0))
            } else 0.2
            val n = kotlin.math.ceil(kotlin.math.abs(sweep) / minOf(step, Math.toRadians(5.0))).toInt().coerceIn(2, 4000)
            // Only the interior points are added here. p comes from this edge and q comes from the
            // next edge or the final append.
            for (j in 1 until n) {
                val a = sa + sweep * j / n
                out += (ccx + r * kotlin.math.cos(a)) to (ccy + r * kotlin.math.sin(a))
            }
        }
        // Closed outlines reach the first vertex through the modulo and do not repeat it. Open
        // ones still need their last vertex.
        if (!closed && local.isNotEmpty()) out += local.last()
        // All bulges are zero because every arc is now straight segments.
        return Pair(out.map { xf.apply(it.first, it.second) }, List(out.size) { 0.0 })
    }

    private fun addConic(
        collectedEllipses: MutableList<CadContours.Ellipse>,
        approximatedCurves: IntRef,
        unitScale: Double,
        minX: DoubleRef,
        maxX: DoubleRef,
        minY: DoubleRef,
        maxY: DoubleRef,
        exactCurves: MutableList<Pair<CutTopology.Curve, Boolean>>,
        conicDrawing: MutableList<GeometrySegment>,
        entityDash: Ref.ObjectRef<List<Double>>,
        dashPhase: DoubleRef,
        xf: Xform,
        cx: Double, cy: Double, ux: Double, uy: Double, vx: Double, vy: Double,
        from: Double, to: Double,
        st: Triple<String, Int, Boolean>,
        asShape: Boolean,
        minRatio: Double = 0.0,
    ) {
        val cT = xf.apply(cx, cy)
        val c = Pair(sx(unitScale, cT.first), sx(unitScale, cT.second))
        val uT = xf.apply(cx + ux, cy + uy)
        val u = Pair(sx(unitScale, uT.first) - c.first, sx(unitScale, uT.second) - c.second)
        val vT = xf.apply(cx + vx, cy + vy)
        val v = Pair(sx(unitScale, vT.first) - c.first, sx(unitScale, vT.second) - c.second)
        // Semi-axes of the transformed ellipse from the singular values of the [u v] matrix
        val uu = u.first * u.first + u.second * u.second
        val vv = v.first * v.first + v.second * v.second
        val cross = abs(u.first * v.second - u.second * v.first)
        val disc = sqrt(max(0.0, (uu + vv) * (uu + vv) - 4.0 * cross * cross))
        val majB = if (xf.uniformScale != null) {
            max(hypot(u.first, u.second), hypot(v.first, v.second))
        } else sqrt((uu + vv + disc) / 2.0)
        val minB = if (xf.uniformScale != null) {
            min(hypot(u.first, u.second), hypot(v.first, v.second))
        } else (if (majB > 0.0) cross / majB else 0.0)
        if (asShape && !st.third) {
            collectedEllipses += CadContours.Ellipse(
                c.first,
                c.second,
                majB,
                max(minB, majB * minRatio),
            )
        }
        val chordTolMm = 0.002
        val segRad = if (majB > chordTolMm) 2.0 * kotlin.math.acos((1.0 - chordTolMm / majB).coerceIn(-1.0, 1.0)) else 0.2
        // The segment count is clamped to 8..4000, so tiny or reversed parameter ranges still
        // yield 8 segments.
        val n = kotlin.math.ceil((to - from) / minOf(segRad, Math.toRadians(5.0))).toInt().coerceIn(8, 4000)
        val pts = (0..n).map { i ->
            val t = from + (to - from) * i / n
            Pair(c.first + u.first * cos(t) + v.first * sin(t), c.second + u.second * cos(t) + v.second * sin(t))
        }
        pts.forEach { point(minX, maxX, minY, maxY, it.first, it.second) }
        pts.zipWithNext().forEach { (p, q) -> exactCurves += Pair<CutTopology.Curve, Boolean>(CutTopology.Line(p.first, p.second, q.first, q.second, st.first), st.third) }
        pts.zipWithNext().forEach { (p, q) -> conicDrawing += GeometrySegment(p.first, p.second, q.first, q.second, false, "", st.first, st.second, st.third, entityDash.element, dashPhase.element) }
        approximatedCurves.element++
    }

}
