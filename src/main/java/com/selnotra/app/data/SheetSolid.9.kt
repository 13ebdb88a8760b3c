package com.selnotra.app.data

import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.atan2

object SheetSolid {

    private class Edge(val v1: Int, val v2: Int, val curve: Curve, val mid: V3)

    private class Solid(
        private val builder: Builder,
        private val regions: List<Region>,
        private val pieces: List<Piece>,
        private val strips: List<Strip>,
        private val pts: List<V3>,
        private val edges: List<Edge>,
        private val faces: List<Face>,
    ) {
        /** Wraps an angle into [0, 2π). */
        private fun norm(a: Double): Double {
            var x = a
            // The loops handle angles any number of turns away from the range.
            while (x < 0.0) x += 2.0 * Math.PI
            while (x >= 2.0 * Math.PI) x -= 2.0 * Math.PI
            return x
        }

        /** Sweep angle of a circle edge relative to its start (always > 0). */
        fun sweepOf(e: Edge): Double {
            val c = e.curve as Curve.Circle
            val u = (pts[e.v1] - c.c).unit()
            // v = axis × u, so the angle is measured counterclockwise about the circle's axis,
            // starting from the v1 direction.
            val v = c.axis.cross(u).unit()
            val w = pts[e.v2] - c.c
            var ang = atan2(w.dot(v), w.dot(u))
            // Endpoints that coincide (a full circle) give an angle of about 0, which becomes 2π.
            // Negative angles wrap forward, so the result lies in (0, 2π].
            if (ang <= 1e-12) ang += 2.0 * Math.PI
            return ang
        }

        private fun expectedVolume(): Double {
            val tt = builder.t
            var v = 0.0
            for (r in regions) {
                // Plate area times thickness. Example: a 100×50 outline with one hole of r 5 and t
                // 2 gives (5000 − 78.54)·2 ≈ 9842.9.
                v += (polyArea(builder.samplePoly(r.outer).exactish()) + r.inners.sumOf { polyArea(builder.samplePoly(it)) } -
                        r.holes.sumOf { PI * it.r * it.r }) * tt
            }
            for (p in pieces) {
                val s = strips[p.strip]
                // Annular sector area times strip length. Example: radius 1, thickness 2, theta
                // π/2 gives π/4·(9−1) = 2π per unit of q.
                v += s.theta / 2.0 * ((s.radius + tt) * (s.radius + tt) - s.radius * s.radius) * (p.q2 - p.q1)
            }
            return v
        }

        // the sampled outline is used as is
        private fun List<V2>.exactish(): List<V2> = this

        // ---- STEP AP214 ----

        private fun step(name: String, notes: Map<String, String>): String {
            val out = ArrayList<String>()
            // One counter is passed to every helper that writes an entity.
            val id = Ref.IntRef()

            // vertices
            val vc = pts.map { stepPt(id, out, it).let { p -> stepAdd(id, out, "VERTEX_POINT('',#$p)") } }
            // oriented edge curves: a sheet face walking this edge "backward"
            // (v2 → v1) needs the curve reversed as well
            val flip = BooleanArray(edges.size)
            for (f in faces.filter { it.sheet })
                // An edge is reversed if any sheet face walks it backward. Non-sheet faces then
                // meet the reversed curve and compensate through their oriented-edge flags.
                for (loop in f.loops) for ((ei, fwd) in loop) if (!fwd) flip[ei] = true
            val ec = edges.mapIndexed { ei, e ->
                val (a, b) = if (flip[ei]) e.v2 to e.v1 else e.v1 to e.v2
                val curve = when (val c = e.curve) {
                    is Curve.Line -> {
                        val d = pts[b] - pts[a]
                        val dir = stepDir(id, out, d.unit())
                        val vec = stepAdd(id, out, "VECTOR('',#$dir,${stepNum(d.len())})")
                        stepAdd(id, out, "LINE('',#${stepPt(id, out, pts[a])},#$vec)")
                    }

                    is Curve.Circle -> {
                        // a reversed arc starts at the other vertex and
                        // turns about the negated axis
                        val ref = (pts[a] - c.c).unit()
                        // Reversing both the start point and the axis traces the same arc in the
                        // opposite direction.
                        val axis = if (flip[ei]) c.axis * -1.0 else c.axis
                        val ax = stepPlacement(id, out, c.c, axis, ref)
                        stepAdd(id, out, "CIRCLE('',#$ax,${stepNum(c.r)})")
                    }
                }
                // Each curve is already built from a to b, so the edge curve always agrees with it
                // (.T.). Faces read it with the flag fwd != flip: a backward walk over a flipped
                // edge becomes forward again.
                stepAdd(id, out, "EDGE_CURVE('',#${vc[a]},#${vc[b]},#$curve,.T.)")
            }
            // faces
            val fc = faces.map { f ->
                val bounds = f.loops.mapIndexed { li, loop ->
                    val cs = loop.map { (ei, fwd) ->
                        stepAdd(
                            id, out,
                            "ORIENTED_EDGE('',*,*,#${ec[ei]},${if (fwd != flip[ei]) ".T." else ".F."})"
                        )
                    }
                    val el = stepAdd(id, out, "EDGE_LOOP('',(${cs.joinToString(",") { "#$it" }}))")
                    // Loop 0 is always the outer boundary; every later loop is an inner bound.
                    stepAdd(id, out, if (li == 0) "FACE_OUTER_BOUND('',#$el,.T.)" else "FACE_BOUND('',#$el,.T.)")
                }
                val n = faceVectorArea(f)
                // The anchor is the v1 vertex of the first outer edge. It is taken before any
                // flip, so it stays the same whichever way that edge is written.
                val anchor = pts[edges[f.loops[0][0].first].v1]
                val (surfId, sense) = when (val s = f.surface) {
                    is Surface.Plane -> {
                        val nu = n.unit()
                        // The plane normal comes from the face's own area vector, so plane faces
                        // always agree with their surface (.T.).
                        val ax = stepPlacement(id, out, anchor, nu, stepPerp(nu))
                        stepAdd(id, out, "PLANE('',#$ax)") to true
                    }

                    is Surface.Cyl -> {
                        // ref = component of (origin → anchor) ⟂ axis
                        val toA = anchor - s.p
                        val refV = (toA - s.axis * toA.dot(s.axis)).unit()
                        val ax = stepPlacement(id, out, s.p, s.axis, refV)
                        val sid = stepAdd(id, out, "CYLINDRICAL_SURFACE('',#$ax,${stepNum(s.r)})")
                        // sense: the face's area normal vs the surface's
                        // OUTWARD normal (radial from the axis at the face)
                        val mid = faceMid(f, s)
                        val radial = mid - s.p
                        val outNorm = (radial - s.axis * radial.dot(s.axis)).unit()
                        // A dot product of exactly 0 counts as agreeing with the outward normal.
                        sid to (n.dot(outNorm) >= 0)
                    }
                }
                stepAdd(
                    id, out,
                    "ADVANCED_FACE('',(${bounds.joinToString(",") { "#$it" }}),#$surfId,${if (sense) ".T." else ".F."})"
                )
            }
            val shell = stepAdd(id, out, "CLOSED_SHELL('',(${fc.joinToString(",") { "#$it" }}))")
            val brep = stepAdd(id, out, "MANIFOLD_SOLID_BREP('${escape(name)}',#$shell)")

            // units and representation context
            val mm = stepAdd(id, out, "(LENGTH_UNIT()NAMED_UNIT(*)SI_UNIT(.MILLI.,.METRE.))")
            val rad = stepAdd(id, out, "(NAMED_UNIT(*)PLANE_ANGLE_UNIT()SI_UNIT(\$,.RADIAN.))")
            val sr = stepAdd(id, out, "(NAMED_UNIT(*)SI_UNIT(\$,.STERADIAN.)SOLID_ANGLE_UNIT())")
            // Geometric tolerance is 1e-5 in the millimetre unit above.
            val uncert = stepAdd(
                id, out,
                "UNCERTAINTY_MEASURE_WITH_UNIT(LENGTH_MEASURE(1.E-05),#$mm,'distance_accuracy_value','')"
            )
            val ctx = stepAdd(
                id, out,
                "(GEOMETRIC_REPRESENTATION_CONTEXT(3)GLOBAL_UNCERTAINTY_ASSIGNED_CONTEXT((#$uncert))" +
                        "GLOBAL_UNIT_ASSIGNED_CONTEXT((#$mm,#$rad,#$sr))" +
                        "REPRESENTATION_CONTEXT('SelnoTra','3D'))"
            )
            val world = stepPlacement(
                id, out,
                V3(0.0, 0.0, 0.0), V3(0.0, 0.0, 1.0), V3(1.0, 0.0, 0.0)
            )
            val rep = stepAdd(
                id, out,
                "ADVANCED_BREP_SHAPE_REPRESENTATION('${escape(name)}',(#$brep,#$world),#$ctx)"
            )
            // product scaffolding (AP214 automotive)
            val app = stepAdd(id, out, "APPLICATION_CONTEXT('automotive design')")
            stepAdd(
                id, out,
                "APPLICATION_PROTOCOL_DEFINITION('international standard','automotive_design',2000,#$app)"
            )
            val pctx = stepAdd(id, out, "PRODUCT_CONTEXT('',#$app,'mechanical')")
            val product =
                stepAdd(
                    id,
                    out,
                    "PRODUCT('${escape(name)}','${escape(name)}','SelnoTra sheet metal solid',(#$pctx))"
                )
            stepAdd(id, out, "PRODUCT_RELATED_PRODUCT_CATEGORY('part',\$,(#$product))")
            val form = stepAdd(id, out, "PRODUCT_DEFINITION_FORMATION('','',#$product)")
            val pdcontext = stepAdd(id, out, "PRODUCT_DEFINITION_CONTEXT('part definition',#$app,'design')")
            val pd = stepAdd(id, out, "PRODUCT_DEFINITION('design','',#$form,#$pdcontext)")
            val pds = stepAdd(id, out, "PRODUCT_DEFINITION_SHAPE('','',#$pd)")
            stepAdd(id, out, "SHAPE_DEFINITION_REPRESENTATION(#$pds,#$rep)")
            // metadata as PROPERTY_DEFINITIONs (key/value)
            for ((k, v) in notes)
                stepAdd(id, out, "PROPERTY_DEFINITION('${escape(k)}','${escape(v)}',#$pd)")

            val sb = StringBuilder()
            sb.appendLine("ISO-10303-21;")
            sb.appendLine("HEADER;")
            sb.appendLine("FILE_DESCRIPTION(('SelnoTra sheet metal solid: plates, cylindrical bend zones, round holes'),'2;1');")
            sb.appendLine("FILE_NAME('${escape(name)}.step','',('SelnoTra'),(''),'SelnoTra','SelnoTra','');")
            sb.appendLine("FILE_SCHEMA(('AUTOMOTIVE_DESIGN { 1 0 10303 214 1 1 1 1 }'));")
            sb.appendLine("ENDSEC;")
            sb.appendLine("DATA;")
            // Entities are written in creation order, so every reference points to an earlier
            // line.
            out.forEach { sb.appendLine(it) }
            sb.appendLine("ENDSEC;")
            sb.append("END-ISO-10303-21;")
            return sb.toString()
        }

        /** A point on the cylinder near the middle of the face (for sense detection). */
        private fun faceMid(f: Face, s: Surface.Cyl): V3 {
            // average of sampled boundary points, projected to the surface
            val pts = f.loops[0].flatMap { (ei, _) ->
                sampleEdge(edges[ei], 8)
            }
            // Needs a non-empty outer loop; zero samples would divide by zero.
            val avg = pts.fold(V3(0.0, 0.0, 0.0)) { a, b -> a + b } * (1.0 / pts.size)
            val v = avg - s.p
            val radial = (v - s.axis * v.dot(s.axis)).unit()
            // Keeps the axial position of the average and pushes it radially out to exactly radius
            // r.
            return s.p + s.axis * v.dot(s.axis) + radial * s.r
        }
    }
}
