package com.selnotra.app.domain

/**
 * Edits the flange chain of a draft: the `;`-separated straight lengths, the per-bend
 * `+`/`-` directions and the per-bend angles, keeping the bend count in step with the chain.
 */
object FlangeChainEditor {

    /** The chain to present: the stored lengths, or three blank fields when none are stored. */
    fun displayed(draft: QuoteDraft): List<String> =
        draft.flangeChainMm.split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { listOf("", "", "") }

    /** Apply a lengths edit: stores the chain, sizes directions and angles to one per bend,
     * keeps only valid stored signs, and sets the shortest positive straight as the flange
     * length and the first bend's angle as the bend angle. */
    fun apply(draft: QuoteDraft, lengths: List<String>): QuoteDraft {
        val nums = lengths.map { it.trim() }.filter { it.isNotEmpty() }
        // One bend sits between each pair of straights, so three lengths give two bends; zero or
        // one length gives none.
        val needed = (nums.size - 1).coerceAtLeast(0)
        val signs = draft.bendDirections.split(';').map { it.trim() }
        // Signs are split without dropping blanks, so each entry stays at its bend's position;
        // anything other than "+" or "-" becomes blank, and stored signs past the bend count are
        // dropped.
        val padded = List(needed) { i -> signs.getOrNull(i)?.takeIf { it == "+" || it == "-" } ?: "" }
        // A comma counts as a decimal point, and non-positive or unparsable lengths are ignored:
        // "120;40,5;-3" gives 40.5.
        val minFlange = nums.mapNotNull { it.replace(',', '.').toDoubleOrNull()?.takeIf { value -> value > 0 } }
            .minOrNull()
        val paddedAngles = List(needed) { BendAngles.at(draft, it).takeIf { a -> a > 0.0 } }
        return draft.copy(
            detectedBendLines = needed,
            flangeLengthMm = minFlange?.let { GeometryFormat.mm(it) } ?: draft.flangeLengthMm,
            flangeChainMm = nums.joinToString(";"),
            // No direction known for any bend is stored as an empty field.
            bendDirections = if (padded.all { it.isEmpty() }) "" else padded.joinToString(";"),
            bendAngleDeg = paddedAngles.firstNotNullOfOrNull { it }?.let { GeometryFormat.mm(it) } ?: draft.bendAngleDeg,
            bendAnglesDeg = paddedAngles.joinToString(";") { it?.let(GeometryFormat::mm).orEmpty() },
        )
    }

    /** Set one bend's stored sign (+ up / - down), growing the direction list to the chain's
     * bend count, or to the detected bend lines when there is no chain. */
    fun setDirection(draft: QuoteDraft, index: Int, up: Boolean): QuoteDraft {
        val chain = draft.flangeChainMm.split(';').map { it.trim() }.filter { it.isNotEmpty() }
        val needed = (chain.size - 1).coerceAtLeast(0)
        // Blanks are kept, so each sign stays at its bend's position.
        val dirs = draft.bendDirections.split(';').map { it.trim() }.toMutableList()
        // With no chain, the bend count comes from the detected bend lines, raised to index + 1 so
        // the chosen bend always has a slot.
        val nb = if (needed > 0) needed else draft.detectedBendLines.coerceAtLeast(index + 1)
        while (dirs.size < nb) dirs += ""
        // An index outside 0 until nb changes no sign but still resizes the list.
        if (index in 0 until nb) dirs[index] = if (up) "+" else "-"
        return draft.copy(detectedBendLines = nb, bendDirections = dirs.take(nb).joinToString(";"))
    }

    /** Add a straight at either end of the chain, with the bend joining it given by
     * `angleDeg` and `up`. Invalid length or angle input leaves the draft unchanged. */
    fun attach(
        draft: QuoteDraft, atStart: Boolean, lengthMm: String, angleDeg: String, up: Boolean,
    ): QuoteDraft {
        val newLen = lengthMm.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 } ?: return draft
        val newAngle = angleDeg.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it in 1.0..179.9 } ?: return draft
        val chain = draft.flangeChainMm.split(';').map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        // With no chain yet, the new straight becomes the whole chain, with no bend, so the given
        // angle and direction are not used.
        if (chain.isEmpty()) return apply(draft, listOf(GeometryFormat.mm(newLen)))
        val oldBends = (chain.size - 1).coerceAtLeast(0)
        val dirs = draft.bendDirections.split(';').map { it.trim() }.take(oldBends).toMutableList()
        // Blanks fill the list to one per existing bend, so a sign added at the start shifts the
        // others one place.
        while (dirs.size < oldBends) dirs += ""
        val angles = List(oldBends) { BendAngles.at(draft, it).takeIf { a -> a > 0.0 }?.let(GeometryFormat::mm) ?: "" }.toMutableList()
        val sign = if (up) "+" else "-"
        if (atStart) { chain.add(0, GeometryFormat.mm(newLen)); dirs.add(0, sign); angles.add(0, GeometryFormat.mm(newAngle)) }
        else { chain.add(GeometryFormat.mm(newLen)); dirs.add(sign); angles.add(GeometryFormat.mm(newAngle)) }
        val needed = (chain.size - 1).coerceAtLeast(0)
        val minFlange = chain.mapNotNull { it.replace(',', '.').toDoubleOrNull()?.takeIf { value -> value > 0 } }
            .minOrNull()
        return draft.copy(
            detectedBendLines = needed,
            flangeLengthMm = minFlange?.let { GeometryFormat.mm(it) } ?: draft.flangeLengthMm,
            flangeChainMm = chain.joinToString(";"),
            bendDirections = dirs.take(needed).joinToString(";"),
            bendAngleDeg = angles.firstOrNull { it.isNotEmpty() } ?: draft.bendAngleDeg,
            bendAnglesDeg = angles.take(needed).joinToString(";"),
        )
    }
}
