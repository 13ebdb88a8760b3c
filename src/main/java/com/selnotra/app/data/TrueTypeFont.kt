/*
 * Wraps a TrueType font for PDF embedding. The constructor parses the bytes once with FontBox and
 * keeps the cmap lookup, the advance widths and the header metrics. The subset method works on the
 * raw bytes instead. It reads the table directory, collects the requested glyphs and their
 * composite parts, and writes a new glyf and loca in which every other glyph is empty. It then
 * reassembles a font file with fresh checksums. The glyph count comes from the advances array, so
 * subset and advance agree on the valid id range.
 */
package com.selnotra.app.data

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import org.apache.fontbox.ttf.CmapLookup
import org.apache.fontbox.ttf.TTFParser

/**
 * Eine TrueType-Schrift (glyf-Umrisse) für die PDF-Einbettung: Glyph-Suche,
 * Vorschübe, Metriken und eine Untermenge, die die Glyph-IDs der Schrift behält.
 */
class TrueTypeFont(private val data: ByteArray) {
    private val cmap: CmapLookup
    private val advances: IntArray
    val unitsPerEm: Int
    val postScriptName: String
    /** xMin, yMin, xMax, yMax in Schrifteinheiten. */
    val bbox: List<Int>
    val ascent: Int
    val descent: Int

    init {
        val ttf = TTFParser().parse(ByteArrayInputStream(data))
        try {
            // Fonts without a glyf table, such as CFF-based OpenType, fail here. The finally block
            // still closes the parser.
            require(ttf.getGlyph() != null) { "Keine TrueType-Umrisse" }
            cmap = ttf.getUnicodeCmapLookup()
            advances = IntArray(ttf.numberOfGlyphs) { ttf.getAdvanceWidth(it) }
            unitsPerEm = ttf.unitsPerEm
            // Drops spaces, control characters and PDF delimiter characters, so the result can
            // serve as a PDF name. A missing name becomes "Font".
            postScriptName = (ttf.name ?: "Font").filter { it > ' ' && it !in "()<>[]{}/%#" }
            val head = ttf.header
            bbox = listOf(head.xMin.toInt(), head.yMin.toInt(), head.xMax.toInt(), head.yMax.toInt())
            ascent = ttf.horizontalHeader.ascender.toInt()
            descent = ttf.horizontalHeader.descender.toInt()
        } finally {
            ttf.close()
        }
    }

    /** Glyph-ID für einen Codepunkt; 0, wenn die Schrift keinen hat. */
    fun glyph(codePoint: Int): Int = cmap.getGlyphId(codePoint)

    /**
     * An id past the end gets the last width, and an empty font gets 0.
     */
    fun advance(gid: Int): Int = advances.getOrElse(gid) { advances.lastOrNull() ?: 0 }

    /**
     * Die Schrift mit den Umrissen nur von [gids] (samt Glyph 0 und den Teilen
     * zusammengesetzter Glyphen); alle anderen Glyphen bleiben leer, damit jede
     * Glyph-ID gleich bleibt (/CIDToGIDMap /Identity).
     */
    fun subset(gids: Set<Int>): ByteArray {
        val tables = tables()
        val head = tables.getValue("head")
        // Reads indexToLocFormat at head offset 50. A value of 0 means short loca entries, which
        // store the offset divided by two.
        val shortLoca = ByteBuffer.wrap(head, 50, 2).short.toInt() == 0
        val locaBytes = tables.getValue("loca")
        val glyf = tables.getValue("glyf")
        val count = advances.size
        fun offset(i: Int): Int = if (shortLoca) (ByteBuffer.wrap(locaBytes, i * 2, 2).short.toInt() and 0xFFFF) * 2
        else ByteBuffer.wrap(locaBytes, i * 4, 4).int
        // Equal consecutive offsets give an empty array, which is a glyph without an outline.
        fun glyphBytes(g: Int) = if (g in 0 until count) glyf.copyOfRange(offset(g), offset(g + 1)) else ByteArray(0)

        val keep = sortedSetOf(0)
        val todo = ArrayDeque(gids.filter { it in 0 until count })
        while (todo.isNotEmpty()) {
            val g = todo.removeFirst()
            // Glyph 0 is already in keep, so the g != 0 test still lets a requested glyph 0 have
            // its components scanned.
            if (!keep.add(g) && g != 0) continue
            components(glyphBytes(g)).filter { it in 0 until count && it !in keep }.forEach(todo::addLast)
        }

        val newGlyf = ByteArrayOutputStream()
        // Holds count + 1 entries in the long format, 4 bytes each.
        val newLoca = ByteBuffer.allocate((count + 1) * 4)
        for (g in 0 until count) {
            newLoca.putInt(newGlyf.size())
            if (g in keep) {
                newGlyf.write(glyphBytes(g))
                // Padding keeps every glyph start on a 4-byte boundary.
                while (newGlyf.size() % 4 != 0) newGlyf.write(0)
            }
        }
        newLoca.putInt(newGlyf.size())
        // Switches the head to long loca and zeroes checkSumAdjustment, so the whole-file checksum
        // can be computed and written later.
        val newHead = head.copyOf().also { ByteBuffer.wrap(it).putShort(50, 1).putInt(8, 0) }
        val out = linkedMapOf<String, ByteArray>()
        // The tags are in ascending byte order, as a sorted table directory requires. Tables not
        // listed here are dropped.
        for (tag in listOf("OS/2", "cvt ", "fpgm", "glyf", "head", "hhea", "hmtx", "loca", "maxp", "prep")) {
            when (tag) {
                "glyf" -> out[tag] = newGlyf.toByteArray()
                "loca" -> out[tag] = newLoca.array()
                "head" -> out[tag] = newHead
                else -> tables[tag]?.let { out[tag] = it }
            }
        }
        return assemble(out)
    }

    /** The table directory of the font file: tag → table bytes. */
    private fun tables(): Map<String, ByteArray> {
        val b = ByteBuffer.wrap(data)
        // numTables sits at offset 4. Each 16-byte record after the 12-byte header holds tag,
        // checksum, offset and length.
        val n = b.getShort(4).toInt() and 0xFFFF
        return (0 until n).associate { i ->
            val rec = 12 + i * 16
            val tag = String(data, rec, 4, Charsets.ISO_8859_1)
            val off = b.getInt(rec + 8)
            tag to data.copyOfRange(off, off + b.getInt(rec + 12))
        }
    }

    /** Glyph ids a composite glyph is built from. */
    private fun components(glyph: ByteArray): List<Int> {
        // A negative numberOfContours marks a composite glyph. Component records start after the
        // 10-byte glyph header.
        if (glyph.size < 10 || ByteBuffer.wrap(glyph).getShort(0) >= 0) return emptyList()
        val b = ByteBuffer.wrap(glyph)
        val out = mutableListOf<Int>()
        var p = 10
        while (p + 4 <= glyph.size) {
            val flags = b.getShort(p).toInt() and 0xFFFF
            out += b.getShort(p + 2).toInt() and 0xFFFF
            // Flag 0x1 selects word-sized arguments. For example, flags 0x0021 advance 4 + 4 + 0 =
            // 8 bytes.
            p += 4 + (if (flags and 0x1 != 0) 4 else 2) + when {
                flags and 0x8 != 0 -> 2
                flags and 0x40 != 0 -> 4
                flags and 0x80 != 0 -> 8
                else -> 0
            }
            // 0x20 means another component follows.
            if (flags and 0x20 == 0) break
        }
        return out
    }

    private fun assemble(tables: Map<String, ByteArray>): ByteArray {
        val n = tables.size
        var pow = 1
        var log = 0
        // pow is the largest power of two ≤ n. For n = 10 that gives pow 8 and log 3, so
        // searchRange is 128 and rangeShift is 32.
        while (pow * 2 <= n) { pow *= 2; log++ }
        val bytes = ByteArrayOutputStream()
        val out = DataOutputStream(bytes)
        out.writeInt(0x00010000)
        out.writeShort(n); out.writeShort(pow * 16); out.writeShort(log); out.writeShort(n * 16 - pow * 16)
        var offset = 12 + n * 16
        for ((tag, t) in tables) {
            out.write(tag.toByteArray(Charsets.ISO_8859_1))
            out.writeInt(checksum(t)); out.writeInt(offset); out.writeInt(t.size)
            // Rounded up to match the padding written below, so 13 bytes take 16.
            offset += (t.size + 3) / 4 * 4
        }
        for (t in tables.values) {
            out.write(t)
            repeat((4 - t.size % 4) % 4) { out.write(0) }
        }
        val font = bytes.toByteArray()
        val headAt = 12 + 16 * tables.keys.indexOf("head")
        // Writes checkSumAdjustment at head offset 8 as 0xB1B0AFBA minus the sum of the whole
        // file.
        ByteBuffer.wrap(font).putInt(ByteBuffer.wrap(font).getInt(headAt + 8) + 8, (0xB1B0AFBAL - checksum(font)).toInt())
        return font
    }

    private fun checksum(t: ByteArray): Int {
        var sum = 0
        // Zero-pads to a multiple of 4. The Int sum wraps on overflow, giving the modulo-2³² table
        // checksum.
        val padded = t.copyOf((t.size + 3) / 4 * 4)
        val b = ByteBuffer.wrap(padded)
        for (i in padded.indices step 4) sum += b.getInt(i)
        return sum
    }

    companion object {
        fun load(file: File): TrueTypeFont = TrueTypeFont(file.readBytes())
    }
}
