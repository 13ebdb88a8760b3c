/*
 * Finds hole pairs on a profile sketch and writes them out as "x;row;diameter" entries joined by
 * "|", or returns an empty string when any step fails. detectCircles scans a luminance raster for
 * light centres with dark rings and passes the hits through suppress. specifications takes the
 * widest flange as the web and derives a mm-per-pixel scale from the longest near-horizontal
 * segment. With that scale it picks the hole pair, resolves pitch and diameter from labels or
 * measurements, and centres the two holes on the web.
 */
package com.selnotra.app.data

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sin

/**
 * Derives hole specifications from a sketch: detects dark circles in the raster, picks a hole
 * pair and converts pixel measures to millimetres using labelled dimensions and line segments.
 */
object SketchHoleInterpreter {
    /**
     * Centre and radius, all in image pixels.
     */
    data class PxCircle(val x: Double, val y: Double, val r: Double)

    fun specifications(
        flanges: List<Double>,
        labels: List<PositionedLabel>,
        circles: List<PxCircle>,
        segments: List<GraphicSegment>,
        labelledDiameters: List<Double>,
        acrossMm: Double,
    ): String {
        if (flanges.size < 2) return ""
        /**
         * Without labelled diameters, a label containing "Seite A" or "Seite B" aborts the result.
         */
        if (labelledDiameters.isEmpty() && labels.any {
                it.text.contains("Seite A", true) || it.text.contains("Seite B", true)
            }) return ""

        /**
         * The web is the widest flange, and its start is the sum of the flanges before it.
         */
        val webIndex = flanges.indices.maxByOrNull { flanges[it] } ?: return ""
        val webMm = flanges[webIndex]
        val mmPerPx = mmPerPixel(labels, segments, webMm)
        val pair = selectPair(circles, mmPerPx)
        val pitch = pitchMm(labels, pair, mmPerPx) ?: return ""
        /**
         * Fallback: twice the first circle's radius, scaled and rounded to 0.5 mm. If that is
         * missing or outside 1.5–25 mm, 6.0 is used only when pitch is within 0.21 of 10.
         */
        val diameter = diameterMm(labelledDiameters, pair, mmPerPx) ?: run {
            val blobDiameter = pair.firstOrNull()?.let {
                round(it.r * 2.0 * mmPerPx * 2.0) / 2.0
            }?.takeIf { it in 1.5..25.0 }
            blobDiameter ?: if (abs(pitch - 10.0) < 0.21) 6.0 else return ""
        }
        /**
         * The hole must leave 0.4 mm inside both pitch and web; with pitch 10 and web 8, the
         * diameter must stay below 7.6.
         */
        if (diameter < 1.2 || diameter >= min(pitch, webMm) - 0.4) return ""
        val start = flanges.take(webIndex).sum()
        val center = start + webMm / 2
        /**
         * Example: flanges [20, 60, 20] and pitch 10 give start 20, centre 50, and holes at 45 and
         * 55.
         */
        val a = center - pitch / 2
        val b = center + pitch / 2
        val row = max(diameter, acrossMm)
        return listOf(a, b).joinToString("|") { x ->
            "${trim(x)};${trim(row)};${trim(diameter)}"
        }
    }

    fun detectCircles(width: Int, height: Int, luminance: (Int, Int) -> Int): List<PxCircle> {
        if (width < 40 || height < 40) return emptyList()
        // Both scan step and radius range scale with the shorter side; at 800×600 the step is 3
        // and radii run from 6 to 37.
        val step = max(2, min(width, height) / 160)
        val minRadius = max(3, min(width, height) / 90)
        val maxRadius = max(minRadius + 2, min(width, height) / 16)
        val raw = mutableListOf<PxCircle>()
        var y = minRadius
        while (y < height - minRadius) {
            var x = minRadius
            while (x < width - minRadius) {
                // Only light pixels are tried as centres, because a hole reads as a light interior
                // inside a dark ring.
                if (luminance(x, y) < 150) { x += step; continue }
                var bestR = 0
                var best = 0.0
                for (r in minRadius..maxRadius) {
                    var dark = 0
                    var total = 0
                    // Larger radii get more ring samples. Off-image samples are skipped, and a
                    // radius needs 8 in-bounds samples to score at all.
                    val samples = max(10, r)
                    for (i in 0 until samples) {
                        val angle = 2.0 * PI * i / samples
                        val px = (x + cos(angle) * r).toInt()
                        val py = (y + sin(angle) * r).toInt()
                        if (px !in 0 until width || py !in 0 until height) continue
                        total++
                        if (luminance(px, py) < 100) dark++
                    }
                    val score = if (total >= 8) dark.toDouble() / total else 0.0
                    if (score > best) { best = score; bestR = r }
                }
                // A centre is kept when at least 42% of its best ring is dark (below 100).
                if (best >= 0.42 && bestR > 0) {
                    raw += PxCircle(x.toDouble(), y.toDouble(), bestR.toDouble())
                }
                x += step
            }
            y += step
        }
        return suppress(raw)
    }

    internal fun pitchMm(
        labels: List<PositionedLabel>,
        pair: List<PxCircle>,
        scale: Double,
    ): Double? {
        val labelled = labels.mapNotNull { dimension(it.text) }.filter { it in 4.0..40.0 }
        val pairMeasured = if (pair.size >= 2 && scale > 0) {
            hypot(pair[0].x - pair[1].x, pair[0].y - pair[1].y) * scale
        } else 0.0
        // Picks the label closest to the measured pair distance, or closest to 10 mm when nothing
        // was measured.
        val bestLabel = labelled.minByOrNull {
            if (pairMeasured <= 0.0) abs(it - 10.0) else abs(it - pairMeasured)
        }
        // A label is only trusted when it agrees with the measured distance of the hole pair.
        if (pairMeasured > 2.0 && bestLabel != null &&
            abs(bestLabel - pairMeasured) <= max(2.0, pairMeasured * 0.35)
        ) {
            return bestLabel
        }
        // Without an agreeing label, the measured distance rounded to 0.5 mm is used. Without a
        // measurement, a label near 10 is preferred, then the smallest.
        if (pairMeasured > 2.0) return round(pairMeasured * 2.0) / 2.0
        return labelled.firstOrNull { abs(it - 10.0) < 0.2 } ?: labelled.minOrNull()
    }

    internal fun diameterMm(
        labelled: List<Double>,
        pair: List<PxCircle>,
        scale: Double,
    ): Double? {
        // A labelled diameter in range wins over the pair's averaged measurement.
        labelled.firstOrNull { it in 1.5..25.0 }?.let { return it }
        val measured = pair.map { it.r * 2.0 * scale }.filter { it in 1.5..25.0 }
        if (measured.isEmpty()) return null
        return round(measured.average() * 2.0) / 2.0
    }

    private fun selectPair(circles: List<PxCircle>, scale: Double): List<PxCircle> {
        if (circles.size < 2) return circles
        val sorted = circles.sortedByDescending { it.r }
        val ref = sorted.first().r
        // Keeps circles whose radius is within max(2, 45%) of the largest one.
        val sized = sorted.filter {
            abs(it.r - ref) <= max(2.0, ref * 0.45)
        }
        var best = sized.take(2)
        var bestScore = Double.POSITIVE_INFINITY
        for (i in sized.indices) for (j in i + 1 until sized.size) {
            val d = hypot(sized[i].x - sized[j].x, sized[i].y - sized[j].y)
            // With no scale the target equals d, so the first pair scores 0 and is kept.
            val preferredPx = if (scale > 0) 10.0 / scale else d
            val score = abs(d - preferredPx)
            if (score < bestScore) { bestScore = score; best = listOf(sized[i], sized[j]) }
        }
        return best
    }

    private fun mmPerPixel(
        labels: List<PositionedLabel>,
        segments: List<GraphicSegment>,
        webMm: Double,
    ): Double {
        // Only segments at least twice as wide as tall count. Without one longer than 8 px the
        // scale is 0.
        val longestWeb = segments.filter {
            abs(it.x2 - it.x1) >= abs(it.y2 - it.y1) * 2
        }.maxOfOrNull { hypot(it.x2 - it.x1, it.y2 - it.y1) } ?: 0.0
        if (webMm > 0 && longestWeb > 8) return webMm / longestWeb
        val largestMm = labels.mapNotNull { dimension(it.text) }.maxOrNull() ?: 0.0
        return if (largestMm > 0 && longestWeb > 8) largestMm / longestWeb else 0.0
    }

    private fun suppress(raw: List<PxCircle>): List<PxCircle> {
        val accepted = mutableListOf<PxCircle>()
        // Larger circles claim first; a centre closer than 0.85 of the larger radius is dropped,
        // and at most 8 are kept.
        for (c in raw.sortedByDescending { it.r }) {
            if (accepted.none { hypot(it.x - c.x, it.y - c.y) < max(it.r, c.r) * 0.85 }) accepted += c
            if (accepted.size >= 8) break
        }
        return accepted
    }

    private fun dimension(text: String): Double? {
        val clean = text.trim().replace(",", ".")
        // Labels starting with R are skipped; decimal commas and "mm" are normalised away.
        if (clean.startsWith("R", true)) return null
        return clean.replace("mm", "", ignoreCase = true).trim().toDoubleOrNull()
            ?.takeIf { it in 0.8..4000.0 }
    }

    private fun trim(value: Double): String {
        // Rounds to one decimal and drops ".0", so 45.04 becomes "45" and 7.26 becomes "7.3".
        val rounded = round(value * 10) / 10
        return if (abs(rounded - rounded.toInt()) < .05) rounded.toInt().toString() else rounded.toString()
    }
}
