package com.selnotra.app.data

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

object SheetSolid {

    private enum class Kind { LINE, ARC, BORDER }

    private class Edge(
        val v1: Int,
        val v2: Int,
        val curve: Curve,
        val mid: V3,
    )

    private class Solid(
        val b: Builder,
        private val regions: List<Region>,
        private val pieces: List<Piece>,
        private val strips: List<Strip>,
    ) {
        private val pts = mutableListOf<V3>()
        private val edges = mutableListOf<Edge>()
        private val faces = mutableListOf<Face>()

        fun write(name: String, notes: Map<String, String>): Result {
            regions.forEach { plate(it) }
            pieces.forEach { bendZone(it) }
            orient()
            val volume = volume()
            val expected = expectedVolume()
            // Abweichung vom Sollvolumen: kein STEP erzeugen
            if (abs(volume - expected) > max(0.001 * expected, 0.05)) {
                return Result.Fail(
                    "Volumenpr\u00fcfung fehlgeschlagen (" + fmt(volume) +
                        " statt " + fmt(expected) + " mm\u00b3) \u2014 STEP nicht erzeugt"
                )
            }
            // Bögen abtasten, damit die Hüllbox auch ihre Ausbauchung erfasst
            val all = pts.toMutableList()
            // An arc can bulge past both of its end vertices, so 16 samples per circle edge are
            // added before taking the min and max.
            edges.filter { it.curve is Curve.Circle }.forEach { e -> all += sampleEdge(e, 16) }
            val min = doubleArrayOf(all.minOf { it.x }, all.minOf { it.y }, all.minOf { it.z })
            val max = doubleArrayOf(all.maxOf { it.x }, all.maxOf { it.y }, all.maxOf { it.z })
            val report = Report(
                faces.size, regions.size, pieces.size, regions.sumOf { it.holes.size },
                volume, expected, min, max,
            )
            return Result.Ok(step(name, notes), report)
        }

        private fun p3(r: Region, v2: Int, w: Double): V3 {
            val p = b.pts2[v2]
            // Every region used here must already have a transform; a null one throws.
            return r.transform!!.apply(V3(p.x, p.y, w))
        }

        private fun plate(r: Region) {
            val tt = b.t
            val loops = listOf(r.outer) + r.inners
            for (z in listOf(0.0, tt)) {
                val top = z > 0.0
                val wires = mutableListOf<MutableList<Pair<Int, Boolean>>>()
                for (loop in loops) {
                    val w = loop.map { edge2(r, it, z) }
                    wires += if (top) w.toMutableList()
                             else w.reversed().map { it.first to !it.second }.toMutableList()
                }
                for (h in r.holes) wires += holeLoop(r, h, z, top)
                // The first wire is the outer loop. Inner loops and hole loops follow it in the
                // same face.
                faces += Face(Surface.Plane(), wires, true, true)
            }
            for (loop in loops) for (me in loop) {
                // BORDER edges get no side wall from this loop.
                if (me.kind == Kind.BORDER) continue
                val a0 = v(p3(r, me.a, 0.0)); val b0 = v(p3(r, me.b, 0.0))
                val a1 = v(p3(r, me.a, tt)); val b1 = v(p3(r, me.b, tt))
                val bot = edge2(r, me, 0.0); val top = edge2(r, me, tt)
                // The loop runs along the bottom edge, up at b, back along the top edge
                // (reversed), and down at a, which closes it.
                val wire = mutableListOf(bot, line(b0, b1), top.first to !top.second, line(a1, a0))
                val surf = if (me.kind == Kind.ARC) {
                    val arcOn = me.arc!!
                    val c2 = V2(arcOn.cx, arcOn.cy)
                    val centerGlobal = r.transform!!.apply(V3(c2.x, c2.y, 0.0))
                    Surface.Cyl(centerGlobal, r.transform!!.dir(V3(0.0, 0.0, 1.0)).unit(),
                        b.pts2[me.a].minus(c2).len())
                } else Surface.Plane()
                faces += Face(surf, mutableListOf(wire), true)
            }
            for (h in r.holes) holeWall(r, h)
        }

        private fun edge2(r: Region, e: E2, w: Double): Pair<Int, Boolean> {
            val from = v(p3(r, e.a, w)); val to = v(p3(r, e.b, w))
            return if (e.kind == Kind.ARC) {
                val arcOn = e.arc!!
                val m2 = b.arcMid(b.pts2[e.a], b.pts2[e.b], arcOn)
                val center = r.transform!!.apply(V3(arcOn.cx, arcOn.cy, w))
                arc(from, to, r.transform!!.apply(V3(m2.x, m2.y, w)), center)
            } else line(from, to)
        }

        private fun holePoint(r: Region, h: Hole, ang: Double, w: Double): V3 =
            r.transform!!.apply(V3(h.cx + h.r * cos(ang), h.cy + h.r * sin(ang), w))

        // Bohrungsrand als zwei Halbkreisbögen, Umlaufsinn je nach Seite
        private fun holeLoop(r: Region, h: Hole, z: Double, top: Boolean): MutableList<Pair<Int, Boolean>> {
            val rgt = v(holePoint(r, h, 0.0, z))
            val lft = v(holePoint(r, h, PI, z))
            val center = r.transform!!.apply(V3(h.cx, h.cy, z))
            // Both halves run from angle 0 to PI and back. The top face passes through -PI/2 first
            // and the bottom through PI/2, so the two sides circulate in opposite senses.
            return if (top) mutableListOf(
                arc(rgt, lft, holePoint(r, h, -PI / 2, z), center),
                arc(lft, rgt, holePoint(r, h, PI / 2, z), center),
            ) else mutableListOf(
                arc(rgt, lft, holePoint(r, h, PI / 2, z), center),
                arc(lft, rgt, holePoint(r, h, -PI / 2, z), center),
            )
        }

        private fun holeWall(r: Region, h: Hole) {
            val tt = b.t
            val c0 = r.transform!!.apply(V3(h.cx, h.cy, 0.0))
            val c1 = r.transform!!.apply(V3(h.cx, h.cy, tt))
            val axis = c1.minus(c0).unit()
            // The hole wall is split into two half-cylinders, one through each of the midpoints
            // -PI/2 and PI/2.
            for (a in listOf(-PI / 2, PI / 2)) {
                val r0 = v(holePoint(r, h, 0.0, 0.0))
                val l0 = v(holePoint(r, h, PI, 0.0))
                val r1 = v(holePoint(r, h, 0.0, tt))
                val l1 = v(holePoint(r, h, PI, tt))
                val wire = mutableListOf(
                    arc(r0, l0, holePoint(r, h, a, 0.0), c0), line(l0, l1),
                    arc(l1, r1, holePoint(r, h, a, tt), c1), line(r1, r0))
                faces += Face(Surface.Cyl(c0, axis, h.r), mutableListOf(wire), false)
            }
        }

        /** Biegezone eines Stücks als Zylinderstreifen mit Endkappen. */
        private fun bendZone(piece: Piece) {
            val s = strips[piece.strip]
            val fa = piece.fixedSideA
            val m = piece.fixed
            val tt = b.t
            val th = s.theta
            val axisLocal = { q: Double -> b.bendAxisLocal(s, fa, tt, q) }
            fun z(phi: Double, w: Double, q: Double): V3 = m.apply(b.bendPointLocal(s, fa, phi, w, q))
            val ca = m.apply(axisLocal(piece.q1))
            val cb = m.apply(axisLocal(piece.q2))
            // This uses exact equality, so any q other than q1 maps to the q2 centre. It is only
            // called with q1 or q2.
            fun center(q: Double): V3 = if (q == piece.q1) ca else cb
            val axis = cb.minus(ca).unit()
            for (w in listOf(0.0, tt)) {
                val a1 = v(z(0.0, w, piece.q1)); val a2 = v(z(0.0, w, piece.q2))
                val b1 = v(z(th, w, piece.q1)); val b2 = v(z(th, w, piece.q2))
                val wire = mutableListOf(
                    line(a1, a2),
                    arc(a2, b2, z(th / 2, w, piece.q2), center(piece.q2)),
                    line(b2, b1),
                    arc(b1, a1, z(th / 2, w, piece.q1), center(piece.q1)))
                // The radius is measured at w, so w = 0 and w = tt give two coaxial cylinders with
                // different radii.
                val radius = pts[a1].minus(ca).len()
                faces += Face(Surface.Cyl(ca, axis, radius), mutableListOf(wire), false)
            }
            // Endkappen
            for (q in listOf(piece.q1, piece.q2)) {
                val i0 = v(z(0.0, 0.0, q)); val i1 = v(z(0.0, tt, q))
                val o0 = v(z(th, 0.0, q)); val o1 = v(z(th, tt, q))
                val wire = mutableListOf(
                    line(i0, i1), arc(i1, o1, z(th / 2, tt, q), center(q)),
                    line(o1, o0), arc(o0, i0, z(th / 2, 0.0, q), center(q)))
                faces += Face(Surface.Plane(), mutableListOf(wire), false)
            }
        }
    }
}
