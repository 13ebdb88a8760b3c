package com.selnotra.app.domain

import kotlin.math.abs
import kotlin.math.round

object BendSolidBuilder {

    private fun labeledCad(
        body: BendSolid,
        draft: QuoteDraft,
        sequence: List<BendSequenceStep> = emptyList(),
        operations: Int = sequence.size
    ): BendSolid {
        val patches = sheetFlanges(body.faces)
        // When the mesh already carries its openings as feature edges, don't place stock holes
        // and slots on top of them.
        val meshHasOpenings = body.featureEdges.isNotEmpty()
        val reconHoles = if (meshHasOpenings) emptyList() else placedHolesOnCad(body, draft, patches)
        val reconSlots = if (meshHasOpenings) emptyList() else placedSlotsOnCad(body, draft, patches)
        val labels: List<BendLabel> = emptyList()
        val holes = reconHoles.map { BendHole(it.center, it.normal, it.radius, it.diameterMm) }
        // Keep the body's own bend lines; only when the part has bends but none were recovered,
        // derive them from the placed flanges.
        val explicitLines = body.bendLines
        val partHasBends = draft.detectedBendLines > 0 ||
            BendRecords.stored(draft).isNotEmpty() || sequence.isNotEmpty()
        // A resolved body keeps its own lines even when that list is empty.
        val line = when {
            body.foldAxesResolved -> explicitLines
            !partHasBends -> emptyList()
            explicitLines.isNotEmpty() -> explicitLines
            else -> bendLinesFor(patches, body.faces, sequence)
        }
        // Only a partial run has an active bend. With 4 steps, operations = 2 gives
        // sequence[1].bendNumber, while operations = 4 or 0 gives null.
        val active = if (operations in 1 until sequence.size) {
            sequence[operations - 1].bendNumber
        } else null
        // With no flanges, faces keep whatever patch tags they already carry.
        if (patches.isEmpty()) return body.copy(
            operation = operations,
            operationCount = sequence.size,
            activeBend = active,
            labels = labels,
            holes = holes,
            slots = reconSlots,
            bendLines = line
        )
        // Tag each face with the flange patch nearest its centroid.
        val relabeled = body.faces.map { face -> face.copy(patch = nearestPatch(patches, face.centroid())) }
        return body.copy(
            faces = relabeled,
            operation = operations,
            operationCount = sequence.size,
            activeBend = active,
            labels = labels,
            holes = holes,
            slots = reconSlots,
            bendLines = line
        )
    }

    private fun bendLinesFor(
        patches: List<SheetFlange>,
        faces: List<BendFace>,
        sequence: List<BendSequenceStep>
    ): List<BendLine3D> {
        if (patches.size < 2) return emptyList()
        // Cutout and tooling faces are left out so they don't stretch the line's extent.
        val partFaces = faces.filterNot { it.cutout || it.tooling }
        val verts = partFaces.flatMap { it.verts }
        if (verts.isEmpty()) return emptyList()
        val z0 = verts.minOf { it.z }
        val z1 = verts.maxOf { it.z }
        return patches.zipWithNext().mapIndexedNotNull { index, (a, b) ->
            val alignment = a.normal.dot(b.normal).coerceIn(-1.0, 1.0)
            // A dot product above 0.92 means the normals are less than about 23° apart, so the
            // pair counts as one plane and gets no line.
            if (alignment > 0.92) return@mapIndexedNotNull null
            // Numbering follows the pair index, so a skipped coplanar pair leaves a gap in bend
            // numbers.
            val bendNumber = index + 1
            // Label the line with the operation that makes this bend, or with the bend number when
            // the sequence has no step for it.
            val operation = sequence.firstOrNull { it.bendNumber == bendNumber }?.operation ?: bendNumber
            val na = a.normal.normalized(); val nb = b.normal.normalized()
            val dir = na.cross(nb)
            val mid = Vec3((a.centroid.x + b.centroid.x) / 2, (a.centroid.y + b.centroid.y) / 2, (a.centroid.z + b.centroid.z) / 2)
            // Nearly parallel normals give no usable axis: fall back to a line along the part at the
            // midpoint between the two flange centroids.
            if (dir.length() < 0.08) return@mapIndexedNotNull bendLinesForAlongPart(mid, z0, z1, bendNumber, operation)
            // The bend axis is where the two flange planes intersect; trust it only if it passes
            // within the longer flange length (at least 30 mm) of the midpoint.
            val u = dir.normalized()
            // The point on both flange planes nearest the origin, from the standard plane-plane
            // intersection with d = n·centroid for each plane, divided by |dir|².
            val loc = (nb.cross(dir) * na.dot(a.centroid) + dir.cross(na) * nb.dot(b.centroid)) * (1.0 / dir.dot(dir))
            val rel = loc - mid
            val along = rel.dot(u)
            val lateral = (rel - u * along).length()
            val lineMax = maxOf(a.lengthMm, b.lengthMm, 30.0)
            if (lateral > lineMax) return@mapIndexedNotNull bendLinesForAlongPart(mid, z0, z1, bendNumber, operation)
            // An axis with a real Z component spans the part's Z extent; otherwise the line spans
            // the projection of all part vertices onto the axis.
            if (abs(u.z) > 0.45) {
                // Because |u.z| > 0.45, this division is never by a near-zero value.
                val t0 = (z0 - loc.z) / u.z
                val t1 = (z1 - loc.z) / u.z
                BendLine3D(loc + u * t0, loc + u * t1, bendNumber, operation)
            } else {
                val ts = verts.map { (it - loc).dot(u) }
                BendLine3D(loc + u * ts.min(), loc + u * ts.max(), bendNumber, operation)
            }
        }
    }

    /**
     * Lengths of the mesh's sheet flanges in order, rounded to 0.1 mm. Empty when the mesh has
     * fewer than three faces or fewer than two flanges.
     */
    fun alignedFlangeLengths(mesh: List<GeometryMeshFace>, draft: QuoteDraft): List<Double> {
        if (mesh.size < 3) return emptyList()
        val body = fromMesh(mesh)
        val patches = sheetFlanges(body.faces)
        if (patches.size < 2) return emptyList()
        // For example, 42.36 becomes 423.6, rounds to 424.0, and ends as 42.4.
        return patches.map { round(it.lengthMm * 10.0) / 10.0 }
    }

    /**
     * Per-bend direction, `+` or `-`, from the sign of the XY cross product of consecutive flange
     * normals. Entry `i` is the direction of the bend between flanges `i` and `i+1`.
     */
    fun alignedBendDirections(mesh: List<GeometryMeshFace>): List<String> {
        if (mesh.size < 3) return emptyList()
        val body = fromMesh(mesh)
        val patches = sheetFlanges(body.faces)
        if (patches.size < 2) return emptyList()
        return patches.zipWithNext().map { (a, b) ->
            val cross = a.normal.x * b.normal.y - a.normal.y * b.normal.x
            // Exactly parallel XY normals count as "+".
            if (cross >= 0.0) "+" else "-"
        }
    }

    /**
     * Whether the draft agrees with the CAD mesh: the same flange lengths within 0.25 mm, the same
     * bend directions when the draft lists one per bend, and every bend angle within 0.2° of 90°.
     */
    fun draftMatchesCad(draft: QuoteDraft, mesh: List<GeometryMeshFace>): Boolean {
        val cad = alignedFlangeLengths(mesh, draft)
        if (cad.size < 2) return false
        // Comma decimals are accepted, so "12,5; 30" gives [12.5, 30.0]. Unparsable or
        // non-positive entries are dropped, which then fails the count check.
        val tapped = draft.flangeChainMm.split(';')
            .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull()?.takeIf { mm -> mm > 0.0 } }
        if (tapped.size != cad.size) return false
        if (tapped.indices.any { abs(tapped[it] - cad[it]) > 0.25 }) return false
        // Directions are compared only when the draft gives one for every CAD bend.
        val tappedDirs = alignedBendDirections(mesh)
        val claimedDirs = draft.bendDirections.split(';').map { it.trim() }.filter { it == "+" || it == "-" }
        // When the counts differ, directions are not compared at all.
        if (tappedDirs.size == claimedDirs.size && claimedDirs.indices.any { claimedDirs[it] != tappedDirs[it] }) return false
        return BendAngles.list(draft, cad.size - 1).all { abs(it - 90.0) <= 0.2 }
    }

}
