package com.selnotra.app.data

import com.selnotra.app.domain.CadAci
import com.selnotra.app.domain.GeometryCircle
import com.selnotra.app.domain.GeometrySegment
import com.selnotra.app.domain.GeometryText
import java.util.Locale

class DxfAnalyzer {

    /** Ausstehenden Vertex samt Bulge übernehmen und die Zwischenwerte zurücksetzen. */
    private fun flushPending(x: Double?, y: Double?, verts: MutableList<Pair<Double,Double>>,
        bulges: MutableList<Double>, bulge: Double, setBulge: (Double)->Unit, fx: (Double?)->Unit, fy: (Double?)->Unit) {
        if (x == null || y == null) return
        // x and y are cleared and the bulge reset so the next vertex starts empty. verts and
        // bulges grow together and stay index-aligned. A vertex missing x or y is skipped.
        verts.add(x to y); bulges.add(bulge); setBulge(0.0); fx(null); fy(null)
    }
    private fun isBendMark(bendSegs: List<GeometrySegment>, x: Double, y: Double, layer: String): Boolean =
        CadAci.layerRole(layer) == "Kantung" || CadContours.onBendLine(x, y, bendSegs)

    /** Senkungs-Layer erkennen. */
    private fun isSinkLayer(layer: String): Boolean {
        val L = layer.uppercase()
        return L.contains("CSINK") || L.contains("SENK") || L.contains("COUNTER")
    }
    private fun isOnRing(rings: List<GeometryCircle>, cx: Double, cy: Double, r: Double): Boolean =
        rings.any { kotlin.math.abs(it.centerX - cx) < 0.05 && kotlin.math.abs(it.centerY - cy) < 0.05 &&
            kotlin.math.abs(it.radius - r) < 0.05 }

    // --- Konturen ------------------------------------------------------------
    private fun isCutLayer(layer: String) = !CadAci.isAid(layer) && CadAci.layerRole(layer) != "Kantung" &&
        CadAci.layerRole(layer) != "Gravur" && !CadAci.isFeatureProfileLayer(layer)

    private fun isCutCurve(rings: List<GeometryCircle>, bendSegs: List<GeometrySegment>,
        c: CutTopology.Curve, engrave: Boolean): Boolean {
        // Engraved curves never count as cut, whatever their layer.
        if (engrave || !isCutLayer(c.layer)) return false
        return when (c) {
            is CutTopology.Line -> true
            is CutTopology.Arc -> !isOnRing(rings, c.cx, c.cy, c.r)
            is CutTopology.Circle -> !isOnRing(rings, c.cx, c.cy, c.r) && !isBendMark(bendSegs, c.cx, c.cy, c.layer)
        }
    }

    /** `~`, `^` und `|` durch Trennstrich `-` ersetzen. */
    private fun replaceSpecialChars(name: String): String =
        name.replace('~', '-').replace('^', '-').replace('|', '-')

    private fun matchesPart(severalParts: Boolean, parts: List<CutTopology.Loop>,
        x0: Double, y0: Double, x1: Double, y1: Double): Boolean =
        severalParts && parts.any { kotlin.math.abs(it.minX - x0) < 0.3 && kotlin.math.abs(it.minY - y0) < 0.3 &&
            kotlin.math.abs(it.maxX - x1) < 0.3 && kotlin.math.abs(it.maxY - y1) < 0.3 }

    private fun findMatchingLoop(openingLoops: List<CutTopology.Loop>,
        matched: MutableSet<CutTopology.Loop>, x0: Double, y0: Double, x1: Double, y1: Double, tolerance: Double): CutTopology.Loop? {
        // Each loop can match only once because the hit is recorded in matched.
        val loop = openingLoops.firstOrNull { !matched.contains(it) && kotlin.math.abs(it.minX - x0) < tolerance &&
            kotlin.math.abs(it.minY - y0) < tolerance && kotlin.math.abs(it.maxX - x1) < tolerance && kotlin.math.abs(it.maxY - y1) < tolerance }
        if (loop != null) matched.add(loop)
        return loop
    }

    // --- Hilfsfunktionen fuer Punkte-Ketten ----------------------------------

    /** Punkte gemaess alongIsX achsentauschen: 'laengs - quer' */
    private fun orientedPoints(alongIsX: Boolean, bMinX: Double, bMinY: Double, points: List<CutTopology.Pt>, closed: Boolean): String {
        val thinned = CutTopology.thin(points, 0.02)
        // A closed chain of more than three points whose last point lies within 0.01 of its first
        // drops that repeated end point, so the closure is not listed twice. Open chains keep
        // every point.
        val shown = if (closed && thinned.size > 3 &&
            kotlin.math.hypot(thinned.first().x - thinned.last().x, thinned.first().y - thinned.last().y) < 0.01)
            thinned.dropLast(1) else thinned
        return shown.joinToString(";") { formatPoint(alongIsX, bMinX, bMinY, it) }
    }
    private fun formatPoint(alongIsX: Boolean, bMinX: Double, bMinY: Double, p: CutTopology.Pt): String {
        val along = if (alongIsX) p.x - bMinX else p.y - bMinY
        val across = if (alongIsX) p.y - bMinY else p.x - bMinX
        // Locale.US keeps the dot decimal, because the comma separates along from across and ';'
        // separates points.
        return "%.2f,%.2f".format(Locale.US, along, across)
    }
    private fun loopOutlineText(alongIsX: Boolean, bMinX: Double, bMinY: Double, it: CutTopology.Loop): String =
        orientedPoints(alongIsX, bMinX, bMinY, it.outline, true)
    private fun loopOutlineTextAlt(alongIsX: Boolean, bMinX: Double, bMinY: Double, it: CutTopology.Loop): String =
        orientedPoints(alongIsX, bMinX, bMinY, it.outline, true)
    private fun curveText(alongIsX: Boolean, bMinX: Double, bMinY: Double, c: CutTopology.Curve): String =
        when (c) {
            is CutTopology.Line -> orientedPoints(alongIsX, bMinX, bMinY, listOf(CutTopology.Pt(c.x1, c.y1), CutTopology.Pt(c.x2, c.y2)), false)
            is CutTopology.Arc -> orientedPoints(alongIsX, bMinX, bMinY, CutTopology.arcPoints(c), false)
            is CutTopology.Circle -> orientedPoints(alongIsX, bMinX, bMinY, CutTopology.arcPoints(CutTopology.Arc(c.cx, c.cy, c.r, 0.0, 360.0)), false)
        }
    /**
     * The first point is appended again to close the ring. An empty ring throws on first().
     */
    private fun ringText(alongIsX: Boolean, bMinX: Double, bMinY: Double, ring: List<Pair<Double, Double>>): String =
        orientedPoints(alongIsX, bMinX, bMinY, ring.map { CutTopology.Pt(it.first, it.second) } + CutTopology.Pt(ring.first().first, ring.first().second), false)
    private fun textEntry(alongIsX: Boolean, bMinX: Double, bMinY: Double, t: GeometryText): String {
        val along = if (alongIsX) t.x - bMinX else t.y - bMinY
        val across = if (alongIsX) t.y - bMinY else t.x - bMinX
        // Swapping axes mirrors the angle: 30° becomes 60° when the along axis is Y.
        val rot = if (alongIsX) t.rotationDeg else 90.0 - t.rotationDeg
        // The text is URL-encoded so commas and semicolons in it cannot split the entry. Spaces
        // become '+'.
        return "%.2f,%.2f,%.2f,%.1f,%d,".format(Locale.US, along, across, t.heightMm, rot, t.align) +
            java.net.URLEncoder.encode(t.text, "UTF-8")
    }
    private fun pointsText(alongIsX: Boolean, bMinX: Double, bMinY: Double, pts: List<CutTopology.Pt>): String =
        orientedPoints(alongIsX, bMinX, bMinY, pts, false)
    private fun circlePointText(c: GeometryCircle, alongIsX: Boolean, bMinX: Double, bMinY: Double, i: Int): String {
        // Each step is 5° (π/36), so i = 0..71 covers the full circle; i = 18 gives 90°.
        val ang = i * Math.PI / 36.0
        val x = c.centerX + c.radius * Math.cos(ang); val y = c.centerY + c.radius * Math.sin(ang)
        val along = if (alongIsX) x - bMinX else y - bMinY
        val across = if (alongIsX) y - bMinY else x - bMinX
        return "%.2f,%.2f".format(Locale.US, along, across)
    }
    /** Zahl mit Dezimalkomma und zwei Nachkommastellen */
    private fun formatCoord(v: Double): String = "%.2f".format(Locale.US, v).replace('.', ',')

    /** Loch als `laengs;quer;Durchmesser` */
    private fun circleSpec(alongIsX: Boolean, bMinX: Double, bMinY: Double, c: GeometryCircle): String {
        val along = if (alongIsX) c.centerX - bMinX else c.centerY - bMinY
        val across = if (alongIsX) c.centerY - bMinY else c.centerX - bMinX
        return "${formatCoord(along)};${formatCoord(across)};${formatCoord(c.radius * 2)}"
    }
    private fun circleSpecAlt(alongIsX: Boolean, bMinX: Double, bMinY: Double, c: GeometryCircle): String {
        val along = if (alongIsX) c.centerX - bMinX else c.centerY - bMinY
        val across = if (alongIsX) c.centerY - bMinY else c.centerX - bMinX
        return "${formatCoord(along)};${formatCoord(across)};${formatCoord(c.radius * 2)}"
    }

    /** Ganzzahligen Wert (Gruppe 70) einer Header-Variablen (Gruppe 9) holen */
    private fun findHeaderInt(pairs: List<Pair<Int, String>>, varName: String): Int? {
        var i = 0
        while (i < pairs.size) {
            // The first group-9 match decides. Its value is read only if the very next pair is
            // group 70; otherwise the result is null with no further search.
            if (pairs[i].second.equals(varName, ignoreCase = true) && pairs[i].first == 9) {
                val next = pairs.getOrNull(i + 1)
                return if (next != null && next.first == 70) next.second.trim().toIntOrNull() else null
            }
            i++
        }
        return null
    }

}
