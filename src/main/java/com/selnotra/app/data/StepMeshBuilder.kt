/*
 * Reads STEP text with regular expressions into id-keyed maps of scaled points, vertices, colours,
 * style references, loops, edges, bounds and faces, then turns face boundaries into coloured
 * polygon mesh faces. Each face's chosen bounds lead to loops, and each loop becomes points either
 * straight from a POLY_LOOP or by stitching its oriented edges; emit then cleans the points and
 * drops tiny or flat loops. Colours reach faces by walking STYLED_ITEM reference chains down to a
 * COLOUR_RGB. Under three faces triggers a scan of all bounds and poly loops, and if still under
 * three, the whole result is replaced by triangles from tessellated coordinate lists.
 */
package com.selnotra.app.data

import com.selnotra.app.domain.CadAci
import com.selnotra.app.domain.GeometryMeshFace
import kotlin.math.abs
import kotlin.math.hypot

/** Parses B-Rep entities from STEP (ISO-10303-21) text into mesh faces. */
object StepMeshBuilder {
    /**
     * unitScale multiplies every coordinate as it is parsed, so the fixed distance thresholds
     * below (0.02, 0.04, 0.12) apply in scaled units. Output never exceeds 800 faces.
     */
    fun build(text: String, unitScale: Double): List<GeometryMeshFace> {
        val p = mutableMapOf<Int, V3>()
        Regex(
            """#(\d+)\s*=\s*CARTESIAN_POINT\s*\([^,]*,\s*\(([-+0-9.Ee]+),\s*([-+0-9.Ee]+),\s*([-+0-9.Ee]+)\)\)""",
            RegexOption.IGNORE_CASE,
        ).findAll(text).forEach { m ->
            val x = m.groupValues[2].toDoubleOrNull() ?: return@forEach
            val y = m.groupValues[3].toDoubleOrNull() ?: return@forEach
            val z = m.groupValues[4].toDoubleOrNull() ?: return@forEach
            // Inserts stop once 8000 points are stored, even for ids seen before; points past that
            // resolve to null, and the edges or loop entries that use them are dropped.
            if (p.size < 8000) p[m.groupValues[1].toInt()] = V3(x * unitScale, y * unitScale, z * unitScale)
        }
        val vp = mutableMapOf<Int, Int>()
        Regex("""#(\d+)\s*=\s*VERTEX_POINT\s*\([^,]*,\s*#(\d+)""", RegexOption.IGNORE_CASE)
            .findAll(text).forEach { if (vp.size < 8000) vp[it.groupValues[1].toInt()] = it.groupValues[2].toInt() }

        // Style graph: a STYLED_ITEM's first reference is followed through style entity refs to a COLOUR_RGB.
        val colourIds = mutableMapOf<Int, Int>()
        // Unparseable components become 0.0. resolveColour treats a stored value of 0 as no
        // colour, so a colour for which CadAci.argb returns 0 is never applied.
        Regex("""#(\d+)\s*=\s*COLOUR_RGB\s*\(\s*'[^']*'\s*,\s*([-+0-9.Ee]+)\s*,\s*([-+0-9.Ee]+)\s*,\s*([-+0-9.Ee]+)""",
            RegexOption.IGNORE_CASE).findAll(text).forEach { m ->
            val id = m.groupValues[1].toInt()
            fun c(v: String) = (v.toDoubleOrNull() ?: 0.0)
            colourIds[id] = CadAci.argb(c(m.groupValues[2]), c(m.groupValues[3]), c(m.groupValues[4]))
        }
        val styleRefs = mutableMapOf<Int, List<Int>>()
        val styledItems = mutableListOf<Pair<Int, Int>>()
        Regex("""#(\d+)\s*=\s*STYLED_ITEM\s*\(([^;]*)\)""", RegexOption.IGNORE_CASE).findAll(text).forEach { m ->
            val refs = hashRefs(m.groupValues[2], 16)
            // The first reference (among the first 16) is the style to resolve and the last is the
            // styled item; a STYLED_ITEM with a single reference styles nothing.
            if (refs.size >= 2) styledItems += refs[0] to refs.last()
            if (refs.isNotEmpty()) styleRefs[m.groupValues[1].toInt()] = refs
        }
        // Each style entity keeps its outgoing references so resolveColour can descend from an
        // assignment to the colour it finally names.
        Regex("""#(\d+)\s*=\s*(?:PRESENTATION_STYLE_ASSIGNMENT|PRESENTATION_STYLE_BY_CONTEXT|SURFACE_STYLE_USAGE|SURFACE_SIDE_STYLE|SURFACE_STYLE_FILL_AREA|FILL_AREA_STYLE|FILL_AREA_STYLE_COLOUR)\s*\(([^;]*)\)""",
            RegexOption.IGNORE_CASE).findAll(text).forEach { m ->
            val refs = hashRefs(m.groupValues[2], 16)
            if (refs.isNotEmpty()) styleRefs[m.groupValues[1].toInt()] = refs
        }
        // Depth-first search returning the first non-zero colour reached, trying references in
        // order; the depth limit of 12 ends cycles. For example, starting at a
        // PRESENTATION_STYLE_ASSIGNMENT, the walk passes SURFACE_STYLE_USAGE, SURFACE_SIDE_STYLE,
        // SURFACE_STYLE_FILL_AREA, FILL_AREA_STYLE and FILL_AREA_STYLE_COLOUR and finds the
        // COLOUR_RGB at depth 6.
        fun resolveColour(id: Int, depth: Int = 0): Int {
            if (depth > 12) return 0
            colourIds[id]?.let { if (it != 0) return it }
            for (ref in styleRefs[id] ?: emptyList()) {
                val value = resolveColour(ref, depth + 1)
                if (value != 0) return value
            }
            return 0
        }
        val itemColour = mutableMapOf<Int, Int>()
        styledItems.forEach { (style, item) ->
            val color = resolveColour(style)
            if (color != 0) itemColour[item] = color
        }

        val poly = mutableMapOf<Int, List<Int>>()
        // The list pattern stops at the first closing parenthesis, so only the loop's point list
        // is read, capped at 128 references and 1200 loops.
        Regex("""#(\d+)\s*=\s*POLY_LOOP\s*\([^,]*,\s*\(([^)]*)\)""", RegexOption.IGNORE_CASE)
            .findAll(text).forEach { m -> if (poly.size < 1200) {
                poly[m.groupValues[1].toInt()] = hashRefs(m.groupValues[2], 128)
            } }
        val edgeCurve = mutableMapOf<Int, Pair<Int, Int>>()
        Regex("""#(\d+)\s*=\s*EDGE_CURVE\s*\([^,]*,\s*#(\d+)\s*,\s*#(\d+)""", RegexOption.IGNORE_CASE)
            .findAll(text).forEach { if (edgeCurve.size < 8000) edgeCurve[it.groupValues[1].toInt()] = it.groupValues[2].toInt() to it.groupValues[3].toInt() }
        val oriented = mutableMapOf<Int, Pair<Int, Boolean>>()
        Regex("""#(\d+)\s*=\s*ORIENTED_EDGE\s*\(([^;]*)\)""", RegexOption.IGNORE_CASE).findAll(text).forEach { m ->
            val edge = hashRefs(m.groupValues[2], 8).firstOrNull() ?: return@forEach
            // The first # reference is taken as the edge; sense is false only when .F. appears
            // anywhere in the entity's arguments.
            if (oriented.size < 8000) oriented[m.groupValues[1].toInt()] = edge to !m.groupValues[2].contains(".F.", true)
        }
        val edgeLoop = mutableMapOf<Int, List<Int>>()
        Regex("""#(\d+)\s*=\s*EDGE_LOOP\s*\([^,]*,\s*\(([^)]*)\)""", RegexOption.IGNORE_CASE).findAll(text).forEach { m ->
            if (edgeLoop.size < 1200) edgeLoop[m.groupValues[1].toInt()] = hashRefs(m.groupValues[2], 128)
        }
        val bound = mutableMapOf<Int, Int>()          // bound id -> loop id
        val boundOuter = mutableMapOf<Int, Boolean>()
        Regex("""#(\d+)\s*=\s*(FACE_OUTER_BOUND|FACE_BOUND)\s*\([^,]*,\s*#(\d+)""", RegexOption.IGNORE_CASE)
            .findAll(text).forEach { bound[it.groupValues[1].toInt()] = it.groupValues[3].toInt()
                boundOuter[it.groupValues[1].toInt()] = it.groupValues[2].equals("FACE_OUTER_BOUND", true) }
        val faces = mutableListOf<Pair<Int, List<Int>>>()
        // Only the first parenthesised list, the face's bounds, is read; faces past 1200 are
        // ignored.
        Regex("""#(\d+)\s*=\s*(?:ADVANCED_FACE|FACE_SURFACE)\s*\([^,]*,\s*\(([^)]*)\)""", RegexOption.IGNORE_CASE)
            .findAll(text).forEach { m ->
                val bounds = hashRefs(m.groupValues[2], 24)
                if (bounds.size >= 1 && faces.size < 1200) faces += m.groupValues[1].toInt() to bounds
            }

        val out = mutableListOf<GeometryMeshFace>()
        // Loops are marked before emit runs, so a loop that emit rejects is not retried by the
        // fallback either.
        val seenLoops = mutableSetOf<Int>()

        fun resolve(id: Int): V3? = p[id] ?: vp[id]?.let { p[it] }
        fun dist(a: V3, b: V3) = hypot(a.x - b.x, hypot(a.y - b.y, a.z - b.z))

        // Drops each point within 0.04 of the last kept one, then a closing point within 0.04 of
        // the first. For example (0,0,0),(0.01,0,0),(1,0,0),(1,1,0),(0,0,0.02) leaves
        // (0,0,0),(1,0,0),(1,1,0).
        fun cleanLoop(pts: List<V3>): List<V3> {
            val out = mutableListOf<V3>()
            // With nothing kept yet the check yields null, which is not false, so the first point
            // is always kept.
            for (pt in pts) if (out.lastOrNull()?.let { dist(it, pt) >= 0.04 } != false) out += pt
            if (out.size >= 2 && dist(out.first(), out.last()) < 0.04) out.removeAt(out.lastIndex)
            return out
        }

        // Stitch unordered edge segments into one continuous polygon by greedy endpoint matching.
        fun stitch(edges: List<Pair<V3, V3>>): List<V3> {
            if (edges.isEmpty()) return emptyList()
            val remaining = edges.drop(1).toMutableList()
            // Example: edges A to B, C to B, C to A. The chain starts A,B; no edge starts at B,
            // but C to B ends there, so C is appended; C to A then starts at C, giving A,B,C,A,
            // whose repeated A cleanLoop later removes. Edges that never connect are left out, and
            // 500 rounds bound the loop.
            val chain = mutableListOf(edges.first().first, edges.first().second)
            val tol = 0.12
            var guard = 0
            while (remaining.isNotEmpty() && guard++ < 500) {
                val end = chain.last()
                var idx = remaining.indexOfFirst { dist(it.first, end) < tol }
                if (idx >= 0) chain += remaining.removeAt(idx).second
                else {
                    idx = remaining.indexOfFirst { dist(it.second, end) < tol }
                    if (idx >= 0) chain += remaining.removeAt(idx).first else break
                }
            }
            return chain
        }
        fun loopPoints(loopId: Int): List<V3> {
            // A POLY_LOOP wins over an EDGE_LOOP with the same id, and unresolvable point
            // references are skipped.
            poly[loopId]?.let { return it.mapNotNull { id -> resolve(id) } }
            val oes = edgeLoop[loopId] ?: return emptyList()
            val edges = oes.mapNotNull { oe ->
                val (edgeId, sense) = oriented[oe] ?: return@mapNotNull null
                val (vStart, vEnd) = edgeCurve[edgeId] ?: return@mapNotNull null
                // A reversed edge swaps its vertices so each segment runs in loop direction;
                // segments no longer than 0.02 are dropped before stitching.
                val a = resolve(if (sense) vStart else vEnd) ?: return@mapNotNull null
                val b = resolve(if (sense) vEnd else vStart) ?: return@mapNotNull null
                if (dist(a, b) > 0.02) a to b else null
            }
            return stitch(edges)
        }
        fun emit(pts: List<V3>, color: Int) {
            val clean = cleanLoop(pts)
            if (clean.size < 3) return
            if (out.size >= 800) return
            // Skip near-degenerate loops.
            var nx = 0.0; var ny = 0.0; var nz = 0.0
            for (i in clean.indices) {
                val a = clean[i]; val b = clean[(i + 1) % clean.size]
                // Newell's method: each of the three terms accumulates twice the loop's projected
                // area on the yz, zx and xy planes. The length of that vector is what gets thresholded.
                // For example, the unit square (0,0,0),(1,0,0),(1,1,0),(0,1,0) gives (0, 0, 2),
                // length 2.
                nx += (a.y - b.y) * (a.z + b.z)
                ny += (a.z - b.z) * (a.x + b.x)
                nz += (a.x - b.x) * (a.y + b.y)
            }
            if (hypot(nx, hypot(ny, nz)) < 0.02) return
            // At most the first 80 points of a loop are passed on.
            out += GeometryMeshFace.loop(clean.take(80).map { Triple(it.x, it.y, it.z) }, color)
        }

        // Primary: B-Rep ADVANCED_FACE bounds.
        for ((faceId, boundRefs) in faces) {
            val outerFirst = boundRefs.filter { it in bound }
            // Only references that are known bounds are kept; outer bounds are preferred, and when
            // none is marked outer every known bound is emitted as its own face.
            val selected = outerFirst.filter { boundOuter[it] == true }.ifEmpty { outerFirst }
            val color = itemColour[faceId] ?: 0
            for (bRef in selected) {
                val loopRef = bound[bRef] ?: bRef
                // A loop shared by several faces is emitted once, with the colour of the first
                // face that reaches it.
                if (seenLoops.add(loopRef)) emit(loopPoints(loopRef), color)
            }
        }
        // Fallback: remaining face bounds and POLY_LOOPs not already consumed.
        if (out.size < 3) {
            for (loopRef in bound.keys) {
                // Every bound not explicitly inner is tried without colour, skipping loops already
                // taken; POLY_LOOPs no bound referenced follow.
                if ((boundOuter[loopRef] != false) && seenLoops.add(bound[loopRef]!!)) emit(loopPoints(bound[loopRef]!!), 0)
            }
            for (loopRef in poly.keys) if (seenLoops.add(loopRef)) emit(loopPoints(loopRef), 0)
        }
        // Last resort: recover COORDINATES_LIST point arrays / tessellated faces
        // into flat triangles from index triples.
        return if (out.size >= 3) out else tessellated(text, unitScale, itemColour)
    }

    /**
     * Runs only when the B-Rep passes produced fewer than three faces; its result replaces theirs,
     * even when it is empty.
     */
    private fun tessellated(text: String, unitScale: Double, itemColour: Map<Int, Int>): List<GeometryMeshFace> {
        // COORDINATES_LIST / CARTESIAN_POINT_LIST_3D: list of (x,y,z) tuples.
        val lists = mutableMapOf<Int, List<V3>>()
        Regex("""#(\d+)\s*=\s*(?:COORDINATES_LIST|CARTESIAN_POINT_LIST_3D)\s*\(([^;]*)\)""",
            RegexOption.IGNORE_CASE).findAll(text).forEach { m ->
            if (lists.size >= 40) return@forEach
            // A tuple with an unparseable number is dropped and takes no index.
            val pts = Regex("""\(([-+0-9.Ee]+),\s*([-+0-9.Ee]+),\s*([-+0-9.Ee]+)\)""")
                .findAll(m.groupValues[2]).mapNotNull { tup ->
                    V3(tup.groupValues[1].toDoubleOrNull() ?: return@mapNotNull null,
                        tup.groupValues[2].toDoubleOrNull() ?: return@mapNotNull null,
                        tup.groupValues[3].toDoubleOrNull() ?: return@mapNotNull null)
                        .let { V3(it.x * unitScale, it.y * unitScale, it.z * unitScale) }
                }.toList()
            if (pts.size >= 3) lists[m.groupValues[1].toInt()] = pts
        }
        val out = mutableListOf<GeometryMeshFace>()
        val triRefs = Regex("""#(\d+)\s*=\s*(?:TRIANGULATED_FACE|TESSELLATED_FACE|TRIANGULATED_SURFACE|COMPLEX_TRIANGULATED_FACE)\s*\(([^;]*)\)""",
            RegexOption.IGNORE_CASE)
        triRefs.findAll(text).forEach { m ->
            if (out.size >= 800) return@forEach
            val body = m.groupValues[2]
            val listRef = hashRefs(body, 8).firstOrNull() ?: return@forEach
            // Triples of 1-based point indices appear as trailing integer runs.
            val indices = Regex("""\d+""").findAll(body.substringAfterLast("((")).mapNotNull { it.value.toIntOrNull() }.toList()
            // When the referenced list is missing, the first stored list is used, since every
            // stored list already has at least three points.
            val pts = lists[listRef] ?: lists.values.firstOrNull { it.size >= 3 } ?: return@forEach
            val color = itemColour[m.groupValues[1].toInt()] ?: 0
            // Indices are read in threes, 1-based, and one or two leftover indices are ignored:
            // [1,2,3,3,4,1] gives triangles on points 0,1,2 and 2,3,0; a triple with an
            // out-of-range index is skipped.
            var i = 0
            while (i + 2 < indices.size && out.size < 800) {
                val a = indices[i] - 1; val b = indices[i + 1] - 1; val c = indices[i + 2] - 1
                i += 3
                val pa = pts.getOrNull(a) ?: continue
                val pb = pts.getOrNull(b) ?: continue
                val pc = pts.getOrNull(c) ?: continue
                // Only the first two corners are compared against 0.02.
                if (hypot(pa.x - pb.x, hypot(pa.y - pb.y, pa.z - pb.z)) < 0.02) continue
                out += GeometryMeshFace.loop(listOf(
                    Triple(pa.x, pa.y, pa.z), Triple(pb.x, pb.y, pb.z), Triple(pc.x, pc.y, pc.z)), color)
            }
        }
        return out
    }

    /**
     * Returns referenced ids in order of appearance, at most limit of them.
     */
    private fun hashRefs(raw: String, limit: Int): List<Int> =
        Regex("#(\\d+)").findAll(raw).map { it.groupValues[1].toInt() }.take(limit).toList()

    private data class V3(val x: Double, val y: Double, val z: Double)
}
