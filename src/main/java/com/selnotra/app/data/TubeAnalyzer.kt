package com.selnotra.app.data

import com.selnotra.app.domain.TubeProfile
import java.io.File
import java.util.Locale
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Reads the tube's cross-section straight out of a STEP file. It works on
 * the **exact B-rep faces** (planes and cylinders), not on a triangle mesh.
 *
 * **The principle.** The straight tube is a prism: only its cross-section
 * matters. Each candidate axis (the world axes and every cylinder's axis)
 * is tried; a round tube is recognised by concentric cylinders along the
 * axis (OD and ID), a square or rectangular one by side planes parallel
 * to the axis that are one wall thickness apart. The longest fit wins.
 *
 * With the axis known, a cylinder across the axis is a hole (counted by
 * Ø), and any other face that is neither part of the profile nor an end
 * is counted as another feature. The `T1`/`T2` angles come from the tilt
 * of the end planes against the axis.
 *
 * Entities are parsed from `DATA;` up to `ENDSEC`; files above 60 MB are
 * not read.
 */
object TubeAnalyzer {

    /**
     * 60 × 1024 × 1024 bytes.
     */
    private const val MAX_BYTES = 62_914_560L

    /**
     * A record needs a single type name before '('. Complex instances that start with '(' don't
     * match and are dropped.
     */
    private val entityRe = Regex("^\\s*#(\\d+)\\s*=\\s*([A-Z0-9_]+)\\s*\\((.*)\\)\\s*$", RegexOption.DOT_MATCHES_ALL)
    private val refRe = Regex("#(\\d+)")
    /**
     * Also matches STEP reals with a bare trailing point, such as "1." or "1.E-3".
     */
    private val numRe = Regex("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?")
    private val stringRe = Regex("'(?:[^']|'')*'")

    /** Reads the file and returns the profile, or null when it isn't a
     *  tube, the file is too large or reading fails. Never throws. */
    fun analyze(file: File): TubeProfile? = try {
        // The size is checked before reading, so an oversized file is never loaded.
        if (!file.isFile || file.length() > MAX_BYTES) null
        else analyzeText(file.readText(Charsets.ISO_8859_1))
    } catch (e: Throwable) {
        null
    }

    fun analyzeText(text: String): TubeProfile? {
        val dataStart = text.indexOf("DATA;")
        if (dataStart < 0) return null
        val ents = parse(text, dataStart)
        val scale = unitScale(text)

        // Surfaces: plane → normal (+ a point on it); cylinder →
        // axis + radius + a point on its axis.
        val surfaces = HashMap<Int, Surf>()
        for ((id, e) in ents) when (e.type) {
            "CYLINDRICAL_SURFACE" -> {
                val jp = refs(e.args).firstOrNull() ?: continue
                val (loc, axis) = placement(ents, scale, jp) ?: continue
                val radius = numbers(e.args).lastOrNull() ?: continue
                surfaces[id] = Surf(true, loc, axis, radius * scale)
            }
            "PLANE" -> {
                val jp = refs(e.args).firstOrNull() ?: continue
                val (loc, axis) = placement(ents, scale, jp) ?: continue
                surfaces[id] = Surf(false, loc, axis, 0.0)
            }
        }

        val faces = ents.filterValues { it.type == "ADVANCED_FACE" }
            .mapNotNull { (id, e) -> refs(e.args).lastOrNull()?.let { surfaces[it]?.let { s -> Face(id, s) } } }
        val verts = ents.filterValues { it.type == "VERTEX_POINT" }
            .mapNotNull { (_, e) -> refs(e.args).firstOrNull()?.let { point(ents, scale, it) } }
        // Fewer than four usable faces or two vertices can't describe a tube.
        if (faces.size < 4 || verts.size < 2) return null

        // Tube's axis: try the world axes and the axis of every cylinder;
        // keep the longest fit.
        val axisCandidates = mutableListOf(
            V(1.0, 0.0, 0.0), V(0.0, 1.0, 0.0), V(0.0, 0.0, 1.0),
        )
        faces.filter { it.surf.cylinder }.forEach { f ->
            if (axisCandidates.none { abs(it.dot(f.surf.axis)) > 0.999 }) axisCandidates += f.surf.axis
        }
        // Circular edges and the angle each one sweeps.
        val rings: List<Ring> = ents.values.filter { it.type == "EDGE_CURVE" }.mapNotNull { ec ->
            val ed = refs(ec.args)
            // refs are [start vertex, end vertex, curve], so the curve is ed[2].
            if (ed.size < 3) return@mapNotNull null
            val circle = ents[ed[2]] ?: return@mapNotNull null
            if (circle.type != "CIRCLE") return@mapNotNull null
            val circlePlacement = refs(circle.args).firstOrNull()
                ?.let { placement(ents, scale, it) } ?: return@mapNotNull null
            val radius = numbers(circle.args).lastOrNull() ?: return@mapNotNull null
            val v1 = vertex(ents, scale, ed[0]) ?: return@mapNotNull null
            val v2 = vertex(ents, scale, ed[1]) ?: return@mapNotNull null
            val (centre, axis) = circlePlacement
            // The same or coincident end vertices mean a closed edge, so a full circle.
            val sweep = if (ed[0] == ed[1] || (v2 - v1).len() < 1e-6) {
                2 * PI
            } else {
                val u1 = (v1 - centre).let { it - axis * it.dot(axis) }.unit()
                val u2 = (v2 - centre).let { it - axis * it.dot(axis) }.unit()
                // Signed angle from u1 to u2 about the circle axis, shifted from (−π, π] into [0,
                // 2π).
                var d = atan2(axis.dot(u1.cross(u2)), u1.dot(u2))
                if (d < 0) d += 2 * PI
                // The edge's own sense flag decides which way the arc runs.
                if (ec.args.trim().endsWith(".T.")) d else 2 * PI - d
            }
            Ring(centre, axis, radius * scale, sweep)
        }

        // Every vertex of every face (memoized): for end checks and hole position.
        val faceVerts = HashMap<Int, List<V>>()
        fun vertsOf(fid: Int): List<V> = faceVerts.getOrPut(fid) {
            val out = ArrayList<V>()
            val stack = ArrayDeque<Int>()
            // The last reference is the surface. Only the bounds are walked to reach vertices.
            stack.addAll(refs(ents[fid]?.args ?: "").dropLast(1)) // bounds only (skip surface)
            // Shared edges and vertices are visited once per face.
            val seen = HashSet<Int>()
            while (stack.isNotEmpty()) {
                val id = stack.removeLast()
                if (!seen.add(id)) continue
                val e = ents[id] ?: continue
                when (e.type) {
                    "VERTEX_POINT" -> refs(e.args).firstOrNull()?.let { point(ents, scale, it)?.let(out::add) }
                    "EDGE_CURVE" -> stack.addAll(refs(e.args).take(2))
                    "FACE_BOUND", "EDGE_LOOP", "ORIENTED_EDGE", "FACE_OUTER_BOUND" -> stack.addAll(refs(e.args))
                }
            }
            out
        }

        val fits = axisCandidates.mapNotNull { fitAxis(it, faces, verts, rings) }
        // The longest fit wins. No fitting axis means the file isn't a tube.
        val fit = fits.maxByOrNull { it.lengthMm } ?: return null
        val a = fit.axis; val u = fit.u; val v = fit.v

        // Holes and other features, classified with the fitted axis.
        val ints = verts.map { it.dot(a) }
        val lo = ints.min(); val hi = ints.max()
        // A cylinder across the axis wider than 90% of the smaller side is
        // not counted as a hole.
        val maxHoleDia = 0.9 * min(fit.widthMm, fit.heightMm)
        val holeKeys = HashSet<String>()
        val holeCount = HashMap<Double, Int>()
        var other = 0
        faces.forEach { f ->
            val s = f.surf
            if (s.cylinder) {
                val ax = abs(s.axis.dot(a))
                // Cylinders along the axis are the OD, ID or corner radii, not features.
                if (ax > 0.999) return@forEach
                // Within about 1.15° of perpendicular counts as across. Wider or oblique cylinders
                // count as other features.
                val isHole = ax < 0.02 && 2 * s.radius < maxHoleDia
                if (isHole) {
                    val fv = vertsOf(f.id)
                    if (fv.isNotEmpty()) {
                        // Same Ø, axis line and station along it = the same hole.
                        val c = fv.fold(V(0.0, 0.0, 0.0)) { acc, p -> acc + p } * (1.0 / fv.size)
                        // Station of the face's centroid along the hole axis, in wall-thickness
                        // steps (at least 1 mm). Split halves of one bore share a station and so
                        // one key. Bores through opposite walls sit a tube width apart and get
                        // different keys.
                        val slotIdx = Math.rint((c.dot(s.axis)) / max(fit.wallMm, 1.0)).toLong()
                        // Strips the along-axis part of the location, so any point on the same
                        // axis line gives the same key.
                        val perp = s.loc - s.axis * s.loc.dot(s.axis)
                        val d = round2(2 * s.radius)
                        val key = "$d|${round1(perp.x)}|${round1(perp.y)}|${round1(perp.z)}|$slotIdx|" +
                            "${round2(abs(s.axis.x))}|${round2(abs(s.axis.y))}"
                        if (holeKeys.add(key)) holeCount[d] = (holeCount[d] ?: 0) + 1
                    }
                } else other++
                return@forEach
            }
            val n = s.axis
            val fv = vertsOf(f.id)
            val proj = fv.map { it.dot(a) }
            // Within 0.5 mm of either end along the axis.
            val touchesEnd = proj.isNotEmpty() && (proj.min() < lo + 0.5 || proj.max() > hi - 0.5)
            if (abs(n.dot(a)) < 1e-3) {
                // side wall — belongs to the cross-section if it lies on one
                // of the fitted side offsets
                val offset = round3(s.loc.dot(if (abs(n.dot(u)) > 0.999) u else v))
                val known = when {
                    abs(n.dot(u)) > 0.999 -> fit.sideOffsets.first
                    abs(n.dot(v)) > 0.999 -> fit.sideOffsets.second
                    else -> emptySet()
                }
                // For a round tube every side plane is a feature. For a rectangle, planes on a
                // fitted offset (within 0.01 mm) are the profile itself.
                if (fit.shape != TubeProfile.Shape.ROUND && known.isNotEmpty() &&
                    known.any { abs(it - offset) < 0.01 }
                ) return@forEach
                other++
            } else if (!touchesEnd) {
                other++ // tilted plane away from both ends
            }
        }

        // The tilts: among the planes at each end of the axis, the one
        // whose normal leans furthest from the axis; its angle gives T
        // (90° = square cut). No such plane ⇒ T = 90°.
        fun endNormal(atLow: Boolean): V? = faces
            .filter { !it.surf.cylinder && abs(it.surf.axis.dot(a)) > 0.02 }
            .filter { f ->
                val proj = vertsOf(f.id).map { it.dot(a) }
                proj.isNotEmpty() && (if (atLow) proj.min() < lo + 0.5 else proj.max() > hi - 0.5)
            }
            .minByOrNull { abs(it.surf.axis.dot(a)) }?.surf?.axis
        val n1 = endNormal(true)
        val n2 = endNormal(false)
        fun angleToAxis(n: V?) =
            if (n == null) 90.0 else 90.0 - Math.toDegrees(acos(min(1.0, abs(n.dot(a)))))
        val t1 = angleToAxis(n1)
        val t2 = angleToAxis(n2)

        // Cutting ring = outer perimeter, lifted along its end plane's slope.
        val contour = outerContour(fit)
        fun cutLength(n: V?): Double {
            if (n == null) return polyLength(contour.map { (px, py) -> Triple(px, py, 0.0) })
            val na = n.dot(a)
            val perp = n - a * na
            // t is the tangent of the end's tilt from square. A 45° cut gives t = 1.
            val t = if (abs(na) > 1e-9) perp.len() / abs(na) else 0.0
            val w = perp.unit() // direction of the slope within the section
            return polyLength(contour.map { (px, py) ->
                val s = t * (px * w.dot(u) + py * w.dot(v))
                Triple(px, py, s)
            })
        }
        val cut = cutLength(n1) + cutLength(n2)

        return TubeProfile(
            fit.shape,
            round3(fit.widthMm), round3(fit.heightMm), round3(fit.wallMm),
            round3(hi - lo),
            round3(fit.cornerRadiusMm),
            round1(t1), round1(t2),
            round1(cut),
            holeCount.toSortedMap(),
            other,
        )
    }

    private fun V.frame(): Pair<V, V> {
        // The helper axis is chosen well away from this axis, so the cross product never
        // degenerates. u, v and the axis form a right-handed frame.
        val basis = if (abs(z) < 0.9) cross(V(0.0, 0.0, 1.0)).unit() else cross(V(1.0, 0.0, 0.0)).unit()
        return basis to cross(basis)
    }

    private fun fitAxis(a: V, faces: List<Face>, verts: List<V>, rings: List<Ring>): AxisFit? {
        val (u, v) = a.frame()
        val plist = verts.map { it.dot(a) }; val ulist = verts.map { it.dot(u) }; val vlist = verts.map { it.dot(v) }
        val length = plist.max() - plist.min(); val w = ulist.max() - ulist.min(); val h = vlist.max() - vlist.min()
        if (length <= 0) return null
        val surfaces = faces.map { it.surf }
        val cylsAll = surfaces.filter { it.cylinder && abs(it.axis.dot(a)) > 0.999 }
        val planes = surfaces.filter { !it.cylinder && abs(it.axis.dot(a)) < 1e-3 }
        // Round: the widest cylinder along the axis is the OD, the next
        // smaller concentric one the ID.
        cylsAll.maxByOrNull { it.radius }?.let { outerC ->
            fun fromAxis(p: V) = (p - outerC.loc).let { it - a * it.dot(a) }.len()
            // Only cylinders whose axes lie within 0.2 mm of the outer one are concentric. Radii
            // are merged at 0.001 mm.
            val radii = cylsAll.filter { fromAxis(it.loc) < 0.2 }.map { round3(it.radius) }.distinct().sortedDescending()
            if (radii.size >= 2) {
                val od = radii[0]; val id = radii[1]
                // No vertex more than 0.3 mm outside the OD.
                val nothingLarger = verts.none { fromAxis(it) > od + 0.3 }
                // The OD spans the envelope, or the OD edges close a full
                // circle at one station along the axis.
                val isTube = (abs(2 * od - w) <= 0.3 && abs(2 * od - h) <= 0.3) ||
                    rings.filter { abs(it.axis.dot(a)) > 0.999 && abs(it.radius - od) < 0.01 && fromAxis(it.centre) < 0.2 }
                        .groupBy { round1(it.centre.dot(a)) }.any { it.value.sumOf { r -> r.sweep } > 2 * PI - 0.02 }
                val wall = od - id
                // The wall must be positive, under half the outer radius, and no longer than the
                // tube.
                if (nothingLarger && isTube && wall > 0 && wall < od / 2 && length >= wall) {
                    // od and id hold radii here, so width and height are 2·od. A 20 mm radius
                    // gives a 40 mm tube.
                    return AxisFit(a, u, v, TubeProfile.Shape.ROUND, 2 * od, 2 * od, wall, length, 0.0,
                        emptySet<Double>() to emptySet())
                }
            }
        }
        // Square/rectangular: side planes one wall thickness inside the
        // outer faces, the same thickness on all four sides.
        if (planes.isEmpty() || w <= 0 || h <= 0) return null
        val du = planes.filter { abs(abs(it.axis.dot(u)) - 1) < 1e-3 }.map { round3(it.loc.dot(u)) }.toSet()
        val dv = planes.filter { abs(abs(it.axis.dot(v)) - 1) < 1e-3 }.map { round3(it.loc.dot(v)) }.toSet()
        fun walls(o: Set<Double>, lo: Double, hi: Double): Pair<Double, Double>? {
            // Planes within 0.05 mm of the envelope are outer faces. The innermost ones on each
            // side give the two wall thicknesses.
            val inner = o.filter { it > lo + 0.05 && it < hi - 0.05 }
            return if (inner.isEmpty()) null else (inner.min() - lo) to (hi - inner.max())
        }
        val wu = walls(du, ulist.min(), ulist.max()) ?: return null
        val wv = walls(dv, vlist.min(), vlist.max()) ?: return null
        val wlist = listOf(wu.first, wu.second, wv.first, wv.second)
        val wall = wlist.min()
        // All four walls must agree within 0.05 mm and be under a quarter of the smaller side. For
        // 40×20, the wall must be under 5.
        if (wlist.any { abs(it - wall) > 0.05 } || wall <= 0 || wall >= 0.25 * min(w, h) || length < wall) return null
        // Outer and inner offsets on each side, used later to tell profile planes from features.
        val uOffs = setOf(round3(ulist.min()), round3(ulist.max()), round3(ulist.min() + wall), round3(ulist.max() - wall))
        val vOffs = setOf(round3(vlist.min()), round3(vlist.max()), round3(vlist.min() + wall), round3(vlist.max() - wall))
        // The largest along-axis cylinder is the corner radius when it is under half the smaller
        // side. Otherwise the corners are sharp.
        val cornerRad = cylsAll.maxOfOrNull { it.radius }?.takeIf { it < min(w, h) / 2 } ?: 0.0
        // Sides within 0.1 mm of each other count as square.
        val shape = if (abs(w - h) <= 0.1) TubeProfile.Shape.SQUARE else TubeProfile.Shape.RECT
        return AxisFit(a, u, v, shape, w, h, wall, length, cornerRad, uOffs to vOffs)
    }

    private fun outerContour(fit: AxisFit): List<Pair<Double, Double>> {
        val out = ArrayList<Pair<Double, Double>>()
        if (fit.shape == TubeProfile.Shape.ROUND) {
            val r = fit.widthMm / 2
            // 129 points: the first and the last both sit at angle 0, closing the circle.
            for (i in 0..128) { val a = 2 * PI * i / 128; out += r * cos(a) to r * sin(a) }
            return out
        }
        val hw = fit.widthMm / 2; val hh = fit.heightMm / 2
        val r = fit.cornerRadiusMm.coerceIn(0.0, min(hw, hh))
        val corners = listOf(hw - r to hh - r, -hw + r to hh - r, -hw + r to -hh + r, hw - r to -hh + r)
        val starts = listOf(0.0, PI / 2, PI, 3 * PI / 2)
        for (k in 0 until 4) {
            val (cx, cy) = corners[k]
            // 17 points per quarter arc. Straight sides come from the gaps between arcs, and r = 0
            // collapses each arc to its corner.
            for (i in 0..16) { val ang = starts[k] + (PI / 2) * i / 16; out += (cx + r * cos(ang)) to (cy + r * sin(ang)) }
        }
        // Closes the loop back to the first point.
        out += out[0]
        return out
    }

    private fun polyLength(c: List<Triple<Double, Double, Double>>): Double {
        var length = 0.0
        c.zipWithNext { p1, p2 ->
            val (x1, y1, z1) = p1; val (x2, y2, z2) = p2
            length += sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1) + (z2-z1)*(z2-z1))
        }
        return length
    }

    /** Millimetres per file unit, read from the unit declarations near the top. */
    internal fun unitScale(text: String): Double {
        // Only the first 400 000 characters are searched.
        val head = text.take(400000).uppercase(Locale.ROOT)
        return when {
            "'INCH'" in head -> 25.4
            ".MILLI.,.METRE." in head.replace(" ", "") -> 1.0
            "SI_UNIT(\$,.METRE.)" in head.replace(" ", "") -> 1000.0
            else -> 1.0
        }
    }

    /** Splits the DATA section into `#id = TYPE(args);` records, joining
     *  line breaks and keeping quoted strings intact, up to ENDSEC. */
    private fun parse(text: String, from: Int): Map<Int, Ent> {
        val out = HashMap<Int, Ent>()
        // Skips the five characters of "DATA;".
        var i = from + 5
        val n = text.length
        val sb = StringBuilder()
        while (i < n) {
            val c = text[i]
            when (c) {
                '\n', '\r' -> sb.append(' ')
                '\'' -> {
                    sb.append(c)
                    i++
                    while (i < n) {
                        val d = text[i]
                        sb.append(d)
                        i++
                        if (d == '\'') {
                            // a doubled quote is an escaped quote inside the string
                            if (i < n && text[i] == '\'') {
                                sb.append('\'')
                                i++
                                continue
                            }
                            break
                        }
                    }
                    continue
                }
                ';' -> {
                    record(sb.toString(), out)
                    sb.setLength(0)
                    var j = i + 1
                    while (j < n && text[j].isWhitespace()) j++
                    if (text.startsWith("ENDSEC", j)) return out
                }
                else -> sb.append(c)
            }
            i++
        }
        return out
    }

    private fun record(raw: String, out: MutableMap<Int, Ent>) {
        val m = entityRe.find(raw) ?: return
        // Ids beyond Int range are skipped.
        val id = m.groupValues[1].toIntOrNull() ?: return
        out[id] = Ent(m.groupValues[2], m.groupValues[3])
    }

    private fun refs(args: String): List<Int> =
        refRe.findAll(args).map { it.groupValues[1].toInt() }.toList()

    /** Numbers in the arguments, ignoring strings and `#id` references. */
    private fun numbers(args: String): List<Double> =
        numRe.findAll(refRe.replace(stringRe.replace(args, ""), ""))
            .mapNotNull { it.value.toDoubleOrNull() }.toList()

    /**
     * Math.rint rounds ties to the even neighbour.
     */
    private fun round1(x: Double) = Math.rint(x * 10) / 10
    private fun round2(x: Double) = Math.rint(x * 100) / 100
    private fun round3(x: Double) = Math.rint(x * 1000) / 1000

    private fun point(ents: Map<Int, Ent>, scale: Double, id: Int): V? {
        val e = ents[id] ?: return null
        val n = numbers(e.args)
        return if (n.size >= 3) V(n[0] * scale, n[1] * scale, n[2] * scale) else null
    }

    private fun direction(ents: Map<Int, Ent>, id: Int): V? {
        val e = ents[id] ?: return null
        val n = numbers(e.args)
        // Directions are normalised and not scaled; only points are converted to millimetres.
        return if (n.size >= 3) V(n[0], n[1], n[2]).unit() else null
    }

    /** Location and axis of a placement; the axis defaults to +Z. */
    private fun placement(ents: Map<Int, Ent>, scale: Double, id: Int): Pair<V, V>? {
        val args = ents[id]?.args ?: return null
        val r = refs(args)
        val locRef = r.getOrNull(0) ?: return null
        val loc = point(ents, scale, locRef) ?: return null
        // Missing or unreadable directions default to +Z.
        val axisRef = stringRe.replace(args, "").split(',').getOrNull(2)?.let { refs(it).firstOrNull() }
        val axis = axisRef?.let { direction(ents, it) } ?: V(0.0, 0.0, 1.0)
        return loc to axis
    }

    private fun vertex(ents: Map<Int, Ent>, scale: Double, id: Int): V? {
        val e = ents[id]?.takeIf { it.type == "VERTEX_POINT" } ?: return null
        return refs(e.args).firstOrNull()?.let { point(ents, scale, it) }
    }

    private data class AxisFit(
        val axis: V, val u: V, val v: V,
        val shape: TubeProfile.Shape, val widthMm: Double, val heightMm: Double,
        val wallMm: Double, val lengthMm: Double, val cornerRadiusMm: Double,
        val sideOffsets: Pair<Set<Double>, Set<Double>>,
    )

    private data class Ent(val type: String, val args: String)
    private data class Face(val id: Int, val surf: Surf)
    private data class Ring(val centre: V, val axis: V, val radius: Double, val sweep: Double)
    private data class Surf(val cylinder: Boolean, val loc: V, val axis: V, val radius: Double)

    private data class V(val x: Double, val y: Double, val z: Double) {
        operator fun plus(o: V) = V(x + o.x, y + o.y, z + o.z)
        operator fun minus(o: V) = V(x - o.x, y - o.y, z - o.z)
        operator fun times(s: Double) = V(x * s, y * s, z * s)
        fun dot(o: V) = x * o.x + y * o.y + z * o.z
        fun cross(o: V) = V(y*o.z - z*o.y, z*o.x - x*o.z, x*o.y - y*o.x)
        fun len() = sqrt(dot(this))
        /**
         * A near-zero vector is returned unchanged instead of divided by zero.
         */
        fun unit() = (len().takeIf { it > 1e-12 })?.let { V(x / it, y / it, z / it) } ?: this
    }
}
