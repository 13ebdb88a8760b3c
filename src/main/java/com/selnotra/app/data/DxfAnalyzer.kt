package com.selnotra.app.data

import com.selnotra.app.domain.CadAci
import com.selnotra.app.domain.ClarificationQuestion
import com.selnotra.app.domain.ContourLoop
import com.selnotra.app.domain.DxfUnits
import com.selnotra.app.domain.GeometryAnalysis
import com.selnotra.app.domain.GeometryArc
import com.selnotra.app.domain.GeometryCircle
import com.selnotra.app.domain.GeometryFormat
import com.selnotra.app.domain.GeometryLayer
import com.selnotra.app.domain.GeometrySegment
import com.selnotra.app.domain.GeometryText
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Locale
import java.util.SortedMap
import java.util.TreeMap
import kotlin.jvm.internal.Ref
import kotlin.jvm.internal.Ref.DoubleRef
import kotlin.jvm.internal.Ref.IntRef
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Stateless object: nothing is kept between calls, and the only object-level values are the fixed
 * name lists and sets declared near the end.
 */
object DxfAnalyzer {
    // Signed area of a closed ring by the shoelace formula (positive when counter-clockwise)
    private fun ringArea(ring: List<Pair<Double, Double>>): Double {
        var a = 0.0
        for (i in ring.indices) {
            // The modulo wraps the last vertex back to the first, so a ring must not repeat its
            // start point. Unit square (0,0),(1,0),(1,1),(0,1): the cross terms 0, 1, 1, 0 sum to
            // 2, giving area 1; the same square listed clockwise gives −1. Fewer than three points
            // give 0.
            val p = ring[i]; val q = ring[(i + 1) % ring.size]
            a += p.first * q.second - q.first * p.second
        }
        return a / 2.0
    }

    // 標準 ray casting（水平線を右へ飛ばして交点数の奇偶）
    private fun inRing(x: Double, y: Double, ring: List<Pair<Double, Double>>): Boolean {
        var inside = false
        var j = ring.size - 1
        for (i in ring.indices) {
            val (xi, yi) = ring[i]
            val (xj, yj) = ring[j]
            // An edge counts only when its endpoints lie on opposite sides of the horizontal
            // through y (one strictly above, one not), which also guarantees yj ≠ yi for the
            // division. The x of the crossing is then compared with the point's x. For (0.5, 0.5)
            // in the unit square only the edges x = 0 and x = 1 straddle, and only x = 1 lies to
            // the right, so one crossing means inside. An empty ring returns false.
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
                inside = !inside
            }
            j = i
        }
        return inside
    }

    // Approximates an arc by points; the angular step keeps the chord deviation near 0.001
    private fun arcRing(cx: Double, cy: Double, r: Double,
                        fromDeg: Double, sweepDeg: Double): List<Pair<Double, Double>> {
        // The step comes from the sag of a chord over that angle, r·(1 − cos(step/2)) = 0.001. For
        // r = 10, acos(0.9999) ≈ 0.01414, so step ≈ 0.0283 rad (about 1.6°). Radii of 0.001 or
        // less fall back to a fixed 0.2 rad.
        val step = if (r > 0.001)
            2.0 * acos((1.0 - 0.001 / r).coerceIn(-1.0, 1.0))
        else 0.2
        // Segment count for the sweep, clamped to 2..4000: a 90° sweep on r = 10 needs 1.5708 /
        // 0.0283 ≈ 55.5, so 56 segments. The lower clamp keeps even a tiny arc at two chords or
        // more.
        val n = (ceil(abs(Math.toRadians(sweepDeg)) /
                 step.coerceAtLeast(0.001)).toInt())
            .coerceIn(2, 4000)
        // Returns n + 1 points, the first at fromDeg and the last at fromDeg + sweepDeg; a
        // negative sweep walks clockwise.
        return (0..n).map { i ->
            val a = Math.toRadians(fromDeg + sweepDeg * i / n)
            cx + r * cos(a) to cy + r * sin(a)
        }
    }

    /**
     * The area a SOLID or a HATCH boundary encloses, measured in the space of [xf],
     * plus its transformed rings (outer contours and holes). Returns null whenever
     * the entity can't be measured.
     */
    private fun filledArea(rec: Rec, xf: Xform): Pair<Double, List<List<Pair<Double, Double>>>>? {
        if (rec.type == "SOLID") {
            // The order 10, 11, 13, 12 takes the first, second, fourth and third corner, the order
            // that traces a SOLID's outline instead of a bow-tie. A triangle given with equal
            // third and fourth corners still works, because the repeated vertex adds no area.
            val codes = listOf(10 to 20, 11 to 21, 13 to 23, 12 to 22)
            val ring = codes.map { (cx, cy) ->
                val x = rec.d(cx) ?: return null; val y = rec.d(cy) ?: return null
                xf.apply(x, y)
            }
            // The corners are transformed before the area is taken, so this area is already in the
            // space of xf and needs no determinant scaling, unlike the HATCH path below.
            return kotlin.math.abs(ringArea(ring)) to listOf(ring)
        }
        // The boundary loops follow the loop count (group code 91)
        val f = rec.fields; val ref = Ref.IntRef().apply { element = f.indexOfFirst { it.first == 91 } }
        if (ref.element < 0) return null
        // A loop count that is absent or not an integer makes the whole HATCH unmeasurable.
        val nLoops = f[ref.element].second.trim().toIntOrNull() ?: return null
        ref.element++
        val rings = ArrayList<List<Pair<Double, Double>>>(); val ringAreas = ArrayList<Double>()
        repeat(nLoops) {
            // Group 92 holds the boundary path flags; bit 2 marks a polyline path, and any other
            // value is read as a list of edges. A missing 92 at the cursor ends the parse with
            // null.
            val flags = filledAreaTake(f, ref, 92)?.toInt() ?: return null
            val localRing = ArrayList<Pair<Double, Double>>(); val arcArea = Ref.DoubleRef()
            if (flags and 2 != 0) { // polyline boundary
                val hasBulge = filledAreaTake(f, ref, 72)?.toInt() == 1
                // Group 73 is read only to keep the cursor in step; the ring is closed in any case
                // by the wrap-around index in the vertex loop below.
                filledAreaTake(f, ref, 73) // isClosed
                val n = filledAreaTake(f, ref, 93)?.toInt() ?: return null
                val pts = ArrayList<Triple<Double, Double, Double>>()
                // Each vertex is x, y and, only when hasBulge, a 42 bulge. A missing 42 counts as
                // a straight edge, but a missing x or y abandons the entity.
                repeat(n) { pts.add(Triple(filledAreaTake(f, ref, 10) ?: return null, filledAreaTake(f, ref, 20) ?: return null, if (hasBulge) filledAreaTake(f, ref, 42) ?: 0.0 else 0.0)) }
                for (i in pts.indices) {
                    val a = pts[i]; val b = pts[(i + 1) % pts.size]
                    val chord = hypot(b.first - a.first, b.second - a.second)
                    // A straight or zero-length edge contributes only its start vertex. Its end is
                    // the next vertex's start, and for the last vertex the wrap-around index
                    // returns to the first.
                    if (abs(a.third) < 1e-9 || chord < 1e-9) { localRing.add(a.first to a.second); continue }
                    // The bulge is tan(θ/4), so θ = 4·atan(bulge), positive for counter-clockwise.
                    // The centre lies on the chord's perpendicular bisector, offset by h times the
                    // turned chord vector (−dy, dx). Example: bulge 1 from (0,0) to (2,0) gives θ
                    // = 180°, h = 0, centre (1,0), r = 1 and start angle 180°, so the arc runs
                    // through (1,−1) to (2,0).
                    val theta = 4.0 * atan(a.third)
                    val h = (1.0 - a.third * a.third) / (4.0 * a.third)
                    val cx = (a.first + b.first) / 2.0 - (b.second - a.second) * h
                    val cy = (a.second + b.second) / 2.0 + (b.first - a.first) * h
                    val r = hypot(a.first - cx, a.second - cy)
                    val start = Math.toDegrees(atan2(a.second - cy, a.first - cx))
                    // The sampled arc replaces the straight edge in the ring, and the area between
                    // each chord and the true arc goes into arcArea. The ring's polygon area plus
                    // arcArea then gives the area of the curved boundary.
                    filledAreaArc(arcArea, localRing, cx, cy, r, start, Math.toDegrees(theta))
                }
            } else { // edges-based boundary
                // Edge boundaries: 93 gives the edge count, and each edge begins with its type in
                // 72; any type other than 1 to 4 returns null.
                val nEdges = filledAreaTake(f, ref, 93)?.toInt() ?: return null
                repeat(nEdges) { edgeIndex ->
                    when (filledAreaTake(f, ref, 72)?.toInt()) {
                        1 -> { // line
                            val x1 = filledAreaTake(f, ref, 10) ?: return null; val y1 = filledAreaTake(f, ref, 20) ?: return null
                            // The end point is read only to advance the cursor. The next edge's
                            // start supplies that vertex, so the ring relies on the edges being
                            // chained end to start.
                            filledAreaTake(f, ref, 11) ?: return null; filledAreaTake(f, ref, 21) ?: return null
                            localRing.add(x1 to y1)
                        }
                        2 -> { // circular arc
                            val cx = filledAreaTake(f, ref, 10) ?: return null; val cy = filledAreaTake(f, ref, 20) ?: return null
                            val r = filledAreaTake(f, ref, 40) ?: return null; val sa = filledAreaTake(f, ref, 50) ?: return null
                            val ea = filledAreaTake(f, ref, 51) ?: return null; val ccw = (filledAreaTake(f, ref, 73) ?: 1.0).toInt() == 1
                            // Kotlin's % keeps the sign of the dividend, so the sweep is brought
                            // into (0, 360]. Start 350°, end 10°: −340 % 360 = −340, plus 360
                            // gives 20°. Start 0°, end 360°: 0 becomes 360, a full circle.
                            var sweep = (ea - sa) % 360.0; if (sweep <= 1e-9) sweep += 360.0
                            // For a clockwise edge (73 = 0), both the start angle and the sweep
                            // are negated, so sampling starts at −sa and runs clockwise. The
                            // negative sweep also gives the segment areas a negative sign in
                            // filledAreaArc.
                            if (ccw) filledAreaArc(arcArea, localRing, cx, cy, r, sa, sweep)
                            else filledAreaArc(arcArea, localRing, cx, cy, r, -sa, -sweep)
                        }
                        3 -> { // elliptic arc
                            val cx = filledAreaTake(f, ref, 10) ?: return null; val cy = filledAreaTake(f, ref, 20) ?: return null
                            val mx = filledAreaTake(f, ref, 11) ?: return null; val my = filledAreaTake(f, ref, 21) ?: return null
                            val minorFrac = filledAreaTake(f, ref, 40) ?: return null
                            val sa = filledAreaTake(f, ref, 50) ?: return null; val ea = filledAreaTake(f, ref, 51) ?: return null
                            val ccw = (filledAreaTake(f, ref, 73) ?: 1.0).toInt() == 1
                            val a = hypot(mx, my)
                            // A zero-length major axis or a non-positive axis ratio makes the
                            // whole HATCH unmeasurable.
                            if (a < 1e-12 || minorFrac <= 0.0) return null
                            var sweep = (ea - sa) % 360.0; if (sweep <= 1e-9) sweep += 360.0
                            // The angles serve as the ellipse's parameter, with the same clockwise
                            // negation as for circular arcs.
                            val u0 = if (ccw) sa else -sa; val dRed = if (ccw) sweep else -sweep
                            // step angle that keeps the chord sag at 0.001 drawing units
                            val step = (2.0 * acos((1.0 - 0.001 / a).coerceIn(-1.0, 1.0))).coerceAtLeast(1e-3)
                            val n = ceil(Math.toRadians(sweep) / step).toInt().coerceIn(2, 4000)
                            val stepAngle = Math.toRadians(sweep) / n
                            // Each chord of a circle of radius a cuts off a segment of area
                            // a²/2·(Δ − sin Δ); squeezing the circle into the ellipse scales every
                            // area by minorFrac. Example: a = 2, minorFrac 0.5, n = 4 over 360°
                            // gives Δ = π/2, and 4·0.5·2·0.571 ≈ 2.28. Adding the inscribed
                            // rhombus area of 4 gives 6.28 = π·2·1.
                            arcArea.element += (if (dRed >= 0) 1.0 else -1.0) * n * minorFrac * a * a / 2.0 * (stepAngle - sin(stepAngle))
                            // Adds n points, the start of each step but not the final end, because
                            // the next edge begins there.
                            repeat(n) {
                                val red = Math.toRadians(u0 + dRed * it / n)
                                // A point is centre + M·cos t + M⊥·minorFrac·sin t, where M = (mx,
                                // my) is the major-axis vector and M⊥ = (−my, mx) is M turned 90°
                                // counter-clockwise.
                                localRing.add(cx + mx * cos(red) - my * minorFrac * sin(red) to cy + my * cos(red) + mx * minorFrac * sin(red))
                            }
                        }
                        4 -> { // spline edge
                            // The fields of a spline edge come in a fixed order: degree 94,
                            // rational 73, periodic 74, knot count 95, control count 96, then the
                            // knots as 40 values and the control points as 10/20 pairs.
                            val degree = filledAreaTake(f, ref, 94)?.toInt() ?: return null
                            val rational = (filledAreaTake(f, ref, 73) ?: 0.0).toInt() == 1
                            val periodic = (filledAreaTake(f, ref, 74) ?: 0.0).toInt() == 1
                            val nKnots = filledAreaTake(f, ref, 95)?.toInt() ?: return null
                            val nControl = filledAreaTake(f, ref, 96)?.toInt() ?: return null
                            val knots = List(nKnots) { filledAreaTake(f, ref, 40) ?: return null }
                            val controls = ArrayList<Pair<Double, Double>>(); val weights = ArrayList<Double>()
                            repeat(nControl) {
                                controls.add((filledAreaTake(f, ref, 10) ?: return null) to (filledAreaTake(f, ref, 20) ?: return null))
                                // Weights may follow each control point directly or, as handled by
                                // the next loop, come as one run after all of them; either way
                                // they end up in control order.
                                if (filledAreaPeek(f, ref) == 42) weights.add(filledAreaTake(f, ref, 42)!!)
                            }
                            while (filledAreaPeek(f, ref) == 42) weights.add(filledAreaTake(f, ref, 42)!!)
                            val fitPts = ArrayList<Pair<Double, Double>>()
                            val followedBy = f.getOrNull(ref.element + 1)?.first
                            // on the last edge a 97 may instead be the loop's source-object count
                            if (filledAreaPeek(f, ref) == 97 && (edgeIndex < nEdges - 1 || followedBy in setOf(11, 12, 13, 97))) {
                                val nFit = filledAreaTake(f, ref, 97)?.toInt() ?: 0
                                repeat(nFit) { fitPts.add((filledAreaTake(f, ref, 11) ?: return null) to (filledAreaTake(f, ref, 21) ?: return null)) }
                                if (filledAreaPeek(f, ref) == 12) { filledAreaTake(f, ref, 12); filledAreaTake(f, ref, 22) }
                                if (filledAreaPeek(f, ref) == 13) { filledAreaTake(f, ref, 13); filledAreaTake(f, ref, 23) }
                            }
                            // The edge is rebuilt as SPLINE entity fields (70 with periodic bit 1,
                            // 71 degree, 40 knots, 10/20 control points, 41 weights, 11/21 fit
                            // points), so the same DxfSpline.points used for SPLINE entities can
                            // sample it. Weights are passed only for a rational edge whose weight
                            // count equals its control count.
                            val spec = buildList {
                                add(70 to (if (periodic) "1" else "0")); add(71 to degree.toString())
                                knots.forEach { add(40 to it.toString()) }
                                controls.forEach { add(10 to it.first.toString()); add(20 to it.second.toString()) }
                                if (rational && weights.size == controls.size) weights.forEach { add(41 to it.toString()) }
                                fitPts.forEach { add(11 to it.first.toString()); add(21 to it.second.toString()) }
                            }
                            val polyLen = controls.zipWithNext().sumOf { (p, q) -> hypot(q.first - p.first, q.second - p.second) }
                            val spans = knots.zipWithNext().count { (a, b) -> b - a > 1e-12 }.coerceAtLeast(1)
                            // The sample count comes from the control polygon's length per
                            // non-empty knot span, at 0.05 units each, clamped to 64..4096.
                            // Example: a polygon length of 100 over 4 spans gives 100 / 4 / 0.05 =
                            // 500 samples; a length of 2 over 1 span gives 40, which is raised to
                            // 64.
                            val n = ceil(polyLen / spans / 0.05).toInt().coerceIn(64, 4096)
                            val pts = DxfSpline.points(spec, n)
                            if (pts.size < 2) return null
                            // The last sample, the edge's end, is dropped because the next edge
                            // starts there. Fewer than two samples abandon the entity.
                            localRing.addAll(pts.dropLast(1))
                        }
                        else -> return null // unknown edge type
                    }
                }
            }
            // A boundary loop with fewer than three vertices makes the whole HATCH unmeasurable,
            // not only that loop.
            if (localRing.size < 3) return null
            // Rings are kept in the transformed space for nesting and drawing. The area is taken
            // on the untransformed ring and scaled by |det| below, the factor by which an affine
            // map scales every area.
            rings.add(localRing.map { xf.apply(it.first, it.second) })
            // The signed arc correction is added before taking the magnitude, so on a
            // counter-clockwise ring it grows the area where arcs bulge outward. Example: an xf
            // that scales x by 2 has det 2, so a local loop of area 3 counts as 6.
            ringAreas.add(kotlin.math.abs(ringArea(localRing) + arcArea.element) * kotlin.math.abs(xf.det))
            // After the path come the count of source boundary objects (97) and their handles
            // (330); skipping them puts the cursor on the next loop's 92.
            val nSource = filledAreaTake(f, ref, 97)?.toInt() ?: 0 // source boundary objects (ignored)
            repeat(nSource) { if (filledAreaPeek(f, ref) == 330) ref.element++ } // consume that object's handle(s)
        }
        // No rings at all, for example with a loop count of 0, leaves nothing to measure.
        if (rings.isEmpty()) return null
        // Nesting parity by the first vertex: a ring inside an even number of other
        // rings is an outer contour (contributes +), an odd number makes it a hole (-).
        val net = rings.indices.sumOf { i ->
            val c = rings.indices.count { other -> other != i && inRing(rings[i][0].first, rings[i][0].second, rings[other]) }
            // Example: an outer square of area 100 holds a hole of area 4, and inside the hole
            // lies an island of area 1. The outer square is in no other ring (+100), the hole in
            // one (−4) and the island in two (+1), giving 97. Only each ring's first vertex is
            // tested.
            if (c % 2 == 0) ringAreas[i] else -ringAreas[i]
        }
        return net to rings
    }

    /**
     * Entrada pública. Analiza el DXF y, si hay dudas de capa en `layerDoubts`, permite aplicar las
     * elecciones del usuario.
     *
     * [lineChoices] = decisiones ya tomadas por el usuario, formato `"<rowKey>=<E|X>^..."`. Cuando hay
     * decisiones, el DXF se re-analiza aplicándolas.
     */
    fun analyze(file: File, lineChoices: String = ""): GeometryAnalysis {
        // The first pass always runs without choices. Its layerDoubts supply the rows the user can
        // answer and, below, the layer names a LAYERS answer applies to.
        val first = analyzeOnce(file, emptyMap(), emptySet())
        // lineChoices such as "LINETYPE=E^LAYERS=X" becomes {LINETYPE: E, LAYERS: X}. Pieces
        // without exactly one "=" or with another value are dropped, and a repeated key keeps its
        // last value.
        val choices = lineChoices.split("^").mapNotNull { p ->
            val kv = p.split("=")
            if (kv.size == 2 && kv[1] in setOf("E", "X")) kv[0] to kv[1] else null
        }.toMap()

        // Re-analiza aplicando las elecciones a las capas que dudaron en el primer análisis
        // (entrada "LAYERS~" de layerDoubts) y conserva las dudas del primer análisis.
        if (choices.isNotEmpty() && first.layerDoubts.isNotBlank()) {
            // Takes the names from an entry such as "LAYERS~Layer ohne eindeutige Rolle~A · B",
            // giving {A, B}. build writes these names through replaceSpecialChars, and styleOf
            // compares layers the same way. Without a LAYERS entry the set is empty, so only a
            // LINETYPE answer can take effect.
            val doubtLayers = first.layerDoubts.split("^")
                .firstOrNull { it.startsWith("LAYERS~") }?.split("~")?.getOrNull(2).orEmpty()
                .split(" · ").filter { it.isNotBlank() }.toSet()

            // The second pass applies the answers. Its own layerDoubts are replaced by those of
            // the first pass, so the rows returned do not depend on the answers given.
            val conciliated = analyzeOnce(file, choices, doubtLayers)
            return conciliated.copy(
                layerDoubts = first.layerDoubts,
            )
        }
        // Without usable answers, or when the first pass reported no doubts, the first result
        // stands.
        return first
    }

    /** DXFテキスト（MTEXT/TEXT）から書式コードを除去して読める文字列にする */
    internal fun plainText(raw: String): String = raw
        .replace(Regex("""\\[Pp]"""), " ")
        .replace(Regex("""\\[A-Za-z][^;\\{}]*;"""), "")
        .replace(Regex("""\\[A-Za-z~]"""), " ")
        .replace("{", "").replace("}", "")
        .replace(Regex("""%%[cC]"""), "Ø")
        .replace(Regex("""%%[dD]"""), "°")
        .replace(Regex("""%%[pP]"""), "±")
        .replace(Regex("""\s+"""), " ")
        .trim()

    private fun blockNamed(blocks: Map<String, List<Rec>>, name: String): List<Rec> {
        val n = name.trim()
        if (n.isEmpty()) return emptyList()
        // Looks up the trimmed name exactly, then ignoring case, taking the first such key in map
        // order. A blank name or no match gives an empty list, which emit skips.
        return blocks[n] ?: blocks.entries.firstOrNull { it.key.equals(n, ignoreCase = true) }?.value ?: emptyList()
    }

    // DXFの $INSUNITS をmm換算係数へ。該当しなければ $MEASUREMENT=1 のとき1、それ以外はnull
    private fun unitScaleToMm(pairs: List<Pair<Int, String>>): Double? =
        when (findHeaderInt(pairs, "\$INSUNITS")) {
            // Each factor turns drawing units into millimetres; a 3-unit line in an inch drawing
            // becomes 76.2 mm. An $INSUNITS code outside this list, or none at all, falls back to
            // $MEASUREMENT: 1 gives 1.0, and anything else gives null, which analyzeOnce treats as
            // mm with a note that the unit is unknown.
            1 -> 25.4                       // inches
            2 -> 304.8                      // feet
            4 -> 1.0                        // millimeters
            5 -> 10.0                       // centimeters
            6 -> 1000.0                     // meters
            9 -> 0.0254                     // mils
            10 -> 914.4                     // yards
            13 -> 0.001                     // micrometers
            14 -> 100.0                     // decimeters
            else -> if (findHeaderInt(pairs, "\$MEASUREMENT") == 1) 1.0 else null
        }

    private fun blockBaseNamed(bases: Map<String, Pair<Double, Double>>, name: String): Pair<Double, Double> {
        val n = name.trim()
        // Base point found by the same exact-then-case-insensitive lookup; an unknown block gives
        // the origin, which means no base shift in Xform.insert.
        return bases[n] ?: bases.entries.firstOrNull { it.key.equals(n, ignoreCase = true) }?.value ?: (0.0 to 0.0)
    }

    /** モデルスペースのブロック（*Model_Space 相当）の要素を返す */
    private fun modelSpace(blocks: Map<String, List<Rec>>): List<Rec> {
        // Exact spellings are tried before the substring search below, and a block that exists but
        // is empty counts as not found.
        for (cand in listOf("*Model_Space", "*MODEL_SPACE", "MODEL_SPACE", "*Model_space")) {
            blockNamed(blocks, cand).takeIf { it.isNotEmpty() }?.let { return it }
        }
        // どれにも当たらなければ名前に MODEL_SPACE を含むブロックで代用する
        blocks.entries.firstOrNull { it.key.contains("MODEL_SPACE", ignoreCase = true) }?.let { return it.value }
        return emptyList()
    }

    /**
     * Group code at the cursor, or null past the end of the fields.
     */
    private fun filledAreaPeek(f: List<Pair<Int, String>>, i: Ref.IntRef): Int? =
        f.getOrNull(i.element)?.first

    /**
     * Reads the next field as a number only if its group code is the one expected. A mismatch
     * returns null and leaves the cursor in place, which callers turn into abandoning the entity.
     * A matching but non-numeric value still advances the cursor and returns null. A decimal comma
     * is accepted, so "2,5" reads as 2.5.
     */
    private fun filledAreaTake(f: List<Pair<Int, String>>, i: Ref.IntRef, code: Int): Double? {
        if (filledAreaPeek(f, i) != code) return null
        return f[i.element++].second.trim().replace(',', '.').toDoubleOrNull()
    }

    // 円弧を折れ線にしてリングへ足し、弦と弧の間（弓形）の面積を符号付きで segments に加える
    private fun filledAreaArc(
        segments: Ref.DoubleRef,
        ring: ArrayList<Pair<Double, Double>>,
        cx: Double,
        cy: Double,
        r: Double,
        fromDeg: Double,
        sweepDeg: Double,
    ) {
        val pts = arcRing(cx, cy, r, fromDeg, sweepDeg)
        val dTheta = Math.toRadians(abs(sweepDeg)) / (pts.size - 1)
        val sign = if (sweepDeg >= 0.0) 1.0 else -1.0
        // Each of the pts.size − 1 chords cuts off a circular segment of area r²/2·(dθ − sin dθ),
        // signed by the sweep direction. Example with r = 1 and 180° split into two 90° chords:
        // each segment is 0.5·(1.571 − 1) ≈ 0.285, 0.571 in total. With the triangle of area 1
        // formed by the three points this gives π/2, the half disc.
        segments.element += sign * (pts.size - 1) * r * r / 2.0 * (dTheta - sin(dTheta))
        // The final point is left out because the next edge or vertex starts there.
        ring.addAll(pts.dropLast(1))
    }

    /**
     * Converts to millimetres by the unit factor; a factor of exactly 1.0 returns the value
     * untouched.
     */
    private fun sx(
        unitScale: Double,
        v: Double,
    ): Double = if (unitScale == 1.0) v else v * unitScale

    /**
     * A line type is dashed when its LTYPE entry has any 49 dash elements. Names missing from the
     * table fall back to a substring test against dashedNames, so "HIDDEN2" or "DASHDOT" count.
     * Blank, BYLAYER and BYBLOCK mean not dashed.
     */
    private fun dashed(lineTypeDashes: Map<String, Int>, dashedNames: List<String>, lineType: String): Boolean {
        if (lineType.isBlank() || lineType == "BYLAYER" || lineType == "BYBLOCK") return false
        return if (lineTypeDashes.containsKey(lineType)) {
            (lineTypeDashes.getValue(lineType) > 0)
        } else {
            dashedNames.any { lineType.contains(it) }
        }
    }

    /**
     * Layer colour as ARGB: a true colour (420) wins, its low 24 bits taken with full alpha
     * through CadAci.display; otherwise the layer's ACI is used, or 7 for a layer missing from the
     * table.
     */
    private fun layerColor(layerTrueColor: Map<String, Int>, layerAci: Map<String, Int>, layer: String): Int {
        val tc = layerTrueColor[layer]
        if (tc != null) return CadAci.display((0xFF000000).toInt() or (tc and 0xFFFFFF))
        return CadAci.argb(layerAci[layer] ?: 7)
    }

    /**
     * Widens the running bounding box held in the four refs; these start at ±infinity, so the
     * first point sets all four.
     */
    private fun point(
        minX: Ref.DoubleRef,
        maxX: Ref.DoubleRef,
        minY: Ref.DoubleRef,
        maxY: Ref.DoubleRef,
        x: Double,
        y: Double,
    ) {
        minX.element = minOf(minX.element, x); maxX.element = maxOf(maxX.element, x)
        minY.element = minOf(minY.element, y); maxY.element = maxOf(maxY.element, y)
    }

    /**
     * Pads curveLineTypes with the current entity's line type until it is as long as exactCurves,
     * so index i of both lists belongs to the same entity. It runs at the start of styleOf, before
     * the next entity's line type replaces entityLineType, and once more after emit for the last
     * entity. build relies on this alignment when it looks up the line types of cut curves.
     */
    private fun closeEntity(
        curveLineTypes: ArrayList<String>,
        exactCurves: List<Pair<CutTopology.Curve, Boolean>>,
        entityLineType: Ref.ObjectRef<String>,
    ) {
        while (curveLineTypes.size < exactCurves.size) curveLineTypes.add(entityLineType.element)
    }

    /**
     * A record on layer 0, or with no layer, takes the layer of the enclosing INSERT; outside any
     * insert, inherit is null and layer 0 stays.
     */
    private fun layerOf(inherit: Ref.ObjectRef<Inherit?>, rec: Rec): String =
        rec.layer.ifBlank { "0" }.let { layer ->
            if (layer == "0") inherit.element?.layer ?: layer else layer
        }

    /**
     * Resolves group 6, upper-cased: blank or BYLAYER uses the layer's line type, BYBLOCK uses the
     * enclosing insert's, and the result is "" when neither is known.
     */
    private fun lineTypeOf(layerLineType: Map<String, String>, inherit: Ref.ObjectRef<Inherit?>, rec: Rec, layer: String): String {
        val own = rec.s(6).uppercase()
        return when {
            own.isBlank() || own == "BYLAYER" -> layerLineType[layer] ?: ""
            own == "BYBLOCK" -> inherit.element?.lineType ?: ""
            else -> own
        }
    }

    private fun colorOf(
        inherit: Ref.ObjectRef<Inherit?>,
        layerTrueColor: Map<String, Int>,
        layerAci: Map<String, Int>,
        rec: Rec,
        layer: String,
    ): Int {
        val tc = rec.i(420)
        // An absent or non-numeric 62 counts as 256, i.e. BYLAYER. Precedence: a positive true
        // colour first, then ACI 0 (BYBLOCK, giving the insert's colour or ACI 7 at top level),
        // then 256 (the layer colour), then the ACI's absolute value.
        val aci = rec.s(62).trim().toIntOrNull() ?: 256
        return when {
            tc > 0 -> CadAci.display((0xFF000000).toInt() or (tc and 0xFFFFFF))
            aci == 0 -> inherit.element?.color ?: CadAci.argb(7)   // BYBLOCK
            aci == 256 -> layerColor(layerTrueColor, layerAci, layer)     // BYLAYER
            else -> CadAci.argb(abs(aci))
        }
    }

    private fun ocsOf(rec: Rec): Xform {
        val az = rec.d(210) ?: 0.0
        val ax = rec.d(220) ?: 0.0
        val ay = rec.d(230) ?: 1.0
        // Elevation comes from 38, or else from 30. It is passed to Xform.ocs together with the
        // normal read from 210, 220 and 230 in that order, which defaults to (0, 0, 1) and then
        // gives the identity.
        val angle = rec.d(38) ?: rec.d(30) ?: 0.0
        return Xform.ocs(az, ax, ay, angle)
    }

    // 同符号の要素を結合し、線分から始まるよう回してmm換算する。使えるパターンがなければ既定の 6/3
    private fun dashPattern(lineTypePatterns: Map<String, List<Double>>, unitScale: Double, lineType: String, scale: Double): List<Double> {
        val joined = lineTypePatterns[lineType].orEmpty()
            .fold(ArrayList<Double>()) { acc, v ->
                if (acc.isNotEmpty() && (acc.last() < 0) == (v < 0)) {
                    // Merges runs of same-signed elements, since LTYPE lengths are negative for
                    // gaps: [10, −3, −2, 4] becomes [10, −5, 4]. A zero counts as a dash.
                    acc[acc.lastIndex] = acc.last() + v
                } else {
                    acc.add(v)
                }
                acc
            }
        if (joined.size >= 3 && (joined.first() < 0) == (joined.last() < 0)) {
            // When both ends of the pattern have the same sign, the last element joins the first,
            // because the pattern repeats: [10, −5, 4] becomes [14, −5]. Requiring at least three
            // elements keeps a two-element pattern whole.
            joined[0] = joined[0] + joined.removeAt(joined.lastIndex)
        }

        val start = joined.indexOfFirst { it >= 0 }
        return if (joined.size < 2 || start < 0) {
            // A pattern with fewer than two elements, or made only of gaps, falls back to a 6 mm
            // dash and a 3 mm gap. Otherwise the pattern is rotated to begin at its first dash:
            // [−3, 6] becomes [6, −3].
            listOf(6.0, 3.0)
        } else {
            (joined.drop(start) + joined.take(start)).map {
                // Lengths are made absolute, multiplied by the line-type scale and converted to
                // mm, with a 0.3 mm floor so zero-length dots stay visible. With scale 1 and unit
                // factor 1, [14, −5] gives [14, 5].
                sx(unitScale, abs(it) * scale).coerceAtLeast(0.3)
            }
        }
    }

    // 線長に整数周期が収まるようパターンを伸縮し、位相を先頭要素の半分にする
    private fun fitDash(entityDash: Ref.ObjectRef<List<Double>>, dashPhase: Ref.DoubleRef, lengthMm: Double) {
        val dash = entityDash.element
        if (dash.isEmpty()) return
        val period = dash.sum()
        if (lengthMm > 1e-9 && period > 1e-9) {
            // Stretches the pattern so a whole number of periods fits. Example: [6, 3] on 100 mm
            // has period 9; 100 / 9 ≈ 11.1 rounds to 11, and the factor 100 / 99 gives [6.06,
            // 3.03]. At least one period is kept, so a 4 mm line squeezes [6, 3] to [2.67, 1.33].
            val count = max(1L, Math.round(lengthMm / period))
            val factor = lengthMm / (count * period)
            entityDash.element = dash.map { it * factor }
        }
        // The phase starts at half the first dash, 3.03 in the example. A zero length or period
        // leaves the pattern unchanged but still sets this phase.
        dashPhase.element = entityDash.element[0] / 2.0
    }

    /** Gaya entitas: (lapis, warna, gravur); `null` = entitas dilewati
     *  (tak tampak, lapisnya mati, atau pilihan "X"). */
    private fun styleOf(
        invisibleEntities: Ref.IntRef,
        entityLineType: Ref.ObjectRef<String>,
        entityDash: Ref.ObjectRef<List<Double>>,
        layerOff: Set<String>,
        hiddenEntities: Ref.IntRef,
        hiddenByLayer: SortedMap<String, Int>,
        dashPhase: Ref.DoubleRef,
        globalLineTypeScale: Double,
        choices: Map<String, String>,
        doubtLayers: Set<String>,
        leftOut: Ref.IntRef,
        curveLineTypes: ArrayList<String>,
        exactCurves: MutableList<Pair<CutTopology.Curve, Boolean>>,
        inherit: Ref.ObjectRef<Inherit?>,
        layerLineType: Map<String, String>,
        lineTypeDashes: Map<String, Int>,
        dashedNames: List<String>,
        lineTypePatterns: Map<String, List<Double>>,
        unitScale: Double,
        layerTrueColor: Map<String, Int>,
        layerAci: Map<String, Int>,
        rec: Rec,
    ): Triple<String, Int, Boolean>? {
        // Runs first for every handled entity, even one that is then skipped, so the previous
        // entity's curves receive their line type before entityLineType is overwritten below.
        closeEntity(curveLineTypes, exactCurves, entityLineType)
        val layer = layerOf(inherit, rec)
        // Kode grup 60 = 1: entitas tak tampak.
        if (rec.i(60) == 1) {
            // An invisible entity is counted, and its line type and dash are cleared so none of it
            // reaches the padding or the drawing.
            invisibleEntities.element++
            entityLineType.element = ""
            entityDash.element = emptyList()
            return null
        }
        // Lapis mati: entitas dihitung per lapis lalu dilewati.
        if (layer in layerOff) {
            // Entities on layers that are off or frozen are counted per layer; build lists these
            // layers as not visible, with their counts.
            hiddenEntities.element++
            hiddenByLayer.merge(layer, 1, Int::plus)
            entityLineType.element = ""
            entityDash.element = emptyList() // dash-nya tak dibawa entitas yang ditampik
            return null
        }
        // Linetype hanya dipakai kalau putus-putus; skala pola = skala global
        // dikali kode grup 48 (kalau positif).
        entityLineType.element = lineTypeOf(layerLineType, inherit, rec, layer)
            ?.takeIf { dashed(lineTypeDashes, dashedNames, it) }.orEmpty()
        // Each kept entity restarts its dash phase; fitDash later sets it from the fitted pattern.
        dashPhase.element = 0.0
        // Only a dashed line type yields a pattern. A solid entity gets an empty one, which
        // addLine treats as no dashing.
        entityDash.element = if (entityLineType.element.isBlank()) {
            emptyList()
        } else {
            dashPattern(
                lineTypePatterns,
                unitScale,
                entityLineType.element,
                globalLineTypeScale * (rec.d(48)?.takeIf { it > 0.0 } ?: 1.0),
            )
        }
        // Aid, pocket, engraving and feature-profile layers never produce cut paths, so a dashed
        // line on them is not offered as a LINETYPE choice.
        val role = CadAci.layerRole(layer)
        // Lapis bantu, kantong, gravur dan profil fitur bukan garis potong.
        val mayTurnPath = !(CadAci.isAid(layer) || role == "Kantung" ||
            role == "Gravur" || CadAci.isFeatureProfileLayer(layer))
        val dash = entityLineType.element
        // Pilihan pengguna: LINETYPE untuk garis putus-putus di lapis potong,
        // kalau tak ada, LAYERS untuk lapis yang diragukan.
        val dashChoice = if (dash.isNotBlank() && mayTurnPath) choices["LINETYPE"] else null
        // Example with choices {LINETYPE: E, LAYERS: X}: a dashed line on a doubted cut layer
        // becomes engraving, and a solid line on that layer is left out. A dashed line on an aid
        // layer gets no LINETYPE answer.
        val layerChoice = if (replaceSpecialChars(layer) in doubtLayers) choices["LAYERS"] else null
        val choice = dashChoice ?: layerChoice
        // "X" = entitas ditinggalkan.
        if (choice == "X") {
            // Left-out entities are counted for a contour note in build.
            leftOut.element++
            entityLineType.element = ""
            return null
        }
        // Gravur kalau lapisnya gravur atau pilihannya "E".
        return Triple(layer, colorOf(inherit, layerTrueColor, layerAci, rec, layer),
            CadAci.isEngrave(layer) || choice == "E")
    }

    /**
     * Tambah satu segmen dan perluas batas gambar. Koordinat diubah ke mm
     * kecuali [alreadyMm]; [countBend] menentukan apakah garis di lapis tekuk
     * ikut dihitung sebagai tekukan.
     */
    private fun addLine(
        bends: Ref.IntRef,
        segments: MutableList<GeometrySegment>,
        entityDash: Ref.ObjectRef<List<Double>>,
        dashPhase: Ref.DoubleRef,
        unitScale: Double,
        minX: Ref.DoubleRef,
        maxX: Ref.DoubleRef,
        minY: Ref.DoubleRef,
        maxY: Ref.DoubleRef,
        x1: Double,
        y1: Double,
        x2: Double,
        y2: Double,
        layer: String,
        color: Int,
        engrave: Boolean = false,
        countBend: Boolean = true,
        alreadyMm: Boolean = false,
    ) {
        val ax: Double
        val ay: Double
        val bx: Double
        val by: Double
        if (alreadyMm) {
            ax = x1
            ay = y1
            bx = x2
            by = y2
        } else {
            // Only the outlines of filled areas arrive here in drawing units; LINE, polyline and
            // arc callers convert first and pass alreadyMm.
            ax = sx(unitScale, x1)
            ay = sx(unitScale, y1)
            bx = sx(unitScale, x2)
            by = sx(unitScale, y2)
        }
        // Gravur juga ikut batas gambar.
        point(minX, maxX, minY, maxY, ax, ay)
        point(minX, maxX, minY, maxY, bx, by)
        // Garis tekuk: bukan gravur dan nama lapisnya memuat BEND, BIEG atau KANT.
        val folds = !engrave && (
            layer.contains("BEND") ||
                layer.contains("BIEG") ||
                layer.contains("KANT")
            )
        val dir = BendNotes.directionOfLayer(layer)
        // Pieces of a polyline or arc pass countBend = false: addPolyline counts one bend per
        // polyline, and arcs count none. A LINE on a layer such as "BEND_UP" adds one bend here,
        // and a five-piece polyline on it also adds just one.
        if (folds && countBend) {
            bends.element += 1
        }
        // Each segment stores the current pattern together with the phase reached at its start.
        segments.add(GeometrySegment(ax, ay, bx, by, folds, dir, layer, color, engrave, entityDash.element, dashPhase.element))
        // Fase pola putus-putus berlanjut sepanjang garis.
        if (entityDash.element.isNotEmpty()) {
            // Advancing the phase by the piece length lets the next piece of the same entity carry
            // the pattern on.
            dashPhase.element += Math.hypot(bx - ax, by - ay)
        }
    }

    /** Tambah polyline: titik ke mm, lubang dari polyline tertutup, lalu tiap
     *  ruas sebagai garis lurus atau busur (bulge). */
    private fun addPolyline(
        contours: Ref.IntRef,
        bends: Ref.IntRef,
        unitScale: Double,
        minX: Ref.DoubleRef,
        maxX: Ref.DoubleRef,
        minY: Ref.DoubleRef,
        maxY: Ref.DoubleRef,
        circles: MutableList<GeometryCircle>,
        holes: Ref.IntRef,
        entityDash: Ref.ObjectRef<List<Double>>,
        dashPhase: Ref.DoubleRef,
        exactCurves: MutableList<Pair<CutTopology.Curve, Boolean>>,
        segments: MutableList<GeometrySegment>,
        vertices: List<Pair<Double, Double>>,
        closed: Boolean,
        layer: String,
        color: Int,
        engrave: Boolean,
        bulges: List<Double> = emptyList(),
    ) {
        // An empty vertex list adds nothing, not even a contour.
        if (vertices.isEmpty()) return
        // The vertices arrive already placed by placePolyline but still in drawing units; from
        // here on all values are in mm.
        val mmVerts = vertices.map { sx(unitScale, it.first) to sx(unitScale, it.second) }
        for (it in mmVerts) point(minX, maxX, minY, maxY, it.first, it.second)
        // Polyline tertutup yang berupa lingkaran dicatat sebagai lubang.
        if (closed) {
            // When CadHoles.fromClosedPolyline takes the closed polyline for a circle, that circle
            // is added and its extent widens the bounding box. The polyline's own segments are
            // still emitted below.
            CadHoles.fromClosedPolyline(mmVerts, bulges, layer, color, engrave)?.let { hole ->
                circles.add(hole)
                if (!engrave) holes.element += 1
                point(minX, maxX, minY, maxY, hole.centerX - hole.radius, hole.centerY - hole.radius)
                point(minX, maxX, minY, maxY, hole.centerX + hole.radius, hole.centerY + hole.radius)
            }
        }
        // Each closed, non-engraved polyline counts as one contour, whether or not it was also
        // taken as a hole.
        if (closed && !engrave) {
            contours.element += 1
        }
        // One bend per polyline on a bend layer, matching the countBend = false passed for its
        // pieces.
        if (!engrave && (layer.contains("BEND") || layer.contains("BIEG") || layer.contains("KANT"))) {
            bends.element += 1
        }
        // Ruas: tertutup = semua indeks (ruas terakhir kembali ke titik awal),
        // terbuka = n-1 ruas.
        val links = if (closed && mmVerts.size >= 2) mmVerts.indices.toList()
                    else (0 until mmVerts.size - 1).toList()
        // Panjang total (busur dihitung panjang busurnya) untuk menyesuaikan
        // pola putus-putus.
        val total = links.sumOf { i ->
            val a = mmVerts[i]
            // A closed polyline with two or more vertices gets one edge per vertex, the last
            // wrapping to the first (4 vertices give edges 0..3). An open one gets n − 1 edges
            // (0..2), and a single vertex gives none.
            val b = mmVerts[(i + 1) % mmVerts.size]
            val b2 = bulges.getOrElse(i) { 0.0 }
            val chord = Math.hypot(b.first - a.first, b.second - a.second)
            if (Math.abs(b2) < 1e-9 || chord < 1e-9) chord
            else {
                val sweep = 4.0 * Math.atan(Math.abs(b2))
                // Arc length from chord and bulge: sweep = 4·atan|bulge|, radius = chord /
                // (2·sin(sweep/2)), length = radius·sweep. Bulge 1 on a 2 mm chord gives sweep π
                // and radius 1, so the length is π ≈ 3.14 mm instead of 2.
                chord / (2.0 * Math.sin(sweep / 2.0)) * sweep
            }
        }
        // The pattern is fitted once to the whole polyline length before any piece is drawn, so
        // the dashes run on across vertices.
        fitDash(entityDash, dashPhase, total)
        for (i in links) {
            val a = mmVerts[i]
            val b = mmVerts[(i + 1) % mmVerts.size]
            val b2 = bulges.getOrElse(i) { 0.0 }
            val chord = Math.hypot(b.first - a.first, b.second - a.second)
            if (Math.abs(b2) < 1e-9 || chord < 1e-9) {
                // countBend = false because the bend was counted once above; the coordinates are
                // already in mm.
                addLine(bends, segments, entityDash, dashPhase, unitScale, minX, maxX, minY, maxY, a.first, a.second, b.first, b.second, layer, color, engrave, countBend = false, alreadyMm = true)
                // Zero-length edges are drawn but give no exact curve.
                if (chord >= 1e-9) exactCurves.add(CutTopology.Line(a.first, a.second, b.first, b.second, layer) to engrave)
                continue
            }
            // Pusat busur dari bulge: k = (1 - b²) / (4b).
            val k = (1 - b2 * b2) / (4 * b2)
            val cx = (a.first + b.first) / 2.0 - (b.second - a.second) * k
            val cy = (a.second + b.second) / 2.0 + (b.first - a.first) * k
            val r = Math.hypot(a.first - cx, a.second - cy)
            val sa = Math.toDegrees(Math.atan2(a.second - cy, a.first - cx))
            val sb = Math.toDegrees(Math.atan2(b.second - cy, b.first - cx))
            val positive = b2 > 0
            // Bulge negatif: sudut ditukar dan titik busurnya dibalik.
            val arc = if (positive) CutTopology.Arc(cx, cy, r, sa, sb, layer) else CutTopology.Arc(cx, cy, r, sb, sa, layer)
            // The exact arc goes to exactCurves for the cut topology. For a negative bulge its
            // start and end are swapped, so that its start-to-end sweep is counter-clockwise.
            exactCurves.add(arc to engrave)
            // Samples of a swapped arc are reversed to undo the swap, so the drawn pieces follow
            // the polyline from a to b and the dash phase stays continuous.
            val pts = CutTopology.arcPoints(arc).let { if (positive) it else it.asReversed() }
            for ((p0, p1) in pts.zipWithNext()) {
                addLine(bends, segments, entityDash, dashPhase, unitScale, minX, maxX, minY, maxY, p0.x, p0.y, p1.x, p1.y, layer, color, engrave, countBend = false, alreadyMm = true)
            }
        }
    }

    private fun addArc(
        collectedArcs: MutableList<Pair<CadHoles.Arc, Triple<String, Int, Boolean>>>,
        exactCurves: MutableList<Pair<CutTopology.Curve, Boolean>>,
        unitScale: Double, entityDash: Ref.ObjectRef<List<Double>>, dashPhase: DoubleRef, bends: IntRef,
        segments: MutableList<GeometrySegment>, minX: DoubleRef, maxX: DoubleRef, minY: DoubleRef, maxY: DoubleRef,
        cx: Double, cy: Double, radius: Double, startDeg: Double, endDeg: Double, layer: String, color: Int,
        engrave: Boolean, alreadyMm: Boolean = false,
    ) {
        // A zero or negative radius adds nothing, not even to collectedArcs.
        if (radius <= 0.0) return
        val cxU = if (alreadyMm) cx else sx(unitScale, cx)
        val cyU = if (alreadyMm) cy else sx(unitScale, cy)
        val rU = if (alreadyMm) radius else sx(unitScale, radius)
        // Arcs are kept with their style so that build can group them and let CadHoles.fromArcs
        // rebuild circles drawn as several arcs.
        collectedArcs += Pair(CadHoles.Arc(cxU, cyU, rU, startDeg, endDeg), Triple(layer, color, engrave))
        exactCurves += Pair<CutTopology.Curve, Boolean>(CutTopology.Arc(cxU, cyU, rU, startDeg, endDeg, layer), engrave)
        val start = startDeg
        var end = endDeg
        // An end at or before the start wraps by 360°: 350° to 10° spans 20°, and equal angles
        // span a full circle.
        if (end <= start) end += 360.0
        val span = end - start
        fitDash(entityDash, dashPhase, rU * Math.toRadians(span))
        // One drawn piece per 8° of span, clamped to 8..48: a 20° arc still gets 8 pieces, and a
        // full circle gets 45.
        var steps = (span / 8.0).toInt().coerceIn(8, 48)
        val pts = (0..steps).map { i ->
            val a = Math.toRadians(start + span * i / steps)
            Pair<Double, Double>(cxU + rU * cos(a), cyU + rU * sin(a))
        }
        // The positional false, true are countBend and alreadyMm: arcs never count as bends, and
        // these points are already in mm.
        for ((a, b) in pts.zipWithNext()) {
            addLine(
                bends, segments, entityDash, dashPhase, unitScale, minX, maxX, minY, maxY,
                a.first, a.second, b.first, b.second, layer, color, engrave, false, true,
            )
        }
    }

    private fun placePolyline(
        approximatedCurves: IntRef,
        unitScale: Double,
        local: List<Pair<Double, Double>>,
        bulges: List<Double>,
        closed: Boolean,
        xf: Xform,
    ): Pair<List<Pair<Double, Double>>, List<Double>> {
        // Bulges survive only when the placement is a uniform scale (rotation, mirror and
        // translation allowed) or when there are no bulges. A non-uniformly scaled arc is no
        // longer circular, so it must be sampled in local coordinates first.
        val curved = xf.uniformScale == null && bulges.any { kotlin.math.abs(it) >= 1e-9 }
        if (!curved) {
            // A mirror reverses the direction of every arc, so each bulge changes sign when the
            // determinant is negative.
            return Pair(
                local.map { xf.apply(it.first, it.second) },
                bulges.map { it * xf.mirrorSign },
            )
        }
        // Counted once per polyline for the note on approximated curves.
        approximatedCurves.element++
        val out = ArrayList<Pair<Double, Double>>()
        val edges = if (closed && local.size >= 2) local.indices.toList() else (0 until local.size - 1).toList()
        for (i in edges) {
            val p = local[i]
            val q = local[(i + 1) % local.size]
            out += p
            val bu = bulges.getOrElse(i) { 0.0 }
            val chord = kotlin.math.hypot(q.first - p.first, q.second - p.second)
            // Straight edges add only their start point p.
            if (kotlin.math.abs(bu) < 1e-9 || chord < 1e-9) continue
            // Arc centre from the bulge (tan of a quarter of the sweep), on the chord's perpendicular bisector
            val k = (1.0 - bu * bu) / (4.0 * bu)
            val ccx = (p.first + q.first) / 2.0 - (q.second - p.second) * k
            val ccy = (p.second + q.second) / 2.0 + (q.first - p.first) * k
            val r = kotlin.math.hypot(p.first - ccx, p.second - ccy)
            val sa = kotlin.math.atan2(p.second - ccy, p.first - ccx)
            val sweep = 4.0 * atan(bu)
            // The tolerance is a sag of 0.002 mm after placement and unit conversion, judged with
            // the placement's largest scale so that the most stretched direction still meets it.
            val rTargetMm = sx(unitScale, r * xf.maxScale)
            val step = if (rTargetMm > 0.002) {
                2.0 * kotlin.math.acos((1.0 - 0.002 / rTargetMm).coerceIn(-1.0, 1.0))
            } else 0.2
            // The step is also capped at 5°, and the count clamped to 2..4000. Example: a target
            // radius of 100 mm gives step ≈ 2·sqrt(2·0.00002) ≈ 0.0126 rad, so a 90° bulge takes
            // ceil(1.571 / 0.0126) = 125 pieces.
            val n = kotlin.math.ceil(kotlin.math.abs(sweep) / minOf(step, Math.toRadians(5.0))).toInt().coerceIn(2, 4000)
            // Only interior points j = 1..n−1 are added. The arc's end is the next edge's start,
            // or, for an open polyline, the last vertex added below.
            for (j in 1 until n) {
                val a = sa + sweep * j / n
                out += (ccx + r * kotlin.math.cos(a)) to (ccy + r * kotlin.math.sin(a))
            }
        }
        if (!closed && local.isNotEmpty()) out += local.last()
        // All bulges come back as 0 because the arcs are now chords.
        return Pair(out.map { xf.apply(it.first, it.second) }, List(out.size) { 0.0 })
    }

    private fun addConic(
        collectedEllipses: MutableList<CadContours.Ellipse>,
        approximatedCurves: IntRef,
        unitScale: Double,
        minX: DoubleRef,
        maxX: DoubleRef,
        minY: DoubleRef,
        maxY: DoubleRef,
        exactCurves: MutableList<Pair<CutTopology.Curve, Boolean>>,
        conicDrawing: MutableList<GeometrySegment>,
        entityDash: Ref.ObjectRef<List<Double>>,
        dashPhase: DoubleRef,
        xf: Xform,
        cx: Double, cy: Double, ux: Double, uy: Double, vx: Double, vy: Double,
        from: Double, to: Double,
        st: Triple<String, Int, Boolean>,
        asShape: Boolean,
        minRatio: Double = 0.0,
    ) {
        // The centre and the ends of the two conjugate half-axes are placed and converted, and u
        // and v are taken back as mm vectors from the placed centre, so the whole affine map acts
        // on them.
        val cT = xf.apply(cx, cy)
        val c = Pair(sx(unitScale, cT.first), sx(unitScale, cT.second))
        val uT = xf.apply(cx + ux, cy + uy)
        val u = Pair(sx(unitScale, uT.first) - c.first, sx(unitScale, uT.second) - c.second)
        val vT = xf.apply(cx + vx, cy + vy)
        val v = Pair(sx(unitScale, vT.first) - c.first, sx(unitScale, vT.second) - c.second)
        // Semi-axes of the transformed ellipse from the singular values of the [u v] matrix
        val uu = u.first * u.first + u.second * u.second
        val vv = v.first * v.first + v.second * v.second
        val cross = abs(u.first * v.second - u.second * v.first)
        // For the 2×2 matrix [u v], σ₁² + σ₂² = uu + vv and σ₁σ₂ = |cross|, so the larger singular
        // value is sqrt((uu + vv + disc) / 2). Example: u = (2, 0), v = (0, 1) give uu = 4, vv =
        // 1, cross = 2 and disc = 3, so the major semi-axis is 2 and the minor 2 / 2 = 1.
        val disc = sqrt(max(0.0, (uu + vv) * (uu + vv) - 4.0 * cross * cross))
        // Under a uniform scale u and v stay perpendicular, so their lengths are the semi-axes
        // directly.
        val majB = if (xf.uniformScale != null) {
            max(hypot(u.first, u.second), hypot(v.first, v.second))
        } else sqrt((uu + vv + disc) / 2.0)
        val minB = if (xf.uniformScale != null) {
            min(hypot(u.first, u.second), hypot(v.first, v.second))
        } else (if (majB > 0.0) cross / majB else 0.0)
        // Only full, non-engraved conics are recorded as ellipse shapes for build's
        // classification; the minor semi-axis is floored at major·minRatio.
        if (asShape && !st.third) {
            collectedEllipses += CadContours.Ellipse(
                c.first,
                c.second,
                majB,
                max(minB, majB * minRatio),
            )
        }
        val chordTolMm = 0.002
        val segRad = if (majB > chordTolMm) 2.0 * kotlin.math.acos((1.0 - chordTolMm / majB).coerceIn(-1.0, 1.0)) else 0.2
        // Parameter steps come from a 0.002 mm sag on the major semi-axis, capped at 5° and
        // clamped to 8..4000. Example: a major semi-axis of 50 mm gives ≈ 0.0179 rad per step, so
        // a full ellipse takes ceil(6.283 / 0.0179) = 352 pieces.
        val n = kotlin.math.ceil((to - from) / minOf(segRad, Math.toRadians(5.0))).toInt().coerceIn(8, 4000)
        val pts = (0..n).map { i ->
            val t = from + (to - from) * i / n
            Pair(c.first + u.first * cos(t) + v.first * sin(t), c.second + u.second * cos(t) + v.second * sin(t))
        }
        pts.forEach { point(minX, maxX, minY, maxY, it.first, it.second) }
        // The exact curves of a conic are its chords, so the topology sees a polygon rather than
        // an ellipse.
        pts.zipWithNext().forEach { (p, q) -> exactCurves += Pair<CutTopology.Curve, Boolean>(CutTopology.Line(p.first, p.second, q.first, q.second, st.first), st.third) }
        // Drawn pieces go to conicDrawing, kept apart from segments, so BendNotes and the bend
        // filters in build never see them; build merges them back in for the layers and the
        // returned segments.
        pts.zipWithNext().forEach { (p, q) -> conicDrawing += GeometrySegment(p.first, p.second, q.first, q.second, false, "", st.first, st.second, st.third, entityDash.element, dashPhase.element) }
        // Counted once per conic for the note on approximated curves.
        approximatedCurves.element++
    }

    /** Ausstehenden Vertex samt Bulge übernehmen und die Zwischenwerte zurücksetzen. */
    private fun flushPending(x: Double?, y: Double?, verts: MutableList<Pair<Double,Double>>,
        bulges: MutableList<Double>, bulge: Double, setBulge: (Double)->Unit, fx: (Double?)->Unit, fy: (Double?)->Unit) {
        if (x == null || y == null) return
        // A vertex is taken only when both x and y were read. The bulge belongs to the edge
        // leaving that vertex, and the callbacks reset the caller's pending values.
        verts.add(x to y); bulges.add(bulge); setBulge(0.0); fx(null); fy(null)
    }
    /**
     * A circle counts as a bend mark when it lies on a "Kantung" role layer or when
     * CadContours.onBendLine finds its centre on a bend segment; isCutCurve then keeps it out of
     * the cut.
     */
    private fun isBendMark(bendSegs: List<GeometrySegment>, x: Double, y: Double, layer: String): Boolean =
        CadAci.layerRole(layer) == "Kantung" || CadContours.onBendLine(x, y, bendSegs)

    /** Senkungs-Layer erkennen. */
    private fun isSinkLayer(layer: String): Boolean {
        val L = layer.uppercase()
        // The name is upper-cased first, so "Senkung" and "csink_1" both match.
        return L.contains("CSINK") || L.contains("SENK") || L.contains("COUNTER")
    }
    /**
     * Finds a circle among rings whose centre coordinates and radius each lie within 0.05 mm of
     * the given ones.
     */
    private fun isOnRing(rings: List<GeometryCircle>, cx: Double, cy: Double, r: Double): Boolean =
        rings.any { kotlin.math.abs(it.centerX - cx) < 0.05 && kotlin.math.abs(it.centerY - cy) < 0.05 &&
            kotlin.math.abs(it.radius - r) < 0.05 }

    // --- Konturen ------------------------------------------------------------
    private fun isCutLayer(layer: String) = !CadAci.isAid(layer) && CadAci.layerRole(layer) != "Kantung" &&
        CadAci.layerRole(layer) != "Gravur" && !CadAci.isFeatureProfileLayer(layer)

    private fun isCutCurve(rings: List<GeometryCircle>, bendSegs: List<GeometrySegment>,
        c: CutTopology.Curve, engrave: Boolean): Boolean {
        // Engraved curves, and curves on aid, pocket, engraving or feature-profile layers, are
        // never cut. A line always is; an arc or circle is not when it coincides with a
        // countersink ring, and a circle is also not when it is a bend mark.
        if (engrave || !isCutLayer(c.layer)) return false
        return when (c) {
            is CutTopology.Line -> true
            is CutTopology.Arc -> !isOnRing(rings, c.cx, c.cy, c.r)
            is CutTopology.Circle -> !isOnRing(rings, c.cx, c.cy, c.r) && !isBendMark(bendSegs, c.cx, c.cy, c.layer)
        }
    }

    /** `~`, `^` und `|` durch Trennstrich `-` ersetzen. */
    private fun replaceSpecialChars(name: String): String =
        name.replace('~', '-').replace('^', '-').replace('|', '-')

    /**
     * Applies only with several parts: a pattern whose box matches a part's outline box within 0.3
     * mm on every side is that part, not an opening in another one.
     */
    private fun matchesPart(severalParts: Boolean, parts: List<CutTopology.Loop>,
        x0: Double, y0: Double, x1: Double, y1: Double): Boolean =
        severalParts && parts.any { kotlin.math.abs(it.minX - x0) < 0.3 && kotlin.math.abs(it.minY - y0) < 0.3 &&
            kotlin.math.abs(it.maxX - x1) < 0.3 && kotlin.math.abs(it.maxY - y1) < 0.3 }

    private fun findMatchingLoop(openingLoops: List<CutTopology.Loop>,
        matched: MutableSet<CutTopology.Loop>, x0: Double, y0: Double, x1: Double, y1: Double, tolerance: Double): CutTopology.Loop? {
        val loop = openingLoops.firstOrNull { !matched.contains(it) && kotlin.math.abs(it.minX - x0) < tolerance &&
            kotlin.math.abs(it.minY - y0) < tolerance && kotlin.math.abs(it.maxX - x1) < tolerance && kotlin.math.abs(it.maxY - y1) < tolerance }
        // Takes the first unmatched opening whose box lies within the tolerance on all four sides
        // and marks it, so each loop pairs with at most one pattern and the rest can be listed
        // afterwards.
        if (loop != null) matched.add(loop)
        return loop
    }

    // --- Hilfsfunktionen fuer Punkte-Ketten ----------------------------------

    /** Punkte gemaess alongIsX achsentauschen: 'laengs - quer' */
    private fun orientedPoints(alongIsX: Boolean, bMinX: Double, bMinY: Double, points: List<CutTopology.Pt>, closed: Boolean): String {
        val thinned = CutTopology.thin(points, 0.02)
        // The chain is thinned at 0.02 first. For a closed chain of more than three points, a last
        // point within 0.01 of the first is dropped, because the outline closes implicitly.
        val shown = if (closed && thinned.size > 3 &&
            kotlin.math.hypot(thinned.first().x - thinned.last().x, thinned.first().y - thinned.last().y) < 0.01)
            thinned.dropLast(1) else thinned
        // Points become "along,across" pairs joined by ";", measured from the frame origin, with
        // two decimals and a decimal point.
        return shown.joinToString(";") { formatPoint(alongIsX, bMinX, bMinY, it) }
    }
    private fun formatPoint(alongIsX: Boolean, bMinX: Double, bMinY: Double, p: CutTopology.Pt): String {
        val along = if (alongIsX) p.x - bMinX else p.y - bMinY
        val across = if (alongIsX) p.y - bMinY else p.x - bMinX
        // Example: alongIsX false, point (5, 12), origin (1, 2): along = 12 − 2 = 10 and across =
        // 5 − 1 = 4, giving "10.00,4.00".
        return "%.2f,%.2f".format(Locale.US, along, across)
    }
    private fun loopOutlineText(alongIsX: Boolean, bMinX: Double, bMinY: Double, it: CutTopology.Loop): String =
        orientedPoints(alongIsX, bMinX, bMinY, it.outline, true)
    private fun loopOutlineTextAlt(alongIsX: Boolean, bMinX: Double, bMinY: Double, it: CutTopology.Loop): String =
        orientedPoints(alongIsX, bMinX, bMinY, it.outline, true)
    /**
     * A circle is written as the samples of its full 0–360° arc, as an open chain.
     */
    private fun curveText(alongIsX: Boolean, bMinX: Double, bMinY: Double, c: CutTopology.Curve): String =
        when (c) {
            is CutTopology.Line -> orientedPoints(alongIsX, bMinX, bMinY, listOf(CutTopology.Pt(c.x1, c.y1), CutTopology.Pt(c.x2, c.y2)), false)
            is CutTopology.Arc -> orientedPoints(alongIsX, bMinX, bMinY, CutTopology.arcPoints(c), false)
            is CutTopology.Circle -> orientedPoints(alongIsX, bMinX, bMinY, CutTopology.arcPoints(CutTopology.Arc(c.cx, c.cy, c.r, 0.0, 360.0)), false)
        }
    /**
     * Closes the ring by repeating its first point and writes it as an open chain, so the closing
     * point stays in the output.
     */
    private fun ringText(alongIsX: Boolean, bMinX: Double, bMinY: Double, ring: List<Pair<Double, Double>>): String =
        orientedPoints(alongIsX, bMinX, bMinY, ring.map { CutTopology.Pt(it.first, it.second) } + CutTopology.Pt(ring.first().first, ring.first().second), false)
    private fun textEntry(alongIsX: Boolean, bMinX: Double, bMinY: Double, t: GeometryText): String {
        val along = if (alongIsX) t.x - bMinX else t.y - bMinY
        val across = if (alongIsX) t.y - bMinY else t.x - bMinX
        // Swapping the axes mirrors across the diagonal, which turns an angle θ into 90° − θ: a
        // text at 30° becomes 60°.
        val rot = if (alongIsX) t.rotationDeg else 90.0 - t.rotationDeg
        // Fields are along, across, height, rotation, alignment and the URL-encoded text,
        // separated by commas; the encoding keeps commas or "|" inside the text from splitting the
        // list.
        return "%.2f,%.2f,%.2f,%.1f,%d,".format(Locale.US, along, across, t.heightMm, rot, t.align) +
            java.net.URLEncoder.encode(t.text, "UTF-8")
    }
    private fun pointsText(alongIsX: Boolean, bMinX: Double, bMinY: Double, pts: List<CutTopology.Pt>): String =
        orientedPoints(alongIsX, bMinX, bMinY, pts, false)
    private fun circlePointText(c: GeometryCircle, alongIsX: Boolean, bMinX: Double, bMinY: Double, i: Int): String {
        // Point i of 72 around the circle, at 5° steps (π/36 rad).
        val ang = i * Math.PI / 36.0
        val x = c.centerX + c.radius * Math.cos(ang); val y = c.centerY + c.radius * Math.sin(ang)
        val along = if (alongIsX) x - bMinX else y - bMinY
        val across = if (alongIsX) y - bMinY else x - bMinX
        return "%.2f,%.2f".format(Locale.US, along, across)
    }
    /** Zahl mit Dezimalkomma und zwei Nachkommastellen */
    private fun formatCoord(v: Double): String = "%.2f".format(Locale.US, v).replace('.', ',')

    /** Loch als `laengs;quer;Durchmesser` */
    private fun circleSpec(alongIsX: Boolean, bMinX: Double, bMinY: Double, c: GeometryCircle): String {
        val along = if (alongIsX) c.centerX - bMinX else c.centerY - bMinY
        val across = if (alongIsX) c.centerY - bMinY else c.centerX - bMinX
        // Example: centre (30, 10), origin (0, 0), radius 2.5, alongIsX gives "30,00;10,00;5,00",
        // with decimal commas and ";" between fields.
        return "${formatCoord(along)};${formatCoord(across)};${formatCoord(c.radius * 2)}"
    }
    private fun circleSpecAlt(alongIsX: Boolean, bMinX: Double, bMinY: Double, c: GeometryCircle): String {
        val along = if (alongIsX) c.centerX - bMinX else c.centerY - bMinY
        val across = if (alongIsX) c.centerY - bMinY else c.centerX - bMinX
        return "${formatCoord(along)};${formatCoord(across)};${formatCoord(c.radius * 2)}"
    }

    /** Ganzzahligen Wert (Gruppe 70) einer Header-Variablen (Gruppe 9) holen */
    private fun findHeaderInt(pairs: List<Pair<Int, String>>, varName: String): Int? {
        var i = 0
        while (i < pairs.size) {
            if (pairs[i].second.equals(varName, ignoreCase = true) && pairs[i].first == 9) {
                val next = pairs.getOrNull(i + 1)
                // Only the first group-9 pair naming the variable counts, compared ignoring case.
                // Its value must be the very next pair, with group 70; otherwise the result is
                // null, even if a later pair repeats the name.
                return if (next != null && next.first == 70) next.second.trim().toIntOrNull() else null
            }
            i++
        }
        return null
    }

    /**
     * Style an INSERT hands down to the records of its block: its resolved layer, line type and
     * colour, used for layer 0, BYBLOCK line types and ACI 0.
     */
    private data class Inherit(val layer: String, val lineType: String, val color: Int)

    // One raw DXF record: its entity type plus the (group code → value) fields.
    internal data class Rec(val type: String, val fields: List<Pair<Int, String>>) {
        /** Layer name (group code 8), upper-cased for safe matching. */
        val layer: String get() = s(8).uppercase()

        /** Value of the first field with the given group code, or "" when absent. */
        fun s(code: Int): String = fields.firstOrNull { it.first == code }?.second ?: ""

        /**
         * Unlike filledAreaTake, this accepts no decimal comma; an absent field gives null.
         */
        fun d(code: Int): Double? = s(code).toDoubleOrNull()

        /**
         * Absent or non-integer fields read as 0, so a missing flag field acts as all bits clear.
         */
        fun i(code: Int): Int = s(code).toIntOrNull() ?: 0
    }

    // ── Affine transform (2D, column-vector convention: p' = A·p + t) ─────────
    internal data class Xform(
        val a: Double = 1.0, val b: Double = 0.0,   // x' = a·x + c·y + x0
        val c: Double = 0.0, val d: Double = 1.0,   // y' = b·x + d·y + y0
        val x: Double = 0.0, val y: Double = 0.0
    ) {
        /**
         * Example: Xform.insert at (5, 0) with scale 1 and rotation 90° maps (1, 0) to (5, 1).
         */
        fun apply(px: Double, py: Double) = (x + a * px + c * py) to (y + b * px + d * py)
        /**
         * Negative for a mirror; its magnitude is the factor by which areas scale, as used for
         * HATCH areas.
         */
        val det get() = a * d - b * c
        /** -1 for a mirror: arc sweeps flip direction under reflection. */
        val mirrorSign get() = if (det < 0) -1.0 else 1.0
        /**
         * Non-zero uniform scale of the frame, or null when its axes differ in
         * length or are not perpendicular.
         */
        val uniformScale: Double?
            get() {
                val s1 = hypot(a, b)
                val s2 = hypot(c, d)
                val eps = 1e-9 * maxOf(s1, s2)
                // Both columns must have equal length and be perpendicular, within a relative
                // 1e-9. Scale (2, 2) rotated 30° gives 2, scale (2, 1) gives null, and a mirror
                // (−1, 1) still gives 1, so the sign lives only in det.
                return if (s1 > 0 && abs(s1 - s2) <= eps && abs(a * c + b * d) <= eps * maxOf(s1, s2)) s1 else null
            }

        /** Largest singular value of the linear part. */
        val maxScale: Double
            get() {
                val s = a * a + b * b + c * c + d * d
                // Largest singular value from s, the sum of squares (the trace of AᵀA), and det.
                // For diag(3, 1): s = 10 and det = 3, so sqrt(100 − 36) = 8 and (10 + 8) / 2 = 9,
                // giving 3.
                return sqrt((s + sqrt(maxOf(0.0, s * s - 4.0 * det * det))) / 2.0)
            }

        /** this∘inner: p ↦ this(inner(p)). */
        fun then(inner: Xform): Xform = if (inner == IDENTITY) this else Xform(
            a * inner.a + c * inner.b, b * inner.a + d * inner.b,
            a * inner.c + c * inner.d, b * inner.c + d * inner.d,
            x + a * inner.x + c * inner.y, y + b * inner.x + d * inner.y
        )

        /**
         * Maps an arc expressed as a CCW sweep [startDeg, endDeg] to the sweep of
         * the transformed arc, in degrees CCW from +X.
         */
        fun arcAngles(startDeg: Double, endDeg: Double): Pair<Double, Double> {
            // A pure translation leaves the angles as they are. Otherwise only the rotation of the
            // x axis is read, which suffices because emit calls this only when uniformScale is not
            // null.
            if (this == IDENTITY || (a == 1.0 && b == 0.0 && c == 0.0 && d == 1.0)) {
                return startDeg to endDeg
            }
            val turnDeg = Math.toDegrees(atan2(b, a))   // rotation of the x axis
            // A span of zero or less wraps by 360°, so equal start and end angles mean a full
            // circle.
            val span = (endDeg - startDeg).let { if (it <= 0.0) it + 360.0 else it }
            return if (mirrorSign < 0) {
                // Example: a mirror in x (a = −1) gives turnDeg = 180°, so the arc 0°→90° becomes
                // 90°→180°, the same quarter reflected into the second quadrant.
                val s = turnDeg - endDeg        // start lands at the old end's angle
                s to s + span                   // sweeping CCW in the mirrored frame
            } else {
                // Example: a rotation by 90° turns the arc 0°→90° into 90°→180°.
                val s = turnDeg + startDeg
                s to s + span
            }
        }

        companion object {
            val IDENTITY = Xform()

            /** T(p) · R(rot°) · S(sx,sy) · T(-base): an inserted block's local→parent map. */
            fun insert(px: Double, py: Double, sx: Double, sy: Double,
                       rotDeg: Double, baseX: Double, baseY: Double): Xform {
                val r = Math.toRadians(rotDeg)
                val cosr = cos(r)
                val sinr = sin(r)
                val a = sx * cosr
                val b = sx * sinr
                val c = -sy * sinr
                val d = sy * cosr
                // The translation is chosen so that the block's base point lands on the insertion
                // point: base (10, 0), insert at (0, 0), no rotation and scale 1 map the block
                // point (10, 0) to (0, 0).
                return Xform(a, b, c, d, px - (a * baseX + c * baseY), py - (b * baseX + d * baseY))
            }

            /**
             * The 2D placement of an OCS (Arbitrary Axis Algorithm) whose z axis is
             * (nx,ny,nz), optionally lifted by an elevation.
             */
            fun ocs(nx: Double, ny: Double, nz: Double, elevation: Double = 0.0): Xform {
                val len = sqrt(nx * nx + ny * ny + nz * nz)
                if (len < 1e-12 || (nx == 0.0 && ny == 0.0 && nz > 0.0)) {
                    // Degenerate normal or the default +Z extrusion: no change.
                    return IDENTITY
                }
                val n = doubleArrayOf(nx / len, ny / len, nz / len)
                val wx = when {
                    // Arbitrary axis rule: when the normal lies within 1/64 of world Z in both x
                    // and y, the OCS x axis is Y × N, otherwise Z × N; the y axis completes the
                    // frame as N × x.
                    abs(n[0]) < 1.0 / 64.0 && abs(n[1]) < 1.0 / 64.0 -> cross(doubleArrayOf(0.0, 1.0, 0.0), n)
                    else -> cross(doubleArrayOf(0.0, 0.0, 1.0), n)
                }
                val ax = unit(wx)
                val ay = unit(cross(n, ax))
                // Only the x and y components are kept, which projects the frame onto the world XY
                // plane; the elevation shifts along the projected normal. Example: normal (0, 0,
                // −1) gives x axis (−1, 0, 0) and y axis (0, 1, 0), so the map mirrors x and det =
                // −1.
                return Xform(ax[0], ax[1], ay[0], ay[1], n[0] * elevation, n[1] * elevation)
            }

            private fun cross(u: DoubleArray, v: DoubleArray) = doubleArrayOf(
                u[1] * v[2] - u[2] * v[1],
                u[2] * v[0] - u[0] * v[2],
                u[0] * v[1] - u[1] * v[0]
            )

            private fun unit(u: DoubleArray): DoubleArray {
                val l = sqrt(u[0] * u[0] + u[1] * u[1] + u[2] * u[2])
                return doubleArrayOf(u[0] / l, u[1] / l, u[2] / l)
            }
        }
    }

    // Line-type names that count as dashed when the LTYPE table does not describe them.
    private val dashedNames = listOf("DASH", "HIDDEN", "CENTER", "PHANTOM", "DOT", "DIVIDE", "BORDER", "STRICH", "PUNKT")

    /**
     * emit skips any other record type; VERTEX records are consumed through their POLYLINE.
     */
    private val handledTypes = setOf("LINE", "LWPOLYLINE", "POLYLINE", "ARC", "CIRCLE", "ELLIPSE", "SPLINE",
        "SOLID", "HATCH", "TEXT", "MTEXT", "INSERT")

    // Layer names of a drawing frame or title block.
    private val frameWords = listOf("RAHMEN", "FRAME", "BORDER", "TITLE", "SCHRIFTFELD", "BLATT", "FORMAT", "ZEICHNUNG")

    /** Group-code pairs of an ASCII or binary DXF; empty when the file holds none. */
    private fun readPairs(file: File): List<Pair<Int, String>> {
        val bytes = file.readBytes()
        // A binary DXF is parsed by BinaryDxf, and a null result becomes an empty list.
        if (BinaryDxf.isBinary(bytes)) return BinaryDxf.pairs(bytes).orEmpty()
        // DXF before R2007 is written in the ANSI code page, later ones in UTF-8.
        val text = runCatching { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString() }
            .getOrElse { String(bytes, Charset.forName("windows-1252")) }
        // The text above came from a strict UTF-8 decode, which throws on malformed bytes and then
        // falls back to windows-1252, a decoding that does not throw.
        val lines = text.lines()
        val out = ArrayList<Pair<Int, String>>(lines.size / 2)
        var i = 0
        // Lines are read as code/value pairs; a trailing odd line is ignored, and values are
        // trimmed, so leading spaces in texts are lost.
        while (i + 1 < lines.size) {
            // A line that is no group code ends the readable part.
            val code = lines[i].trim().toIntOrNull() ?: break
            out += code to lines[i + 1].trim()
            i += 2
        }
        return out
    }

    /** Records per section name (HEADER, TABLES, BLOCKS, ENTITIES …). */
    private fun sections(pairs: List<Pair<Int, String>>): Map<String, List<Rec>> {
        val out = LinkedHashMap<String, MutableList<Rec>>()
        var section: MutableList<Rec>? = null
        var type = ""
        var fields = ArrayList<Pair<Int, String>>()
        var i = 0
        while (i < pairs.size) {
            val (code, value) = pairs[i++]
            // Non-zero codes belong to the record opened by the last 0 code; fields before the
            // first record are collected but never stored.
            if (code != 0) { fields += code to value; continue }
            // A 0 code closes the pending record into the current section; records outside any
            // SECTION/ENDSEC pair are dropped because section is null.
            if (type.isNotEmpty()) section?.add(Rec(type, fields))
            type = value.trim().uppercase(); fields = ArrayList()
            when (type) {
                "SECTION" -> {
                    // The section name is the pair right after SECTION. It is consumed by the i++,
                    // and SECTION itself is not recorded because type is reset.
                    val name = pairs.getOrNull(i)?.takeIf { it.first == 2 }?.second?.uppercase().orEmpty()
                    section = out.getOrPut(name) { ArrayList() }; type = ""; i++
                }
                "ENDSEC" -> { section = null; type = "" }
                "EOF" -> return out
            }
        }
        // A file without EOF still keeps its last record.
        if (type.isNotEmpty()) section?.add(Rec(type, fields))
        return out
    }

    private fun analyzeOnce(file: File, choices: Map<String, String>, doubtLayers: Set<String>): GeometryAnalysis {
        val pairs = readPairs(file)
        val sections = sections(pairs)
        // Nothing readable, or no section at all, gives an unsupported analysis carrying a message
        // rather than an exception.
        if (pairs.isEmpty() || sections.isEmpty()) return unreadable("${file.name}: keine lesbaren DXF-Daten")
        val knownScale = unitScaleToMm(pairs)
        // An unknown unit is treated as mm; build reports this and adds a question to the user.
        val unitScale = knownScale ?: 1.0
        val ltIndex = pairs.indexOfFirst { it.first == 9 && it.second.equals("\$LTSCALE", ignoreCase = true) }
        // $LTSCALE counts only when its value is the very next pair, with group 40, and is
        // positive; otherwise the scale is 1. When the variable is absent, ltIndex is −1 and the
        // takeIf rejects pair 0.
        val globalLineTypeScale = pairs.getOrNull(ltIndex + 1)?.takeIf { ltIndex >= 0 && it.first == 40 }
            ?.second?.toDoubleOrNull()?.takeIf { it > 0.0 } ?: 1.0

        // Tables: layers (colour, off/frozen, line type) and line types (dash patterns).
        val layerAci = HashMap<String, Int>(); val layerTrueColor = HashMap<String, Int>()
        val layerOff = HashSet<String>(); val layerLineType = HashMap<String, String>()
        val lineTypeDashes = HashMap<String, Int>(); val lineTypePatterns = HashMap<String, List<Double>>()
        for (r in sections["TABLES"].orEmpty()) when (r.type) {
            "LAYER" -> {
                val name = r.s(2).uppercase()
                // A missing 62 defaults to ACI 7. The sign is kept for the off test, while
                // layerAci stores the absolute value: −5 means colour 5 on a layer that is off.
                val aci = r.s(62).trim().toIntOrNull() ?: 7
                layerAci[name] = abs(aci)
                if (r.i(420) > 0) layerTrueColor[name] = r.i(420)
                // A negative colour switches the layer off; flag 1 freezes it.
                if (aci < 0 || r.i(70) and 1 != 0) layerOff += name
                r.s(6).uppercase().takeIf { it.isNotBlank() }?.let { layerLineType[name] = it }
            }
            "LTYPE" -> {
                val name = r.s(2).uppercase()
                // Group 49 values are the dash elements, negative for gaps; their count drives
                // dashed(), and the list feeds dashPattern.
                val dashes = r.fields.filter { it.first == 49 }.mapNotNull { it.second.toDoubleOrNull() }
                lineTypeDashes[name] = dashes.size
                lineTypePatterns[name] = dashes
            }
        }
        // Blocks with their base points.
        val blocks = LinkedHashMap<String, MutableList<Rec>>(); val blockBases = HashMap<String, Pair<Double, Double>>()
        var open: MutableList<Rec>? = null
        for (r in sections["BLOCKS"].orEmpty()) when (r.type) {
            "BLOCK" -> {
                // Records between BLOCK and ENDBLK are collected under the block's name as
                // written, and records outside a block are dropped. A later block with the same
                // name replaces the earlier list.
                open = ArrayList<Rec>().also { blocks[r.s(2)] = it }
                // Base point from 10/20, which Xform.insert uses to shift the block's origin.
                blockBases[r.s(2)] = (r.d(10) ?: 0.0) to (r.d(20) ?: 0.0)
            }
            "ENDBLK" -> open = null
            else -> open?.add(r)
        }
        // When the ENTITIES section is absent or empty, the model-space block stands in.
        val entities = sections["ENTITIES"].orEmpty().ifEmpty { modelSpace(blocks) }

        val bends = IntRef(); val contours = IntRef(); val holes = IntRef()
        val invisibleEntities = IntRef(); val hiddenEntities = IntRef(); val leftOut = IntRef(); val approximatedCurves = IntRef()
        val hiddenByLayer: SortedMap<String, Int> = TreeMap()
        // Infinite starting values let point() set the box on its first call; build checks
        // isFinite to see whether any point was seen.
        val minX = DoubleRef().apply { element = Double.POSITIVE_INFINITY }; val maxX = DoubleRef().apply { element = Double.NEGATIVE_INFINITY }
        val minY = DoubleRef().apply { element = Double.POSITIVE_INFINITY }; val maxY = DoubleRef().apply { element = Double.NEGATIVE_INFINITY }
        val segments = ArrayList<GeometrySegment>(); val circles = ArrayList<GeometryCircle>()
        val collectedArcs = ArrayList<Pair<CadHoles.Arc, Triple<String, Int, Boolean>>>()
        val collectedEllipses = ArrayList<CadContours.Ellipse>(); val conicDrawing = ArrayList<GeometrySegment>()
        val exactCurves = ArrayList<Pair<CutTopology.Curve, Boolean>>(); val curveLineTypes = ArrayList<String>()
        val texts = ArrayList<GeometryText>()
        // entityLineType, entityDash and dashPhase describe the entity being processed: styleOf
        // sets them, and the add functions read them.
        val entityLineType = Ref.ObjectRef<String>().apply { element = "" }
        val entityDash = Ref.ObjectRef<List<Double>>().apply { element = emptyList() }
        // inherit holds the enclosing INSERT's style while its block is emitted, and is null at
        // top level.
        val dashPhase = DoubleRef(); val inherit = Ref.ObjectRef<Inherit?>()
        // Count and area in mm² of engraved SOLID and HATCH fills, passed on to
        // EngravingChains.work.
        var filledCount = 0; var filledMm2 = 0.0

        // Binds styleOf to this run's state, so emit only passes the record.
        fun style(rec: Rec) = styleOf(
            invisibleEntities, entityLineType, entityDash, layerOff, hiddenEntities, hiddenByLayer, dashPhase,
            globalLineTypeScale, choices, doubtLayers, leftOut, curveLineTypes, exactCurves, inherit, layerLineType,
            lineTypeDashes, dashedNames, lineTypePatterns, unitScale, layerTrueColor, layerAci, rec,
        )
        fun polyline(local: List<Pair<Double, Double>>, bulges: List<Double>, closed: Boolean, xf: Xform, st: Triple<String, Int, Boolean>) {
            // Placement, and arc sampling when needed, come first; then addPolyline does the mm
            // conversion, box, holes, contours and pieces.
            val (pts, placed) = placePolyline(approximatedCurves, unitScale, local, bulges, closed, xf)
            addPolyline(contours, bends, unitScale, minX, maxX, minY, maxY, circles, holes, entityDash, dashPhase,
                exactCurves, segments, pts, closed, st.first, st.second, st.third, placed)
        }
        // Walks the records with a local index, because a POLYLINE consumes the VERTEX records
        // after it; it recurses for an INSERT with the composed transform.
        fun emit(recs: List<Rec>, xf: Xform, depth: Int) {
            var i = 0
            while (i < recs.size) {
                val r = recs[i++]
                // Group 67 = 1: the entity lies in paper space (layout sheet), not on the part.
                if (r.type !in handledTypes || r.i(67) == 1) continue
                // The vertices of an old-style POLYLINE follow it up to SEQEND.
                val first = i
                // The vertices are consumed even if style rejects the POLYLINE, so they are never
                // handled on their own.
                if (r.type == "POLYLINE") while (i < recs.size && recs[i].type == "VERTEX") i++
                val vertices = recs.subList(first, i)
                // Skipped entities (invisible, on an off layer or answered X) add nothing. style
                // must run before any geometry, for the line-type bookkeeping.
                val st = style(r) ?: continue
                val (layer, color, engrave) = st
                when (r.type) {
                    "LINE" -> {
                        val (ax, ay) = xf.apply(r.d(10) ?: 0.0, r.d(20) ?: 0.0)
                        val (bx, by) = xf.apply(r.d(11) ?: 0.0, r.d(21) ?: 0.0)
                        // Endpoints are placed first and then converted, so the dash is fitted to
                        // the placed length in mm.
                        val a = sx(unitScale, ax) to sx(unitScale, ay); val b = sx(unitScale, bx) to sx(unitScale, by)
                        val length = hypot(b.first - a.first, b.second - a.second)
                        fitDash(entityDash, dashPhase, length)
                        addLine(bends, segments, entityDash, dashPhase, unitScale, minX, maxX, minY, maxY,
                            a.first, a.second, b.first, b.second, layer, color, engrave, alreadyMm = true)
                        // Zero-length lines are drawn but give no exact curve.
                        if (length > 1e-9) exactCurves += CutTopology.Line(a.first, a.second, b.first, b.second, layer) to engrave
                    }
                    "LWPOLYLINE" -> {
                        val local = ArrayList<Pair<Double, Double>>(); val bulges = ArrayList<Double>()
                        for ((code, value) in r.fields) when (code) {
                            10 -> { local += (value.toDoubleOrNull() ?: 0.0) to 0.0; bulges += 0.0 }
                            // A 10 starts a vertex, a 20 sets the latest vertex's y and a 42 its
                            // bulge. The fields 10:0, 20:0, 42:1, 10:2, 20:0 give vertices (0,0)
                            // and (2,0) with bulges [1, 0], a semicircle through (1, −1).
                            20 -> if (local.isNotEmpty()) local[local.lastIndex] = local.last().first to (value.toDoubleOrNull() ?: 0.0)
                            42 -> if (bulges.isNotEmpty()) bulges[bulges.lastIndex] = value.toDoubleOrNull() ?: 0.0
                        }
                        // xf.then(ocsOf(r)) applies the entity's OCS first and the placement after
                        // it; bit 1 of group 70 closes the polyline.
                        polyline(local, bulges, r.i(70) and 1 == 1, xf.then(ocsOf(r)), st)
                    }
                    "POLYLINE" -> {
                        // Flag 16/64: 3D mesh or polyface – no sheet contour.
                        if (r.i(70) and (16 or 64) != 0) continue
                        val local = ArrayList<Pair<Double, Double>>(); val bulges = ArrayList<Double>()
                        for (v in vertices) {
                            // The remaining vertices supply x, y and the bulge of the edge leaving
                            // them.
                            if (v.i(70) and 16 != 0) continue // spline frame control point
                            var px: Double? = null; var py: Double? = null; var pb = 0.0
                            for ((code, value) in v.fields) when (code) {
                                10 -> px = value.toDoubleOrNull(); 20 -> py = value.toDoubleOrNull(); 42 -> pb = value.toDoubleOrNull() ?: 0.0
                            }
                            flushPending(px, py, local, bulges, pb, { pb = it }, { px = it }, { py = it })
                        }
                        polyline(local, bulges, r.i(70) and 1 == 1, xf.then(ocsOf(r)), st)
                    }
                    "ARC", "CIRCLE" -> {
                        val pxf = xf.then(ocsOf(r))
                        val cx = r.d(10) ?: 0.0; val cy = r.d(20) ?: 0.0; val radius = r.d(40) ?: 0.0
                        val full = r.type == "CIRCLE"
                        val scale = pxf.uniformScale
                        // A non-uniform placement turns a circle into an ellipse, so the circle
                        // goes through addConic with half-axes (radius, 0) and (0, radius); only a
                        // full circle counts as a shape there.
                        if (scale == null) {
                            // Under a non-uniform insert a circle becomes an ellipse.
                            val from = if (full) 0.0 else Math.toRadians(r.d(50) ?: 0.0)
                            // Angles are in radians for addConic: a full circle runs from 0 to 2π,
                            // a missing arc end reads as 360°, and an end at or before the start
                            // wraps.
                            var to = if (full) 2 * PI else Math.toRadians(r.d(51) ?: 360.0)
                            if (to <= from) to += 2 * PI
                            addConic(collectedEllipses, approximatedCurves, unitScale, minX, maxX, minY, maxY, exactCurves,
                                conicDrawing, entityDash, dashPhase, pxf, cx, cy, radius, 0.0, 0.0, radius, from, to, st, full)
                        } else if (full) {
                            val (wx, wy) = pxf.apply(cx, cy)
                            // Centre and radius are scaled by the uniform factor and converted to
                            // mm: a 5-unit circle in an insert scaled by 2, in an inch drawing,
                            // gets a radius of 254 mm.
                            val c = GeometryCircle(sx(unitScale, wx), sx(unitScale, wy), sx(unitScale, radius * scale), layer, color, engrave)
                            // A circle whose radius ends up at zero or less is dropped.
                            if (c.radius <= 0.0) continue
                            // The pattern is fitted to the circumference, and the circle keeps
                            // both the pattern and its phase.
                            fitDash(entityDash, dashPhase, 2 * PI * c.radius)
                            circles += c.copy(dashMm = entityDash.element, dashPhaseMm = dashPhase.element)
                            if (!engrave) holes.element++
                            point(minX, maxX, minY, maxY, c.centerX - c.radius, c.centerY - c.radius)
                            point(minX, maxX, minY, maxY, c.centerX + c.radius, c.centerY + c.radius)
                            exactCurves += CutTopology.Circle(c.centerX, c.centerY, c.radius, layer) to engrave
                        } else {
                            val (wx, wy) = pxf.apply(cx, cy)
                            // Start and end angles are carried through the rotation and mirror of
                            // the placement; addArc converts the placed centre and the scaled
                            // radius to mm.
                            val (a0, a1) = pxf.arcAngles(r.d(50) ?: 0.0, r.d(51) ?: 360.0)
                            addArc(collectedArcs, exactCurves, unitScale, entityDash, dashPhase, bends, segments,
                                minX, maxX, minY, maxY, wx, wy, radius * scale, a0, a1, layer, color, engrave)
                        }
                    }
                    "ELLIPSE" -> {
                        // The minor half-axis is u turned 90° and scaled by ratio, turned the
                        // other way when the extrusion's z (230) is negative: u = (10, 0) with
                        // ratio 0.5 gives v = (0, 5), or (0, −5). Parameters 41 and 42 default to
                        // a full 0..2π, and an end at or before the start wraps.
                        val ux = r.d(11) ?: 0.0; val uy = r.d(21) ?: 0.0; val ratio = r.d(40) ?: 1.0
                        // The minor axis is the major one turned by 90° about the extrusion.
                        val turn = if ((r.d(230) ?: 1.0) < 0.0) -ratio else ratio
                        val from = r.d(41) ?: 0.0
                        var to = r.d(42) ?: (2 * PI)
                        if (to <= from) to += 2 * PI
                        // ELLIPSE uses xf without an OCS step, and counts as a shape only when its
                        // parameter range is a full turn within 1e-6.
                        addConic(collectedEllipses, approximatedCurves, unitScale, minX, maxX, minY, maxY, exactCurves,
                            conicDrawing, entityDash, dashPhase, xf, r.d(10) ?: 0.0, r.d(20) ?: 0.0, ux, uy, -uy * turn, ux * turn,
                            from, to, st, abs(to - from - 2 * PI) < 1e-6, ratio)
                    }
                    "SPLINE" -> {
                        // DxfSpline.points samples the SPLINE from its own fields; fewer than two
                        // points drop it.
                        val pts = DxfSpline.points(r.fields)
                        if (pts.size < 2) continue
                        // The spline then goes on as a bulge-free polyline under xf, with no OCS
                        // step.
                        approximatedCurves.element++
                        polyline(pts, emptyList(), r.i(70) and 1 == 1, xf, st)
                    }
                    "SOLID", "HATCH" -> {
                        // Filled areas are engraving work; their boundaries are only drawn.
                        if (!engrave) continue
                        // The area comes back in squared drawing units, and the rings are already
                        // placed by xf and the entity's OCS.
                        val (area, rings) = filledArea(r, xf.then(ocsOf(r))) ?: continue
                        // The area becomes mm² by the squared unit factor: 1 in² in an inch
                        // drawing gives 645.16 mm².
                        filledCount++; filledMm2 += abs(area) * unitScale * unitScale
                        // Each ring is closed by appending its first point. The edges are drawn as
                        // engraving without counting bends, and addLine converts them from drawing
                        // units.
                        for (ring in rings) for ((p, q) in (ring + ring.first()).zipWithNext()) {
                            addLine(bends, segments, entityDash, dashPhase, unitScale, minX, maxX, minY, maxY,
                                p.first, p.second, q.first, q.second, layer, color, true, countBend = false)
                        }
                    }
                    "TEXT", "MTEXT" -> {
                        val mtext = r.type == "MTEXT"
                        // MTEXT joins its 3 chunks in order, followed by the final group 1; TEXT
                        // uses only group 1.
                        val raw = if (mtext) r.fields.filter { it.first == 3 }.joinToString("") { it.second } + r.s(1) else r.s(1)
                        val text = plainText(raw)
                        // Texts that are empty once formatting is removed are skipped.
                        if (text.isBlank()) continue
                        // TEXT gets its OCS step, while MTEXT uses xf alone.
                        val pxf = if (mtext) xf else xf.then(ocsOf(r))
                        // An aligned TEXT sits on its second point.
                        val aligned = !mtext && (r.i(72) != 0 || r.i(73) != 0) && r.d(11) != null
                        // An aligned TEXT (72 or 73 non-zero) that has an 11 point is anchored
                        // there; otherwise it is anchored at 10/20.
                        val (tx, ty) = pxf.apply(r.d(if (aligned) 11 else 10) ?: 0.0, r.d(if (aligned) 21 else 20) ?: 0.0)
                        // MTEXT rotation comes from its direction vector 11/21, so (1, 0) gives
                        // 0°; otherwise it comes from group 50.
                        val localDeg = if (mtext && r.d(11) != null) Math.toDegrees(atan2(r.d(21) ?: 0.0, r.d(11) ?: 1.0)) else r.d(50) ?: 0.0
                        val (ox, oy) = pxf.apply(0.0, 0.0)
                        // The world angle is read by mapping the origin and a unit vector at
                        // localDeg through pxf, so insert rotations and mirrors are included.
                        val (dx, dy) = pxf.apply(cos(Math.toRadians(localDeg)), sin(Math.toRadians(localDeg)))
                        // The MTEXT attachment point 71 (1..9) is reduced to its column: (5 − 1) %
                        // 3 = 1 for a centred one. TEXT uses its horizontal justification, 72.
                        val align = if (mtext) (r.i(71).coerceAtLeast(1) - 1) % 3 else r.i(72)
                        // Height defaults to 2.5 drawing units, grows with the placement's largest
                        // scale and is then converted to mm.
                        texts += GeometryText(text, sx(unitScale, tx), sx(unitScale, ty), sx(unitScale, (r.d(40) ?: 2.5) * pxf.maxScale),
                            Math.toDegrees(atan2(dy - oy, dx - ox)), layer, engrave, align)
                    }
                    "INSERT" -> {
                        val block = blockNamed(blocks, r.s(2))
                        // Unknown or empty blocks are skipped, and nesting stops at depth 16,
                        // which also ends a block that inserts itself.
                        if (block.isEmpty() || depth >= 16) continue
                        val (bx, by) = blockBaseNamed(blockBases, r.s(2))
                        val px = r.d(10) ?: 0.0; val py = r.d(20) ?: 0.0; val rot = r.d(50) ?: 0.0
                        // Column and row counts that are 0 or missing mean a single copy.
                        val cols = r.i(70).coerceAtLeast(1); val rows = r.i(71).coerceAtLeast(1)
                        val outer = xf.then(ocsOf(r))
                        val saved = inherit.element
                        // Children inherit the INSERT's own resolved layer, line type and colour.
                        val child = Inherit(layer, lineTypeOf(layerLineType, inherit, r, layer), color)
                        for (col in 0 until cols) for (row in 0 until rows) {
                            // Array spacing runs along the insert's rotated axes.
                            val ox = col * (r.d(44) ?: 0.0); val oy = row * (r.d(45) ?: 0.0)
                            val rad = Math.toRadians(rot)
                            // Array offsets turn with the insert: rotation 90°, column spacing 10
                            // and column 1 give an offset of (0, 10) from the insertion point.
                            val place = Xform.insert(px + ox * cos(rad) - oy * sin(rad), py + ox * sin(rad) + oy * cos(rad),
                                r.d(41) ?: 1.0, r.d(42) ?: 1.0, rot, bx, by)
                            inherit.element = child
                            // outer.then(place) maps block coordinates by the insert placement,
                            // then by the insert's OCS, then by everything above it.
                            emit(block, outer.then(place), depth + 1)
                        }
                        // Restoring inherit after the copies lets the later records of the outer
                        // list see their own parent's style.
                        inherit.element = saved
                    }
                }
            }
        }
        emit(entities, Xform.IDENTITY, 0)
        // Pads curveLineTypes for the last entity, because no later styleOf call does it.
        closeEntity(curveLineTypes, exactCurves, entityLineType)
        // Texts alone are enough to go on; only a file with nothing drawable counts as unreadable.
        if (segments.isEmpty() && circles.isEmpty() && conicDrawing.isEmpty() && texts.isEmpty()) {
            return unreadable("${file.name}: keine Geometrie im DXF gefunden")
        }
        return build(
            knownScale, unitScale, segments, conicDrawing, circles, collectedArcs, collectedEllipses, exactCurves, curveLineTypes,
            texts, filledCount, filledMm2, hiddenByLayer, layerTrueColor, layerAci,
            listOf(invisibleEntities.element, hiddenEntities.element, leftOut.element, approximatedCurves.element),
            minX.element, minY.element, maxX.element, maxY.element,
        )
    }

    /**
     * An analysis with zeros and false in its leading fields, and only the message set.
     */
    private fun unreadable(message: String) = GeometryAnalysis("DXF", 0.0, 0.0, 0, 0, 0, false, message)

    /** Turns the collected entities into the analysis: topology, holes, openings, bends, engraving, layers. */
    private fun build(
        knownScale: Double?, unitScale: Double,
        drawn: List<GeometrySegment>, conicDrawing: List<GeometrySegment>, drawnCircles: List<GeometryCircle>,
        collectedArcs: List<Pair<CadHoles.Arc, Triple<String, Int, Boolean>>>, collectedEllipses: List<CadContours.Ellipse>,
        exactCurves: List<Pair<CutTopology.Curve, Boolean>>, curveLineTypes: List<String>,
        texts: List<GeometryText>, filledCount: Int, filledMm2: Double,
        hiddenByLayer: SortedMap<String, Int>, layerTrueColor: Map<String, Int>, layerAci: Map<String, Int>,
        counts: List<Int>, allMinX: Double, allMinY: Double, allMaxX: Double, allMaxY: Double,
    ): GeometryAnalysis {
        // Arcs that together close a circle are holes as well.
        val circles = ArrayList(drawnCircles)
        // Arcs that share layer, colour and engraving flag are grouped and passed to
        // CadHoles.fromArcs, which rebuilds circles drawn in pieces.
        for ((st, arcs) in collectedArcs.groupBy({ it.second }, { it.first })) circles += CadHoles.fromArcs(arcs, st.first, st.second, st.third)
        // Countersinks: the outer ring of a concentric pair is no cut.
        val (sunk, sinkInfo) = CountersinkSpec.fromCircles(circles)
        // Rings are the circles that CountersinkSpec turned to engraving although they were cut.
        // The index comparison relies on sunk listing the circles in the same order.
        val rings = sunk.filterIndexed { i, c -> c.engrave && !circles[i].engrave }
        // Bend notes (UP/DOWN, angle, radius) next to the bend lines.
        val notes = BendNotes.annotate(drawn, texts.map { PositionedLabel(it.x, it.y, it.text) })
        val segments = notes.segments
        // Cutting bend segments, used to spot bend marks and to orient the part.
        val bendSegs = segments.filter { it.bendLine && !it.engrave }

        // Indices into exactCurves are kept so that curveLineTypes, aligned by closeEntity, can be
        // looked up below.
        val cutIndices = exactCurves.indices.filter { isCutCurve(rings, bendSegs, exactCurves[it].first, exactCurves[it].second) }
        var cutCurves = cutIndices.map { exactCurves[it].first }
        var topo = CutTopology.analyze(cutCurves)
        // A rectangle on a layer of its own around the part(s), with texts beside them, is the drawing frame.
        val frameLayers = drawingFrameLayers(topo, cutCurves, texts)
        // When a frame is found, its layers are dropped and the topology is computed again without
        // them.
        if (frameLayers.isNotEmpty()) {
            cutCurves = cutCurves.filter { it.layer !in frameLayers }
            topo = CutTopology.analyze(cutCurves)
        }
        val outlines = topo.loops.filter { it.depth == 0 }
        val points = cutCurves.flatMap { c -> curvePoints(c) }
        // Bounding-box preference: top-level loops first, then all cut-curve points, then every
        // drawn point, else zeros.
        val (bMinX, bMinY, bMaxX, bMaxY) = when {
            outlines.isNotEmpty() -> listOf(outlines.minOf { it.minX }, outlines.minOf { it.minY }, outlines.maxOf { it.maxX }, outlines.maxOf { it.maxY })
            points.isNotEmpty() -> listOf(points.minOf { it.x }, points.minOf { it.y }, points.maxOf { it.x }, points.maxOf { it.y })
            allMinX.isFinite() -> listOf(allMinX, allMinY, allMaxX, allMaxY)
            else -> listOf(0.0, 0.0, 0.0, 0.0)
        }
        // 0.01 mm tolerance around the part box.
        fun inPart(x: Double, y: Double) = x in bMinX - 0.01..bMaxX + 0.01 && y in bMinY - 0.01..bMaxY + 0.01
        val partBends = bendSegs.filter { inPart(it.x1, it.y1) && inPart(it.x2, it.y2) }
        // The along axis runs across the bend lines; without bends along the longer side.
        val alongIsX = if (partBends.isNotEmpty()) partBends.sumOf { abs(it.y2 - it.y1) } >= partBends.sumOf { abs(it.x2 - it.x1) }
            else bMaxX - bMinX >= bMaxY - bMinY
        // Example: bend lines running along y add up to more |dy| than |dx|, so the along axis is
        // x, crossing them; a 300 × 100 part without bends runs along x too.
        val along = if (alongIsX) bMaxX - bMinX else bMaxY - bMinY
        val across = if (alongIsX) bMaxY - bMinY else bMaxX - bMinX

        // Bend lines: collinear pieces form one line, ordered along the part.
        val bendGroups = partBends.groupBy { s -> Math.round((if (alongIsX) (s.x1 + s.x2) / 2 else (s.y1 + s.y2) / 2) * 10.0) }
            .toSortedMap().values.toList()
        // bendGroups joins bend pieces at the same position along the part, rounded to 0.1 mm,
        // into one line: midpoints 50.04 and 50.02 both round to 500. A line's direction is the
        // first non-blank one among its pieces, and bendLength is the summed length of the longest
        // line.
        val bendDirections = bendGroups.map { g -> g.firstOrNull { it.bendDirection.isNotBlank() }?.bendDirection }
        val bendLength = bendGroups.maxOfOrNull { g -> g.sumOf { hypot(it.x2 - it.x1, it.y2 - it.y1) } } ?: 0.0

        // Holes, slots and cutouts.
        val cutCircles = sunk.filter { !it.engrave && isCutLayer(it.layer) && it.layer !in frameLayers && inPart(it.centerX, it.centerY) }
        // Classification sees the cut circles inside the part, all cut arcs, the cut straight
        // pieces and the recorded ellipses, all without frame layers.
        val classified = CadContours.classify(
            cutCircles,
            // Arcs of ARC entities and of polyline bulges alike, so slots drawn either way are found.
            cutCurves.filterIsInstance<CutTopology.Arc>().map { CadHoles.Arc(it.cx, it.cy, it.r, it.startDeg, it.endDeg) },
            segments.filter { !it.engrave && !it.bendLine && isCutLayer(it.layer) && it.layer !in frameLayers },
            collectedEllipses,
        )
        val holeSpecs = classified.holes.joinToString("|") { circleSpec(alongIsX, bMinX, bMinY, it) }
        // With several parts in one file, a part's own outline is no opening.
        val patterns = classified.patterns.filterNot { matchesPart(outlines.size > 1, outlines, it.x, it.y, it.x + it.w, it.y + it.h) }
        // Patterns are split by kind: "cutout" on one side, every other kind counted as a slot.
        val slots = patterns.filter { it.kind != "cutout" }
        val cutouts = patterns.filter { it.kind == "cutout" }
        // The outer contour is the top-level loop with the largest area.
        val outer = outlines.maxByOrNull { it.areaMm2 }
        // Openings other than holes (a hole drawn as arcs closes a loop too).
        val openings = topo.loops.filter {
            // Openings are loops at odd depth that are not circles and do not coincide with a
            // hole, tested with the centre of the loop's box and half its width as radius.
            it.depth % 2 == 1 && !it.isCircle && !isOnRing(classified.holes, (it.minX + it.maxX) / 2, (it.minY + it.maxY) / 2, (it.maxX - it.minX) / 2)
        }
        // The exact loop of each slot/cutout first, in their order, then the other openings.
        val matched = HashSet<CutTopology.Loop>()
        // In pattern order, each slot or cutout claims the opening whose box matches within 0.3
        // mm.
        val patternLoops = patterns.mapNotNull { findMatchingLoop(openings, matched, it.x, it.y, it.x + it.w, it.y + it.h, 0.3) }
        val edgeCuts = outer?.let { o -> CadEdgeFeatures.detect(o.outline.map { it.x to it.y }) }.orEmpty()

        // Engraving and marking.
        val engraved = exactCurves.filter { it.second }.map { it.first }
        // Mark lines are the engraved curves on mark layers. The engraving work is computed from
        // the engraved curves, the countersink rings, the fill count and area, and the engraved
        // texts.
        val markCurves = engraved.filter { CadAci.isMarkLayer(it.layer) }
        val work = EngravingChains.work(engraved + rings.map { CutTopology.Circle(it.centerX, it.centerY, it.radius, it.layer) },
            filledCount, filledMm2, texts.filter { it.engrave }.map { it.text })
        val engravedCircles = sunk.filter { it.engrave }

        // Countersink from the drawing text, completed by the geometry.
        val allText = texts.joinToString("\n") { it.text }
        // The countersink note taken from all drawing texts, given the hole diameters, is merged
        // with what the concentric circles showed; a missing angle or outer diameter is passed as
        // 0.
        val textNote = CountersinkSpec.extract(allText, classified.holes.map { it.radius * 2 }).second
        val (sinkNote, sinkAngle, sinkOuter) = CountersinkSpec.merge(textNote, CountersinkSpec.angleFrom(textNote) ?: 0.0,
            CountersinkSpec.outerFrom(textNote) ?: 0.0, sinkInfo)

        // Rows the user may decide: dashed lines on cut layers, and cut layers without a clear role.
        val dashedTypes = cutIndices.mapNotNull { curveLineTypes.getOrNull(it)?.takeIf { t -> t.isNotBlank() } }.distinct()
        // dashedTypes above holds the distinct, non-blank line types of the cut curves, found
        // through the aligned curveLineTypes.
        val cutLayers = cutCurves.map { it.layer }.distinct()
        // Beside a layer named for cutting, a layer without any role may as well be engraving or left out.
        val unclear = if (cutLayers.any { CadAci.layerRole(it) == "Schnitt" }) cutLayers.filter { CadAci.layerRole(it).isBlank() }.sorted() else emptyList()
        // Each entry reads "KEY~title~names", with the names joined by " · " after
        // replaceSpecialChars and the entries joined by "^"; analyze parses exactly this form.
        // Layers are doubted only when some cut layer has the "Schnitt" role, and then only the
        // cut layers without any role.
        val layerDoubts = listOfNotNull(
            dashedTypes.takeIf { it.isNotEmpty() }?.let { "LINETYPE~Gestrichelte Linien auf Schnittlayern~${it.joinToString(" · ") { n -> replaceSpecialChars(n) }}" },
            unclear.takeIf { it.isNotEmpty() }?.let { "LAYERS~Layer ohne eindeutige Rolle~${it.joinToString(" · ") { n -> replaceSpecialChars(n) }}" },
        ).joinToString("^")

        // Off or frozen layers are listed with their counts of skipped entities and marked not
        // visible.
        val hidden = hiddenByLayer.map { (name, n) ->
            GeometryLayer(name, layerColor(layerTrueColor, layerAci, name), n, CadAci.layerRole(name), visible = false)
        }
        val textLayers = DxfAnalyzerLayerGrouping(texts).eachCount().map { (name, n) ->
            GeometryLayer(name, layerColor(layerTrueColor, layerAci, name), n, CadAci.layerRole(name))
        }
        // Layers are summarised from the drawn pieces, circles and text layers, the hidden ones
        // are added, and the result is sorted by DxfAnalyzerLayerNameComparator.
        val layers = (CadAci.summarize(segments + conicDrawing, sunk, textLayers) + hidden).sortedWith(DxfAnalyzerLayerNameComparator())

        // The order is fixed by analyzeOnce: invisible, on hidden layers, left out by choice,
        // approximated curves.
        val (invisible, hiddenCount, leftOut, approximated) = counts
        val contourNotes = topo.notes + listOfNotNull(
            frameLayers.takeIf { it.isNotEmpty() }?.let { "Zeichnungsrahmen (${it.joinToString()}) nicht als Schnitt gezählt." },
            invisible.takeIf { it > 0 }?.let { "$it unsichtbare Element(e) ausgelassen." },
            hiddenCount.takeIf { it > 0 }?.let { "$it Element(e) auf ausgeschalteten Layern ausgelassen." },
            leftOut.takeIf { it > 0 }?.let { "$it Element(e) nach Auswahl ausgelassen." },
            approximated.takeIf { it > 0 }?.let { "$it Kurve(n) angenähert." },
        )
        // Exactly 1.0 and 25.4 get their own notes; other known factors are printed through
        // GeometryFormat.mm.
        val unitNote = when (knownScale) {
            null -> " · Einheit fehlt, mm angenommen"
            1.0 -> ""
            25.4 -> " · Zoll → mm"
            else -> " · Einheit ×${GeometryFormat.mm(unitScale)} → mm"
        }
        // Supported needs at least one cut curve and a positive extent along the part.
        val supported = cutCurves.isNotEmpty() && along > 0.0
        val message = if (!supported) "DXF ohne Schnittgeometrie$unitNote" else
            "DXF ${GeometryFormat.mm(along)} × ${GeometryFormat.mm(across)} mm · ${topo.loops.size} Kontur(en) · " +
                "${classified.holes.size} Bohrung(en) · ${bendGroups.size} Biegelinie(n)$unitNote"

        // Flange lengths run from the edge through each bend line to the far edge, rounded to 0.1
        // mm: along = 200 with bends at 50 and 150 gives [0, 50, 150, 200], hence [50, 100, 50].
        // When no top-level loop exists, the outer contour falls back to CadContours.
        val analysis = GeometryAnalysis(
            format = "DXF",
            widthMm = along,
            heightMm = across,
            closedContours = topo.loops.size,
            holes = classified.holes.size,
            bendLines = bendGroups.size,
            supported = supported,
            message = message,
            cutLengthMm = topo.cutLengthMm,
            areaMm2 = topo.netAreaMm2,
            // The drawing frame is no part geometry: readers of the flat (DxfLoops) must not take it for the outline.
            segments = (segments + conicDrawing).filter { it.layer !in frameLayers },
            circles = sunk.filter { it.layer !in frameLayers },
            bendAnglesDeg = notes.anglesDeg,
            bendRadiiMm = notes.radiiMm,
            inferredBendDirections = bendDirections,
            // The flat's segments from the outline edge to each bend line and on to the far edge, along the part.
            inferredFlangeLengthsMm = if (bendGroups.isEmpty()) emptyList() else (listOf(0.0) + bendGroups.map { g ->
                g.first().let { if (alongIsX) (it.x1 + it.x2) / 2 - bMinX else (it.y1 + it.y2) / 2 - bMinY } } + along)
                .zipWithNext { a, b -> Math.rint((b - a) * 10.0) / 10.0 },
            inferredHoleSpecifications = holeSpecs,
            inferredCutContours = (patternLoops + openings.filter { it !in matched }).joinToString("|") { loopOutlineText(alongIsX, bMinX, bMinY, it) },
            inferredOuterContour = outer?.let { loopOutlineText(alongIsX, bMinX, bMinY, it) }
                ?: CadContours.outerContourOriented(segments.filter { !it.engrave && !it.bendLine }, bMinX, bMinY, alongIsX),
            inferredBendLengthMm = bendLength,
            layers = layers,
            inferredEngraveSpecifications = engravedCircles.joinToString("|") { circleSpec(alongIsX, bMinX, bMinY, it) },
            engraveCount = work.elements,
            inferredCountersinkNote = sinkNote,
            inferredCountersinkAngleDeg = sinkAngle,
            inferredCountersinkOuterDiaMm = sinkOuter,
            inferredChamferNote = CadEdgeFeatures.chamferNote(edgeCuts),
            inferredMiterNote = CadEdgeFeatures.miterNote(edgeCuts),
            dxfUnitStatus = if (knownScale != null) DxfUnits.CONFIRMED_DXF else DxfUnits.UNKNOWN,
            inferredSlotSpecifications = CadContours.specsOriented(slots, bMinX, bMinY, alongIsX),
            inferredCutoutSpecifications = CadContours.specsOriented(cutouts, bMinX, bMinY, alongIsX),
            cutArcs = cutCurves.filterIsInstance<CutTopology.Arc>().map { GeometryArc(it.cx, it.cy, it.r, it.startDeg, it.endDeg, it.layer) },
            contourIssue = topo.issues.joinToString(" "),
            contourNotes = contourNotes,
            openCutCount = topo.singleCutCount,
            openCutLengthMm = topo.singleCutLengthMm,
            partCount = topo.outlineCount,
            inferredExtraOutlines = outlines.filter { it !== outer }.joinToString("|") { loopOutlineTextAlt(alongIsX, bMinX, bMinY, it) },
            inferredOpenCuts = topo.singleCuts.joinToString("|") { pointsText(alongIsX, bMinX, bMinY, it) },
            inferredIslandOutlines = topo.loops.filter { it.depth >= 2 && it.depth % 2 == 0 }
                .joinToString("|") { loopOutlineText(alongIsX, bMinX, bMinY, it) },
            inferredMarkLines = markCurves.joinToString("|") { curveText(alongIsX, bMinX, bMinY, it) },
            markLengthMm = markCurves.sumOf { it.length },
            circlesOnly = cutCurves.isNotEmpty() && cutCurves.all { it is CutTopology.Circle },
            layerDoubts = layerDoubts,
            engravingWork = work.encode(),
            contourLoops = topo.loops.map { ContourLoop(it.depth, it.isCircle, it.minX, it.minY, it.maxX, it.maxY, it.areaMm2) },
            frameOriginX = bMinX,
            frameOriginY = bMinY,
            frameAlongIsX = alongIsX,
            texts = texts,
            inferredTextMarks = texts.filter { it.engrave }.joinToString("|") { textEntry(alongIsX, bMinX, bMinY, it) },
        )
        val enriched = CadCompleteness.enrich(analysis)
        // A known unit returns the enriched analysis as it is; otherwise a clarification question
        // about millimetres is added.
        if (knownScale != null) return enriched
        return enriched.copy(clarificationQuestions = enriched.clarificationQuestions + ClarificationQuestion(
            "dxf_units", "Sind die Maße der DXF Millimeter?", "Die DXF nennt keine Einheit (\$INSUNITS); es wurde mm angenommen."))
    }

    /**
     * Points that bound a curve: a line's ends, an arc's samples, a circle's box corners.
     */
    private fun curvePoints(c: CutTopology.Curve): List<CutTopology.Pt> = when (c) {
        is CutTopology.Line -> listOf(CutTopology.Pt(c.x1, c.y1), CutTopology.Pt(c.x2, c.y2))
        is CutTopology.Arc -> CutTopology.arcPoints(c)
        is CutTopology.Circle -> listOf(CutTopology.Pt(c.cx - c.r, c.cy - c.r), CutTopology.Pt(c.cx + c.r, c.cy + c.r))
    }

    /**
     * Layers of a drawing frame: the single outermost loop is a rectangle on layers that carry nothing
     * inside the parts it holds, and texts stand beside the parts or its layer is named so.
     */
    private fun drawingFrameLayers(topo: CutTopology.Result, curves: List<CutTopology.Curve>, texts: List<GeometryText>): Set<String> {
        // The frame must be the only top-level loop and must hold at least one loop at depth 1.
        val frame = topo.loops.singleOrNull { it.depth == 0 } ?: return emptySet()
        val inner = topo.loops.filter { it.depth == 1 }
        if (inner.isEmpty()) return emptySet()
        // A point is on the frame when it lies within 0.1 of a vertical side inside the y range,
        // or of a horizontal side inside the x range; && binds before ||.
        fun onFrame(p: CutTopology.Pt) = (abs(p.x - frame.minX) < 0.1 || abs(p.x - frame.maxX) < 0.1) &&
            p.y in frame.minY - 0.1..frame.maxY + 0.1 || (abs(p.y - frame.minY) < 0.1 || abs(p.y - frame.maxY) < 0.1) &&
            p.x in frame.minX - 0.1..frame.maxX + 0.1
        val frameCurves = curves.filter { c -> curvePoints(c).all { onFrame(it) } }
        val layers = frameCurves.map { it.layer }.toSet()
        // Rectangle test: the loop's area within 1% of its box area, so a 100 × 50 frame needs
        // 5000 ± 50.
        val rectangle = abs(frame.areaMm2 - (frame.maxX - frame.minX) * (frame.maxY - frame.minY)) < 0.01 * frame.areaMm2
        val named = layers.isNotEmpty() && layers.all { l -> frameWords.any { l.contains(it) } }
        // The frame layers must draw nothing that reaches into the box of any inner loop.
        val ownLayer = curves.none { c ->
            c.layer in layers && curvePoints(c).any { p -> inner.any { p.x in it.minX..it.maxX && p.y in it.minY..it.maxY } }
        }
        // The other condition that can qualify a frame: a non-engraved text inside the frame but
        // outside every inner loop's box.
        val textBeside = texts.any { t ->
            !t.engrave && t.x in frame.minX..frame.maxX && t.y in frame.minY..frame.maxY &&
                inner.none { t.x in it.minX..it.maxX && t.y in it.minY..it.maxY }
        }
        // All tests must pass, together with either the naming or the text condition; otherwise
        // there is no frame.
        return if (rectangle && layers.isNotEmpty() && ownLayer && (named || textBeside)) layers else emptySet()
    }
}
