/*
 * Collects positioned text runs page by page and then serializes them into a PDF byte array. The
 * content calls (heading, section, line, wrap, muted, gap) all move one shared vertical cursor `y`
 * downward, and a new page starts once it falls below 72. `build` first appends the legal notice
 * and footer, then picks a path. Without a font chain it writes Helvetica Type1 fonts with WinAnsi
 * encoding and wraps by character count. With a chain it shapes text, splits it into per-font
 * glyph segments and embeds one subset font with a ToUnicode map for each (style, font index) in
 * use. Both paths produce a 1-based object list that `assemble` writes out with a classic xref
 * table and trailer.
 */
package com.selnotra.app.data

import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.util.Locale
import java.util.zip.Deflater

/**
 * Baut schlanke PDF-1.3-Dokumente (Helvetica/WinAnsi, Umbrüche in
 * [wrap]). Mit [fonts] werden stattdessen Untermengen der
 * TrueType-Schriften als Unicode-Fonts eingebettet.
 */
internal class QuotePdfBuilder(
    private val lang: DocumentLanguage = DocumentLanguage(),
    private val fonts: PdfFontChain? = PdfFonts.current(),
) {
    /** Right-to-left layout; only with embedded fonts. */
    private val rtl: Boolean = lang.rtl && fonts != null

    /**
     * Starts with one empty page; each inner list keeps runs in call order, and `pages.last()` is
     * the page currently being filled.
     */
    private val pages = mutableListOf(mutableListOf<PdfRun>())
    /**
     * Baseline in PDF user space, where the origin is bottom-left and an A4 page is 842 high; each
     * write subtracts its step.
     */
    private var y = 800f
    private val left = 40f
    private val labelW = 150f
    private val pageW = 595f
    /**
     * Right margin at 555, so full-width text boxes are 515 wide.
     */
    private val right = pageW - left
    private var footerText = ""

    /** Einträge des PDF-Info-Dictionary (Schlüssel → Wert); leer = kein
     *  Info-Objekt. */
    var marks: Map<String, String> = emptyMap()

    fun heading(text: String) = write(text, size = 18f, bold = true, step = 22f)

    /**
     * The key is translated first and then uppercased, so the uppercasing applies to the
     * translated wording.
     */
    fun section(text: String) = write(capitals(lang.t(text)), size = 11f, bold = true, step = 16f)

    /** Like [section], but [text] is used verbatim (already a display
     *  string). */
    fun sectionAsIs(text: String) = write(capitals(text), size = 11f, bold = true, step = 16f)

    /**
     * Uppercases [text]. For Greek the result is decomposed, the tonos
     * (combining acute U+0301) is dropped and the text is composed back
     * (Άγορά → ΑΓΟΡΑ). No effect on non-Greek beyond uppercasing.
     */
    private fun capitals(text: String): String {
        val up = text.uppercase()
        if (lang.code != "el") return up
        return Normalizer.normalize(
            Normalizer.normalize(up, Normalizer.Form.NFD).replace("\u0301", ""),
            Normalizer.Form.NFC,
        )
    }

    /**
     * Flowing 9pt text; placeFooter also uses it for the legal notice, so that notice can trigger
     * a page break.
     */
    fun muted(text: String) = write(text, size = 9f, bold = false, step = 12f)

    /**
     * Only moves the cursor; the page-break check happens on the next write.
     */
    fun gap() {
        y -= 8f
    }

    /**
     * Label column at x=40, 150 wide; the value column starts at x=190.
     */
    fun line(labelKey: String, value: String) {
        val labelText = lang.t(labelKey)
        if (fonts == null) {
            // WinAnsi frame: label on its own line, value wrapped by character count
            val v = value.ifBlank { "—" }.chunk(66)
            // Step 0 leaves the cursor in place, so the first value chunk shares the label's
            // baseline. Example: at y=800 a value split into two chunks puts both label and chunk
            // 1 at 800, chunk 2 at 788, and leaves y at 774.
            write(labelText, size = 10f, step = 0f)
            v.forEachIndexed { i, part ->
                write(part, x = left + labelW, size = 10f, step = if (i == v.lastIndex) 14f else 12f)
            }
            return
        }
        // 8 points narrower than the column, which leaves a gap before the value.
        val labelFit = fit(labelText, labelW - 8f, 10f, false)
        val valText = if (value.isBlank()) "—" else value
        // 555 − 40 − 150 = 365 points for the value.
        val valFit = fit(valText, right - left - labelW, 10f, false)
        val rows = maxOf(labelFit.size, valFit.size)
        for (i in 0 until rows) {
            // The break is checked per row, so a long label/value pair can continue on the next
            // page. Runs are added directly because both sides are already fitted, which bypasses
            // write's own splitting.
            if (y < 72f) newPage()
            labelFit.getOrNull(i)?.let { pages.last().add(PdfRun(it, left, y, 10f, false)) }
            valFit.getOrNull(i)?.let { pages.last().add(PdfRun(it, left + labelW, y, 10f, false)) }
            y -= if (i == rows - 1) 14f else 12f
        }
    }

    /**
     * Full-width 9pt paragraph: 92-character chunks for WinAnsi, or shaped-width lines up to 515
     * points with embedded fonts.
     */
    fun wrap(text: String) {
        if (fonts == null) {
            text.chunk(92).forEach { write(it, size = 9f, step = 12f) }
        } else {
            fit(text, right - left, 9f, false).forEach { write(it, size = 9f, step = 12f) }
        }
    }

    /**
     * Only stored here; it is placed when build calls placeFooter.
     */
    fun footer(text: String) { footerText = text }

    private fun placeFooter() {
        // Notice that the translated legal text is unreviewed and the
        // German version is binding.
        if (lang.legalUsed) {
            gap()
            muted(lang.t("Übersetzung der rechtlichen Hinweise noch nicht geprüft; maßgeblich ist die deutsche Fassung."))
        }
        // The notice above still flows at the cursor even when no footer text is set.
        if (footerText.isBlank()) return
        if (fonts == null) {
            // The WinAnsi footer is a single unwrapped run at a fixed y=42 on the last page.
            write(footerText, size = 8f, step = 0f, fixedY = 42f)
        } else {
            // At most two lines, at y=42 and y=32; any further wrapped lines are dropped.
            fit(footerText, right - left, 8f, false).take(2).forEachIndexed { i, f ->
                write(f, size = 8f, step = 0f, fixedY = 42f - i * 10f)
            }
        }
    }

    /**
     * Runs with fixedY ignore the cursor and the page break; all other runs are placed at `y` and
     * then lower it by `step`.
     */
    private fun write(
        text: String,
        x: Float = left,
        size: Float = 11f,
        bold: Boolean = false,
        step: Float = 14f,
        fixedY: Float? = null,
    ) {
        // With embedded fonts, text wider than the page is split into
        // several lines.
        if (fonts != null && fixedY == null && step > 0f) {
            val fit = fit(text, right - x, size, bold)
            if (fit.size > 1) {
                // Each fitted piece is written through the same path; a piece that fits comes back
                // from fit as a single line, so it is placed directly.
                fit.forEach { write(it, x, size, bold, step, null) }
                return
            }
        }
        // Checked before placing, so no flowing run is placed below 72.
        if (fixedY == null && y < 72f) newPage()
        val yy = fixedY ?: y
        pages.last().add(PdfRun(text, x, yy, size, bold))
        if (fixedY == null) y -= step
    }

    private fun newPage() {
        pages.add(mutableListOf())
        y = 800f
    }

    // Word-wrap by character count (WinAnsi frame).
    private fun String.chunk(width: Int): List<String> {
        // Words are split on any whitespace run. Text with no words (empty or blank) comes back as
        // its single original line.
        val words = split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.isEmpty()) return listOf(this)
        val lines = mutableListOf<String>()
        var line = ""
        for (w in words) {
            line = if (line.isEmpty()) w else "$line $w"
            // Overflow is detected after appending. Example with width 10: "aaaa bbbb" (9) is
            // kept; adding "cccc" reaches 14, so "aaaa bbbb" is emitted and "cccc" starts the next
            // line. A lone word longer than the width contains no space and stays whole.
            if (line.length > width && line.contains(" ")) {
                lines.add(line.substringBeforeLast(" "))
                line = w
            }
        }
        if (line.isNotEmpty()) lines.add(line)
        return lines
    }

    /**
     * Greedy word wrap by shaped width (embedded fonts only): width from
     * [PdfTextLayout.shape] + per-font metrics. A single word wider than
     * the box is hard-broken on code points. Without embedded fonts the
     * text is returned unchanged.
     */
    private fun fit(text: String, maxWidth: Float, size: Float, bold: Boolean): List<String> {
        val chain = fonts ?: return listOf(text)
        fun w(s: String) = chain.width(PdfTextLayout.shape(s), size, bold)
        // Fast path: text that already fits is returned untouched, including its original
        // whitespace.
        if (w(text) <= maxWidth) return listOf(text)
        val lines = mutableListOf<String>()
        var line = ""
        fun push(word: String) {
            // Greedy step: the word is joined to the open line while the joined width still fits.
            val joined = if (line.isEmpty()) word else "$line $word"
            if (w(joined) <= maxWidth) {
                line = joined
                return
            }
            // The open line is flushed before the word either starts a new line or is hard-broken.
            if (line.isNotEmpty()) {
                lines.add(line)
                line = ""
            }
            if (w(word) <= maxWidth) {
                line = word
                return
            }
            // hard-break an oversized word on code points
            var piece = ""
            var i = 0
            while (i < word.length) {
                val cp = word.codePointAt(i)
                val s = piece + String(Character.toChars(cp))
                // The `piece.isNotEmpty()` check lets a single code point wider than the box still
                // form its own line, so the loop always advances.
                if (w(s) > maxWidth && piece.isNotEmpty()) {
                    lines.add(piece)
                    piece = String(Character.toChars(cp))
                } else {
                    piece = s
                }
                i += Character.charCount(cp)
            }
            // The last piece stays open, so following words may join it on the same line.
            line = piece
        }
        // Runs of whitespace collapse into single spaces in the wrapped output.
        text.split(Regex("\\s+")).filter { it.isNotEmpty() }.forEach(::push)
        if (line.isNotEmpty()) lines.add(line)
        // Whitespace-only text that is too wide yields no words and is returned as is.
        return lines.ifEmpty { listOf(text) }
    }

    fun build(): ByteArray {
        // placeFooter appends its runs to the pages before either path serializes them.
        placeFooter()
        val f = fonts
        return if (f == null) buildWinAnsi() else buildUnicode(f)
    }

    /** WinAnsi assembly path with the standard Helvetica fonts. */
    private fun buildWinAnsi(): ByteArray {
        val objs = mutableListOf<ByteArray>()
        // Returns the new object's 1-based number, which is the same number that assemble writes
        // for it.
        fun add(s: String): Int {
            objs.add(s.toByteArray(Charsets.ISO_8859_1))
            return objs.size
        }

        // With nothing added before them, these become objects 1 and 2.
        val f1 = add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>")
        val f2 = add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica-Bold /Encoding /WinAnsiEncoding >>")

        val contentIds = pages.map { pageRuns ->
            val content = buildString {
                append("BT\n")
                pageRuns.forEach { r ->
                    val font = if (r.bold) "/F2" else "/F1"
                    append("$font ${r.size} Tf\n")
                    // Td is relative, so the offset is undone after each Tj. Example: Td 40 800,
                    // Tj, then Td -40 -800 brings the line origin back to 0 0 for the next run.
                    append("${fmt(r.x)} ${fmt(r.y)} Td\n")
                    append("(${pdfEscape(r.text)}) Tj\n")
                    append("${fmt(-r.x)} ${fmt(-r.y)} Td\n")
                }
                append("ET\n")
            }
            // Length must count bytes in the same ISO-8859-1 encoding that `add` uses for the
            // object, or the declared length will not match the stream.
            val bytes = content.toByteArray(Charsets.ISO_8859_1)
            add("<< /Length ${bytes.size} >>\nstream\n${content}endstream")
        }

        // The Pages object number is not known yet, so each page gets the placeholder "/Parent 0 0
        // R", which is replaced below.
        val pageIds = contentIds.map { c ->
            add("<< /Type /Page /Parent 0 0 R /MediaBox [0 0 595 842] " +
                "/Resources << /Font << /F1 $f1 0 R /F2 $f2 0 R >> >> " +
                "/Contents $c 0 R >>")
        }

        val kids = pageIds.joinToString(" ") { "$it 0 R" }
        val pagesId = add("<< /Type /Pages /Kids [ $kids ] /Count ${pageIds.size} >>")
        objs[pagesId - 1] = "<< /Type /Pages /Kids [ $kids ] /Count ${pageIds.size} >>".toByteArray(Charsets.ISO_8859_1)
        // Replaces the placeholder with the real Pages object number.
        pageIds.forEach { p ->
            objs[p - 1] = String(objs[p - 1], Charsets.ISO_8859_1)
                .replace("/Parent 0 0 R", "/Parent $pagesId 0 R")
                .toByteArray(Charsets.ISO_8859_1)
        }
        // The catalog is added last and is passed to assemble as the trailer's /Root.
        val catalog = add("<< /Type /Catalog /Pages $pagesId 0 R >>")
        return assemble(objs, catalog)
    }

    /**
     * Embedded-Unicode assembly:
     *
     *  * one Type0/CIDFontType2 font per used (style, font index), hex
     *    glyph ids as content from the segments of [PdfFontChain]
     *  * subset prefix on the BaseFont, only used glyphs embedded
     *    (deflated), identity CIDToGIDMap with per-glyph widths
     *  * ToUnicode cmap mapping each glyph to a representative char
     *  * RTL lines start at a mirrored x (page width − x − row width)
     *  * object/byte writing identical to the WinAnsi path: classic xref
     */
    private fun buildUnicode(chain: PdfFontChain): ByteArray {
        val objs = mutableListOf<ByteArray>()
        fun addBytes(b: ByteArray): Int {
            objs.add(b)
            return objs.size
        }

        fun add(s: String): Int = addBytes(s.toByteArray(Charsets.ISO_8859_1))
        // (bold, font index) → glyph id → representative char (for ToUnicode)
        val reps = linkedMapOf<Pair<Boolean, Int>, MutableMap<Int, String>>()

        // Content is built before any font objects, so `reps` has collected every glyph in use by
        // the time the subsets are made.
        val contentStrings = pages.map { pageRuns ->
            buildString {
                append("BT\n")
                pageRuns.forEach { r ->
                    val visual = PdfTextLayout.visual(r.text, rtl)
                    // Each segment holds a font index into the chain for this style, its glyph ids
                    // and the characters they came from.
                    val segments = chain.segments(visual, r.bold)
                    // total row width, needed for the RTL start position
                    var rowW = 0.0
                    // The first pass only measures the row; each font's advances are in its own
                    // units and are scaled by size/unitsPerEm.
                    segments.forEach { (fontIndex, glyphs, _) ->
                        val f = chain.fonts(r.bold)[fontIndex]
                        var adv = 0.0
                        for (g in glyphs) adv += f.advance(g)
                        rowW += adv * r.size / f.unitsPerEm
                    }
                    // Mirrors the row against the page. Example: x=40 and a 100-point row give 595
                    // − 40 − 100 = 455, so the row ends at 555, the right margin.
                    var x = if (rtl) (pageW - r.x - rowW.toFloat()) else r.x
                    segments.forEach { (fontIndex, glyphs, chars) ->
                        val f = chain.fonts(r.bold)[fontIndex]
                        // Glyph k is paired with code point k of `chars`; putIfAbsent keeps the
                        // first character seen for a glyph across all runs.
                        reps.getOrPut(Pair(r.bold, fontIndex)) { mutableMapOf() }.let { m ->
                            var j = 0
                            for (g in glyphs) {
                                val cp = chars.codePointAt(j)
                                m.putIfAbsent(g, String(Character.toChars(cp)))
                                j += Character.charCount(cp)
                            }
                        }
                        append("/${fontKey(r.bold, fontIndex)} ${r.size} Tf\n")
                        // Tm sets an absolute text matrix, so unlike the WinAnsi path nothing has
                        // to be undone.
                        append("1 0 0 1 ${fmt(x)} ${fmt(r.y)} Tm\n")
                        append("<")
                        // Two-byte hex glyph ids, which match Identity-H and the 0000–FFFF
                        // codespace below.
                        for (g in glyphs) append("%04X".format(g))
                        append("> Tj\n")
                        // advance in the font the glyphs belong to
                        var adv = 0.0
                        for (g in glyphs) adv += f.advance(g)
                        // Each segment starts where the previous one ended. Example: an advance of
                        // 1000 units in a 2048-unit font at 10pt moves x by about 4.88.
                        x += (adv * r.size / f.unitsPerEm).toFloat()
                    }
                }
                append("ET\n")
            }
        }

        // one embedded composite font (+ descriptor + CIDFont + stream +
        // ToUnicode) per used (style, font index)
        val fontObjs = reps.map { (key, used) ->
            val (bold, fontIndex) = key
            val f = chain.fonts(bold)[fontIndex]
            // Six uppercase letters for the subset prefix; for example, regular font index 0 gives
            // "BSKARX".
            val scriptTag = "BSK" + ('A' + fontIndex) + (if (bold) "B" else "R") + "X"
            val psn = "$scriptTag+${f.postScriptName}"
            val subset = f.subset(used.keys)
            val deflated = deflate(subset)
            // /Length is the compressed size and /Length1 the uncompressed subset size.
            val hdr = "<< /Length ${deflated.size} /Length1 ${subset.size} /Filter /FlateDecode >>\nstream\n"
            val fontFile = addBytes(hdr.toByteArray(Charsets.ISO_8859_1) + deflated + "\nendstream".toByteArray(Charsets.ISO_8859_1))
            // Scales font units to the 1000-unit glyph space. Example: unitsPerEm 2048 and advance
            // 1229 give round(600.1) = 600.
            val s = 1000.0 / f.unitsPerEm
            fun sc(v: Int) = Math.round(v * s).toInt()
            // Flags 4 is the Symbolic bit; CapHeight reuses the ascent value.
            val descriptor = add(
                "<< /Type /FontDescriptor /FontName /$psn /Flags 4 " +
                    "/FontBBox [${f.bbox.joinToString(" ") { sc(it).toString() }}] /ItalicAngle 0 " +
                    "/Ascent ${sc(f.ascent)} /Descent ${sc(f.descent)} /CapHeight ${sc(f.ascent)} " +
                    "/StemV ${if (bold) 120 else 80} /FontFile2 $fontFile 0 R >>",
            )
            // One "gid [width]" entry per used glyph, in ascending glyph order.
            val w = used.keys.sorted().joinToString(" ") { g -> "$g [${sc(f.advance(g))}]" }
            val cid = add(
                "<< /Type /Font /Subtype /CIDFontType2 /BaseFont /$psn " +
                    "/CIDSystemInfo << /Registry (Adobe) /Ordering (Identity) /Supplement 0 >> " +
                    "/FontDescriptor $descriptor 0 R /W [$w] /CIDToGIDMap /Identity >>",
            )
            // Maps each glyph code back to Unicode so the text can be extracted or copied.
            val cmap = buildString {
                append(
                    "/CIDInit /ProcSet findresource begin 12 dict begin begincmap " +
                        "/CIDSystemInfo << /Registry (Adobe) /Ordering (UCS) /Supplement 0 >> def " +
                        "/CMapName /Adobe-Identity-UCS def /CMapType 2 def " +
                        "1 begincodespacerange <0000> <FFFF> endcodespacerange\n",
                )
                // bfchar sections of up to 100 entries: glyph → representative char
                used.entries.sortedBy { it.key }.chunked(100).forEach { part ->
                    append("${part.size} beginbfchar\n")
                    // Targets are UTF-16BE hex: "é" becomes 00E9, and a character outside the BMP
                    // becomes an 8-digit surrogate pair.
                    part.forEach { (g, ch) ->
                        append("<%04X> <%s>\n".format(
                            g,
                            ch.toByteArray(Charsets.UTF_16BE).joinToString("") { b -> "%02X".format(b) },
                        ))
                    }
                    append("endbfchar\n")
                }
                append("endcmap CMapName currentdict /CMap defineresource pop end end")
            }
            val cmapStream = cmap.toByteArray(Charsets.ISO_8859_1)
            val toUni = addBytes(
                ("<< /Length ${cmapStream.size} >>\nstream\n").toByteArray(Charsets.ISO_8859_1) +
                    cmapStream + "\nendstream".toByteArray(Charsets.ISO_8859_1),
            )
            // With Identity-H and an identity CIDToGIDMap, each two-byte code in the content is
            // used directly as the glyph id.
            val type0 = add(
                "<< /Type /Font /Subtype /Type0 /BaseFont /$psn /Encoding /Identity-H " +
                    "/DescendantFonts [$cid 0 R] /ToUnicode $toUni 0 R >>",
            )
            Pair(fontKey(bold, fontIndex), type0)
        }
        // Every page lists all embedded fonts, whether or not that page uses them.
        val fontDict = fontObjs.joinToString(" ") { (k, id) -> "/$k $id 0 R" }

        val contentIds = contentStrings.map { c ->
            val bytes = c.toByteArray(Charsets.ISO_8859_1)
            add("<< /Length ${bytes.size} >>\nstream\n${c}endstream")
        }
        // The parent is filled in after the Pages object exists, using the same placeholder
        // replacement as the WinAnsi path.
        val pageIds = contentIds.map { c ->
            add(
                "<< /Type /Page /Parent 0 0 R /MediaBox [0 0 595 842] " +
                    "/Resources << /Font << $fontDict >> >> " +
                    "/Contents $c 0 R >>",
            )
        }

        val kids = pageIds.joinToString(" ") { "$it 0 R" }
        val pagesId = add("<< /Type /Pages /Kids [ $kids ] /Count ${pageIds.size} >>")
        pageIds.forEach { p ->
            objs[p - 1] = String(objs[p - 1], Charsets.ISO_8859_1)
                .replace("/Parent 0 0 R", "/Parent $pagesId 0 R")
                .toByteArray(Charsets.ISO_8859_1)
        }
        val catalog = add("<< /Type /Catalog /Pages $pagesId 0 R >>")
        return assemble(objs, catalog)
    }

    private fun deflate(bytes: ByteArray): ByteArray {
        val d = Deflater(Deflater.BEST_COMPRESSION)
        d.setInput(bytes)
        d.finish()
        val out = ByteArrayOutputStream()
        val buf = ByteArray(65536)
        // Drains the output in 64 KiB blocks until the deflater reports it is finished; `end` then
        // frees its native resources.
        while (!d.finished()) out.write(buf, 0, d.deflate(buf))
        d.end()
        return out.toByteArray()
    }

    /** Shared: object list → PDF-1.3 file bytes with classic xref. */
    private fun assemble(objectsIn: List<ByteArray>, catalogId: Int): ByteArray {
        // Works on a copy, so the Info object is appended without changing the caller's list.
        val objs = objectsIn.toMutableList()
        fun addObj(literal: String): Int {
            objs.add(literal.toByteArray(Charsets.ISO_8859_1))
            return objs.size
        }
        // Optional Info dictionary; values become literal strings of
        // printable ASCII with \, ( and ) escaped.
        fun literal(value: String): String =
            "(" + value.filter { it >= ' ' && it < '\u007f' }
                .replace("\\", "\\\\")
                .replace("(", "\\(")
                .replace(")", "\\)") + ")"
        // Marks filter out every character outside printable ASCII. Example: "Müller (Kopie)"
        // becomes (Mller \(Kopie\)). Keys are written as names exactly as given.
        var infoRef = ""
        if (marks.isNotEmpty()) {
            val dict = marks.entries.joinToString(" ") { e ->
                "/${e.key} ${literal(e.value)}"
            }
            val id = addObj("<< $dict >>")
            infoRef = " /Info $id 0 R"
        }
        val out = ByteArrayOutputStream()
        fun w(s: String) = out.write(s.toByteArray(Charsets.ISO_8859_1))
        w("%PDF-1.3\n")
        // A comment line of bytes above 127, which flags the file as binary.
        out.write(byteArrayOf('%'.code.toByte(), 0xE2.toByte(), 0xE3.toByte(), 0xCF.toByte(), 0xD3.toByte(), '\n'.code.toByte()))
        // The byte offset of each "N 0 obj" line, collected in object-number order for the xref
        // table.
        val offsets = mutableListOf<Int>()
        objs.forEachIndexed { i, o ->
            offsets += out.size()
            w("${i + 1} 0 obj\n")
            out.write(o)
            w("\nendobj\n")
        }
        val xref = out.size()
        // The count is one higher than the number of objects because of object 0, the free-list
        // head.
        w("xref\n0 ${objs.size + 1}\n")
        w("0000000000 65535 f \n")
        // Each xref entry is exactly 20 bytes: a 10-digit offset, a 5-digit generation, "n", then
        // a space and a newline.
        offsets.forEach { w("${it.toString().padStart(10, '0')} 00000 n \n") }
        w("trailer\n<< /Size ${objs.size + 1} /Root $catalogId 0 R$infoRef >>\nstartxref\n$xref\n%%EOF\n")
        return out.toByteArray()
    }

    /** Float without trailing .0 (PDF content streams). */
    private fun fmt(v: Float): String =
        if (v % 1f == 0f) v.toInt().toString() else String.format(Locale.ROOT, "%.2f", v)

    /**
     * The resource name for a font, for example "B1" for bold font index 1 and "R0" for regular
     * font index 0.
     */
    private fun fontKey(bold: Boolean, fontIndex: Int) = (if (bold) "B" else "R") + fontIndex
}
