package com.selnotra.app.domain

import kotlin.math.abs
import kotlin.math.ceil

/**
 * Turret punch planning: which tools fit the punched features, how many hits
 * per part, and the resulting times. Features without a matching tool are
 * nibbled (stepping the sheet under a rectangular tool), and so is the outer
 * contour.
 */
object Punching {

    /** Active punch-type machines from the park. */
    fun machines(machines: List<MachineProfile>): List<MachineProfile> =
        machines.filter { it.kind == MachineKind.PUNCH && it.quantity > 0 && it.active }

    /** Shape-tool rules: "R80x50" rectangle, "L80x50" oblong slot (long + short axis). */
    fun shapeTools(rules: PricingRules): List<ShapeTool> =
        rules.punchToolsMm.split(';', '|').mapNotNull { part ->
            val m = Regex("""^(R|L|Rechteck|Langloch)\s*([0-9]+(?:[.,][0-9]+)?)\s*[x×]\s*([0-9]+(?:[.,][0-9]+)?)$""",
                RegexOption.IGNORE_CASE).find(part.trim()) ?: return@mapNotNull null
            val a = m.groupValues[2].replace(',', '.').toDoubleOrNull() ?: return@mapNotNull null
            val b = m.groupValues[3].replace(',', '.').toDoubleOrNull() ?: return@mapNotNull null
            // Side order is free, since the longer side becomes the length. Zero or negative sizes
            // drop the entry.
            if (a <= 0 || b <= 0) return@mapNotNull null
            ShapeTool(
                oblong = m.groupValues[1].first().uppercaseChar() == 'L',
                lengthMm = maxOf(a, b),
                widthMm = minOf(a, b),
            )
        }.distinct()

    /** Round sizes from the rule string separated by ;, | or space (e.g. "5;8.5;12.5"). */
    fun roundTools(rules: PricingRules): List<Double> =
        rules.punchToolsMm.split(';', '|')
            // Shape entries such as "R 80 x 50" belong to shapeTools, not to the round punches.
            .filterNot { it.trim().firstOrNull()?.isLetter() == true }
            .flatMap { it.split(' ') }
            .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull()?.takeIf { d -> d > 0.0 } }
            .distinct()
            .sorted()

    /**
     * Which punch takes this part — or a reason why no machine applies.
     * Thickness has to fit (per material), and the longest part side has to
     * fit on the table.
     */
    fun pick(draft: QuoteDraft, machines: List<MachineProfile>): Pair<MachineProfile?, String> {
        val park = machines(machines)
        if (park.isEmpty()) return null to "Keine Stanzmaschine im Maschinenpark."
        // An unparseable thickness or size becomes 0, which passes every limit, so such a part
        // still gets the first machine.
        val t = draft.thicknessMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val w = draft.geometryWidthMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val h = draft.geometryHeightMm.replace(',', '.').toDoubleOrNull() ?: 0.0
        val longside = maxOf(w, h)
        // The first machine in park order that fits wins. A limit of 0 or less means no limit.
        // Thickness has 0.01 mm slack and length 0.5 mm.
        val fits = park.firstOrNull { m ->
            val maxT = m.maxThicknessFor(draft.material)
            (maxT <= 0.0 || t <= maxT + 0.01) &&
                (m.workingLengthMm <= 0 || longside <= m.workingLengthMm + 0.5)
        }
        return if (fits != null) fits to ""
        else null to "Keine Stanzmaschine im Park für ${TubeProfile.mm(t)} mm Dicke und ${TubeProfile.mm(longside)} mm Teilgröße."
    }

    data class Plan(
        val hitsPerPart: Int,
        val singleHits: Int,
        val nibbleHits: Int,
        val toolsUsed: List<String>,
        val lines: List<String>,
        val reviewNote: String,
    )

    /**
     * The hit plan per part: which feature can be punched how. Round hole with a
     * matching tool = single hit; otherwise nibble along the circumference. Slot
     * or inner contour with a matching shape tool = single hit; otherwise
     * nibble. The remaining outer contour is nibbled as well.
     */
    fun plan(draft: QuoteDraft, rules: PricingRules): Plan {
        /**
         * The 0.5 mm floor keeps hit counts finite. Example: a Ø20 hole with no tool gives π·20 /
         * 3 = 62.8 mm, so 21 nibble hits.
         */
        val pitch = ShopMoney.parseNumber(rules.punchNibblePitchMm, 3.0).coerceAtLeast(0.5)
        val rounds = roundTools(rules)
        val holes = FeaturePositionMerge.parseHoles(draft.holeSpecifications)
        val shapes = shapeTools(rules)
        val polyFeatures = FeaturePositionMerge.parseSlots(draft.slotSpecifications).map { it to true } +
            FeaturePositionMerge.parseSlots(draft.cutoutSpecifications).map { it to false }

        var single = 0
        var nibble = 0
        /**
         * Keeps first-use order and holds "Nibbeln (Rechteck)" only once, so nibbling counts as a
         * single tool for change and setup time.
         */
        val toolsUsed = linkedSetOf<String>()
        var interiorPerim = 0.0

        for (hole in holes) {
            val d = hole.primary
            interiorPerim += Math.PI * d
            // Tools are sorted, so the smallest size within 0.05 mm is taken.
            val tool = rounds.firstOrNull { abs(it - d) <= 0.05 }
            if (tool != null) { single++; toolsUsed += "Rund Ø ${TubeProfile.mm(tool)}" }
            else { nibble += ceil(Math.PI * d / pitch).toInt().coerceAtLeast(1); toolsUsed += "Nibbeln (Rechteck)" }
        }
        for ((feature, isSlot) in polyFeatures) {
            val length = maxOf(feature.primary, feature.secondary)
            val width = minOf(feature.primary, feature.secondary)
            // Slot = two legs plus semicircles at the short sides; inner contour =
            // rectangle of the given measures.
            val perim = if (isSlot) 2 * (length - width) + Math.PI * width else 2 * (length + width)
            interiorPerim += perim
            // Oblong tools match only slots, and rectangle tools only cutouts.
            val tool = shapes.firstOrNull { it.oblong == isSlot && it.fits(length, width) }
            if (tool != null) { single++; toolsUsed += tool.label }
            else { nibble += ceil(perim / pitch).toInt().coerceAtLeast(1); toolsUsed += "Nibbeln (Rechteck)" }
        }

        // Outer contour: whatever cut length is left after the interior features — always nibbled.
        val cutLen = CutFeatureCounts.cutLengthMm(draft)
        /**
         * The outer contour is the total cut length minus all interior perimeters. It is clamped
         * at 0 when the features add up to more than the cut length.
         */
        val outer = (cutLen - interiorPerim).coerceAtLeast(0.0)
        if (outer > 0) {
            // No floor of 1 is needed here, because outer > 0 already makes ceil at least 1.
            nibble += ceil(outer / pitch).toInt()
            toolsUsed += "Nibbeln (Rechteck)"
        }

        // Features we could not count (no dimension) and no cut length: surface.
        val counted = holes.size + polyFeatures.size
        /**
         * Pierces beyond the dimensioned features are only reported. They add no hits.
         */
        val uncounted = (CutFeatureCounts.pierces(draft) - counted).coerceAtLeast(0)

        val reviewParts = listOfNotNull(
            "Keine Rundwerkzeuge eingetragen — alle Bohrungen werden genibbelt."
                .takeIf { rounds.isEmpty() && holes.isNotEmpty() },
            "$uncounted Schnittmerkmale ohne Maße — nicht in den Hüben."
                .takeIf { uncounted > 0 },
            "Schnittlänge fehlt — Außenkontur nicht in den Hüben."
                .takeIf { cutLen <= 0 },
        )
        return Plan(
            hitsPerPart = single + nibble,
            singleHits = single,
            nibbleHits = nibble,
            toolsUsed = toolsUsed.toList(),
            lines = listOf(
                "${single + nibble} Hübe je Teil ($single Einzelhübe, $nibble Nibbelhübe, Teilung ${TubeProfile.mm(pitch)} mm)",
                "Werkzeuge: ${toolsUsed.joinToString(", ").ifBlank { "—" }}",
                "Außenkontur ${TubeProfile.mm(outer)} mm genibbelt",
            ),
            reviewNote = reviewParts.joinToString(" "),
        )
    }

    /** Rates that must be entered before punching can be priced. */
    fun missingRates(rules: PricingRules): List<String> =
        if (enteredCents(rules.punchHourCents) != null) emptyList() else listOf("Stanz-Stundensatz fehlt")

    /**
     * Turns the sheet times into punch times:
     *  - run: hits per part at the configured hit rate, plus one tool change
     *    per used tool and part;
     *  - setup: the sheet setup without the laser setup, plus punch setup and
     *    2 min per distinct tool.
     * Binding only when the sheet times are binding, a machine was found and
     * the plan has no review note.
     */
    fun times(
        draft: QuoteDraft,
        machines: List<MachineProfile>,
        rules: PricingRules,
        sheet: JobTimes,
    ): JobTimes {
        val plan = plan(draft, rules)
        val (machine, why) = pick(draft, machines)
        // A missing or unreadable quantity counts as one part.
        val qty = (QuotePipeline.parsePieceCount(draft.quantity) ?: 1).coerceAtLeast(1)
        val limit = ShopMoney.parseNumber(rules.punchHitsPerMin, 300.0).coerceAtLeast(1.0)
        val changeSec = ShopMoney.parseNumber(rules.punchToolChangeSec, 15.0)
        // Tool changes are charged per part. Example: 50 hits × 10 parts / 300 per min = 1.67 min,
        // plus 2 tools × 15 s × 10 = 5 min, so 6.67 min.
        val run = plan.hitsPerPart * qty / limit + plan.toolsUsed.size * changeSec / 60.0 * qty
        val setup = ShopMoney.parseNumber(rules.punchSetupMin, 15.0) + plan.toolsUsed.size * 2.0
        // Laser setup is removed only when the sheet times included laser cutting. The result is
        // clamped so setup never drops below 0 before the punch setup is added.
        val laserSetup = if (sheet.laserLabel.isNotBlank() || sheet.cutMin > 0)
            ShopMoney.parseNumber(rules.laserSetupMin, 8.0) else 0.0
        val note = listOf(sheet.reviewNote, why, plan.reviewNote)
            .filter { it.isNotBlank() }.joinToString(" ")
        return sheet.copy(
            cutMin = run,
            setupMin = (sheet.setupMin - laserSetup).coerceAtLeast(0.0) + setup,
            laserLabel = machine?.let { "${it.maker} ${it.model}" } ?: "",
            binding = sheet.binding && machine != null && plan.reviewNote.isBlank(),
            reviewNote = note,
        )
    }

    /** One shape tool; oblong = long slot, otherwise rectangle (lengthMm x widthMm). */
    data class ShapeTool(val oblong: Boolean, val lengthMm: Double, val widthMm: Double) {
        val label: String get() = (if (oblong) "Langloch" else "Rechteck") +
            " ${TubeProfile.mm(lengthMm)}×${TubeProfile.mm(widthMm)}"

        /** Feature sides a and b (any order) match this tool within 0.05 mm. */
        fun fits(a: Double, b: Double): Boolean =
            abs(maxOf(a, b) - lengthMm) <= 0.05 && abs(minOf(a, b) - widthMm) <= 0.05
    }
}
