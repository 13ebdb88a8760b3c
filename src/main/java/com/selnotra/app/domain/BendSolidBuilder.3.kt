package com.selnotra.app.domain

import kotlin.math.abs
import kotlin.math.hypot

// Turns mesh faces and fold lines into a bent solid: arc-length lookup along a centerline,
// extraction of feature edges, and the mesh-to-solid conversion.
object BendSolidBuilder {

    /**
     * Returns the arc length, measured from the first point, to the point on the centerline
     * closest to (x, y). With fewer than two points, x itself is returned. Example: for
     * (0,0),(3,4),(3,10) and the point (3,6), the result is 5 + 2 = 7.
     */
    private fun arcLengthAt(centerline: List<Pair<Double, Double>>, x: Double, y: Double): Double {
        if (centerline.size < 2) return x
        var length = 0.0
        var best = 0.0
        var bestD = Double.POSITIVE_INFINITY
        for (i in 0 until centerline.lastIndex) {
            val a = centerline[i]
            val b = centerline[i + 1]
            val dx = b.first - a.first
            val dy = b.second - a.second
            // The floor stops repeated points from dividing by zero below.
            val seg = hypot(dx, dy).coerceAtLeast(1e-9)
            // Clamping keeps the projection on the segment itself rather than on its extended
            // line.
            val t = (((x - a.first) * dx + (y - a.second) * dy) / (seg * seg)).coerceIn(0.0, 1.0)
            val px = a.first + t * dx
            val py = a.second + t * dy
            val d = hypot(x - px, y - py)
            // Strict < means a tie keeps the earlier segment.
            if (d < bestD) { bestD = d; best = length + t * seg }
            length += seg
        }
        return best
    }

    // Boundary edges (used by a single face) and creases between faces whose normals diverge.
    private fun featureEdges(faces: List<BendFace>): List<BendLine3D> {
        // Meshes outside 24..60000 faces, or with any non-triangle face, get no feature edges.
        if (faces.size < 24 || faces.size > 60000) return emptyList()
        if (faces.any { it.verts.size != 3 }) return emptyList()

        class Shared(val a: Vec3, val b: Vec3, val normal: Vec3) {
            var count = 1
            var crease = false
        }

        val map = LinkedHashMap<Pair<Long, Long>, Shared>()
        for (face in faces) {
            val v = face.verts
            val n = face.normal()
            for (i in v.indices) {
                val start = v[i]
                val end = v[(i + 1) % v.size]
                val ka = featureEdgesKey(start)
                val kb = featureEdgesKey(end)
                // Ordering the key makes an edge match across both windings, so neighbouring faces
                // share one entry.
                val key = if (ka <= kb) (ka to kb) else (kb to ka)
                val shared = map[key]
                if (shared == null) {
                    map[key] = Shared(start, end, n)
                } else {
                    shared.count++
                    if (abs(shared.normal.dot(n)) < 0.9) shared.crease = true
                }
            }
        }
        // LinkedHashMap keeps the output in face order.
        return map.values
            .filter { it.count == 1 || it.crease }
            .map { BendLine3D(it.a, it.b, 0) }
    }

    fun fromMesh(
        mesh: List<GeometryMeshFace>,
        foldLines: List<List<Double>>,
        bound: List<BendGeometryReference>,
    ): BendSolid {
        val triangles = mesh.mapNotNull { tri ->
            val n = minOf(tri.x.size, tri.y.size, tri.z.size)
            // A face is dropped if any of its coordinate arrays has fewer than 3 values. Extra
            // values past the shortest array are ignored.
            if (n < 3) return@mapNotNull null
            (0 until n).map { i -> Vec3(tri.x[i], tri.y[i], tri.z[i]) } to tri.colorArgb
        }
        val raw = triangles.flatMap { it.first }
        if (raw.isEmpty()) {
            return BendSolid(
                emptyList(), emptyList(), 0, 0, null, "",
                0.0, 0.0, 0.0, convex = true,
            )
        }
        val minX = raw.minOf { it.x }; val minY = raw.minOf { it.y }; val minZ = raw.minOf { it.z }
        val maxX = raw.maxOf { it.x }; val maxY = raw.maxOf { it.y }; val maxZ = raw.maxOf { it.z }
        val min = Vec3(minX, minY, minZ)
        val max = Vec3(maxX, maxY, maxZ)
        val spans = listOf(max.x - min.x, max.y - min.y, max.z - min.z)
        val orderedAxes = when {
            // An oriented first face fixes the axes. Otherwise the longest span becomes iz and the
            // shortest becomes iy.
            mesh.firstOrNull()?.oriented == true -> listOf(2, 0, 1)
            else -> listOf(0, 1, 2).sortedByDescending { spans[it] }
        }
        val iz = orderedAxes[0]; val ix = orderedAxes[1]; val iy = orderedAxes[2]
        val mid = Vec3(
            (min.x + max.x) / 2.0,
            (min.y + max.y) / 2.0,
            (min.z + max.z) / 2.0,
        )
        // Even permutations of the axes keep handedness; odd ones mirror it.
        val handed = listOf(listOf(0, 1, 2), listOf(1, 2, 0), listOf(2, 0, 1))
        val turn = if (handed.contains(listOf(ix, iy, iz))) 1.0 else -1.0

        val faces = triangles.map { (tri, color) ->
            val verts = tri.map { fromMeshMapped(mid, ix, iy, iz, turn, it) }
            BendFace(
                a = verts[0],
                b = verts[1],
                c = verts[minOf(2, verts.lastIndex)],
                d = verts[minOf(3, verts.lastIndex)],
                0,
                false,
                verts = verts,
                colorArgb = color,
            )
        }

        val height = spans[iy]
        val edges = featureEdges(faces)
        val verts = faces.flatMap { it.verts }
        // Negative foldIndex entries are ignored. With duplicate indexes, the last one wins.
        val refsByIndex = bound.filter { it.foldIndex >= 0 }.associateBy { it.foldIndex }

        val bendLines = foldLines.mapIndexedNotNull { idx, row ->
            val ref = refsByIndex[idx]
            // Once any reference is bound, folds without one are dropped.
            if (bound.isNotEmpty() && ref == null) return@mapIndexedNotNull null
            // Six or more values give position, direction and an optional extent. Three to five
            // give a position only. Fewer than three skip the row.
            val (posM2w, dirAndExtent) = when {
                row.size >= 6 -> {
                    val pA = fromMeshMapped(mid, ix, iy, iz, turn, Vec3(row[0], row[1], row[2]))
                    val dA = fromMeshMappedDirection(ix, iy, iz, turn, Vec3(row[3], row[4], row[5]))
                    val extAlong = row.getOrElse(6) { 0.0 }
                    pA to (dA to extAlong)
                }
                row.size >= 3 -> fromMeshMapped(mid, ix, iy, iz, turn, Vec3(row[0], row[1], row[2])) to
                    (Vec3(0.0, 0.0, 1.0) to 0.0)
                else -> return@mapIndexedNotNull null
            }
            val (dirM2w, extAlong) = dirAndExtent
            val (posness, end, gaps) = clipFoldToBody(posM2w, dirM2w, faces, extAlong)
            BendLine3D(posness, end, ref?.bendNumber ?: (idx + 1), idx + 1, ref?.featureId ?: "", gaps)
        }

        return BendSolid(
            faces = faces,
            verts = emptyList(),
            edgeA = 0,
            edgeB = 0,
            quad = null,
            axis = "",
            width = spans[ix],
            depth = 0.0,
            height = height,
            convex = true,
            bendLines = bendLines,
            featureEdges = edges,
            foldLinesAreHalfLength = foldLines.isNotEmpty(),
        )
    }
}
