/*
 * Reads sheet-metal part data out of free drawing or configurator text with German and English
 * labels: outer dimensions, thickness, angles, bend directions, flange lengths, hole diameters,
 * drawing scale and a countersink note. `parse` strips configurator hints first, then runs a chain
 * of regexes in which each field has its own fallbacks. Later steps depend on earlier results:
 * flange lengths and thickness feed radius detection, and the bend count decides the flange
 * fallback. A value of 0.0 marks a dimension that was not found. `seiteLengths` and
 * `extrusionFromText` strip hints again themselves, so they give the same result when called on
 * their own.
 */
package com.selnotra.app.data

import kotlin.math.abs

object TechnicalTextParser {
    fun parse(text: String): ParsedTechnicalText {
        // Hints are stripped before any search, so the limits in a range such as "zwischen 10 und
        // 400 mm" never become width, length or flange values.
        val cleanText = stripConfiguratorHints(text)
        // The labelled form ("Maßstab 1:5") is tried before the bare "M 1:5" form; both give a
        // denominator of 5.0.
        val scaleDenominator = Regex("(?:Ma(?:ss|ß)stab|scale)\\s*[:=]?\\s*1\\s*[:/]\\s*([0-9]+)", RegexOption.IGNORE_CASE)
            .find(cleanText)?.groupValues?.getOrNull(1)?.toDoubleOrNull()
            ?: Regex("(?:^|\\s)M\\s*1\\s*[:/]\\s*([0-9]+)", RegexOption.IGNORE_CASE)
                .find(cleanText)?.groupValues?.getOrNull(1)?.toDoubleOrNull()
        // A missing denominator, or one below 1, leaves the scale at 1.0.
        val scale = scaleDenominator?.takeIf { it >= 1.0 } ?: 1.0
        var width = parseLabeled(cleanText, "Gesamtbreite|Breite|width|overall width")
        var height = parseLabeled(cleanText, "Gesamthöhe|Höhe|height|overall height")
        val technicalLength = parseLabeled(cleanText, "Gesamtlänge|Länge|length|overall length|Biegelänge|bend length")
        // A labelled length above 400 counts as the extrusion length. Otherwise
        // `extrusionFromText` searches near any length label and accepts only 400..4000, so "Länge
        // 250" gives 0.0 here and may become the width further down.
        val extrusionLength = technicalLength.takeIf { it > 400.0 }
            ?: extrusionFromText(cleanText)
        // The base confidence is 78 with both width and height, 68 with any one of width, height
        // or extrusion, and 0 with none.
        var confidence = when {
            width > 0.0 && height > 0.0 -> 78
            width > 0.0 || height > 0.0 || extrusionLength > 0.0 -> 68
            else -> 0
        }
        // A "120 x 80 mm" pair only fills sides that are still 0.0. It sets confidence to 58 only
        // when nothing labelled was found.
        Regex("([0-9]+(?:[.,][0-9]+)?)\\s*[x×]\\s*([0-9]+(?:[.,][0-9]+)?)\\s*(?:mm)?", RegexOption.IGNORE_CASE)
            .find(cleanText)?.let { match ->
                if (width <= 0.0) width = parseNumber(match.groupValues[1]) ?: 0.0
                if (height <= 0.0) height = parseNumber(match.groupValues[2]) ?: 0.0
                if (confidence == 0) confidence = 58
            }
        // A short labelled length (at most 400) stands in for a missing width.
        if (width <= 0.0 && technicalLength > 0.0 && technicalLength <= 400.0) width = technicalLength
        // Matches "Blechdicke 2", "t=1,5" or "s 3" at a line start or after whitespace. Values
        // outside 0.3..30 fall through to `OfflineSheetReader.thickness`.
        val thickness = Regex(
            "(?:Blechdicke|Dicke|thickness|(?:^|\\s)[ts])\\s*[:=]?\\s*([0-9]+(?:[.,][0-9]+)?)\\s*(?:mm)?(?![0-9A-Za-z])",
            setOf(RegexOption.IGNORE_CASE, RegexOption.MULTILINE)
        ).find(cleanText)?.groupValues?.getOrNull(1)
            ?.let(::parseNumber)
            ?.takeIf { it >= 0.3 && it <= 30.0 }
            ?: OfflineSheetReader.thickness(cleanText)
        // Labelled angles such as "Winkel A 90" or "Biegewinkel: 135", kept only within 1..179.9.
        val namedAngles = Regex(
            "(?:Sollwinkel|Biegewinkel|(?:^|\\s)Winkel\\s*[A-F]\\b|Angle)\\s*[:=]?\\s*([0-9]+(?:[.,][0-9]+)?)",
            RegexOption.IGNORE_CASE
        ).findAll(cleanText).mapNotNull { parseNumber(it.groupValues[1]) }.filter { it in 1.0..179.9 }.toList()
        val degreeAngles = Regex("([0-9]+(?:[.,][0-9]+)?)\\s*[°º]").findAll(cleanText)
            .mapNotNull { parseNumber(it.groupValues[1]) }
            .filter { it in 1.0..179.9 }
            .toList()
        // "NACH OBEN … 90" pairs a direction with an angle of two or three digits found within 8
        // non-digit characters, giving ("+", 90.0).
        val nachNotes = Regex("NACH\\s+(OBEN|UNTEN)[^0-9]{0,8}([0-9]{2,3})", RegexOption.IGNORE_CASE)
            .findAll(cleanText)
            .mapNotNull { match ->
                parseNumber(match.groupValues[2])?.takeIf { it in 1.0..179.9 }?.let { direction(match.groupValues[1]) to it }
            }.toList()
        // "3x Biegungen" gives 3; the count is 0 when no such phrase is present.
        val explicitCount = Regex("([0-9]+)\\s*[xX]?\\s*(?:Biegungen?|Kantungen?|bends?)", RegexOption.IGNORE_CASE)
            .find(cleanText)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
        val flangeText = Regex("(?:Flansche|Schenkel|flanges?)\\s*[:=]\\s*([^\\n\\r]+)", RegexOption.IGNORE_CASE)
            .find(cleanText)?.groupValues?.getOrNull(1).orEmpty()
        // Takes at most 20 positive numbers from the first flange line.
        var flangeLengths = Regex("[0-9]+(?:[.,][0-9]+)?").findAll(flangeText)
            .mapNotNull { parseNumber(it.value) }
            .filter { it > 0.0 }
            .take(20)
            .toList()
        // Fewer than two flange numbers cannot describe a fold, so the lengths come from labelled
        // sides instead.
        if (flangeLengths.size < 2) flangeLengths = seiteLengths(cleanText)
        val detectedRadii = OfflineSheetReader.radii(cleanText, flangeLengths, thickness)
        // "B1: UP", "Biegung 2 UNTEN" and similar are ordered by bend number. Only the first entry
        // per number is kept.
        val numberedDirections = Regex(
            "(?:B(?:iegung)?|bend)\\s*(\\d+)\\s*[:=\\-]?\\s*(UP|DOWN|OBEN|UNTEN|↑|↓)",
            RegexOption.IGNORE_CASE
        ).findAll(cleanText)
            .mapNotNull { match -> match.groupValues[1].toIntOrNull()?.let { it to direction(match.groupValues[2]) } }
            .sortedBy { it.first }
            .distinctBy { it.first }
            .map { it.second }
            .toList()
        val listedDirections = Regex("(?:Biegerichtungen?|bend directions?)\\s*[:=]\\s*([^\\n\\r]+)", RegexOption.IGNORE_CASE)
            .find(cleanText)?.groupValues?.getOrNull(1).orEmpty()
            .let { line -> Regex("UP|DOWN|OBEN|UNTEN|↑|↓", RegexOption.IGNORE_CASE).findAll(line).map { direction(it.value) }.toList() }
        val nachDirections = nachNotes.map { it.first }
        // Numbered directions take priority over a listed direction line, and that line takes
        // priority over NACH notes.
        val bendDirections = numberedDirections.ifEmpty { listedDirections.ifEmpty { nachDirections } }
        // The largest count any source implies wins; for example, flanges [20, 40, 20] imply 2
        // bends even with no explicit count.
        val bendCount = maxOf(
            explicitCount,
            bendDirections.size,
            nachNotes.size,
            (flangeLengths.size - 1).coerceAtLeast(0)
        )
        val nachAngles = nachNotes.map { it.second }
        // Two or more labelled angles are trusted alone. Otherwise degree, labelled and NACH
        // angles are merged and deduplicated, keeping the first 12.
        val bendAngles = if (namedAngles.size >= 2) namedAngles.take(12)
            else (degreeAngles + namedAngles + nachAngles).distinct().take(12)
        val holeDiameters = Regex("(?:Ø|⌀|DIA\\.?|Durchmesser)\\s*([0-9]+(?:[.,][0-9]+)?)", RegexOption.IGNORE_CASE)
            .findAll(cleanText)
            .mapNotNull { parseNumber(it.groupValues[1]) }
            .filter { it in 0.8..80.0 }
            .distinct()
            .take(20)
            .toList()
        // `CountersinkSpec.extract` returns the hole list to use from here on, together with the
        // countersink note.
        val (cleanedHoles, countersinkNote) = CountersinkSpec.extract(cleanText, holeDiameters)
        val detectedDepth = parseLabeled(cleanText, "Gesamttiefe|Bauteiltiefe|Tiefe|depth|overall depth")
        // Fallback when no flange lengths exist but bends do. It takes the first distinct "mm"
        // values above 3 that are not width, height, thickness, extrusion, a radius or a hole. The
        // result is accepted only with exactly bendCount+1 values. With 2 bends and "20 mm 40 mm
        // 20 mm", deduplication leaves [20, 40], so it is rejected.
        if (flangeLengths.isEmpty() && bendCount > 0) {
            val excluded = listOf(width, height, thickness, extrusionLength).filter { it > 0.0 }.toSet()
            val chain = Regex("([0-9]+(?:[.,][0-9]+)?)\\s*mm").findAll(cleanText)
                .mapNotNull { parseNumber(it.groupValues[1]) }
                .filter { it > 3.0 && it !in excluded && it !in detectedRadii && it !in cleanedHoles }
                .distinct()
                .take(bendCount + 1)
                .toList()
            if (chain.size == bendCount + 1) {
                flangeLengths = chain
                confidence = maxOf(confidence, 70)
            }
        }
        // Flanges matching the direction count plus one score 92, flanges matching the bend count
        // score 70, and directions alone matching the count score 62.
        val foldConfidence = when {
            flangeLengths.size == bendDirections.size + 1 && bendDirections.isNotEmpty() -> 92
            flangeLengths.size == bendCount + 1 && bendCount > 0 -> 70
            bendDirections.size == bendCount && bendCount > 0 -> 62
            else -> 0
        }
        // Found holes raise the dimension confidence to at least 64.
        if (cleanedHoles.isNotEmpty()) confidence = maxOf(confidence, 64)
        // Bend length: the labelled value, otherwise the extrusion length when it
        // is long or differs from the width.
        val labeledBendLength = parseLabeled(cleanText, "Biegelänge|bend length")
        val bendLength = when {
            labeledBendLength > 0.0 -> labeledBendLength
            extrusionLength > 400.0 -> extrusionLength
            // Width and length are two different sides — keep both.
            width > 0 && extrusionLength != width -> extrusionLength
            else -> 0.0
        }
        // Material and dimension basis come from `OfflineSheetReader`. The countersink angle and
        // outer diameter default to 0.0 when the note yields none.
        return ParsedTechnicalText(
            widthMm = width,
            heightMm = height,
            thicknessMm = thickness,
            radiiMm = detectedRadii,
            anglesDeg = bendAngles,
            bendCount = bendCount,
            dimensionConfidence = confidence,
            flangeLengthsMm = flangeLengths,
            bendDirections = bendDirections,
            foldConfidence = foldConfidence,
            bendLengthMm = bendLength,
            holeDiametersMm = cleanedHoles,
            drawingScale = scale,
            material = OfflineSheetReader.material(cleanText),
            dimensionBasis = OfflineSheetReader.basis(cleanText),
            depthMm = detectedDepth,
            countersinkNote = countersinkNote,
            countersinkAngleDeg = CountersinkSpec.angleFrom(countersinkNote) ?: 0.0,
            countersinkOuterDiaMm = CountersinkSpec.outerFrom(countersinkNote) ?: 0.0
        )
    }

    /** Side lengths in bend order, taken from labelled sides A–E or, when sides A
     *  and C are named without usable values, from the numbers of the sketch text. */
    internal fun seiteLengths(text: String): List<Double> {
        // Stripping again keeps direct callers from reading range hints as side lengths.
        val cleanText = stripConfiguratorHints(text)
        val sideA = namedSeite(cleanText, "A")
        val sideB = namedSeite(cleanText, "B")
        val sideC = namedSeite(cleanText, "C")
        val sideD = namedSeite(cleanText, "D")
        val sideE = namedSeite(cleanText, "E")
        // All five sides labelled: D leads and E trails in bend order.
        if (sideA != null && sideB != null && sideC != null && sideD != null && sideE != null) {
            return listOf(sideD, sideA, sideB, sideC, sideE)
        }
        // With only A, B and C labelled, they are returned in label order.
        if (sideA != null && sideB != null && sideC != null) return listOf(sideA, sideB, sideC)
        val extrusion = extrusionFromText(cleanText)
        // Fallback when sides A and C are mentioned but `namedSeite` found no usable values.
        if (Regex("(?:Seite|Schenkel|Side)\\s*A\\b", RegexOption.IGNORE_CASE).containsMatchIn(cleanText) &&
            Regex("(?:Seite|Schenkel|Side)\\s*C\\b", RegexOption.IGNORE_CASE).containsMatchIn(cleanText)
        ) {
            // Keeps numbers in 8..400 outside 85..95, drops any within 0.2 of a known extrusion,
            // and deduplicates after rounding to 0.1.
            val values = Regex("[0-9]+(?:[.,][0-9]+)?").findAll(cleanText)
                .mapNotNull { it.value.replace(',', '.').toDoubleOrNull() }
                .filter { it in 8.0..400.0 && it !in 85.0..95.0 && (extrusion <= 1.0 || abs(it - extrusion) > 0.2) }
                .distinctBy { kotlin.math.round(it * 10.0) / 10.0 }
                .toList()
            // Same order as the labelled case: the fourth value leads, the fifth trails.
            if (values.size >= 5) return listOf(values[3], values[0], values[1], values[2], values[4])
            if (values.size >= 3) return values.take(3)
        }
        // Partial labels return whatever was found in A–E order, which may be an empty list.
        return listOfNotNull(sideA, sideB, sideC, sideD, sideE)
    }

    /**
     * For each occurrence of the label, it reads up to the next side label (at most 160
     * characters) and removes angle annotations. It returns the first number in 8..400 outside
     * 85..95. "Seite A 25 Winkel A 90 Seite B 40" gives 25 for A.
     */
    private fun namedSeite(text: String, letter: String): Double? =
        Regex("(?:Seite|Schenkel|Flansch|Side)\\s*$letter\\b", RegexOption.IGNORE_CASE).findAll(text).mapNotNull { match ->
            val after = text.substring(match.range.last + 1)
            val segment = Regex("(?:Seite|Schenkel|Flansch|Side)\\s*[A-E]\\b", RegexOption.IGNORE_CASE)
                .split(after).first().take(160)
            Regex("(?:Winkel|Angle)\\s*[A-E]?\\s*[:.]?\\s*[0-9]+(?:[.,][0-9]+)?", RegexOption.IGNORE_CASE)
                .replace(segment, " ")
                .let { Regex("[0-9]+(?:[.,][0-9]+)?").findAll(it)
                    .mapNotNull { value -> value.value.replace(',', '.').toDoubleOrNull() }
                    .firstOrNull { value -> value in 8.0..400.0 && value !in 85.0..95.0 } }
        }.firstOrNull()

    /**
     * The first labelled value counts only if it lies in 400..4000. Otherwise the first in-range
     * number within 240 characters after the first label is used, and 0.0 when there is none.
     */
    internal fun extrusionFromText(text: String): Double {
        val cleanText = stripConfiguratorHints(text)
        Regex("(?:Länge|length|Biegelänge)\\s*[:=]?\\s*([0-9]+(?:[.,][0-9]+)?)", RegexOption.IGNORE_CASE)
            .find(cleanText)?.groupValues?.getOrNull(1)?.replace(',', '.')?.toDoubleOrNull()
            ?.takeIf { it in 400.0..4000.0 }?.let { return it }
        val region = Regex("(?:Länge|length|Biegelänge)([\\s\\S]{0,240})", RegexOption.IGNORE_CASE)
            .find(cleanText)?.groupValues?.getOrNull(1) ?: return 0.0
        return Regex("[0-9]+(?:[.,][0-9]+)?").findAll(region)
            .mapNotNull { it.value.replace(',', '.').toDoubleOrNull() }
            .firstOrNull { it in 400.0..4000.0 } ?: 0.0
    }

    /** Removes configurator range hints and validation messages so their numbers are not read as dimensions. */
    internal fun stripConfiguratorHints(text: String): String = text
        .replace(
            Regex("zwischen\\s+[0-9]+(?:[.,][0-9]+)?\\s+und\\s+[0-9]+(?:[.,][0-9]+)?(?:\\s*mm)?", RegexOption.IGNORE_CASE),
            " "
        )
        .replace(Regex("maximal\\s+[0-9]+(?:[.,][0-9]+)?(?:\\s*mm)?", RegexOption.IGNORE_CASE), " ")
        .replace(Regex("Wert muss[^\\n]*", RegexOption.IGNORE_CASE), " ")
        .replace(Regex("Seite A oder Seite C[^\\n]*", RegexOption.IGNORE_CASE), " ")

    /**
     * DOWN, UNTEN and ↓ map to "-"; every other token, including UP, OBEN and ↑, maps to "+".
     */
    private fun direction(value: String): String =
        if (value.equals("DOWN", true) || value.equals("UNTEN", true) || value == "↓") "-" else "+"

    /**
     * Accepts a decimal comma, so "1,5" becomes 1.5; text that cannot be parsed gives null.
     */
    private fun parseNumber(value: String): Double? = value.replace(',', '.').toDoubleOrNull()

    /**
     * The labels are inserted as a raw regex alternation. The leftmost match in the text wins, a
     * trailing "mm" is optional, and no match gives 0.0.
     */
    private fun parseLabeled(text: String, labels: String): Double =
        Regex("(?:$labels)\\s*[:=]?\\s*([0-9]+(?:[.,][0-9]+)?)\\s*(?:mm)?", RegexOption.IGNORE_CASE)
            .find(text)?.groupValues?.getOrNull(1)?.let(::parseNumber) ?: 0.0

}
