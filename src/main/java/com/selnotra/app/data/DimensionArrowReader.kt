package com.selnotra.app.data

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.max

/**
 * Finds drawing dimensions by locating their text on the page and the nearby measurement line
 * with its arrow heads. Values without nearby geometric evidence are still surfaced as
 * candidates, only without the arrow-head flag.
 */
object DimensionArrowReader {
    fun fromPdfContent(content: String): List<ArrowedDimension> {
        val labels = positionedPdfText(content)
        val segments = pdfSegments(content)
        return associate(labels, segments)
    }

    fun associate(
        labels: List<PositionedLabel>,
        segments: List<GraphicSegment>,
    ): List<ArrowedDimension> {
        if (labels.isEmpty()) return emptyList()
        // Lines between 12 and 18 units long fall in both lists, so one stroke can serve as a
        // measurement line or as an arrow-head leg of another line.
        val longLines = segments.filter { it.length >= 12.0 }
        val shortLines = segments.filter { it.length in 2.0..18.0 }
        return labels.mapNotNull { label ->
            val match = dimLabel.find(label.text.trim()) ?: return@mapNotNull null
            // A comma decimal separator is accepted, so "12,5" parses as 12.5.
            val value = match.groupValues[1].replace(',', '.').toDoubleOrNull() ?: return@mapNotNull null
            // Values outside 0.2 to 4000 are dropped rather than surfaced without the arrow flag.
            if (value !in 0.2..4000.0) return@mapNotNull null
            // With no long lines, nearest is null and the label stays a candidate without the
            // arrow-head flag.
            val nearest = longLines.minByOrNull { segment ->
                hypot(segment.midX - label.x, segment.midY - label.y)
            }
            // The allowed distance grows with the line: a 200-unit line accepts labels up to 90
            // from its midpoint, and short lines still get 48.
            val hasMeasurementLine = nearest != null && hypot(
                nearest.midX - label.x,
                nearest.midY - label.y,
            ) <= max(48.0, nearest.length * 0.45)
            val hasArrowHead = hasMeasurementLine &&
                nearest != null &&
                hasArrowHead(nearest, shortLines)
            ArrowedDimension(value, label.text.trim(), hasArrowHead) to hasArrowHead
        }.groupBy { "${it.first.label}|${it.first.valueMm}" }
            .map { (_, entries) -> (entries.firstOrNull { it.second } ?: entries.first()).first }
    }

    fun positionedPdfText(content: String): List<PositionedLabel> {
        val placed = mutableListOf<PositionedLabel>()
        val starts = PdfDrawingText.lineStarts(content)
        // Common DIN text-only dimension: position, font, scale, text. Between Td and Tj
        // PDF allows setting font and text parameters.
        val tdTjPattern = Regex(
            "([-+0-9.]+)\\s+([-+0-9.]+)\\s+Td(?:[\\s\\r\\n]+(?:[-+0-9.]+(?:\\s+[-+0-9.]+){0,2}\\s+(?:Tr|Tc|Tz)|/[^\\s\\r\\n]+(?:\\s+[-+0-9.]+)?\\s+Tf))*[\\s\\r\\n]+\\(((?:\\\\.|[^\\\\)])*)\\)\\s*(?:Tj|')",
        )
        tdTjPattern.findAll(content).forEach { m ->
            addPositionedLabel(placed, m.groupValues[1], m.groupValues[2], unescape(m.groupValues[3]), starts.getValue(m.range.first))
        }
        // Complete text-matrix form: Tm a b c d e f, then Tj. e/f are the page coordinates.
        PdfDrawingText.tmTjPattern().findAll(content).forEach { m ->
            addPositionedLabel(placed, m.groupValues[5], m.groupValues[6], unescape(m.groupValues[7]))
        }
        // Position followed, after other text operators, by a TJ array.
        val tdTjArrayPattern = Regex("([-+0-9.]+)\\s+([-+0-9.]+)\\s+Td(?:(?!Td)[\\s\\S]){0,160}?\\[([^\\]]+)\\]\\s*TJ")
        tdTjArrayPattern.findAll(content).forEach { m ->
            addPositionedLabel(placed, m.groupValues[1], m.groupValues[2], decodeTjArray(m.groupValues[3]), starts.getValue(m.range.first))
        }
        val hexPattern = Regex(
            "([-+0-9.]+)\\s+([-+0-9.]+)\\s+Td(?:[\\s\\r\\n]+(?:[-+0-9.]+(?:\\s+[-+0-9.]+){0,2}\\s+(?:Tr|Tc|Tz)|/[^\\s\\r\\n]+(?:\\s+[-+0-9.]+)?\\s+Tf))*[\\s\\r\\n]+<([0-9A-Fa-f\\s]+)>\\s*(?:Tj|')",
        )
        hexPattern.findAll(content).forEach { m ->
            addPositionedLabel(placed, m.groupValues[1], m.groupValues[2], decodeHex(m.groupValues[3]), starts.getValue(m.range.first))
        }
        return placed
    }

    fun pdfSegments(content: String): List<GraphicSegment> {
        val segments = mutableListOf<GraphicSegment>()
        Regex("([-+0-9.]+)\\s+([-+0-9.]+)\\s+m\\s+([-+0-9.]+)\\s+([-+0-9.]+)\\s+l")
            .findAll(content).forEach { m ->
                segments += GraphicSegment(
                    m.groupValues[1].toDouble(),
                    m.groupValues[2].toDouble(),
                    m.groupValues[3].toDouble(),
                    m.groupValues[4].toDouble(),
                )
            }

        // Connected polyline: start m, followed by one or more l operations.
        Regex("([-+0-9.]+)\\s+([-+0-9.]+)\\s+m((?:\\s+[-+0-9.]+\\s+[-+0-9.]+\\s+l)+)")
            .findAll(content).forEach { m ->
                var x = m.groupValues[1].toDouble()
                var y = m.groupValues[2].toDouble()
                // Each l starts where the previous one ended. A plain m..l pair also matches here,
                // and the final distinctBy removes the copy.
                Regex("([-+0-9.]+)\\s+([-+0-9.]+)\\s+l").findAll(m.groupValues[3]).forEach { p ->
                    val nx = p.groupValues[1].toDouble()
                    val ny = p.groupValues[2].toDouble()
                    segments += GraphicSegment(x, y, nx, ny)
                    x = nx
                    y = ny
                }
            }

        Regex("([-+0-9.]+)\\s+([-+0-9.]+)\\s+([-+0-9.]+)\\s+([-+0-9.]+)\\s+re")
            .findAll(content).forEach { m ->
                val x = m.groupValues[1].toDouble()
                val y = m.groupValues[2].toDouble()
                val w = m.groupValues[3].toDouble()
                val h = m.groupValues[4].toDouble()
                // A rectangle becomes its four edges so its sides can count as measurement lines.
                segments += GraphicSegment(x, y, x + w, y)
                segments += GraphicSegment(x + w, y, x + w, y + h)
                segments += GraphicSegment(x + w, y + h, x, y + h)
                segments += GraphicSegment(x, y + h, x, y)
            }

        // A short curve defines a possible arrow head; endpoints are enough for evidence.
        Regex(
            "([-+0-9.]+)\\s+([-+0-9.]+)\\s+m\\s+" +
                "([-+0-9.]+)\\s+([-+0-9.]+)\\s+([-+0-9.]+)\\s+" +
                "([-+0-9.]+)\\s+([-+0-9.]+)\\s+([-+0-9.]+)\\s+c",
        ).findAll(content).forEach { m ->
            segments += GraphicSegment(
                m.groupValues[1].toDouble(),
                m.groupValues[2].toDouble(),
                m.groupValues[7].toDouble(),
                m.groupValues[8].toDouble(),
            )
        }
        // Only segments with identical coordinates in the same direction are merged.
        return segments.distinctBy { listOf(it.x1, it.y1, it.x2, it.y2) }
    }

    private fun decodeTjArray(body: String): String {
        val literal = Regex("\\((?:\\\\.|[^\\\\)])*\\)").findAll(body).joinToString("") { p ->
            unescape(p.value.removeSurrounding("(", ")"))
        }
        val hex = Regex("<([0-9A-Fa-f\\s]+)>").findAll(body).joinToString("") { h ->
            decodeHex(h.groupValues[1])
        }
        return literal + hex
    }

    private fun decodeHex(value: String): String {
        val hex = value.replace(Regex("\\s"), "")
        // An odd digit count yields an empty string, which addPositionedLabel then skips as blank.
        if (hex.length < 2 || hex.length % 2 != 0) return ""
        // Each byte pair becomes one character, e.g. "3132" gives "12".
        return hex.chunked(2).map { it.toInt(16).toChar() }.joinToString("")
    }

    private fun hasArrowHead(line: GraphicSegment, shorts: List<GraphicSegment>): Boolean {
        // The strokes meeting each end of the line; the line itself, when 12 to 18 units long,
        // is no stroke meeting it.
        val atEnds = listOf(line.x1 to line.y1, line.x2 to line.y2).map { (x, y) ->
            shorts.filter { segment -> segment != line && (near(segment.x1, segment.y1, x, y) || near(segment.x2, segment.y2, x, y)) }
        }
        val touching = atEnds.flatten()
        // Two short strokes meeting the same end of the line count as an arrow head whatever
        // their angle; a box's sides meet its edge at both ends.
        if (atEnds.any { it.size >= 2 }) return true
        val lineAngle = atan2(line.y2 - line.y1, line.x2 - line.x1)
        return touching.any { segment ->
            val angle = atan2(segment.y2 - segment.y1, segment.x2 - segment.x1)
            val delta = abs(normalize(angle - lineAngle))
            // A single stroke must sit about 11 to 69 degrees off the line to count.
            delta in 0.20..1.20 || (Math.PI - delta) in 0.20..1.20
        }
    }

    private fun near(ax: Double, ay: Double, bx: Double, by: Double): Boolean =
        hypot(ax - bx, ay - by) <= 8.0

    private fun normalize(angle: Double): Double {
        var a = angle
        // This brings the angle into the range -π..π so the delta check is not thrown off by
        // wrap-around.
        while (a > Math.PI) a -= 2 * Math.PI
        while (a < -Math.PI) a += 2 * Math.PI
        return a
    }

    private fun unescape(value: String): String =
        value.replace("\\(", "(").replace("\\)", ")").replace("\\260", "°").replace("\\\\", "\\")

    private fun addPositionedLabel(
        placed: MutableList<PositionedLabel>,
        x: String,
        y: String,
        text: String,
        lineStart: Pair<Double, Double> = 0.0 to 0.0,
    ) {
        if (text.isNotBlank()) {
            // An unparsable coordinate falls back to 0.0 instead of dropping the label. A Td
            // position moves from the start of its line.
            placed += PositionedLabel(lineStart.first + (x.toDoubleOrNull() ?: 0.0), lineStart.second + (y.toDoubleOrNull() ?: 0.0), text)
        }
    }

    private val dimLabel = Regex("(?i)^\\s*(?:R\\s*)?([0-9]+(?:[.,][0-9]+)?)\\s*(?:mm|MM|Millimeter)?\\s*$")
}
