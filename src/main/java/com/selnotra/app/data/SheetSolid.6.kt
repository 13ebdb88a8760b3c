package com.selnotra.app.data

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin

object SheetSolid {

    private class Builder(private val t: Double) {

        private fun same(a: Affine, b: Affine): Boolean =
            listOf(
                V3(0.0, 0.0, 0.0),
                V3(1000.0, 0.0, 0.0),
                V3(0.0, 1000.0, 0.0),
                V3(0.0, 0.0, 10.0)
            ).all { p -> a.apply(p).minus(b.apply(p)).len() < 0.001 }

        fun foldMap(s: Strip, fixedIsA: Boolean): Affine =
            Affine.of { p: V3 -> foldPoint(s, fixedIsA, p) }

        fun foldPoint(s: Strip, fixedIsA: Boolean, p: V3): V3 {
            // When B is fixed, the normal and border are negated so dd is still measured outward
            // from the fixed side.
            val e1 = if (fixedIsA) s.n else s.n.times(-1.0)
            val border = if (fixedIsA) s.sA else -s.sB
            val rel = V2(p.x, p.y)
            val dd = rel.dot(e1) - border - s.ba
            val lat = rel.dot(s.d)
            return zone(s, fixedIsA, dd, p.z, lat, s.theta)
        }

        // Places a point of the bend zone: dd along the strip normal, w through the thickness,
        // lat along the bend line, rotated by phi around the bend axis.
        fun zone(s: Strip, fixedIsA: Boolean, dd: Double, w: Double, lat: Double, phi: Double): V3 {
            val e1 = if (fixedIsA) s.n else s.n.times(-1.0)
            val border = if (fixedIsA) s.sA else -s.sB
            val base = e1.times(border)
            val r = s.radius
            val up = s.bend.up
            val c: Double
            val x: Double
            val y: Double
            // At phi = 0 both branches give z = w and xy = base + e1*dd + d*lat, so the bend
            // starts flush with the flat part.
            if (up) {
                c = t + r
                val rel = w - t - r
                x = dd * cos(phi) - rel * sin(phi)
                y = dd * sin(phi) + rel * cos(phi)
            } else {
                c = -r
                val rel = w + r
                x = dd * cos(phi) + rel * sin(phi)
                y = -dd * sin(phi) + rel * cos(phi)
            }
            val px = base.x + e1.x * x + s.d.x * lat
            val py = base.y + e1.y * x + s.d.y * lat
            return V3(px, py, c + y)
        }
    }

    // --- analytic curves & surfaces ---

    private sealed class Curve {
        data class Line(val a: V3, val b: V3) : Curve()
        data class Circle(val c: V3, val axis: V3, val r: Double) : Curve()
    }

    private sealed class Surface {
        class Plane : Surface()
        data class Cyl(val p: V3, val axis: V3, val r: Double) : Surface()
    }

    private class Edge(val v1: Int, val v2: Int, val curve: Curve, val mid: V3)

    private class Face(
        val surface: Surface,
        val loops: List<List<Pair<Int, Boolean>>>,
        var oriented: Boolean,
        val sheet: Boolean = false
    )

    private class Solid(val b: Builder, val regions: List<Region>,
                        val pieces: List<Piece>, val strips: List<Strip>) {
        val pts = mutableListOf<V3>()
        private val grid = HashMap<Long, MutableList<Int>>()
        val edges = mutableListOf<Edge>()
        private val edgeKey = HashMap<String, Int>()
        val faces = mutableListOf<Face>()

        // --- 頂点（溶接公差2µm・空間ハッシュで高速化） ---
        fun v(p: V3): Int {
            val cs = 0.001
            val ix = floor(p.x / cs).toLong()
            val iy = floor(p.y / cs).toLong()
            val iz = floor(p.z / cs).toLong()
            // A point within the 2e-6 weld tolerance can sit just across a cell boundary, so all
            // 27 neighbouring cells are searched; the 0.001 cell is far wider than the tolerance,
            // so one ring is enough.
            for (dx in -1..1) for (dy in -1..1) for (dz in -1..1) {
                val key = key3(ix + dx, iy + dy, iz + dz)
                grid[key]?.let { cand ->
                    for (i in cand) if (pts[i].minus(p).len() < 2e-6) return i
                }
            }
            pts.add(p)
            val id = pts.lastIndex
            grid.getOrPut(key3(ix, iy, iz)) { mutableListOf() }.add(id)
            return id
        }

        /**
         * Different cells can share a key; that only adds candidates, since v() checks the real
         * distance.
         */
        private fun key3(x: Long, y: Long, z: Long): Long =
            x * 73856093L xor y * 19349663L xor z * 83492791L

        // Returns the shared edge between a and b through mid, and whether it runs from a to b.
        fun use(a: Int, b: Int, curve: (V3, V3) -> Curve, mid: V3): Pair<Int, Boolean> {
            if (a == b) throw IllegalStateException("degenerate edge")
            val lo = minOf(a, b); val hi = maxOf(a, b)
            // The rounded midpoint is part of the key so a line and an arc joining the same two
            // vertices stay separate edges; the curve is built only when the key is new.
            val k = "$lo/$hi/${round4(mid.x)}/${round4(mid.y)}/${round4(mid.z)}"
            val id = edgeKey.getOrPut(k) {
                edges.add(Edge(a, b, curve(pts[a], pts[b]), mid))
                edges.lastIndex
            }
            // True when the stored edge already runs from a to b.
            return id to (edges[id].v1 == a)
        }

        /**
         * Rounds to the nearest 0.001: 1.23456 gives 1235.
         */
        private fun round4(v: Double): Long = Math.round(v * 1000.0)

        fun line(a: Int, b: Int): Pair<Int, Boolean> =
            use(a, b, { p, q -> Curve.Line(p, q) }, pts[a].plus(pts[b]).times(0.5))

        fun arc(a: Int, b: Int, mid: V3, center: V3): Pair<Int, Boolean> =
            use(a, b, { p, v ->
                Curve.Circle(center, p.minus(center).cross(mid.minus(center)), p.minus(center).len())
            }, mid)
    }
}
