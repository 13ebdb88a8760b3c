/*
 * Builds small STEP texts of planar solids and checks that SurfaceRecess takes an interior floor
 * level as a recess. It sorts the recess by size into an engraving candidate or a pocket, reports
 * depth and remaining material, and only takes over a known process. The step helper writes
 * entities with rising ids, and plate lays out a 3 mm plate with one walled recess for recognize
 * to read.
 */
package com.selnotra.app.domain

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SurfaceRecessTest {
    /** ISO-10303-21 text of planar faces, each an outer loop of straight edges. */
    private fun step(vararg faces: Pair<List<Vec3>, Vec3>): String {
        // Entity ids start at 1 and rise by one per add, so every reference points to an entity
        // already written.
        var id = 0
        val out = StringBuilder("ISO-10303-21;\nDATA;\n")
        fun add(entity: String): Int { id++; out.append("#$id=$entity;\n"); return id }
        fun point(p: Vec3) = add("CARTESIAN_POINT('',(${p.x},${p.y},${p.z}))")
        for ((corners, normal) in faces) {
            val vertices = corners.map { add("VERTEX_POINT('',#${point(it)})") }
            val edges = vertices.indices.map { i ->
                val edge = add("EDGE_CURVE('',#${vertices[i]},#${vertices[(i + 1) % vertices.size]},*,.T.)")
                add("ORIENTED_EDGE('',*,*,#$edge,.T.)")
            }
            // The inner add runs while the outer string is built, so the edge loop gets its id
            // before the bound that names it.
            val bound = add("FACE_OUTER_BOUND('',#${add("EDGE_LOOP('',(${edges.joinToString(",") { "#$it" }}))")},.T.)")
            val axis = add("DIRECTION('',(${normal.x},${normal.y},${normal.z}))")
            val ref = add("DIRECTION('',(1.0,0.0,0.0))")
            // The plane's origin is a fresh point at the first corner, separate from that corner's
            // vertex point.
            val plane = add("PLANE('',#${add("AXIS2_PLACEMENT_3D('',#${point(corners[0])},#$axis,#$ref)")})")
            add("ADVANCED_FACE('',(#$bound),#$plane,.T.)")
        }
        return out.append("ENDSEC;\nEND-ISO-10303-21;\n").toString()
    }

    private fun rect(x0: Double, y0: Double, x1: Double, y1: Double, z: Double) =
        listOf(Vec3(x0, y0, z), Vec3(x1, y0, z), Vec3(x1, y1, z), Vec3(x0, y1, z))

    private val up = Vec3(0.0, 0.0, 1.0)

    /** A 3 mm plate 100 × 50 with a 20 mm long recess of [width] whose floor lies at [floor], walled on four sides. */
    private fun plate(floor: Double, width: Double): String {
        // The floor spans x from 40 to 60, the 20 mm length, and y from 20 to 20 plus the width.
        val bottom = rect(40.0, 20.0, 60.0, 20.0 + width, floor)
        val walls = bottom.indices.map { i ->
            val a = bottom[i]
            val b = bottom[(i + 1) % bottom.size]
            // Each wall rises from a floor edge to the top at 3 mm; its normal is the edge
            // direction crossed with up, e.g. the edge from (40,20) to (60,20) gives (0,-1,0).
            listOf(a, b, Vec3(b.x, b.y, 3.0), Vec3(a.x, a.y, 3.0)) to (b - a).cross(up).normalized()
        }
        return step(
            rect(0.0, 0.0, 100.0, 50.0, 0.0) to up * -1.0,
            rect(0.0, 0.0, 100.0, 50.0, 3.0) to up,
            bottom to up,
            *walls.toTypedArray(),
        )
    }

    @Test
    fun shallowRecessIsAnEngravingCandidateDeeperOneAPocket() {
        val shallow = SurfaceRecess.recognize(plate(2.5, 2.0)).single()
        assertEquals(SurfaceRecess.ENGRAVING_CANDIDATE, shallow.type)
        assertEquals(SurfaceRecess.CLOSED, shallow.contour)
        // Depth is the top at 3 mm minus the floor at 2.5 mm; the remaining 2.5 mm is the floor's
        // height above the underside at 0.
        assertEquals(0.5, shallow.depthMm, 1e-9)
        assertEquals(2.5, shallow.remainingMaterialMm, 1e-9)
        assertTrue(SurfaceRecess.report(listOf(shallow)).startsWith("Gravurkandidat · Tiefe: 0,50 mm · Restmaterial: 2,50 mm"))
        val deep = SurfaceRecess.recognize(plate(1.5, 10.0)).single()
        assertEquals(SurfaceRecess.POCKET, deep.type)
        // Only a known process is taken over.
        assertEquals(SurfaceRecess.LASER_ENGRAVING, SurfaceRecess.confirmProcess(shallow, SurfaceRecess.LASER_ENGRAVING).process)
        assertEquals(shallow, SurfaceRecess.confirmProcess(shallow, "SANDSTRAHLEN"))
        // No interior level, no recess; no STEP header, no geometry.
        assertEquals(emptyList<SurfaceFeature>(), SurfaceRecess.recognize(plate(3.0, 2.0)))
        assertEquals(emptyList<SurfaceFeature>(), SurfaceRecess.recognize("DATA;"))
    }
}
