/*
 * Builds a one-page PDF drawing of an L bracket with one bend, together with the bend data as
 * plain text, a QuoteDraft with the same values, and a STEP text built from that draft. render
 * first writes the page's content stream from text and path operators. It then lays out five
 * objects byte by byte, recording each object's start offset for the xref table, and joins the
 * parts into one array. bytes and stepContent are each computed on first access and then reused.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.QuoteDraft

object GoldenPdf {
    const val FILE_NAME = "SelnoTra_L_Kantung.pdf"
    const val STEP_FILE_NAME = "SelnoTra_L_Kantung.step"

    /**
     * render also draws these lines at the bottom of the page, 16 units apart from y 278, so the
     * eleventh line lands at y 118.
     */
    val plainText = listOf(
        "L-Winkel 1 Kantung",
        "Breite: 100 mm",
        "height: 60 mm",
        "Blechdicke: 2 mm",
        "Innenradius R 2",
        "Sollwinkel 90°",
        "1 Kantung",
        "Flansche: 40;60",
        "B1 UP",
        "Biegelänge: 100 mm",
        "K-Faktor: 0,33"
    ).joinToString("\n")

    /**
     * Mirrors plainText: one detected bend line with a single direction entry, flanges 40;60, and
     * a comma decimal in the K factor.
     */
    val templateDraft = QuoteDraft(
        fileName = FILE_NAME,
        geometryWidthMm = "100",
        geometryHeightMm = "60",
        detectedBendLines = 1,
        flangeChainMm = "40;60",
        bendDirections = "+",
        thicknessMm = "2",
        bendLengthMm = "100",
        bendRadiusMm = "2",
        bendAngleDeg = "90",
        kFactor = "0,33"
    )

    val bytes: ByteArray by lazy { render() }
    val stepContent: String by lazy {
        // build returns null when it cannot build the STEP text; error then throws
        // IllegalStateException on first access.
        ReconstructionStepExporter.build(templateDraft)
            ?: error("L-Kantung STEP konnte aus der PDF-Skizze nicht gebaut werden")
    }

    private fun render(): ByteArray {
        val content = StringBuilder().apply {
            // Sets the stroke and fill colour and a line width of 1.4 for everything drawn after
            // it.
            append("0.12 0.18 0.28 RG 0.12 0.18 0.28 rg 1.4 w\n")
            text(50, 800, "SelnoTra Testzeichnung", 16)
            text(50, 778, "L-Winkel 1 Kantung", 18)
            text(50, 756, "Seitenansicht gefaltet", 10)
            // Closed outline of the folded side view: a 100-unit vertical leg and a 150-unit
            // horizontal leg, 5 units thick.
            append("70 400 m 70 500 l 75 500 l 75 405 l 220 405 l 220 400 l h S\n")
            append("75 405 m 75 495 l 70 495 l 70 500 l 75 500 l S\n")
            // Vertical dimension line at x 48, with each arrowhead drawn as two short strokes.
            append("48 400 m 48 500 l S\n48 400 m 54 406 l S\n48 400 m 54 394 l S\n48 500 m 54 506 l S\n48 500 m 54 494 l S\n")
            append("70 378 m 220 378 l S\n70 378 m 76 384 l S\n70 378 m 76 372 l S\n220 378 m 214 384 l S\n220 378 m 214 372 l S\n")
            text(42, 445, "40 mm", 9)
            text(125, 386, "60 mm", 9)
            text(82, 508, "R 2", 9)
            text(88, 430, "90°", 10)
            text(230, 448, "t 2 mm", 9)
            text(320, 756, "Abwicklung", 10)
            // The flat pattern is a 250 by 250 square. The dashed bend line at x 420 sits
            // (420-320)/250 = 0.4 across, matching 40 of 100 mm.
            append("320 400 m 570 400 l 570 650 l 320 650 l h S\n")
            // [] 0 d resets the dash pattern so later strokes are solid.
            append("[5 3] 0 d 420 400 m 420 650 l S [] 0 d\n")
            text(348, 388, "40 mm", 9)
            text(470, 388, "60 mm", 9)
            text(428, 662, "Kantung 1", 10)
            text(430, 520, "Biegelinie", 8)
            text(322, 668, "Biegelänge 100 mm", 9)
            text(50, 300, "Biegeangaben", 13)
            plainText.lines().forEachIndexed { index, line -> text(50, 278 - (index * 16), line, 11) }
        }.toString()

        // After escape the content is ASCII only, so its byte count, used for /Length, equals its
        // character count.
        val streamBytes = content.toByteArray(Charsets.ISO_8859_1)
        // Object 4 holds only the stream dictionary and keyword; render appends the stream bytes
        // and endstream after it.
        val objects = listOf(
            "1 0 obj<< /Type /Catalog /Pages 2 0 R >>endobj\n",
            "2 0 obj<< /Type /Pages /Kids [3 0 R] /Count 1 >>endobj\n",
            "3 0 obj<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] " +
                "/Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>endobj\n",
            "4 0 obj<< /Length ${streamBytes.size} >>stream\n",
            "5 0 obj<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>endobj\n"
        )

        // The second line is a comment of four non-ASCII characters, each one byte in ISO-8859-1,
        // so the header is 15 bytes.
        val header = "%PDF-1.4\n%âãÏÓ\n"
        val parts = mutableListOf<ByteArray>()
        // Byte offsets of objects 1..5, needed for the xref table
        val offsets = IntArray(6)
        var position = 0
        // Keeps position equal to the total bytes added so far.
        fun add(bytes: ByteArray) {
            parts.add(bytes)
            position += bytes.size
        }

        add(header.toByteArray(Charsets.ISO_8859_1))
        // Each offset is taken before its object is added, so it points at "N 0 obj"; object 1
        // starts at 15.
        offsets[1] = position
        add(objects[0].toByteArray(Charsets.ISO_8859_1))
        offsets[2] = position
        add(objects[1].toByteArray(Charsets.ISO_8859_1))
        offsets[3] = position
        add(objects[2].toByteArray(Charsets.ISO_8859_1))
        offsets[4] = position
        add(objects[3].toByteArray(Charsets.ISO_8859_1))
        add(streamBytes)
        add("\nendstream\nendobj\n".toByteArray(Charsets.ISO_8859_1))
        offsets[5] = position
        add(objects[4].toByteArray(Charsets.ISO_8859_1))

        // startxref must give the byte where the xref keyword starts.
        val xrefPosition = position
        val xref = StringBuilder()
        xref.append("xref\n0 6\n")
        // Each xref entry is exactly 20 bytes, including the trailing space and newline.
        xref.append("0000000000 65535 f \n")
        // drop(1) skips the unused slot 0, giving entries for objects 1 to 5, which with the free
        // entry matches "0 6" and /Size 6.
        for (offset in offsets.drop(1)) {
            // Pads each offset to 10 digits, so 15 becomes 0000000015.
            xref.append("%010d 00000 n \n".format(offset))
        }
        xref.append("trailer<< /Size 6 /Root 1 0 R >>\nstartxref\n")
        xref.append("$xrefPosition\n%%EOF\n")
        add(xref.toString().toByteArray(Charsets.ISO_8859_1))

        // Joins the parts in the order they were added.
        return ByteArray(parts.sumOf { it.size }).also { output ->
            var outputPosition = 0
            parts.forEach { part ->
                part.copyInto(output, outputPosition)
                outputPosition += part.size
            }
        }
    }

    private fun StringBuilder.text(x: Int, y: Int, value: String, size: Int) {
        // Opens a text object, selects font F1 at the given size, moves to x,y and shows the
        // escaped string.
        append("BT /F1 $size Tf $x $y Td (${escape(value)}) Tj ET\n")
    }

    /**
     * Escapes backslash and parentheses, which delimit PDF string literals. Every other character
     * outside printable ASCII becomes a three-digit octal escape of its code, so ° (176) becomes
     * \260 and ß (223) becomes \337.
     */
    private fun escape(value: String): String = buildString {
        value.forEach { character ->
            when (character) {
                '\\' -> append("\\\\")
                '(' -> append("\\(")
                ')' -> append("\\)")
                '°' -> append("\\260")
                'ä' -> append("\\344")
                'ö' -> append("\\366")
                'ü' -> append("\\374")
                else -> when {
                    character.code in 32..126 -> append(character)
                    else -> append("\\${character.code.toString(8).padStart(3, '0')}")
                }
            }
        }
    }
}
