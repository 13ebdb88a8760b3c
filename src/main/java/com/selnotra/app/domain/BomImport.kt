/*
 * Turns a bill-of-materials CSV export into BomLine records and matches each record to an uploaded
 * file name. decode picks the text encoding from the raw bytes. parse guesses the separator from
 * the header row, maps columns by header keywords and converts each data row. fileFor then looks
 * up a drawing file for a parsed line.
 */
package com.selnotra.app.domain

/**
 * Liest eine Stückliste als CSV-Text (Trennzeichen ';', Tab oder ',') in
 * [BomLine]s. Spalten werden über ihre Kopfzeile erkannt; Bauteil und Menge
 * sind Pflicht.
 */
object BomImport {

    fun decode(bytes: ByteArray): String {
        val utf8 = String(bytes, Charsets.UTF_8)
        // If UTF-8 decoding produces a replacement character, the bytes are read again as
        // ISO-8859-1, which maps every byte to a character, so Latin-1 umlauts survive.
        return if ('\uFFFD' in utf8) String(bytes, charset("ISO-8859-1")) else utf8
    }

    fun parse(text: String): List<BomLine> {
        val lines = text.removePrefix("\uFEFF").lines().map { it.trimEnd('\r') }
            .filter { it.isNotBlank() }
        if (lines.size < 2) return emptyList()
        // The separator is whichever candidate appears most often in the header, and ties go to
        // the earlier entry: "Bauteil;Menge" gives ';', and a header with none of the three gives
        // ';'.
        val sep = listOf(';', '\t', ',').maxBy { c -> lines.first().count { it == c } }
        val header = lines.first().split(sep).map { it.trim().trim('"').lowercase() }
        // Returns the header index of the first key, in key order, that matches exactly, or -1, so
        // key priority beats column order.
        fun col(vararg keys: String) = keys.firstNotNullOfOrNull { k -> header.indexOf(k).takeIf { it >= 0 } } ?: -1
        val iPart = col("bauteil", "teil", "zeichnung", "datei", "artikel", "teilenummer")
        val iQty = col("menge", "anzahl", "stück", "stueck", "stk")
        if (iPart < 0 || iQty < 0) return emptyList()   // kein lesbarer Kopf → nichts
        val iMat = col("werkstoffart", "werkstoff", "material")
        val iT = col("stärke", "staerke", "dicke", "blechdicke")
        val iPos = col("position", "pos")
        val iSub = col("subpos", "unterposition")
        val iOrd = col("auftragsnr", "auftrag", "auftragsnummer")
        val iCat = col("techbereich", "bereich", "fertigungsart")
        val iLen = col("abwicklungslänge", "abwicklungslaenge", "länge", "laenge")
        val iWid = col("abwicklungsbreite", "breite")
        val iNote = col("hinweis", "bemerkung")
        // Dots are treated as thousands separators: "1.234,5" gives 1234.5. In comma-separated
        // files the comma can't be the decimal mark, so there "120.5" stays 120.5.
        fun num(s: String) = (if (sep == ',') s else s.replace(".", "").replace(',', '.')).toDoubleOrNull() ?: 0.0
        // Missing trailing cells and a lone "-" both read as empty.
        fun v(c: List<String>, i: Int) = c.getOrElse(i) { "" }.let { if (it == "-") "" else it }
        return lines.drop(1).mapNotNull { line ->
            val c = line.split(sep).map { it.trim().trim('"') }
            val part = v(c, iPart)
            // Fractions are truncated: "2,9" gives 2, "0,5" gives 0, which drops the row below,
            // and text with no number drops it here.
            val qty = v(c, iQty).replace(',', '.').toDoubleOrNull()?.toInt() ?: return@mapNotNull null
            if (part.isBlank() || qty <= 0) return@mapNotNull null
            // Thickness stays text with a decimal comma ("1.5" becomes "1,5"), and a subposition,
            // when present, replaces the position.
            BomLine(
                part = part, quantity = qty, material = v(c, iMat),
                thicknessMm = v(c, iT).replace('.', ','),
                position = v(c, iSub).ifBlank { v(c, iPos) },
                orderNumber = v(c, iOrd), category = v(c, iCat),
                flatLengthMm = num(v(c, iLen)), flatWidthMm = num(v(c, iWid)),
                note = v(c, iNote),
            )
        }
    }

    /** Bevorzugt STP → STEP → DXF → PDF; das ._-Duplikat (macOS) zählt nie. */
    fun fileFor(line: BomLine, names: List<String>): String? =
        listOf("stp", "step", "dxf", "pdf").firstNotNullOfOrNull { ext ->
            names.firstOrNull {
                // The name without its last extension must equal the part exactly, while the
                // extension matches case-insensitively: "Teil.A.STP" matches part "Teil.A".
                !it.startsWith("._") && it.substringBeforeLast('.') == line.part &&
                    it.substringAfterLast('.').equals(ext, true)
            }
        }
}
