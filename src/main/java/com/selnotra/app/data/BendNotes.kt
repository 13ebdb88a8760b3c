/*
 * Reads UP/DOWN bend notes placed as positioned text labels and uses them to give bend-line
 * segments a bend direction and to collect bend angles and radii. annotate first groups collinear
 * bend segments, then links each group to the one nearby note it is strictly closest to. It copies
 * the direction into any blank segment fields and stores angle and radius under a position key.
 * directionOfLayer gets a direction from a layer name alone, and the private distance helper gives
 * the point-to-segment distances used for note matching.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.GeometrySegment
import kotlin.math.abs

object BendNotes {
    private val up = Regex("(?i)\\b(UP|OBEN|NACH\\s+OBEN|AUF(WÄRTS|WAERTS)?)\\b")
    private val down = Regex("(?i)\\b(DOWN|UNTEN|NACH\\s+UNTEN|AB(WÄRTS|WAERTS)?)\\b")
    /**
     * Captures up to three integer digits with an optional dot or comma fraction, directly before
     * a degree sign, so "90,0°" yields "90,0".
     */
    private val angle = Regex("(\\d{1,3}(?:[.,]\\d+)?)\\s*°")
    private val radius = Regex("(?i)\\bR\\s*=?\\s*(\\d{1,3}(?:[.,]\\d+)?)")

    /**
     * anglesDeg and radiiMm are either empty or hold one value per bend group, ordered by the
     * group position key.
     */
    data class Result(val segments: List<GeometrySegment>, val anglesDeg: List<Double>, val radiiMm: List<Double>)

    fun annotate(segments: List<GeometrySegment>, labels: List<PositionedLabel>): Result {
        // Layers/Beschriftungen können als Mojibake (UTF-8, als Latin-1 gelesen) ODER
        // mit dem literalen DXF-Code (%%d) ankommen → Gradzeichen wiederherstellen,
        // sonst findet `angle` (\d+°) keinen Winkel.
        val notes = labels.map {
            it.copy(text = it.text
                .replace("%%d", "°", ignoreCase = true)
                .replace("Â°", "°")
                .replace("\\U+00B0", "°", ignoreCase = true))
        }
            .filter { up.containsMatchIn(it.text) || down.containsMatchIn(it.text) }
        // With no direction note or no bend line, the input segments come back unchanged and no
        // angles or radii are reported.
        if (notes.isEmpty() || segments.none { it.bendLine }) return Result(segments, emptyList(), emptyList())

        val bends = segments.mapIndexedNotNull { index, segment -> if (segment.bendLine && !segment.engrave) index to segment else null }
        val groups = mutableListOf<MutableList<Int>>()
        for ((index, segment) in bends) {
            // A segment joins the first group whose first member is parallel (cross product of
            // unit directions below 0.001) and whose line is within 0.05 of the segment's start
            // point; for example, (0,0)-(10,0) and (20,0.01)-(30,0.01) share a group.
            val group = groups.firstOrNull { candidate ->
                val first = segments[candidate.first()]
                val dx1 = first.x2 - first.x1; val dy1 = first.y2 - first.y1
                val l1 = kotlin.math.hypot(dx1, dy1).coerceAtLeast(1e-9)
                val dx2 = segment.x2 - segment.x1; val dy2 = segment.y2 - segment.y1
                val l2 = kotlin.math.hypot(dx2, dy2).coerceAtLeast(1e-9)
                val parallel = abs(dx1 / l1 * dy2 / l2 - dy1 / l1 * dx2 / l2) < 0.001
                val distance = abs((segment.x1 - first.x1) * dy1 / l1 - (segment.y1 - first.y1) * dx1 / l1)
                parallel && distance < 0.05
            }
            if (group != null) group.add(index) else groups.add(mutableListOf(index))
        }

        val rewritten = segments.toMutableList()
        // Position + assoziierte Beschriftung pro Gruppe
        val grouped = groups.map { group ->
            val points = group.flatMap { i -> val s = segments[i]; listOf(s.x1 to s.y1, s.x2 to s.y2) }
            // A note's distance to a group is measured along the path through the group's
            // endpoints in index order.
            val note = notes.minByOrNull { n -> points.zipWithNext().minOf { (a, b) -> distance(n.x, n.y, a, b) } }
            val assoc = if (note != null) {
                val length = group.sumOf { i -> val s = segments[i]; kotlin.math.hypot(s.x2 - s.x1, s.y2 - s.y1) }
                val nearestGroupDistance = group.minOf { i ->
                    val s = segments[i]; distance(note.x, note.y, s.x1 to s.y1, s.x2 to s.y2)
                }
                // The note must lie within 25 units or 15% of the group's total length, whichever
                // is larger; a 400-long group allows 60.
                val nearGroup = nearestGroupDistance <= maxOf(25.0, length * 0.15)
                // Ties with another group drop the link; with only one group the check passes.
                val uniquelyNearest = nearGroup && groups.filter { it !== group }.all { other ->
                    other.minOf { i -> val s = segments[i]; distance(note.x, note.y, s.x1 to s.y1, s.x2 to s.y2) } > nearestGroupDistance
                }
                if (uniquelyNearest) note else null
            } else null
            group to assoc
        }

        // Richtungen aus der UP/DOWN-Beschriftung übernehmen.
        val keyedAngles = mutableListOf<Pair<Double, Double>>()   // (key, angle)
        val keyedRadii = mutableListOf<Pair<Double, Double>>()    // (key, radius)
        for ((group, assoc) in grouped) {
            val note = assoc ?: continue
            // DOWN is tested first, so a note matching both words gives "-".
            val direction = when { down.containsMatchIn(note.text) -> "-"; up.containsMatchIn(note.text) -> "+"; else -> "" }
            if (direction.isNotEmpty()) for (index in group) if (rewritten[index].bendDirection.isBlank()) rewritten[index] = rewritten[index].copy(bendDirection = direction)
            // The key is the sum of the group's smallest x and smallest y; a vertical group from
            // (10,0) to (10,50) gets key 10.
            val key = group.minOf { minOf(segments[it].x1, segments[it].x2) } + group.minOf { minOf(segments[it].y1, segments[it].y2) }
            // Nur 90°, Toleranz 0,01°.
            angle.find(note.text)?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()
                ?.takeIf { kotlin.math.abs(it - 90.0) < 0.01 }
                ?.let { keyedAngles += key to it }
            radius.find(note.text)?.groupValues?.get(1)?.replace(',', '.')?.toDoubleOrNull()?.takeIf { it >= 0.0 && it <= 200.0 }?.let { keyedRadii += key to it }
        }

        // An angle or radius missing from any group discards the whole list.
        val angles = if (keyedAngles.size == groups.size) keyedAngles.sortedBy { it.first }.map { it.second } else emptyList()
        val radii = if (keyedRadii.size == groups.size) keyedRadii.sortedBy { it.first }.map { it.second } else emptyList()
        return Result(rewritten, angles, radii)
    }

    /** Richtung aus dem Layernamen: DOWN/UNTEN → "-", UP/OBEN oder "IV_BEND" → "+", sonst keine. */
    fun directionOfLayer(layer: String): String {
        val normalized = layer.uppercase()
        // Substring tests make DOWN/UNTEN win over UP/OBEN when a layer name contains both.
        return when {
            "DOWN" in normalized || "UNTEN" in normalized -> "-"
            "UP" in normalized || "OBEN" in normalized -> "+"
            normalized == "IV_BEND" -> "+"
            else -> ""
        }
    }

    private fun distance(px: Double, py: Double, a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
        val dx = b.first - a.first; val dy = b.second - a.second
        val l2 = dx * dx + dy * dy
        // t is the clamped projection onto the segment; for point (15,0) against (0,0)-(10,0), t
        // clamps to 1 and the distance is 5.
        val t = if (l2 < 1e-12) 0.0 else (((px - a.first) * dx + (py - a.second) * dy) / l2).coerceIn(0.0, 1.0)
        return kotlin.math.hypot(px - (a.first + t * dx), py - (a.second + t * dy))
    }
}
