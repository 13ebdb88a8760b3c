package com.selnotra.app.data

import kotlin.math.PI
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

class SheetSolid {

    private class Refused(message: String) : Exception(message)

    private class Edge(val v1: Int, val v2: Int, val curve: Curve, val mid: V3)

    private class Solid(
        private val pts: List<V3>,
        private val edges: List<Edge>,
        private val faces: List<Face>,
    ) {
        // Zusammenhang + konsistente Orientierung über geteilte Kanten.
        // Danach muss jede Kante mit GEGENLÄUFIGER Orientierung vorkommen
        // (geschlossener orientierbarer Körper). Sonst wird STEP verweigert.
        private fun orient() {
            // Maps each edge index to the (face, forward) pairs that use it.
            val uses = HashMap<Int, MutableList<Pair<Int, Boolean>>>()  // kante → [(fläche, forward)]
            faces.forEachIndexed { fi, f ->
                f.loops.forEach { loop ->
                    loop.forEach { (e, fw) -> uses.getOrPut(e) { ArrayList() }.add(fi to fw) }
                }
            }
            // Kante muss 2× verwendet sein
            uses.forEach { (e, list) ->
                if (list.size != 2)
                    throw Refused("Körper nicht geschlossen (Kante $e ${list.size}×) — STEP nicht erzeugt")
            }
            // BFS-Orientierung über geteilte Kanten; Start an den bereits orientierten Flächen
            val queue = ArrayDeque(faces.indices.filter { faces[it].oriented })
            while (queue.isNotEmpty()) {
                val fi = queue.removeFirst()
                for (loop in faces[fi].loops) for ((e, fw) in loop) {
                    // With exactly two uses per edge, this picks the use by the neighbouring face.
                    val other = uses[e]!!.first { !(it.first == fi && it.second == fw) }
                    val of = faces[other.first]
                    if (!of.oriented) {
                        // Gleiche Richtung an der geteilten Kante → Nachbar wenden
                        val match = of.loops.flatten().first { it.first == e }
                        // Two faces sharing an edge must run along it in opposite directions. If
                        // the neighbour runs the same way, its loops are reversed before it is
                        // marked oriented.
                        if (match.second == fw) flip(of)
                        of.oriented = true
                        queue.add(other.first)
                    }
                }
            }
            if (faces.any { !it.oriented })
                throw Refused("Körper nicht zusammenhängend — STEP nicht erzeugt")
            // Vollständig konsistent: jede Kante halb jeder Richtung
            val check = HashMap<Int, Int>()
            faces.forEach { f -> f.loops.forEach { loop -> loop.forEach { (e, fw) ->
                check[e] = (check[e] ?: 0) + if (fw) 1 else -1
            } } }
            // Forward counts +1 and backward counts −1. With two uses per edge, a sum of 0 means
            // the two uses run in opposite directions.
            if (check.values.any { it != 0 })
                throw Refused("Flächen widersprechen sich — STEP nicht erzeugt")
        }

        private fun flip(f: Face) {
            for (i in f.loops.indices)
                // Reversing the edge order and negating every direction flag reverses the whole
                // traversal.
                f.loops[i] = f.loops[i].reversed().map { (e, fw) -> e to !fw }.toMutableList()
        }

        // Abtastung einer Kante: Linie = 2 Punkte, Kreis = Polygon mit steps + 1 Punkten
        fun sampleEdge(e: Edge, steps: Int): List<V3> {
            val c = e.curve
            if (c !is Curve.Circle) return listOf(pts[e.v1], pts[e.v2])
            val u = (pts[e.v1] - c.c).unit()
            val v = c.axis.cross(u).unit()
            val end = pts[e.v2] - c.c
            // Adding 2π to an angle of about 0 makes a closed circle (v1 == v2) sample one full
            // turn instead of a single point. A negative angle becomes its counterclockwise
            // equivalent, e.g. −π/2 → 3π/2.
            var a1 = atan2(end.dot(v), end.dot(u)); if (a1 <= 1e-12) a1 += 2 * PI
            return (0..steps).map { i ->
                val t = a1 * i / steps
                c.c + u * (c.r * cos(t)) + v * (c.r * sin(t))
            }
        }

        // Polygon einer orientierten Randschleife
        private fun loopPoints(loop: List<Pair<Int, Boolean>>): List<V3> {
            val out = ArrayList<V3>()
            for ((e, fw) in loop) {
                val s = sampleEdge(edges[e], 256)
                val ordered = if (fw) s else s.reversed()
                // Each edge's last sample equals the next edge's first point, so it is dropped to
                // avoid duplicate vertices.
                out.addAll(ordered.dropLast(1))
            }
            return out
        }

        // 1/2 Σ p_i × p_{i+1} (Vektorfläche eines Polygons)
        private fun vectorArea(points: List<V3>): V3 {
            var acc = V3(0.0, 0.0, 0.0)
            // The modulo closes the polygon back to the first point.
            for (i in points.indices) acc += points[i].cross(points[(i + 1) % points.size])
            return acc * 0.5
        }

        // Vektorfläche einer Fläche: Summe über alle Randschleifen
        fun faceVectorArea(f: Face): V3 =
            f.loops.fold(V3(0.0, 0.0, 0.0)) { acc, loop -> acc + vectorArea(loopPoints(loop)) }

        // Volumen über den Divergenzsatz: V = 1/3 · Σ ∫p·n dA über alle Flächen
        private fun volume(): Double {
            var total = 0.0
            for (f in faces) {
                when (val s = f.surface) {
                    is Surface.Plane -> {
                        // Auf einer Ebene ist p·n konstant, also ∫p·n dA = p_0 · Vektorfläche
                        val area = faceVectorArea(f)
                        val p0 = pts[edges[f.loops[0][0].first].v1]
                        // div p = 3, so the flux is divided by 3. Any point of the plane serves as
                        // p_0.
                        total += p0.dot(area) / 3.0
                    }
                    is Surface.Cyl -> total += cylinderFlux(f, s) / 3.0
                }
            }
            return total
        }

        // ∫p·n dA für eine Zylinderfläche; das Vorzeichen folgt der Orientierung des Randes
        private fun cylinderFlux(f: Face, s: Surface.Cyl): Double {
            // Achsbereich l1..l2 aus den Eckpunkten des äußeren Randes
            val points = f.loops[0].flatMap { (e, _) ->
                listOf(pts[edges[e].v1], pts[edges[e].v2])
            }
            val axis = s.axis
            val ls = points.map { (it - s.p).dot(axis) }
            val l1 = ls.min(); val l2 = ls.max()
            // Radialanteil eines Punktes; u zeigt zum ersten Randpunkt, v = axis × u
            val radial = { p: V3 ->
                val d = p - s.p
                d - axis * d.dot(axis)
            }
            val u = radial(points.first()).unit()
            val v = axis.cross(u)
            // Winkel eines Punktes in der (u, v)-Ebene
            val angleOf = { p: V3 ->
                val r = radial(p)
                atan2(r.dot(v), r.dot(u))
            }
            val angles = points.map { angleOf(it) }
            // Die erste Kreiskante liefert den Öffnungswinkel G, ihr Mittelpunkt
            // legt fest, auf welcher Seite der Sektor liegt.
            val arcEdge = f.loops[0].map { edges[it.first] }.first { it.curve is Curve.Circle }
            val g = sweepOf(arcEdge)
            val midAngle = angleOf(arcEdge.mid)
            // Kandidaten-Starts: nur die Rand-Winkel (nicht das Arc-Mid). Ein Kandidat
            // muss das Arc-Mid und alle Randpunkte innerhalb von G einschließen.
            val candidates = angles.distinctBy { Math.round(it * 1e6) }
            val start = candidates.firstOrNull { st ->
                norm(midAngle - st) < g && angles.all { a ->
                    norm(a - st) <= g + 1e-6 || norm(a - st) >= 2 * PI - 1e-6
                }
            } ?: throw Refused("Zylinderfläche nicht auswertbar — STEP nicht erzeugt")
            val phi1 = start
            val phi2 = start + g
            // ∫p·n dA = r(l2-l1)(c·u Δsin − c·v Δcos) + r²(l2-l1)(phi2-phi1), c = Achspunkt
            val c = s.p
            val cu = c.dot(u)
            val cv = c.dot(v)
            // Example: axis point c = 0, r = 2, l2 − l1 = 3, phi2 − phi1 = π gives 4·3·π = 12π.
            val integral = s.r * (l2 - l1) * (cu * (sin(phi2) - sin(phi1)) - cv * (cos(phi2) - cos(phi1))) +
                s.r * s.r * (l2 - l1) * (phi2 - phi1)
            // Vorzeichen: radiale Normale in der Flächenmitte gegen die Vektorfläche des Randes
            val phiMid = (phi1 + phi2) / 2
            val lMid = (l1 + l2) / 2
            val pofMid: V3 = s.p + axis * lMid +
                (u * cos(phiMid) + v * sin(phiMid)) * s.r
            val nOutMid: V3 = (pofMid - s.p).let { it - axis * it.dot(axis) }.unit()
            val nMid = faceVectorArea(f)
            // The boundary orientation decides whether the face normal points outward. The sign is
            // taken from the boundary vector area against the outward radial normal.
            val sign = if (nMid.dot(nOutMid) >= 0) 1.0 else -1.0
            return integral * sign
        }
    }
}
