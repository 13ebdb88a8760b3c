package com.selnotra.app.domain

/**
 * Title block and part-number recognition from extracted drawing text.
 *
 * A value is only taken when exactly one plausible candidate sits near the
 * label; otherwise nothing is read. The result is a suggestion that the
 * operator confirms, not an authoritative parse.
 */
object TitleBlockReader {

    /** Identity read from a title block. */
    data class Identity(
        val partNumber: String,
        val revision: String,
        /** The number read next to the label; the same value as [partNumber]. */
        val drawingNumber: String,
    )

    // German and English title block labels for drawing, part and article numbers.
    private val labelRegex = Regex(
        "(?:Zeichnungs\\s*-?\\s*(?:Nr\\.?|Nummer)|Zeichnungsnummer|" +
            "Drawing\\s*(?:No\\.?|Number)|Teilenummer|Part\\s*(?:No\\.?|Number)|" +
            "Artikel(?:nummer|\\s*-?\\s*Nr\\.?))",
        RegexOption.IGNORE_CASE,
    )

    /** Title block boilerplate words that are never a part number or a revision. */
    private val labelWords = setOf(
        "revision", "index", "nummer", "number", "zeichnung", "drawing",
        "datum", "name", "material", "nr", "no", "teil", "part", "blatt", "sheet",
    )

    /** Null when no label or no unambiguous value is found. */
    fun read(text: String): Identity? {
        if (text.isBlank()) return null
        val label = labelRegex.find(text) ?: return null
        val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // The value sits on the label line or in the lines around it. Scan that
        // window and require exactly one plausible candidate — two numbers under
        // one label means the block is ambiguous.
        val labelLine = lines.indexOfFirst { it.contains(label.value) || labelRegex.containsMatchIn(it) }
        /**
         * A label split across a line break matches, since \s* spans newlines, but then no single
         * line may contain it and every line is scanned. Otherwise the window is up to 8 lines
         * above and 4 below the label line, as subList's end is exclusive.
         */
        val window = if (labelLine < 0) lines else
            lines.subList(maxOf(labelLine - 8, 0), minOf(labelLine + 5, lines.size))
        val sameLine = lines.getOrNull(labelLine)?.let { line ->
            labelRegex.find(line)?.let {
                // Only the text after the label is parsed. For example, "Zeichnungs-Nr.: 4711-B"
                // leaves "4711-B", which gives part "4711" and revision "B".
                valueOn(line.substring(it.range.last + 1).trim().trim(':', '.', '/', '-', ' '))
            }
        }
        /**
         * The same part number seen on the label line and again in the window counts once. If its
         * revisions differ, this does not make it ambiguous, and the first one is kept.
         */
        val candidates = (listOfNotNull(sameLine) + window.mapNotNull { valueOn(it) })
            .distinctBy { it.first }
        val candidate = candidates.singleOrNull() ?: return null
        // A revision stated next to the number is kept as is, even when empty;
        // otherwise a blank revision falls back to a separately labeled field.
        val revision = if (candidate.third) candidate.second else candidate.second.ifBlank { revisionLabel(text) }
        return Identity(candidate.first, revision, candidate.first)
    }

    /**
     * A value token: part number plus an optional revision designator, either
     * after "Rev"/"Revision" or after a dash or slash. A dash glyph as the
     * designator means "no revision yet" and yields an empty revision. The third
     * value is true when a revision part was present next to the number.
     */
    private fun valueOn(line: String): Triple<String, String, Boolean>? {
        val value = line.trim()
        val m = Regex("^([A-Za-z0-9][A-Za-z0-9._]{1,40})\\s+Rev(?:ision)?\\.?\\s*([A-Za-z0-9]{1,4})$", RegexOption.IGNORE_CASE)
            .find(value)
            ?: Regex("^([A-Za-z0-9][A-Za-z0-9._]{1,40})(?:\\s*[-/]\\s*([A-Za-z0-9]{1,4}|[-–—]))?$")
                .find(value)
            ?: return null
        val part = m.groupValues[1]
        // The pattern already allows two characters, so this also rejects tokens like "A1".
        if (part.length < 3 || part.lowercase() in labelWords) return null
        // A token without any digit is a word, not a number.
        if (part.none { it.isDigit() }) return null
        val rawRev = m.groupValues[2].trim()
        // This is tested on the raw group, so a dash-glyph designator counts as present. Its
        // revision is still empty, and no separately labeled revision replaces it.
        val explicit = m.groupValues[2].isNotEmpty()
        val rev = if (rawRev.isNotBlank() && !rawRev.all { it == '-' || it == '–' || it == '—' }) rawRev else ""
        return Triple(part, rev, explicit)
    }

    /**
     * A revision that only exists as its own labeled field
     * ("Rev.", "Änderungsindex").
     */
    private fun revisionLabel(text: String): String {
        // The lookahead stops a longer number from being cut to four characters. "Rev: 12345"
        // yields nothing here rather than "1234".
        val rev = Regex("(?:\\bRev(?:ision)?\\b|Änderungsindex)\\s*[:.]\\s*([A-Za-z0-9]{1,4})(?!\\d)", RegexOption.IGNORE_CASE)
            .find(text)?.groupValues?.getOrNull(1)?.trim().orEmpty()
        // A boilerplate word caught as the token is not a revision.
        if (rev.lowercase() in labelWords) return ""
        return rev
    }

    /**
     * Seeds part number and revision from the title block text. Fields already
     * set are kept unless [replace] is true.
     */
    fun attach(
        analysis: GeometryAnalysis,
        text: String,
        replace: Boolean = false,
    ): GeometryAnalysis {
        // Without a readable identity the analysis comes back unchanged, even when replace is
        // true.
        val identity = read(text) ?: return analysis
        return analysis.copy(
            partNumber = if (replace || analysis.partNumber.isBlank()) identity.partNumber else analysis.partNumber,
            revision = if (replace || analysis.revision.isBlank()) identity.revision else analysis.revision,
        )
    }
}
