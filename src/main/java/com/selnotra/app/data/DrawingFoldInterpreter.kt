/*
 * Refines a parsed technical text into a flange chain for a folded profile by building candidate
 * chains from several sources and keeping the highest-scoring one. Radii, the extrusion length and
 * loose linear values come from the text, label positions and arrowed dimensions. Seite/side
 * labels, a sketched profile, the parsed flange lengths and an inferred chain are then scored in
 * chooseBest. The winning chain decides bend count, directions, width, height and confidences.
 * Helpers keep profile values between 8 and 400 mm and drop 85–95, which is treated as an angle.
 */
package com.selnotra.app.data

import kotlin.math.abs
import kotlin.math.round

/**
 * Turns drawing text plus graphical labels, arrowed dimensions and segments into a refined
 * technical model with a flange chain, bend directions and angles.
 */
object DrawingFoldInterpreter {
    /**
     * Matches a label that is only a number, with an optional leading R and optional mm and a
     * comma or dot decimal, so "R 12,5 mm" yields "12,5".
     */
    private val dimToken = Regex("(?i)^(?:R\\s*)?([0-9]+(?:[.,][0-9]+)?)\\s*(?:mm)?$")
    /**
     * The lookbehind skips digits that follow a letter, digit, dot or comma, so the 8 in "M8" is
     * not taken.
     */
    private val numberToken = Regex("(?m)(?<![A-Za-z0-9.,])([0-9]+(?:[.,][0-9]+)?)")

    fun refine(
        text: String,
        parsed: ParsedTechnicalText,
        labels: List<PositionedLabel> = emptyList(),
        arrowed: List<ArrowedDimension> = emptyList(),
        segments: List<GraphicSegment> = emptyList(),
    ): ParsedTechnicalText {
        // Radii from the parsed data, labels and text are merged, deduplicated, kept only when
        // positive and capped at 12.
        val radii = (parsed.radiiMm + radiusValues(text, labels))
            .distinct().filter { it > 0.0 }.take(12)

        // Falls back to a length read from the text when the parsed bend length is 1 mm or less.
        val extrusion = parsed.bendLengthMm.takeIf { it > 1.0 } ?: lengthFromText(text)

        // Radius values are excluded here, so a label "R5" never becomes a flange candidate.
        val linear = linearValues(text, labels, arrowed, radii)
        val seiten = bestSeiten(text, labels, extrusion)

        val angleHits = winkelCount(text, parsed)
        val zProfile = Regex("Innen", RegexOption.IGNORE_CASE).containsMatchIn(text) &&
            Regex("Au(?:ß|ss)en", RegexOption.IGNORE_CASE).containsMatchIn(text)

        // A sketched profile is dropped when a flange looks like the extrusion length or an angle.
        val sketch = SketchProfileInterpreter.interpret(labels, segments, radii)?.takeIf { fold ->
            fold.flangesMm.none { it > 400.0 || (extrusion > 1.0 && abs(it - extrusion) < 0.2) } &&
                fold.flangesMm.none { angleHits >= 1 && it in 85.0..95.0 }
        }

        val labeled = profileDims(parsed.flangeLengthsMm, extrusion, parsed.thicknessMm)
        // An inferred chain survives only if its leg count is one more than the parsed bend count,
        // or if no bend count was parsed; with bendCount 2 it must have 3 legs.
        val inferred = inferChain(profileDims(linear, extrusion, parsed.thicknessMm))
            .takeIf { parsed.bendCount <= 0 || it.size - 1 == parsed.bendCount } ?: emptyList()

        val chosen = chooseBest(seiten, labeled, sketch, inferred, zProfile, angleHits, parsed.bendDirections)
        val chain = chosen.first
        // With a usable chain the chosen directions win even when empty; otherwise parsed
        // directions are used, then the chosen ones.
        val directions = if (chain.size >= 2) chosen.second else parsed.bendDirections.ifEmpty { chosen.second }
        val bendCount = when {
            chain.size >= 2 -> chain.size - 1
            else -> maxOf(parsed.bendCount, directions.size, parsed.anglesDeg.size)
        }
        val measured = sketch?.anglesDeg ?: emptyList()
        // Sketch-measured angles are used only when none were parsed, their count equals the bend
        // count and the sketch flanges are exactly the chosen chain.
        val geomAngles = when {
            parsed.anglesDeg.isNotEmpty() -> parsed.anglesDeg
            sketch != null && measured.size == (chain.size - 1).coerceAtLeast(0) &&
                measured.isNotEmpty() && sketch.flangesMm == chain -> measured
            else -> parsed.anglesDeg
        }
        // Width defaults to the longest leg.
        val computedWidth = parsed.widthMm.takeIf { it > 0.0 } ?: chain.maxOrNull() ?: 0.0
        // Height is the largest leg not within 0.2 of the width, else the shortest; chain [20, 50,
        // 20, 10] gives width 50 and height 20, and [50, 50] gives 50 for both.
        val computedHeight = parsed.heightMm.takeIf { it > 0.0 }
            ?: chain.filter { abs(it - computedWidth) > 0.2 }.maxOrNull()
            ?: chain.minOrNull() ?: 0.0
        // Confidence tiers: a sketch with at least four legs keeps the better of parsed and sketch
        // confidence, and a fully directed chain of three or more legs gets 78.
        val derivedFoldConfidence = when {
            sketch != null && chain.size >= 4 -> maxOf(parsed.foldConfidence, sketch.confidence)
            chain.size >= 3 && directions.size == chain.size - 1 -> 78
            chain.size == 2 && directions.size == 1 -> 70
            else -> parsed.foldConfidence
        }
        val dimensionConfidence = maxOf(
            parsed.dimensionConfidence,
            if (chain.size >= 2) 72 else 0,
        )
        // Zero or blank thickness, material and basis are filled from the raw text.
        return parsed.copy(
            widthMm = computedWidth,
            heightMm = computedHeight,
            thicknessMm = parsed.thicknessMm.takeIf { it > 0.0 } ?: OfflineSheetReader.thickness(text),
            radiiMm = radii.ifEmpty { parsed.radiiMm },
            anglesDeg = geomAngles,
            bendCount = bendCount,
            dimensionConfidence = dimensionConfidence,
            flangeLengthsMm = chain,
            bendDirections = directions,
            foldConfidence = maxOf(parsed.foldConfidence, derivedFoldConfidence),
            bendLengthMm = extrusion,
            material = parsed.material.ifBlank { OfflineSheetReader.material(text) },
            dimensionBasis = parsed.dimensionBasis.ifBlank { OfflineSheetReader.basis(text) },
        )
    }

    /**
     * Guesses a flange chain from loose dimension values: height, web, height, lip when a repeated
     * height and a short lip are present, otherwise a three- or two-leg chain.
     */
    internal fun inferChain(values: List<Double>): List<Double> {
        // Values near 90 are dropped as likely angles before any grouping.
        val profile = values.filter { it in 8.0..400.0 && it !in 85.0..95.0 }
        if (profile.size < 2) return emptyList()
        // Grouping by 0.1 mm lets near-equal readings count as one repeated dimension.
        val grouped = profile.groupBy { round(it * 10.0) / 10.0 }
        val web = grouped.keys.maxOrNull()
        val duplicated = grouped.filter { it.value.size >= 2 && it.key in 12.0..200.0 }
        val height = duplicated.keys.filter { web == null || abs(it - web) > 0.2 }.maxOrNull()
        val lip = grouped.keys.filter {
            web != null && it < web * 0.45 && (height == null || abs(it - height) > 0.2)
        }.minOrNull()
        // Example: [20, 50, 20, 10] gives web 50, repeated height 20 and lip 10, which is below 50
        // × 0.45 = 22.5, so the result is [20, 50, 20, 10].
        if (height != null && web != null && lip != null) return listOf(height, web, height, lip)
        val unique = profile.distinctBy { round(it * 10.0) / 10.0 }
        // With three distinct values the largest becomes the middle span, so [15, 60, 30] becomes
        // [15, 60, 30].
        if (unique.size == 3) {
            val span = unique.maxOrNull() ?: return emptyList()
            val legs = unique.filter { abs(it - span) > 0.2 }.sorted()
            if (legs.size == 2) return listOf(legs[0], span, legs[1])
        }
        // Two distinct values form an L sorted ascending.
        if (profile.size == 2 && grouped.size == 2) return profile.sorted()
        return emptyList()
    }

    /** Maps Seite/Schenkel/Side A–E labels onto a flange chain. */
    private fun formFlanges(
        labels: List<PositionedLabel>,
        extrusion: Double,
    ): List<Double> {
        val letters = listOf("A", "B", "C", "D", "E")
        // Builds at most one value per letter A–E from labels such as "Seite B" or "Side B".
        val byLetter = letters.mapNotNull { letter ->
            val tags = labels.filter {
                Regex(
                    "(?:Seite|Schenkel|Side)\\s*$letter\\b",
                    RegexOption.IGNORE_CASE,
                ).containsMatchIn(it.text)
            }
            // The right-most tag for a letter wins.
            val value = tags.mapNotNull { tag ->
                val own = dimensionValue(tag.text)?.takeIf { it in 8.0..400.0 && it !in 85.0..95.0 }
                // A tag whose own text is not a valid dimension takes the nearest value on its
                // row.
                val found = own ?: rowValue(labels, tag, 8.0..400.0)
                found?.let { tag.x to it }
            }.maxByOrNull { pair -> pair.first }?.second
            value?.let { letter to it }
        }.toMap()
        // Without an A the letter values are returned in A–E order, filtered like the full chain.
        val a = byLetter["A"] ?: return byLetter.values.toList()
            .filter { it !in 85.0..95.0 && (extrusion <= 1.0 || abs(it - extrusion) > 0.2) }
        val b = byLetter["B"]
        val c = byLetter["C"]
        val d = byLetter["D"]
        val e = byLetter["E"]
        // With all five letters D and E wrap the outer ends, giving D, A, B, C, E; with only B and
        // C the order is A, B, C; otherwise A stands alone.
        val chain = when {
            b != null && c != null && d != null && e != null -> listOf(d, a, b, c, e)
            b != null && c != null -> listOf(a, b, c)
            else -> listOf(a)
        }
        return chain.filter { it !in 85.0..95.0 && (extrusion <= 1.0 || abs(it - extrusion) > 0.2) }
    }

    /** Same-row / nearby plan dimension to the right of a Seite reference label. */
    private fun rowValue(
        labels: List<PositionedLabel>,
        ref: PositionedLabel,
        range: ClosedFloatingPointRange<Double>,
    ): Double? {
        // Labels mentioning an angle or carrying a degree sign mark zones whose nearby numbers are
        // ignored.
        val angleTags = labels.filter {
            it.text.contains("Winkel", true) || it.text.contains("Angle", true) || it.text.contains("°")
        }
        return labels
            .mapNotNull { lab ->
                val v = dimensionValue(lab.text) ?: return@mapNotNull null
                if (v !in range || v in 85.0..95.0) return@mapNotNull null
                // A number within 28 px vertically and 90 px horizontally of such a tag is
                // skipped.
                if (angleTags.any { abs(it.y - lab.y) < 28 && abs(it.x - lab.x) < 90 }) return@mapNotNull null
                val dy = abs(lab.y - ref.y)
                val dx = lab.x - ref.x
                // Only labels within 40 px of the reference row qualify.
                if (dy > 40) return@mapNotNull null
                Triple(dy, dx, v)
            }
            .filter { it.second > -12.0 }
            .minByOrNull { (dy, dx, _) -> dy * 4 + abs(dx) }
            ?.third
    }

    private fun chooseBest(
        seiten: List<Double>,
        labeled: List<Double>,
        sketch: SketchProfileInterpreter.Fold?,
        inferred: List<Double>,
        zProfile: Boolean,
        angleHits: Int,
        parsedDirs: List<String> = emptyList(),
    ): Pair<List<Double>, List<String>> {
        data class Option(val chain: List<Double>, val dirs: List<String>, val score: Int)

        val options = mutableListOf<Option>()
        // Parsed directions take priority when their count matches the bends, then sketch
        // directions; otherwise the chain carries no directions.
        fun dirsFor(chain: List<Double>, sketchDirs: List<String> = emptyList()): List<String> {
            val bends = (chain.size - 1).coerceAtLeast(0)
            return when {
                parsedDirs.size == bends && bends > 0 -> parsedDirs
                sketchDirs.size == bends && bends > 0 -> sketchDirs
                else -> emptyList()
            }
        }

        fun consider(options: MutableList<Option>, chain: List<Double>, dirs: List<String>, base: Int) {
            if (chain.size < 2) return
            // Example: five Seite legs, all in range, with angleHits 4 score 160 + 30 + 28 + 22 +
            // 30 = 270, against 52 + 18 + 28 + 16 = 114 for three labeled legs.
            var s = base + chain.size * 6
            if (chain.none { it > 400.0 || it in 85.0..95.0 }) s += 28
            if (angleHits >= 2 && chain.size == angleHits + 1) s += 22
            if (chain.size == 5) s += 30
            if (chain.size == 3) s += 16
            options.add(Option(chain, dirs, s))
        }
        consider(
            options,
            seiten,
            dirsFor(seiten),
            when {
                seiten.size >= 5 -> 160
                seiten.size >= 3 -> 140
                else -> 70
            },
        )
        consider(options, labeled, dirsFor(labeled), 52)
        // A sketch competes only when the Seite labels give fewer than three legs.
        if (sketch != null && seiten.size < 3) {
            consider(
                options,
                sketch.flangesMm,
                dirsFor(sketch.flangesMm, sketch.directions),
                60 + sketch.confidence / 5,
            )
        }
        consider(options, inferred, dirsFor(inferred), 40)
        // On equal scores maxByOrNull keeps the first option, so the earlier sources win ties in
        // the order Seite, labeled, sketch, inferred.
        val best = options.maxByOrNull { it.score } ?: return emptyList<Double>() to emptyList()
        return best.chain to best.dirs
    }

    private fun bestSeiten(
        text: String,
        labels: List<PositionedLabel>,
        extrusion: Double,
    ): List<Double> {
        val fromText = TechnicalTextParser.seiteLengths(text)
        val fromForm = formFlanges(labels, extrusion)
        // At each size tier of 5, 3 and 2 legs, the form labels beat the text.
        return when {
            fromForm.size >= 5 -> fromForm
            fromText.size >= 5 -> fromText
            fromForm.size >= 3 -> fromForm
            fromText.size >= 3 -> fromText
            fromForm.size >= 2 -> fromForm
            else -> fromText
        }
    }

    private fun jFromThree(values: List<Double>): List<Double> {
        val uniq = values
            .filter { it in 8.0..400.0 && it !in 85.0..95.0 }
            .distinctBy { round(it * 10) / 10.0 }
        if (uniq.size != 3) return emptyList()
        val j = uniq.maxOrNull() ?: return emptyList()
        val i = uniq.minOrNull() ?: return emptyList()
        val h = uniq.firstOrNull { abs(it - j) > 0.2 && abs(it - i) > 0.2 } ?: return emptyList()
        if (i >= h * 0.72 || h >= j) return emptyList()
        return listOf(h, j, h, i)
    }

    private fun winkelCount(text: String, parsed: ParsedTechnicalText): Int {
        // Counts "Winkel A/B" or "Angle A/B" mentions and takes whichever is larger, this count or
        // the number of parsed angles.
        val named = Regex("(?:Winkel|Angle)\\s*[AB]", RegexOption.IGNORE_CASE).findAll(text).count()
        return maxOf(named, parsed.anglesDeg.size)
    }

    private fun profileDims(
        values: List<Double>,
        extrusion: Double,
        thickness: Double,
    ): List<Double> {
        // A value within 0.2 of the extrusion or of the thickness is dropped; with extrusion 250
        // the value 250.1 is removed.
        return values.filter { v ->
            v in 8.0..400.0 &&
                v !in 85.0..95.0 &&
                (extrusion <= 1.0 || abs(v - extrusion) > 0.2) &&
                (thickness <= 0.0 || abs(v - thickness) > 0.2)
        }
    }

    private fun lengthFromText(text: String): Double = TechnicalTextParser.extrusionFromText(text)

    private fun linearValues(
        text: String,
        labels: List<PositionedLabel>,
        arrowed: List<ArrowedDimension>,
        radii: List<Double>,
    ): List<Double> {
        val out = mutableListOf<Double>()
        labels.forEach { lab ->
            val t = lab.text.trim()
            val v = dimensionValue(t)
            // A label starting with R is treated as a radius and skipped.
            if (v != null) addLinear(radii, out, v, t.startsWith("R", ignoreCase = true) || t.startsWith("r"))
        }
        arrowed.forEach { ad ->
            addLinear(radii, out, ad.valueMm, ad.label.trim().startsWith("R", ignoreCase = true))
        }
        numberToken.findAll(text).forEach { m ->
            val token = m.value.trim()
            val v = token.replace(',', '.').toDoubleOrNull() ?: return@forEach
            // The two characters before the number are checked as well, so the 5 in "R 5" counts
            // as a radius.
            val isRadius = token.startsWith("R", ignoreCase = true) ||
                text.substring(0, m.range.first).takeLast(2).contains("R", ignoreCase = true)
            addLinear(radii, out, v, isRadius)
        }
        return out
    }

    private fun radiusValues(text: String, labels: List<PositionedLabel>): List<Double> =
        labels.mapNotNull { OfflineSheetReader.radiusToken(it.text) } + OfflineSheetReader.radii(text)

    private fun dimensionValue(text: String): Double? {
        val match = dimToken.find(text.trim()) ?: return null
        // Values outside 0.2–4000 are rejected as implausible.
        return match.groupValues[1].replace(',', '.').toDoubleOrNull()?.takeIf { it in 0.2..4000.0 }
    }

    private fun addLinear(
        radii: List<Double>,
        out: MutableList<Double>,
        value: Double,
        isRadius: Boolean,
    ) {
        if (isRadius) return
        // Duplicates are kept, which lets inferChain detect a repeated height, while anything
        // within 0.05 of a known radius is dropped.
        if (value in 8.0..4000.0 && radii.none { abs(it - value) < 0.05 }) out.add(value)
    }
}
