package com.selnotra.app.data

/** Schriftkette für die PDF-Erzeugung: reguläre Familie verpflichtend, fette
 *  Familie optional; pro Zeichen wird die erste Schrift mit passendem Glyph gewählt. */
class PdfFontChain(
    val regular: List<TrueTypeFont>,
    val bold: List<TrueTypeFont>,
) {
    init {
        // Required because segments() falls back to index 0.
        require(regular.isNotEmpty()) { "Keine Schrift für Dokumente" }
    }

    fun fonts(bold: Boolean): List<TrueTypeFont> =
        if (bold && this.bold.isNotEmpty()) this.bold else regular

    /** Zerlegt einen Text in Fallback-Runs: (Schriftindex, Glyph-IDs,
     *  zugehöriger Unicode-Teiltext). Ohne passenden Glyph bleibt die aktuelle Schrift. */
    fun segments(visual: String, bold: Boolean): List<Triple<Int, IntArray, String>> {
        val list = fonts(bold)
        val out = mutableListOf<Triple<Int, IntArray, String>>()
        var font = -1
        val gids = mutableListOf<Int>()
        val uni = StringBuilder()
        fun flush() {
            if (gids.isNotEmpty()) out += Triple(font, gids.toIntArray(), uni.toString())
            gids.clear(); uni.setLength(0)
        }
        var i = 0
        while (i < visual.length) {
            val cp = visual.codePointAt(i)
            val n = Character.charCount(cp)
            // Glyph ID 0 counts as missing. If no font has the glyph, the current font is kept so
            // the run isn't split, or font 0 at the start.
            val f = list.indexOfFirst { it.glyph(cp) != 0 }.takeIf { it >= 0 } ?: font.takeIf { it >= 0 } ?: 0
            if (f != font) { flush(); font = f }
            gids += list[f].glyph(cp)
            uni.appendCodePoint(cp)
            i += n
        }
        flush()
        return out
    }

    fun width(visual: String, size: Float, bold: Boolean): Float =
        segments(visual, bold).sumOf { (f, gids, _) ->
            val font = fonts(bold)[f]
            // Advances are in font units: 500 units at 1000 unitsPerEm and size 10 give 5.
            gids.sumOf { font.advance(it).toDouble() } * size / font.unitsPerEm
        }.toFloat()

    /** Codepunkte außer Leerzeichen, für die keine Schrift einen Glyph hat. */
    fun missing(text: String, bold: Boolean = false): List<Int> =
        text.codePoints().toArray().filter { cp ->
            !Character.isWhitespace(cp) && fonts(bold).none { it.glyph(cp) != 0 }
        }
}
