/*
 * Rebuilds readable text from a raw PDF content stream using regular expressions.
 * extractAssembledText is the entry point. It reads ToUnicode CMap entries from the same string
 * and finds strings shown with Tj or ' after a Tm or Td, turning each one into a positioned Glyph.
 * It then sorts the glyphs into lines and words. Td positions come from lineStarts, which replays
 * BT, Tm, Td and TD in order to know where each line begins, and hex strings go through decodeHex
 * with the parsed map.
 */
package com.selnotra.app.data

import kotlin.math.abs
import kotlin.text.MatchResult
import kotlin.text.Regex

object PdfDrawingText {
    // Text state operators (Tr, Tc, Tz, or a font selection with Tf) may sit between
    // Tm and the shown string. Allow zero or more of them so all variants match.
    private val tmLiteral = Regex(
        """([-+0-9.]+)\s+([-+0-9.]+)\s+([-+0-9.]+)\s+([-+0-9.]+)\s+([-+0-9.]+)\s+([-+0-9.]+)\s+Tm(?:[\s\r\n]+(?:[-+0-9.]+(?:\s+[-+0-9.]+){0,2}\s+(?:Tr|Tc|Tz)|/[^\s\r\n]+(?:\s+[-+0-9.]+)?\s+Tf))*[\s\r\n]+\(((?:\\.|[^\\)])*)\)\s*(?:Tj|')"""
    )
    /**
     * Same shape as tmLiteral, but group 7 holds the digits of a <...> hex string, whitespace
     * allowed, for decodeHex.
     */
    private val tmHex = Regex(
        """([-+0-9.]+)\s+([-+0-9.]+)\s+([-+0-9.]+)\s+([-+0-9.]+)\s+([-+0-9.]+)\s+([-+0-9.]+)\s+Tm(?:[\s\r\n]+(?:[-+0-9.]+(?:\s+[-+0-9.]+){0,2}\s+(?:Tr|Tc|Tz)|/[^\s\r\n]+(?:\s+[-+0-9.]+)?\s+Tf))*[\s\r\n]+<([0-9A-Fa-f\s]+)>\s*(?:Tj|')"""
    )
    // Strings positioned with Td
    private val tdLiteral = Regex(
        """([-+0-9.]+)\s+([-+0-9.]+)\s+Td(?:[\s\r\n]+(?:[-+0-9.]+(?:\s+[-+0-9.]+){0,2}\s+(?:Tr|Tc|Tz)|/[^\s\r\n]+(?:\s+[-+0-9.]+)?\s+Tf))*[\s\r\n]+\(((?:\\.|[^\\)])*)\)\s*(?:Tj|')"""
    )
    /**
     * Groups 1 and 2 are the Td offsets and group 3 the hex digits.
     */
    private val tdHex = Regex(
        """([-+0-9.]+)\s+([-+0-9.]+)\s+Td(?:[\s\r\n]+(?:[-+0-9.]+(?:\s+[-+0-9.]+){0,2}\s+(?:Tr|Tc|Tz)|/[^\s\r\n]+(?:\s+[-+0-9.]+)?\s+Tf))*[\s\r\n]+<([0-9A-Fa-f\s]+)>\s*(?:Tj|')"""
    )

    /**
     * One shown string placed at its start point; rotated strings read along the y axis, so along
     * and across swap axes.
     */
    private data class Glyph(
        val x: Double,
        val y: Double,
        val text: String,
        val rotated: Boolean = false,
    ) {
        /** Coordinate along the reading direction (increases left-to-right / bottom-to-top). */
        val along get() = if (rotated) y else x
        /** Coordinate across word lines. */
        val across get() = if (rotated) x else y
    }

    /**
     * Returns one output line per word group, top line first; blank input or no matched strings
     * gives an empty string.
     */
    fun extractAssembledText(raw: String): String {
        if (raw.isBlank()) return ""
        // One map is built from the whole input and used for every hex string, whatever font is
        // selected.
        val cmap = parseToUnicode(raw)

        val glyphs = mutableListOf<Glyph>()

        // Each pattern scans the whole input on its own, so glyphs arrive unordered; the sort
        // below orders them.
        tmLiteral.findAll(raw).forEach { m ->
            val text = unescape(m.groupValues[7])
            glyphFromMatch(m, text)?.let { glyphs.add(it) }
        }
        tmHex.findAll(raw).forEach { m ->
            val text = decodeHex(m.groupValues[7], cmap)
            glyphFromMatch(m, text)?.let { glyphs.add(it) }
        }

        // Td matches never set rotated. Their two operands move from the start of the current line.
        val starts = lineStarts(raw)
        tdLiteral.findAll(raw).forEach { m ->
            val tx = unescape(m.groupValues[3])
            // Looks up the start lineStarts recorded at this same Td offset. Example: BT 100 700
            // Td (A) Tj 0 -14 Td (B) Tj puts A at 100,700 and B at 100,686.
            val (x0, y0) = starts.getValue(m.range.first)
            if (tx.isNotEmpty())
                glyphs.add(Glyph(x0 + (m.groupValues[1].toDoubleOrNull() ?: 0.0), y0 + (m.groupValues[2].toDoubleOrNull() ?: 0.0), tx))
        }
        tdHex.findAll(raw).forEach { m ->
            val tx = decodeHex(m.groupValues[3], cmap)
            val (x0, y0) = starts.getValue(m.range.first)
            if (tx.isNotEmpty())
                glyphs.add(Glyph(x0 + (m.groupValues[1].toDoubleOrNull() ?: 0.0), y0 + (m.groupValues[2].toDoubleOrNull() ?: 0.0), tx))
        }

        if (glyphs.isEmpty()) return ""

        // Unrotated glyphs come first, then larger across values (higher y, or larger x when
        // rotated), then along; mergeGlyphs depends on this because it compares each glyph only
        // with the one before.
        val sorted = glyphs.sortedWith(compareBy({ it.rotated }, { -it.across }, { it.along }))

        val words = mergeGlyphs(sorted)
        // Blank pieces are dropped, so every returned line has visible text.
        return words.filter { it.isNotBlank() }.joinToString("\n")
    }

    /**
     * Hands out the same compiled literal Tm pattern used here.
     */
    fun tmTjPattern(): Regex = tmLiteral

    /**
     * Start of the text line each Td moves from, by the Td's offset in [raw]: a text object (BT)
     * starts its line at 0 0 or at a Tm's e f, and each Td or TD moves it on.
     */
    internal fun lineStarts(raw: String): Map<Int, Pair<Double, Double>> {
        val starts = HashMap<Int, Pair<Double, Double>>()
        var x = 0.0
        var y = 0.0
        // A BT match leaves groups 1 to 3 empty, which the when below treats as a reset to 0 0.
        lineMove.findAll(raw).forEach { m ->
            val mx = m.groupValues[1].toDoubleOrNull() ?: 0.0
            val my = m.groupValues[2].toDoubleOrNull() ?: 0.0
            // For Td and TD the start is stored before the move, so a glyph's position is that
            // start plus its own operands.
            when (m.groupValues[3]) {
                "" -> { x = 0.0; y = 0.0 }
                "Tm" -> { x = mx; y = my }
                else -> { starts[m.range.first] = x to y; x += mx; y += my }
            }
        }
        // The default applies only through getValue, which is how extractAssembledText reads this
        // map.
        return starts.withDefault { 0.0 to 0.0 }
    }

    /**
     * The Tm branch captures just the last two numbers before Tm, the e and f translation.
     */
    private val lineMove = Regex("""\bBT\b|([-+0-9.]+)\s+([-+0-9.]+)\s+(Td|TD|Tm)\b""")

    /**
     * Maps source codes to Unicode strings from every bfchar and bfrange block; ranges are applied
     * after single entries, so a code in both keeps the range value.
     */
    internal fun parseToUnicode(raw: String): Map<Int, String> {
        val map = mutableMapOf<Int, String>()

        Regex("""beginbfchar([\s\S]*?)endbfchar""").findAll(raw).forEach { section ->
            Regex("""<([0-9A-Fa-f]+)>\s*<([0-9A-Fa-f]+)>""").findAll(section.groupValues[1]).forEach { line ->
                val src = line.groupValues[1].toIntOrNull(16) ?: return@forEach
                map[src] = utf16HexToString(line.groupValues[2])
            }
        }

        Regex("""beginbfrange([\s\S]*?)endbfrange""").findAll(raw).forEach { section ->
            Regex("""<([0-9A-Fa-f]+)>\s*<([0-9A-Fa-f]+)>\s*<([0-9A-Fa-f]+)>""").findAll(section.groupValues[1]).forEach { line ->
                val start = line.groupValues[1].toIntOrNull(16) ?: return@forEach
                val end = line.groupValues[2].toIntOrNull(16) ?: return@forEach
                val dstStart = line.groupValues[3]
                // Reversed ranges and spans over 512 codes are skipped, which caps the work per
                // entry.
                if (end < start || end - start > 512) return@forEach
                for (offset in 0..(end - start)) {
                    // Example: <0041> <0043> <0061> maps 0x41, 0x42 and 0x43 to a, b and c via
                    // 0061, 0062 and 0063; a null from addHex ends only this range.
                    val code = addHex(dstStart, offset) ?: break
                    map[start + offset] = utf16HexToString(code)
                }
            }
        }

        return map
    }

    /**
     * A new line starts when rotation changes or across differs by 2.5 or more from the last glyph
     * taken, so gently drifting baselines stay together; each line is re-sorted by along before
     * splitting.
     */
    private fun mergeGlyphs(glyphs: List<Glyph>): List<String> {
        if (glyphs.isEmpty()) return emptyList()
        val out = mutableListOf<String>()
        var cur = mutableListOf<Glyph>()

        for (glyph in glyphs) {
            val prev = cur.lastOrNull()
            val newLine = prev != null && (
                prev.rotated != glyph.rotated ||
                abs(glyph.across - prev.across) >= 2.5
            )
            if (newLine) {
                out.addAll(splitLine(cur.sortedBy { it.along }))
                cur = mutableListOf()
            }
            cur.add(glyph)
        }
        out.addAll(splitLine(cur.sortedBy { it.along }))
        return out
    }

    private fun splitLine(line: List<Glyph>): List<String> {
        if (line.isEmpty()) return emptyList()
        val gaps = line.zipWithNext { a, b -> b.along - a.along }
            .filter { it > 0.01 }
            .sorted()
        // gaps[size / 2] is the median, or the upper middle value for an even count.
        val typicalGap = if (gaps.isEmpty()) 0.0 else gaps[gaps.size / 2]
        // Example: starts at 100, 106, 112, 130 and 136 give gaps 6, 6, 6 and 18, a median of 6
        // and a splitGap of 10.8. The step of 18 adds one space, and no step passes the 43.2 break
        // limit. With no positive gaps, 35 is used.
        val splitGap = if (typicalGap > 0) typicalGap * 1.8 else 35.0

        val out = mutableListOf<String>()
        val sb = StringBuilder(line.first().text)
        for (index in 1 until line.size) {
            val d = line[index].along - line[index - 1].along
            when {
                // A step backwards or in place, or one beyond four split gaps (at least 35),
                // closes the string so the pieces become separate output lines.
                d <= 0 || d > maxOf(splitGap * 4, 35.0) -> {
                    out.add(sb.toString())
                    sb.clear()
                    sb.append(line[index].text)
                }
                d > splitGap -> sb.append(' ').append(line[index].text)
                else -> sb.append(line[index].text)
            }
        }
        out.add(sb.toString())
        return out
    }

    private fun decodeHex(value: String, cmap: Map<Int, String>): String {
        val hex = value.replace(Regex("""\s"""), "")
        // Fewer than two hex digits after stripping whitespace yield an empty string.
        if (hex.length < 2) return ""
        val sb = StringBuilder()

        // With a CMap and a length divisible by four, each chunk is a two-byte code, looked up in
        // full, then by its low byte, then read as UTF-16BE.
        val useCID2 = cmap.isNotEmpty() && (hex.length % 4 == 0)
        if (useCID2) {
            hex.chunked(4).forEach { chunk ->
                val cid = chunk.toIntOrNull(16) ?: return@forEach
                val mapped = cmap[cid]
                    ?: cmap[cid and 0xFF]
                    ?: utf16HexToString(chunk)
                sb.append(mapped)
            }
            return sb.toString()
        }

        // Otherwise an even length is read as one-byte codes, with an unmapped byte becoming the
        // char of that value.
        val useCID1 = cmap.isNotEmpty() && (hex.length % 2 == 0)
        if (useCID1) {
            hex.chunked(2).forEach { chunk ->
                val cid = chunk.toIntOrNull(16) ?: return@forEach
                val mapped = cmap[cid] ?: (chunk.toIntOrNull(16)?.toChar()?.toString() ?: "")
                sb.append(mapped)
            }
            return sb.toString()
        }

        // Reached with no CMap or with an odd length; an odd length gives an empty string,
        // otherwise each byte becomes the char with that code.
        if (hex.length % 2 != 0) return ""
        return hex.chunked(2).mapNotNull { it.toIntOrNull(16)?.toChar() }.joinToString("")
    }

    /**
     * Decodes hex as UTF-16BE and drops control chars below 0x20 except newline and tab; empty or
     * odd-length input, or a decoding failure, gives an empty string.
     */
    private fun utf16HexToString(hex: String): String {
        val clean = hex.replace(Regex("""\s"""), "")
        if (clean.isEmpty() || clean.length % 2 != 0) return ""
        val bytes = clean.chunked(2).mapNotNull { it.toIntOrNull(16)?.toByte() }.toByteArray()
        return runCatching { String(bytes, Charsets.UTF_16BE) }.getOrDefault("")
            .filter { it.code >= 0x20 || it == '\n' || it == '\t' }
    }

    /**
     * Adds offset and keeps at least the original width in uppercase, so 00FF plus 1 gives 0100;
     * unparsable input or a negative result gives null.
     */
    private fun addHex(hex: String, offset: Int): String? {
        val value = hex.toLongOrNull(16) ?: return null
        val next = value + offset
        if (next < 0) return null
        return next.toString(16).uppercase().padStart(hex.length, '0')
    }

    /**
     * Resolves PDF literal escapes: up to three octal digits make one char (\101 gives A), n, r
     * and t give control chars, and any other escaped char, such as a parenthesis or backslash,
     * stands for itself.
     */
    internal fun unescape(value: String): String {
        val out = StringBuilder()
        var index = 0
        while (index < value.length) {
            val char = value[index]
            // A lone backslash at the end has nothing to escape, so it is kept as is.
            if (char != '\\' || index == value.lastIndex) {
                out.append(char)
                index++
                continue
            }
            val next = value[index + 1]
            if (next in '0'..'7') {
                val oct = value.substring(index + 1).takeWhile { it in '0'..'7' }.take(3)
                out.append(oct.toInt(8).toChar())
                index += 1 + oct.length
                continue
            }
            out.append(
                when (next) {
                    'n' -> '\n'
                    'r' -> '\r'
                    't' -> '\t'
                    ' ' -> ' '
                    else -> next
                }
            )
            index += 2
        }
        return out.toString()
    }

    // Operand groups: [1]=a  [2]=b  [3]=c  [4]=d  [5]=e(x)  [6]=f(y)  [7]=text
    private fun glyphFromMatch(match: MatchResult, text: String): Glyph? {
        // Empty strings are not kept. The glyph sits at the translation e f, and an absolute b
        // above 0.5 marks it rotated, as with 0 1 -1 0 e f.
        if (text.isEmpty()) return null
        return Glyph(
            x = match.groupValues[5].toDoubleOrNull() ?: 0.0,
            y = match.groupValues[6].toDoubleOrNull() ?: 0.0,
            text = text,
            rotated = abs(match.groupValues[2].toDoubleOrNull() ?: 0.0) > 0.5,
        )
    }

}
