/*
 * Pulls drawing geometry out of raw DWG bytes by finding entity class-name markers and reading the
 * little-endian doubles that follow them, then flattens the 3D results to 2D. readProjected drives
 * the work: dataStarts yields offsets, a reader for each entity kind tries a range of shifted
 * start offsets and keeps the first values that pass its range checks, and project picks two axes
 * from the coordinate spans of all collected points. read and labels each run a complete pass of
 * their own. No state survives between calls, since every pass builds fresh lists.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.GeometryCircle
import com.selnotra.app.domain.GeometrySegment
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

/**
 * Liest aus binären DWG-Daten heuristisch Entity-Geometrie: sucht die Klassennamen
 * der Entities und deutet die darauf folgenden Bytes als Little-Endian-Doubles.
 */
object DwgEntityReader {
    /**
     * Runs the full scan and projection and keeps only segments and circles; arcs still show up
     * here through their tessellated segments.
     */
    fun read(bytes: ByteArray): Pair<List<GeometrySegment>, List<GeometryCircle>> {
        val e = readProjected(bytes)
        return e.segments to e.circles
    }
    /**
     * Does a whole readProjected pass of its own, so calling both read and labels on the same
     * bytes scans them twice.
     */
    fun labels(bytes: ByteArray): List<PositionedLabel> = readProjected(bytes).labels

    internal fun projectForTest(lines: List<GeometrySegment>, zs: List<Pair<Double, Double>>): List<GeometrySegment> {
        // Lifts each 2D segment into 3D using the i-th z pair for its two endpoints; a segment
        // without a matching pair gets z 0 at both ends.
        val three = lines.mapIndexed { i, s -> val zz = zs.getOrElse(i) { 0.0 to 0.0 }; Seg3(s.x1,s.y1,zz.first,s.x2,s.y2,zz.second) }
        // Only lines feed the axis choice here, so a test steers the projection through the z
        // values alone.
        return project(three, emptyList(), emptyList(), emptyList(), emptyList()).segments
    }

    /**
     * Result of one projection; every list in it uses the same pair of chosen axes.
     */
    data class Entities(
        val segments: List<GeometrySegment>,
        val circles: List<GeometryCircle>,
        val labels: List<PositionedLabel>,
        val arcs: List<com.selnotra.app.data.CadHoles.Arc>,
        val ellipses: List<com.selnotra.app.data.CadContours.Ellipse>
    )

    /**
     * Sammelt Linien, Kreise, Bögen, Ellipsen und Beschriftungen in 3D und projiziert
     * sie auf die zwei aussagekräftigsten Achsen.
     */
    fun readProjected(bytes: ByteArray): Entities {
        val lines = mutableListOf<Seg3>()
        val circles = mutableListOf<Circle3>()
        val arcs = mutableListOf<Arc3>()
        val ellipses = mutableListOf<Ellipse3>()
        /**
         * Dimension and block-reference records go through the same line reader, so their first
         * plausible pair of points becomes a segment.
         */
        listOf("AcDbLine", "AcDbRotatedDimension", "AcDbAlignedDimension", "AcDbBlockReference")
            .forEach { name -> dataStarts(bytes, name).forEach { addLine(bytes, lines, it) } }
        dataStarts(bytes, "AcDbCircle").forEach { addCircle(bytes, circles, it) }
        // Bögen bleiben als Bogen erhalten und werden zusätzlich als Liniensegmente angenähert.
        dataStarts(bytes, "AcDbArc").forEach { p ->
            val a = arcGeom(bytes, p); if (a != null) {
                arcs += a
                // The approximating segments take the arc's single z at both ends, so they stay in
                // the arc's plane.
                lines += tessellateArc(
                    a.x, a.y, a.radius, a.startRad, a.endRad
                ).map { s -> Seg3(s.x1, s.y1, a.z, s.x2, s.y2, a.z) }
            }
        }
        /**
         * Each of these record kinds is read as a chain of consecutive points joined into
         * segments.
         */
        listOf(
            "AcDbPolyline", "AcDb2dPolyline", "AcDbLwPolyline", "AcDbSpline",
            "AcDbHatch", "AcDb3dPolyline", "AcDbPolyFaceMesh", "AcDbFace",
            "AcDbSolid", "AcDbTrace", "AcDbMline"
        ).forEach { name -> dataStarts(bytes, name).forEach { addPoly(lines, bytes, it) } }
        // Ellipsen mit Achsen/Verhältnis ablesen; nahezu runde (≥97 %) werden als Kreis
        // übernommen, nicht lesbare Ellipsen noch als Kreis versucht.
        dataStarts(bytes, "AcDbEllipse").forEach { p ->
            val e = ellipse3(bytes, p)
            if (e == null) addCircle(bytes, circles, p) else {
                // For example, major 10 and minor 9.8 give 0.98, so the ellipse is kept as a
                // circle of radius 10.
                val ratio = e.minor / e.major.coerceAtLeast(0.05)
                if (ratio >= 0.97) circles += Circle3(e.x, e.y, e.z, e.major)
                else ellipses += e
            }
        }
        /**
         * Labels are gathered last but still join the point set that decides the projection axes.
         */
        return project(lines, circles, labels3(bytes), arcs, ellipses)
    }

    /** Beschriftungen (Text, MText, Attribute) samt 3D-Lage; als Text dient der
     *  längste lesbare String in der Nähe des Datensatzes. */
    private fun labels3(bytes: ByteArray): List<Label3> {
        val out = mutableListOf<Label3>()
        listOf("AcDbText", "AcDbMText", "AcDbAttributeDefinition", "AcDbAttribute")
            .forEach { name ->
                dataStarts(bytes, name).forEach { p ->
                    val xyz = xyzAt(bytes, p) ?: return@forEach
                    val t = nearbyString(bytes, p) ?: return@forEach
                    out += Label3(xyz[0], xyz[1], xyz[2], t)
                }
            }
        return out
    }

    /** True when the byte at p is an ASCII letter, i.e. the match is part of a longer class name. */
    private fun continuesName(bytes: ByteArray, p: Int): Boolean =
        p in bytes.indices && bytes[p].toInt().toChar().let { it in 'A'..'Z' || it in 'a'..'z' }

    /** Offsets direkt hinter jedem Vorkommen des Klassennamens, gesucht als ASCII
     *  und als UTF-16LE; ein Treffer in einem längeren Klassennamen zählt nicht. */
    internal fun dataStarts(bytes: ByteArray, asciiName: String): List<Int> {
        val starts = mutableListOf<Int>()
        val ascii = asciiName.toByteArray(Charsets.US_ASCII)
        // In US-ASCII the name's character count equals its byte length, so this is the first byte
        // after the match.
        occurrences(bytes, ascii).forEach { starts += it + asciiName.length }
        val utf16 = asciiName.toByteArray(Charsets.UTF_16LE)
        // UTF-16LE uses two bytes per character, so "AcDbLine" gives a start 16 bytes past the
        // match.
        occurrences(bytes, utf16).forEach { starts += it + utf16.size }
        // Only the first byte after the match is checked; for a UTF-16 match it is the low byte of
        // the next character. An offset at the array end passes because continuesName is false out
        // of range.
        return starts.filterNot { continuesName(bytes, it) }
    }

    /** Nicht überlappende Fundstellen von needle in bytes, höchstens 1200. */
    private fun occurrences(bytes: ByteArray, needle: ByteArray): List<Int> {
        // An empty needle or an array shorter than the needle yields no hits.
        if (needle.isEmpty() || bytes.size < needle.size) return emptyList()
        val hits = mutableListOf<Int>()
        var i = 0
        while (i <= bytes.size - needle.size) {
            var ok = true
            for (j in needle.indices) if (bytes[i + j] != needle[j]) { ok = false; break }
            // After a hit the scan jumps past the whole needle, so overlapping matches are not
            // counted.
            if (ok) { hits += i; i += needle.size } else i++
            if (hits.size >= 1200) break
        }
        return hits
    }

    private fun line3(bytes: ByteArray, start: Int): Seg3? {
        // Tries 49 byte offsets after the marker because the fields in between are not parsed; the
        // first offset giving a plausible segment wins.
        for (skip in 0..48) {
            // Zuerst komplette 3D-Endpunkte lesen; nur wenn diese lesbar sind, auch X/Y allein versuchen.
            doubles(bytes, start + skip, 6)?.let { d ->
                val seg = Seg3(d[0], d[1], d[2], d[3], d[4], d[5])
                // Length here is the 3D length of the segment.
                if (seg.length() in 0.05..100000.0) return seg
                doubles(bytes, start + skip, 4)?.let { f ->
                    val flat = Seg3(f[0], f[1], 0.0, f[2], f[3], 0.0)
                    if (flat.length() in 0.05..100000.0) return flat
                }
            }
        }
        return null
    }

    private fun arcGeom(bytes: ByteArray, start: Int): Arc3? {
        for (skip in 0..48) {
            // Reads centre x, y, z, radius, start angle and end angle in that order.
            doubles(bytes, start + skip, 6)?.let { d ->
                val r = d[3]; val sa = d[4]; val ea = d[5]
                // Rejects only when both angles lie outside ±7, beyond one full turn. A single
                // angle past that is still accepted. Z is taken from the third double.
                if (r in 0.2..2000.0 && !(abs(sa) > 7.0 && abs(ea) > 7.0)) {
                    return Arc3(d[0], d[1], d[2], r, sa, ea)
                }
            }
        }
        return null
    }

    private fun ellipse3(bytes: ByteArray, start: Int): Ellipse3? {
        for (skip in 0..48) {
            // Layout read as centre x, y, z, major-axis vector x, y, z and ratio; vector (3, 4, 0)
            // with ratio 0.5 gives major 5 and minor 2.5.
            doubles(bytes, start + skip, 7)?.let { d ->
                val ratio = d[6]
                val major = hypot(d[3], hypot(d[4], d[5]))
                if (ratio in 0.08..0.999 && major in 0.2..2000.0)
                    return Ellipse3(d[0], d[1], d[2], major, major * ratio)
            }
            // At the same offset, a shorter layout of centre x, y, major length and ratio is tried
            // next, with z set to 0.
            doubles(bytes, start + skip, 5)?.let { d ->
                val ratio = d[4]; val major = d[3]
                if (ratio in 0.08..0.999 && major in 0.2..2000.0)
                    return Ellipse3(d[0], d[1], 0.0, major, major * ratio)
            }
        }
        return null
    }

    private fun polyline3(bytes: ByteArray, start: Int): List<Seg3> {
        val pts = mutableListOf<Triple<Double, Double, Double>>()
        var cursor = 0
        // At most 360 bytes and 36 points are read from one record.
        while (cursor < 360 && pts.size < 36) {
            val p3 = doubles(bytes, start + cursor, 3)
            // A 3D point is preferred and advances the cursor by 24 bytes.
            if (p3 != null && abs(p3[0]) < 1.0e6 && abs(p3[1]) < 1.0e6 && abs(p3[2]) < 1.0e6) {
                val p = Triple(p3[0], p3[1], p3[2])
                // Only a repeat of the previous point is skipped; equal points further apart are
                // kept.
                if (pts.lastOrNull() != p) pts += p
                cursor += 24; continue
            }
            // If two doubles cannot be read here, because the array ends or a value is non-finite
            // or beyond 1e6, the walk stops.
            val p2 = doubles(bytes, start + cursor, 2) ?: break
            if (abs(p2[0]) > 1.0e6 || abs(p2[1]) > 1.0e6) { cursor += 8; continue }
            val p = Triple(p2[0], p2[1], 0.0)
            if (pts.lastOrNull() != p) pts += p
            // A 2D point advances the cursor by 16 bytes.
            cursor += 16
        }
        // Joins consecutive points into an open chain; the last point is not linked back to the
        // first.
        return pts.zipWithNext { a, b ->
            Seg3(a.first, a.second, a.third, b.first, b.second, b.third)
        }.filter { it.length() in 0.05..100000.0 }
    }

    private fun tessellateArc(cx: Double, cy: Double, radius: Double, start: Double, endRaw: Double): List<GeometrySegment> {
        // An end angle at or before the start is taken to wrap through zero: start 5.5 and end 0.5
        // give end ≈ 6.78 and sweep ≈ 1.28.
        val end = if (endRaw <= start) endRaw + 2 * PI else endRaw
        val sweep = (end - start).coerceIn(0.05, 2 * PI)
        // About one step per 0.25 rad, kept within 6 to 32: sweep 1.28 gives 5, raised to 6; a
        // full turn gives 25.
        val steps = (sweep / 0.25).toInt().coerceIn(6, 32)
        // steps + 1 points produce steps segments.
        val pts = (0..steps).map { i ->
            val a = start + sweep * i / steps
            cx + radius * cos(a) to cy + radius * sin(a)
        }
        return pts.zipWithNext { a, b -> GeometrySegment(a.first, a.second, b.first, b.second) }
    }

    private fun circle3(bytes: ByteArray, start: Int): Circle3? {
        for (skip in 0..40) {
            // Der 2D-Versuch folgt nur, wenn auch die 3D-Variante lesbar war.
            doubles(bytes, start + skip, 4)?.let { d ->
                val c = Circle3(d[0], d[1], d[2], d[3])
                // 3D layout: centre x, y, z and radius.
                if (c.radius in 0.2..2000.0) return c
                doubles(bytes, start + skip, 3)?.let { f ->
                    val flat = Circle3(f[0], f[1], 0.0, f[2])
                    if (flat.radius in 0.2..2000.0) return flat
                }
            }
        }
        return null
    }

    private fun nearbyString(bytes: ByteArray, start: Int): String? {
        // Only the 280 bytes after the marker are searched.
        val from = start; val to = minOf(bytes.size, start + 280)
        val current = StringBuilder(); var best: String? = null
        for (i in from until to) {
            val ch = bytes[i].toInt() and 0xFF
            // Printable ASCII and byte 0xB0 are collected, each byte becoming one character.
            if (ch in 32..126 || ch == 0xB0) current.append(ch.toChar())
            else {
                val s = current.toString().trim()
                // A run is judged only when a non-text byte ends it; on equal length the earlier
                // run is kept because the comparison is strict.
                if (s.length in 1..40 && s.any { it.isDigit() || it.isLetter() || it == 'Ø' } && (best == null || s.length > best.length)) best = s
                current.setLength(0)
            }
        }
        return best
    }

    private fun xyzAt(bytes: ByteArray, start: Int): DoubleArray? {
        for (skip in 0..48) {
            // At each offset three coordinates are tried before two, and the 2D result gets z 0.
            doubles(bytes, start + skip, 3)?.let { if (abs(it[0]) < 1.0e6 && abs(it[1]) < 1.0e6 && abs(it[2]) < 1.0e6) return it }
            doubles(bytes, start + skip, 2)?.let { if (abs(it[0]) < 1.0e6 && abs(it[1]) < 1.0e6) return doubleArrayOf(it[0], it[1], 0.0) }
        }
        return null
    }

    private fun doubles(bytes: ByteArray, start: Int, count: Int): DoubleArray? {
        // Returns null when the requested bytes would run past either end of the array.
        if (start < 0 || start + count * 8 > bytes.size) return null
        val out = DoubleArray(count)
        val b = ByteBuffer.wrap(bytes, start, count * 8).order(ByteOrder.LITTLE_ENDIAN)
        // One non-finite value or one magnitude over 1e6 rejects the whole group.
        repeat(count) { val v = b.double; if (!v.isFinite() || abs(v) > 1.0e6) return null; out[it] = v }
        return out
    }

    /**
     * Measures the projected 2D length, so a segment running along the dropped axis can fall below
     * 0.05 and be removed.
     */
    private fun plausibleLine(s: GeometrySegment) = hypot(s.x2 - s.x1, s.y2 - s.y1) in 0.05..100000.0

    /**
     * Checks the projected centre and the unchanged radius.
     */
    private fun plausibleCircle(c: GeometryCircle) =
        c.radius in 0.2..2000.0 && abs(c.centerX) < 1.0e6 && abs(c.centerY) < 1.0e6

    private data class Seg3(val x1: Double, val y1: Double, val z1: Double, val x2: Double, val y2: Double, val z2: Double) {
        /**
         * Full 3D Euclidean length.
         */
        fun length() = hypot(x2 - x1, hypot(y2 - y1, z2 - z1))
    }

    private data class Circle3(val x: Double, val y: Double, val z: Double, val radius: Double)

    private data class Arc3(val x: Double, val y: Double, val z: Double, val radius: Double, val startRad: Double, val endRad: Double)

    private data class Ellipse3(val x: Double, val y: Double, val z: Double, val major: Double, val minor: Double)

    private data class Label3(val x: Double, val y: Double, val z: Double, val text: String)

    private fun addLine(b: ByteArray, l: MutableList<Seg3>, p: Int) {
        line3(b, p)?.let { l += it }
    }

    private fun addPoly(l: MutableList<Seg3>, b: ByteArray, p: Int) {
        l += polyline3(b, p)
    }

    private fun addCircle(b: ByteArray, c: MutableList<Circle3>, p: Int) {
        circle3(b, p)?.let { c += it }
    }

    private fun project(
        lines: List<Seg3>, circles: List<Circle3>, labels: List<Label3>,
        arcs: List<Arc3>,
        ellipses: List<Ellipse3>
    ): Entities {
        val points = lines.flatMap { listOf(Triple(it.x1, it.y1, it.z1), Triple(it.x2, it.y2, it.z2)) } +
            circles.map { Triple(it.x, it.y, it.z) } +
            arcs.map { Triple(it.x, it.y, it.z) } +
            ellipses.map { Triple(it.x, it.y, it.z) } +
            labels.map { Triple(it.x, it.y, it.z) }
        // With nothing found every list is empty, which also keeps span from running on an empty
        // list.
        if (points.isEmpty()) return Entities(emptyList(), emptyList(), emptyList(), emptyList(), emptyList())
        // Pairs each axis index (0 = x, 1 = y, 2 = z) with its extent, largest first.
        val spans = listOf(0 to span(points, Triple<Double, Double, Double>::first),
            1 to span(points, Triple<Double, Double, Double>::second),
            2 to span(points, Triple<Double, Double, Double>::third)).sortedByDescending { it.second }
        // If one axis is much longer than the other two (an extrusion), that axis is
        // dropped; otherwise the shortest axis is dropped.
        val dropExtrusionAxis = spans[0].second > maxOf(spans[1].second, spans[2].second, 1.0) * 2.2 &&
            spans[1].second > 2.0 && spans[2].second > 2.0
        // Spans x 500, y 20, z 10: 500 > 20 × 2.2 = 44 and both others exceed 2, so y becomes
        // horizontal and z vertical; spans 100, 80, 5 keep x and y.
        val horiz = if (dropExtrusionAxis) spans[1].first else spans[0].first
        val vert = if (dropExtrusionAxis) spans[2].first else spans[1].first
        // Segments that match after rounding to three decimals are kept once, and at most 4000
        // remain.
        val outLines = lines.mapNotNull { line ->
            val a = project(horiz, vert, line.x1, line.y1, line.z1)
            val b = project(horiz, vert, line.x2, line.y2, line.z2)
            val candidate = GeometrySegment(a.first, a.second, b.first, b.second)
            candidate.takeIf { plausibleLine(it) }
        }.distinctBy { listOf(it.x1, it.y1, it.x2, it.y2).map { v -> "%.3f".format(v) } }.take(4000)
        // The radius is kept as is whatever the axes; duplicates by three-decimal centre and
        // radius are dropped, and at most 500 remain.
        val cs = circles.mapNotNull { c ->
            val p = project(horiz, vert, c.x, c.y, c.z)
            GeometryCircle(p.first, p.second, c.radius).takeIf { plausibleCircle(it) }
        }.distinctBy { listOf(it.centerX, it.centerY, it.radius).map { v -> "%.3f".format(v) } }.take(500)
        // Labels are deduplicated on position rounded to one decimal plus the text, capped at 400.
        val labs = labels.map { label ->
            val p = project(horiz, vert, label.x, label.y, label.z)
            PositionedLabel(p.first, p.second, label.text)
        }.distinctBy { "%.1f".format(it.x) + "|" + "%.1f".format(it.y) + "|" + it.text }.take(400)
        // Arc angles are turned into degrees; arcs are neither filtered nor deduplicated, only
        // capped at 400.
        val projArcs = arcs.map { a ->
            val p = project(horiz, vert, a.x, a.y, a.z)
            com.selnotra.app.data.CadHoles.Arc(
                p.first, p.second, a.radius,
                java.lang.Math.toDegrees(a.startRad), java.lang.Math.toDegrees(a.endRad)
            )
        }.take(400)
        // Only centre and axis lengths are carried over, capped at 200.
        val projEll = ellipses.map { e ->
            val p = project(horiz, vert, e.x, e.y, e.z)
            com.selnotra.app.data.CadContours.Ellipse(p.first, p.second, e.major, e.minor)
        }.take(200)
        return Entities(outLines, cs, labs, projArcs, projEll)
    }

    /**
     * Extent of one coordinate over all points; maxOf throws on an empty list, which the caller
     * rules out.
     */
    private fun span(points: List<Triple<Double, Double, Double>>, selector: (Triple<Double, Double, Double>) -> Double): Double =
        points.maxOf(selector) - points.minOf(selector)

    private fun project(horiz: Int, vert: Int, x: Double, y: Double, z: Double): Pair<Double, Double> =
        projectAxis(horiz, x, y, z) to projectAxis(vert, x, y, z)

    /**
     * Index 0 selects x and 1 selects y; any other value selects z.
     */
    private fun projectAxis(axis: Int, x: Double, y: Double, z: Double): Double = when (axis) { 0 -> x; 1 -> y; else -> z }
}
