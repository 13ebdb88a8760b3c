package com.selnotra.app.data

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

object SheetSolid {
    private enum class Kind { LINE, ARC, BORDER }

    private class Builder(private val flat: Flat, private val pts2: List<V2>) {
        /**
         * Verkettet die Kanten zu geschlossenen Schleifen und ordnet Ausschnitte
         * und Bohrungen der jeweils kleinsten umschließenden Fläche zu.
         */
        private fun regions(edges: List<E2>): List<Region> {
            // Each edge is keyed by its start point, so a point where two edges begin would make
            // the loop walk ambiguous. That case is refused here rather than guessed at.
            val byStart = HashMap<Int, E2>()
            edges.forEach { e ->
                if (byStart.put(e.a, e) != null) {
                    refuse("Kontur nicht eindeutig (berührt sich an einem Punkt)")
                }
            }
            val used = HashSet<E2>()
            val loops = ArrayList<List<E2>>()
            edges.forEach { start ->
                if (!used.contains(start)) {
                    val loop = ArrayList<E2>()
                    var e = start
                    while (true) {
                        // Revisiting an edge before getting back to `start` means this chain ran
                        // into a loop already walked, so it never closes on itself.
                        if (!used.add(e)) refuse("Kontur nicht geschlossen")
                        loop.add(e)
                        val next = byStart[e.b] ?: refuse("Kontur nicht geschlossen")
                        // Identity check: the loop is complete only when it comes back to the
                        // exact edge it started from.
                        if (next === start) {
                            loops.add(loop)
                            break
                        }
                        e = next
                        // Caps the walk so malformed input fails with a message instead of growing
                        // without bound.
                        if (loop.size > 200_000) refuse("Kontur zu groß")
                    }
                }
            }
            // Positive Fläche = Außenkontur, negative Fläche = Ausschnitt
            val outers = ArrayList<Pair<List<E2>, Double>>()
            val inners = ArrayList<List<E2>>()
            loops.forEach { loop ->
                val area = loopArea(loop)
                // Loops whose area lies within ±1e-9 count as neither outline nor cutout and are
                // dropped.
                if (area > 1e-9) {
                    outers.add(loop to area)
                } else if (area < -1e-9) {
                    inners.add(loop)
                }
            }
            if (outers.isEmpty()) refuse("Keine Fläche gefunden")
            val regions = outers.map { (loop, area) -> Region(loop, ArrayList(), ArrayList(), area) }
            inners.forEach { loop ->
                val probe = pts2[loop.first().a]
                val owner = regions
                    .filter { pointInPoly(probe, samplePoly(it.outer)) }
                    .minByOrNull { it.area }
                    ?: refuse("Ausschnitt liegt außerhalb des Teils")
                owner.inners.add(loop)
            }
            flat.holes.forEach { hole ->
                val c = V2(hole.cx, hole.cy)
                val owner = regions
                    .filter { r ->
                        pointInPoly(c, samplePoly(r.outer)) &&
                            r.inners.none { inner -> pointInPoly(c, samplePoly(inner)) }
                    }
                    .minByOrNull { it.area }
                    ?: refuse("Bohrung Ø${fmt(hole.r * 2)} liegt nicht im Material")
                // Bohrung als 64-Eck gegen Kontur, Ausschnitte und andere Bohrungen prüfen
                val ring = (0 until 64).map { i ->
                    V2(hole.cx + hole.r * cos(2 * PI * i / 64), hole.cy + hole.r * sin(2 * PI * i / 64))
                }
                val polys = listOf(samplePoly(owner.outer)) + owner.inners.map { samplePoly(it) }
                // Any point of the 64-gon outside the outline or inside a cutout counts as
                // crossing.
                val crosses = ring.any { p ->
                    !pointInPoly(p, polys[0]) || polys.drop(1).any { pointInPoly(p, it) }
                }
                if (crosses ||
                    owner.holes.any { V2(it.cx, it.cy).minus(c).len() < it.r + hole.r + 1e-6 }
                ) {
                    refuse("Bohrung Ø${fmt(hole.r * 2)} schneidet die Kontur")
                }
                owner.holes.add(hole)
            }
            return regions
        }

        fun samplePoly(loop: List<E2>): List<V2> {
            val poly = ArrayList<V2>()
            loop.forEach { e ->
                poly.add(pts2[e.a])
                // Arc samples go after the start point. The end point comes from the next edge's
                // start.
                if (e.kind == Kind.ARC) {
                    poly.addAll(arcSamples(pts2[e.a], pts2[e.b], e.arc!!))
                }
            }
            return poly
        }

        private fun loopArea(loop: List<E2>): Double = polyArea(samplePoly(loop))

        /** Ordnet jeder Biegezone die beiden Flächen an ihren Rändern zu */
        private fun assignPieces(pieces: List<Piece>, regions: List<Region>) {
            val owner = HashMap<E2, Int>()
            for ((ri, r) in regions.withIndex()) {
                r.outer.forEach { owner[it] = ri }
                r.inners.forEach { l -> l.forEach { owner[it] = ri } }
            }
            for (p in pieces) {
                p.regionA = owner[p.borderA] ?: refuse("Biegezone ohne Blech")
                p.regionB = owner[p.borderB] ?: refuse("Biegezone ohne Blech")
                if (p.regionA == p.regionB) {
                    refuse("Biegung ${p.strip + 1} verbindet ein Blechstück mit sich selbst — so nicht faltbar")
                }
            }
        }

        /** Größte Fläche bleibt liegen, die übrigen werden über die Biegungen angefaltet */
        private fun fold(
            regions: List<Region>,
            pieces: List<Piece>,
            strips: List<Strip>,
        ) {
            val start = regions.indices
                .maxByOrNull { regions[it].area }
                ?: refuse("Keine Fläche")
            regions[start].transform = Affine.ID
            val queue = ArrayDeque(listOf(start))
            val done = HashSet<Piece>()
            while (queue.isNotEmpty()) {
                val ri = queue.removeFirst()
                val mr = regions[ri].transform!!
                // Each piece is seen once from each of its two regions. The first sighting fixes
                // its side, and the second only checks that the transforms agree.
                for (p in pieces.filter { it.regionA == ri || it.regionB == ri }) {
                    val fixedA = p.regionA == ri
                    val other = if (fixedA) p.regionB else p.regionA
                    val st = strips[p.strip]
                    val relative = foldMap(st, fixedA)
                    val mo = mr.after(relative)
                    if (done.add(p)) {
                        p.fixedSideA = fixedA
                        p.fixed = mr
                    }
                    val existing = regions[other].transform
                    if (existing == null) {
                        regions[other].transform = mo
                        queue.add(other)
                    } else if (!same(existing, mo)) {
                        refuse("Geschlossene Ecke bei Biegung ${p.strip + 1} — das Teil lässt sich so nicht falten")
                    }
                }
            }
            // Any region still without a transform was never reached through a bend from the
            // largest one.
            if (regions.any { it.transform == null }) {
                refuse("Das Teil zerfällt in getrennte Stücke")
            }
        }
    }
}
