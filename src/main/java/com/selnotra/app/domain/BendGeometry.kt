/*
 * Matches each recognized bend axis to at most one flat-pattern fold row, and builds
 * order-independent text signatures that serve as logical bend ids. bind tries twelve coordinate
 * frames: six axis orderings, each with the third axis kept or mirrored. It keeps a pairing only
 * when reference and fold choose each other uniquely, then picks the frame with the most pairs and
 * the least total distance. assignIdentities turns signatures into ids and clears duplicates;
 * coupleFlat links flat lines to those ids through coreBendId, and the flat label functions read
 * the resulting status.
 */
package com.selnotra.app.domain

import kotlin.math.abs
import kotlin.math.max

/**
 * Binds recognized bend axes to flat-pattern fold rows and couples flat lines to
 * logical bend ids. Ambiguous or impossible evidence becomes UNMAPPED/REVIEW and
 * is never promoted to MAPPED.
 */
object BendGeometry {
    const val MAPPED = "MAPPED"
    const val UNMAPPED = "UNMAPPED"
    const val HIGH = "HIGH"
    const val LOW = "LOW"
    const val AMBIGUOUS = "IDENTITY_AMBIGUOUS"
    const val REVIEW = "REVIEW"

    /**
     * Threshold on the absolute cosine between two unit directions, so opposite directions count
     * as parallel; 0.985 admits angles up to roughly 10 degrees.
     */
    private const val PARALLEL = 0.985
    /**
     * All six orderings of the three axes; bind tries each ordering with both signs of the third
     * component.
     */
    private val permutations = listOf(
        intArrayOf(0, 1, 2), intArrayOf(0, 2, 1), intArrayOf(1, 0, 2),
        intArrayOf(1, 2, 0), intArrayOf(2, 0, 1), intArrayOf(2, 1, 0),
    )

    /**
     * Records whose manufacturingClass is NOT_A_BEND are dropped, so they never reach fold
     * matching or the feature-missing check.
     */
    fun references(draft: QuoteDraft): List<BendGeometryReference> =
        BendRecords.stored(draft)
            .filter { it.manufacturingClass != "NOT_A_BEND" }
            .map(::unbound)

    fun bind(draft: QuoteDraft, foldRows: List<List<Double>>): List<BendGeometryReference> {
        val references = references(draft)
        // A row needs at least six numbers: origin x, y, z, then direction x, y, z; an optional
        // seventh is the fold length. Short rows are skipped, but the kept rows retain their
        // original list index.
        val folds = foldRows.mapIndexedNotNull { index, row ->
            if (row.size < 6) null else FoldRow(index, row)
        }
        // withIndex comes before the filter, so each pairing's refIndex points into the full
        // references list and can be mapped back at the end.
        val bindable = references.withIndex().filter { axisKnown(it.value) }
        if (bindable.isEmpty() || folds.isEmpty())
            return references.map { reference -> reference.copy(foldIndex = -1, confidence = UNMAPPED, status = UNMAPPED) }

        // Each of the 6 × 2 frames yields an assignment, or null when nothing pairs in that frame.
        val candidates = permutations.flatMap { permutation ->
            listOf(1.0, -1.0).mapNotNull { depthSign -> assignment(bindable, folds, permutation, depthSign) }
        }
        // The ordering ranks more pairs higher, and on a tie ranks a smaller summed distance
        // higher. For example, two frames with 3 pairs and errors 0.9 and 1.2 select the 0.9
        // frame. On exact ties the first candidate found wins, so permutation order, then +1
        // before -1, decides.
        val selected = candidates.maxWithOrNull(compareBy<Assignment> { it.pairs.size }.thenByDescending { it.error })
            ?: return references.map { reference -> reference.copy(foldIndex = -1, confidence = UNMAPPED, status = UNMAPPED) }
        val byReference = selected.pairs.associateBy { it.refIndex }
        return references.mapIndexed { index, reference ->
            val pairing = byReference[index]
            // References that are unpaired in the winning frame, including those without a usable
            // axis, are reset to foldIndex -1.
            if (pairing == null) reference.copy(foldIndex = -1, confidence = UNMAPPED, status = UNMAPPED)
            else reference.copy(foldIndex = pairing.foldIndex, confidence = pairing.confidence, status = MAPPED)
        }
    }

    /** Deterministic relational signature of a single bend. */
    fun signature(bend: DetectedBend): String? = relationalSignature(bend, listOf(bend), 0)

    /**
     * The signature is "BG2~length" followed by one "gap~alignment~length" entry per other bend
     * with a known axis. The entries are sorted, so reordering the context does not change the
     * result. It returns null when this bend's own axis is unknown.
     */
    private fun relationalSignature(bend: DetectedBend, context: List<DetectedBend>, index: Int): String? {
        if (!axisKnown(bend)) return null
        val directionRef = unit(doubleArrayOf(bend.axisDirX, bend.axisDirY, bend.axisDirZ)) ?: return null
        val origin = doubleArrayOf(bend.axisOriginX, bend.axisOriginY, bend.axisOriginZ)
        val others = context.mapIndexedNotNull { otherIndex, other ->
            if (otherIndex == index || !axisKnown(other)) return@mapIndexedNotNull null
            val otherDirection = unit(doubleArrayOf(other.axisDirX, other.axisDirY, other.axisDirZ)) ?: return@mapIndexedNotNull null
            val otherOrigin = doubleArrayOf(other.axisOriginX, other.axisOriginY, other.axisOriginZ)
            // Gap is rounded to 3 decimals and |cos| to 6, so tiny numeric noise does not split
            // otherwise equal signatures.
            listOf(
                identityText(lineGap(origin, directionRef, otherOrigin, otherDirection), MM_DECIMALS),
                identityText(abs(dot(directionRef, otherDirection)).coerceIn(0.0, 1.0), ALIGN_DECIMALS),
                lengthText(other.lengthMm),
            ).joinToString("~")
        }.sorted()
        return (listOf(SIG_VERSION, lengthText(bend.lengthMm)) + others).joinToString("~")
    }

    /** A signature is set only when it is unique in this bend set. */
    fun assignIdentities(bends: List<DetectedBend>): List<DetectedBend> {
        // With a single-bend context, as in signature, only the version and length remain, so two
        // bends of equal length would collide.
        val signatures = bends.mapIndexed { index, bend -> relationalSignature(bend, bends, index) }
        val counts = signatures.filterNotNull().groupingBy { it }.eachCount()
        return bends.zip(signatures).map { (bend, signature) ->
            if (signature == null) bend
            else if (counts.getOrDefault(signature, 0) != 1) {
                // A signature shared by two or more bends is unusable: the id is cleared and the
                // ambiguity note is added once. A null signature leaves the bend unchanged,
                // including any earlier id.
                bend.copy(logicalBendId = "", provenanceEvidence = note(bend.provenanceEvidence, AMBIGUOUS))
            } else bend.copy(logicalBendId = signature)
        }
    }

    /**
     * Couple each flat line to its domain id. Display remains separate (`B<n>`);
     * selection uses [FlatBendLine.featureId].
     */
    fun coupleFlat(bends: List<DetectedBend>, lines: List<FlatBendLine>): List<FlatBendLine> {
        // Bends and lines are grouped by coreBendId; negative ids mean no core link and are
        // excluded from both groupings.
        val logicalByCore = bends.filter { it.coreBendId >= 0 }.groupBy { it.coreBendId }
        val bridgeCount = lines.filter { it.coreBendId >= 0 }.groupingBy { it.coreBendId }.eachCount()
        return lines.map { line ->
            if (line.coreBendId < 0) line.copy(featureId = "", status = UNMAPPED)
            else {
                val candidates = logicalByCore[line.coreBendId].orEmpty()
                val id = candidates.singleOrNull()?.logicalBendId.orEmpty()
                val unique = id.isNotBlank() && bends.count { it.logicalBendId == id } == 1
                // Mapping needs all three to hold: exactly one bend for this core id, exactly one
                // line carrying it, and a non-blank id that no other bend shares. Anything else
                // becomes REVIEW rather than a guess.
                if (candidates.size != 1 || bridgeCount[line.coreBendId] != 1 || !unique)
                    line.copy(featureId = "", status = REVIEW)
                else line.copy(featureId = id, status = MAPPED)
            }
        }
    }

    /**
     * MAPPED lines show "B<number>" of the feature with the same id. A missing or duplicated
     * feature id yields REVIEW, and MAPPED with a blank featureId falls through to UNMAPPED.
     */
    fun flatMark(line: FlatBendLine, features: List<BendProcess.BendFeature>): String =
        if (line.status == MAPPED && line.featureId.isNotBlank()) {
            val feature = features.singleOrNull { it.id == line.featureId }
                ?: return REVIEW
            "B${feature.number}"
        } else if (line.status == REVIEW) {
            REVIEW
        } else {
            UNMAPPED
        }

    /** Empty unless [flatMark] names a bend. */
    fun flatSelectionId(line: FlatBendLine, features: List<BendProcess.BendFeature>): String =
        if (flatMark(line, features).startsWith("B")) line.featureId else ""

    /**
     * REVIEW on any line outranks everything else. MAPPED is reported only when every line is
     * MAPPED with an id, so a mix of MAPPED and UNMAPPED lines reports UNMAPPED.
     */
    fun flatCoupling(draft: QuoteDraft, lines: List<FlatBendLine> = emptyList()): String =
        when {
            // An empty line list is reported differently depending on whether the draft has any
            // bend references at all.
            lines.isEmpty() && featuresMissing(draft) -> "Keine BendFeature-IDs"
            lines.isEmpty() -> "Abwicklung UNMAPPED"
            lines.any { it.status == REVIEW } -> "Abwicklung REVIEW"
            lines.isNotEmpty() && lines.all { it.status == MAPPED && it.featureId.isNotBlank() } -> "Abwicklung MAPPED"
            else -> "Abwicklung UNMAPPED"
        }

    private fun featuresMissing(draft: QuoteDraft): Boolean =
        references(draft).isEmpty()

    private data class FoldRow(val index: Int, val row: List<Double>)
    /**
     * refIndex indexes the full reference list from bind; distance is origin-to-origin in the
     * frame that produced it.
     */
    private data class Pairing(
        val featureId: String,
        val foldIndex: Int,
        val distance: Double,
        val confidence: String,
        val refIndex: Int,
    )
    private data class Assignment(val pairs: List<Pairing>, val error: Double)

    private fun assignment(
        bends: List<IndexedValue<BendGeometryReference>>,
        folds: List<FoldRow>,
        permutation: IntArray,
        depthSign: Double,
    ): Assignment? {
        // Pairs are collected per reference; references that are ambiguous or unmatched are
        // skipped with continue rather than failing the whole frame.
        val pairs = mutableListOf<Pairing>()
        val referenceList = bends.map { it.value }
        for ((referenceIndex, reference) in bends) {
            // Reference origin and direction are moved into the candidate frame; fold rows are
            // compared as they are.
            val point = permuteSigned(depthSign, reference.originX, reference.originY, reference.originZ, permutation)
            val direction = unit(permuteSigned(depthSign, reference.dirX, reference.dirY, reference.dirZ, permutation)) ?: continue
            val candidates = folds.mapNotNull { line ->
                val candidatePoint = doubleArrayOf(line.row[0], line.row[1], line.row[2])
                val candidateDirection = unit(doubleArrayOf(line.row[3], line.row[4], line.row[5])) ?: return@mapNotNull null
                val distance = distance(point, candidatePoint)
                val directional = abs(dot(direction, candidateDirection)) >= PARALLEL
                val candidateLength = line.row.getOrElse(6) { 0.0 }
                val lengthOk = lengthFits(reference.lengthMm, candidateLength)
                // A fold qualifies only when it is parallel, has a compatible length and its
                // origin lies within MATCH_MM.
                if (!directional || !lengthOk || distance > MATCH_MM) return@mapNotNull null
                line to distance
            }
            // Zero or several qualifying folds leave this reference unpaired.
            if (candidates.size != 1) continue
            val (line, distance) = candidates.single()
            // Reverse check: counts every bindable reference, this one included, that would also
            // accept the chosen fold. Any count other than exactly one means the fold itself is
            // ambiguous.
            val referenceCount = referenceList.count { other ->
                val otherDirection = unit(permuteSigned(depthSign, other.dirX, other.dirY, other.dirZ, permutation))
                val otherPoint = permuteSigned(depthSign, other.originX, other.originY, other.originZ, permutation)
                val candidateDirection = unit(doubleArrayOf(line.row[3], line.row[4], line.row[5])) ?: return@count false
                val candidatePoint = doubleArrayOf(line.row[0], line.row[1], line.row[2])
                val candidateLength = line.row.getOrElse(6) { 0.0 }
                otherDirection != null && abs(dot(otherDirection, candidateDirection)) >= PARALLEL && lengthFits(other.lengthMm, candidateLength) && distance(otherPoint, candidatePoint) <= MATCH_MM
            }
            if (referenceCount != 1) continue
            // HIGH needs an origin distance of at most 0.5 (a third of 1.5); 0.5 to 1.5 gives LOW.
            val confidence = if (distance <= MATCH_MM / 3.0) HIGH else LOW
            pairs += Pairing(reference.featureId, line.index, distance, confidence, referenceIndex)
        }
        if (pairs.isEmpty()) return null
        // A frame that reuses a fold for two references is rejected as a whole.
        if (pairs.map { it.foldIndex }.distinct().size != pairs.size) return null
        return Assignment(pairs, pairs.sumOf { it.distance })
    }

    /**
     * Status and confidence both start as AXIS when the axis is usable, else UNMAPPED; foldIndex
     * -1 marks the reference as not bound. Blank flange names are dropped from the face list.
     */
    private fun unbound(bend: DetectedBend): BendGeometryReference {
        val axis = axisKnown(bend)
        val faces = listOf(bend.flangeA, bend.flangeB).filter { it.isNotBlank() }
        val status = if (axis) "AXIS" else UNMAPPED
        return BendGeometryReference(bend.logicalBendId, bend.number, bend.axisOriginX, bend.axisOriginY, bend.axisOriginZ, bend.axisDirX, bend.axisDirY, bend.axisDirZ, bend.lengthMm, bend.sourceFaceIds, faces, -1, status, status)
    }

    private fun axisKnown(reference: BendGeometryReference): Boolean {
        val values = listOf(reference.originX, reference.originY, reference.originZ, reference.dirX, reference.dirY, reference.dirZ)
        // The direction needs no unit length, only a magnitude above 0.5; unit normalizes it
        // later.
        return values.all { it.isFinite() } && kotlin.math.sqrt(reference.dirX * reference.dirX + reference.dirY * reference.dirY + reference.dirZ * reference.dirZ) > 0.5
    }

    private fun axisKnown(bend: DetectedBend): Boolean {
        val values = listOf(bend.axisOriginX, bend.axisOriginY, bend.axisOriginZ, bend.axisDirX, bend.axisDirY, bend.axisDirZ)
        return values.all { it.isFinite() } && kotlin.math.sqrt(bend.axisDirX * bend.axisDirX + bend.axisDirY * bend.axisDirY + bend.axisDirZ * bend.axisDirZ) > 0.5
    }

    private fun permute(x: Double, y: Double, z: Double, permutation: IntArray): DoubleArray {
        val source = doubleArrayOf(x, y, z)
        return doubleArrayOf(source[permutation[0]], source[permutation[1]], source[permutation[2]])
    }

    private fun permuteSigned(
        depthSign: Double,
        x: Double,
        y: Double,
        z: Double,
        permutation: IntArray,
    ): DoubleArray {
        val permuted = permute(x, y, z, permutation)
        // Only the third component is mirrored, after the reordering, e.g. (1, 2, 3) with ordering
        // (2, 0, 1) and sign -1 gives (3, 1, -2).
        permuted[2] *= depthSign
        return permuted
    }

    private fun unit(v: DoubleArray): DoubleArray? {
        val length = kotlin.math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
        // Vectors shorter than 0.5 are treated as missing, not normalized, so near-zero directions
        // cannot produce noisy unit vectors.
        if (length < 0.5) return null
        return doubleArrayOf(v[0] / length, v[1] / length, v[2] / length)
    }

    private fun dot(a: DoubleArray, b: DoubleArray): Double = a[0] * b[0] + a[1] * b[1] + a[2] * b[2]

    // Unknown or near-zero lengths never reject a match.
    private fun lengthFits(bendLength: Double, foldLength: Double): Boolean =
        !bendLength.isFinite() || bendLength <= 1.0 || foldLength <= 1.0 ||
            abs(foldLength - bendLength) <= max(2.0, bendLength * 0.15)

    private fun distance(a: DoubleArray, b: DoubleArray): Double {
        val x = a[0] - b[0]; val y = a[1] - b[1]; val z = a[2] - b[2]
        return kotlin.math.sqrt(x * x + y * y + z * z)
    }

    private fun lineGap(o1: DoubleArray, d1: DoubleArray, o2: DoubleArray, d2: DoubleArray): Double {
        val cross = cross(d1, d2)
        val crossLength = norm(cross)
        val delta = doubleArrayOf(o2[0] - o1[0], o2[1] - o1[1], o2[2] - o1[2])
        // Non-parallel lines use |delta · (d1 × d2)| / |d1 × d2|. For example, the x-axis through
        // the origin and a y-parallel line through (0, 0, 5) are 5 apart.
        if (crossLength < 1e-8) {
            // Parallel lines: distance of the second origin from the first line.
            val directionLength = norm(d1)
            // A zero first direction has no line to measure against, so the gap is reported as 0.
            if (directionLength < 1e-8) return 0.0
            return norm(cross(delta, d1)) / directionLength
        }
        return abs(dot(delta, cross)) / crossLength
    }

    private fun cross(a: DoubleArray, b: DoubleArray): DoubleArray =
        doubleArrayOf(a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0])

    private fun norm(a: DoubleArray): Double = kotlin.math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2])

    /** Stable one-fixed-format text from integer-rounded decimal output. Negative zero is normalized. */
    private fun identityText(value: Double, decimals: Int): String {
        if (!value.isFinite()) return "nan"
        var scale = 1L
        repeat(decimals) { scale *= 10L }
        // Math.rint rounds half to even, e.g. 1.2345 at 3 decimals becomes 1234 and then "1.234".
        // Converting to Long turns -0.0004 into 0, so it prints "0.000" with no minus sign.
        val rounded = Math.rint(value * scale).toLong()
        val sign = if (rounded < 0) "-" else ""
        val absolute = abs(rounded)
        val whole = absolute / scale
        val fraction = (absolute % scale).toString().padStart(decimals, '0')
        return "$sign$whole.$fraction"
    }

    private fun lengthText(length: Double): String =
        if (length.isFinite() && length > 0.0) identityText(length, MM_DECIMALS) else "L?"

    private fun note(existing: String, token: String): String =
        if (existing.contains(token)) existing else listOf(existing, token).filter { it.isNotBlank() }.joinToString(" · ")

    private const val MM_DECIMALS = 3
    private const val ALIGN_DECIMALS = 6
    private const val SIG_VERSION = "BG2"
    /**
     * Maximum origin distance for a fold match, in the same units as the coordinates; a third of
     * it is the HIGH confidence limit.
     */
    const val MATCH_MM = 1.5
}
