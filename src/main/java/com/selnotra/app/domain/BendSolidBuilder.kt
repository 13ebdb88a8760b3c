package com.selnotra.app.domain

import com.selnotra.app.data.CountersinkSpec
import com.selnotra.app.data.FoldedFeatureMapper
import com.selnotra.app.data.UnfoldFeatures
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.tan

/**
 * Baut ein räumliches Biegeteil aus dem Layout + Berechnungsergebnis:
 * jeder Abschnitt wird als Extrusion entlang seiner Zeichenrichtung
 * aufgebaut (Richtungen werden um die Biegewinkel gedreht). Flächen sind
 * in globale Seitenbereiche eingeteilt (Vorderseite/Rückseite je Abschnitt),
 * damit Texturen gleichmäßig über die reale Teileoberfläche laufen — auch
 * an den Bögen.
 */
object BendSolidBuilder {

    // Solid extrusion width in mm: the Y-span of the outlines, else the bend length or the
    // geometry dimensions, falling back to 40 mm.
    fun solidExtrusionWidthMm(draft: QuoteDraft): Double {
        val main = UnfoldFeatures.outerContour(draft)
        val contour =
            if (main.size >= 3) {
                // Extra outlines count only when the outer contour has at least three points.
                main + UnfoldFeatures.extraOutlines(draft).flatten()
            } else {
                main
            }
        if (contour.size >= 3) {
            val zMax = contour.maxOf { it.second }
            val zMin = contour.minOf { it.second }
            val extent = zMax - zMin
            // A span of 2 mm or less is treated as degenerate and falls through to the dimension
            // fields.
            if (extent > 2.0) return extent
        }
        val gw = solidExtrusionWidthMmD(draft.geometryWidthMm)
        val gh = solidExtrusionWidthMmD(draft.geometryHeightMm)
        val bl = solidExtrusionWidthMmD(draft.bendLengthMm)
        val flat = BendDevelopmentCalculator.calculateChain(draft).flatLengthMm
        val flangeSum =
            draft.flangeChainMm.split(';')
                .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull()?.takeIf { v -> v > 0.0 } }
                .sum()

        val dims = listOf(gw, gh).filter { it > 2.0 }.sorted()
        // When the two dimensions differ by 2x or more, the shorter one is the width. Bend length
        // replaces it only within 25%: dims 30 and 120 with bend length 35 give 35 (5/30 ≈ 0.17).
        if (dims.size == 2 && dims[1] / dims[0] >= 2.0) {
            if (bl > 2.0 && kotlin.math.abs(bl - dims[0]) / dims[0] <= 0.25) {
                return bl
            }
            return dims[0]
        }
        if (bl > 2.0 && !solidExtrusionWidthMmLooksLikeFlatLength(flat, flangeSum, dims, bl)) {
            return bl
        }
        if (dims.size == 2) {
            return dims[0]
        }
        if (gh > 2.0 && !solidExtrusionWidthMmLooksLikeFlatLength(flat, flangeSum, dims, gh)) {
            return gh
        }
        if (gw > 2.0 && !solidExtrusionWidthMmLooksLikeFlatLength(flat, flangeSum, dims, gw)) {
            return gw
        }
        return 40.0
    }

    fun build(
        draft: QuoteDraft,
        sequence: List<BendSequenceStep>,
        operations: Int,
        machine: MachineProfile? = null,
        highlightFeature: Int? = null,
    ): BendSolid {
        // Number of applied steps, clamped to 0..sequence.size. For example, 7 operations with 5
        // steps gives 5.
        val appliedOperations = operations.coerceIn(0, sequence.size)
        // Takes the first value above 1 mm: the typed width (a comma counts as the decimal point),
        // then the flat chain length, then 100 mm.
        val width = listOf(
            draft.geometryWidthMm.replace(',', '.').toDoubleOrNull(),
            BendDevelopmentCalculator.calculateChain(draft).flatLengthMm,
        ).firstOrNull { it != null && it > 1.0 } ?: 100.0
        val profile0 = FoldedProfileChecker.profileAfterOperations(draft, sequence, appliedOperations)
        // Liefert der Schritt kein Profil, das Profil der Ausgangslage nehmen.
        val centerline = if (profile0.size >= 2) profile0 else
            if (appliedOperations > 0) FoldedProfileChecker.profileAfterOperations(draft, sequence, 0) else profile0
        // Without a usable centerline, a straight strip of that width lying on y = 0 is used.
        val chainKnown = centerline.size >= 2
        val points = if (chainKnown) centerline else listOf(0.0 to 0.0, width to 0.0)
        // The last applied step. With appliedOperations 0 the index is -1, so this is null.
        val activeStep = sequence.getOrNull(appliedOperations - 1)
        // Fehlende/ungueltige Staerke = 0, sonst auf 0,4..30 mm begrenzt.
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull()
            ?.takeIf { it > 0.0 }?.coerceIn(0.4, 30.0) ?: 0.0
        // Extrusionsbreite quer zum Profil.
        val extrusionWidth = solidExtrusionWidthMm(draft)
        // Ohne Mittellinie: Solid ohne Flaechen.
        if (points.size < 2) {
            return BendSolid(emptyList(), points, appliedOperations, sequence.size, activeStep?.bendNumber,
                activeStep?.direction.orEmpty(), extrusionWidth, thickness, 0.0)
        }
        val half = thickness / 2.0
        // An unreadable radius falls back to the thickness. The result is at least 0.4 mm, even
        // when the thickness is 0.
        val bendR = (draft.bendRadiusMm.replace(',', '.').toDoubleOrNull() ?: thickness).coerceAtLeast(0.4)
        val bent = sequence.take(appliedOperations).map { it.bendNumber }.toSet()

        // Aussenkontur der Abwicklung.
        val outer = UnfoldFeatures.outerContour(draft)
        // Flach, wenn alle Punkte der Mittellinie auf der Hoehe des ersten liegen.
        val flat = points.all { pt -> abs(pt.second - points.first().second) < 0.05 }

        // Flacher Rohling mit Kontur: Kontur extrudieren, sonst Band entlang der Mittellinie.
        val faces = mutableListOf<BendFace>()
        // Needs at least three contour points. This must stay in step with decalFlatOnly, or the
        // decals would sit on a bent body.
        if (outer.size >= 3 && (appliedOperations == 0 || flat)) {
            faces += extrudeOuterContour(outer, half)
            // Weitere Umrisse ebenso extrudieren.
            for (ring in UnfoldFeatures.extraOutlines(draft)) {
                faces += extrudeOuterContour(ring, half)
            }
        } else {
        // Band entlang der Mittellinie; Biegezonen als Bogen verdichtet.
        val coloredPoints = densify(points, bent, bendR + half)
        // The radius passed in is the bend radius plus half the thickness.
        coloredPoints.zipWithNext().forEachIndexed { index, (first, second) ->
            val rawdx = second.x - first.x; val rawdy = second.y - first.y
            // The floor prevents division by zero when two points coincide. The normal is then
            // near zero.
            val rawLen = kotlin.math.hypot(rawdx, rawdy).coerceAtLeast(0.0001)
            // Einheits-Normale quer zur Laengsrichtung (+Staerke/2 eine Seite, -.. die andere).
            val nx = -rawdy / rawLen; val ny = rawdx / rawLen
            val bendSegment = first.bend || second.bend
            // Bend points take precedence: the first point's number is used if it lies in a bend,
            // otherwise the second's.
            val bendNumber = if (first.bend) first.number else second.number
            val active = bendSegment && activeStep?.bendNumber == bendNumber
            // Bend segments use bendNumber - 1 and straight segments use the point's number. Both
            // are floored at 0.
            val materialIndex = if (bendSegment) (bendNumber - 1).coerceAtLeast(0) else first.number.coerceAtLeast(0)
            // Arc length is measured on the undensified points, which is the axis the contour span
            // is queried along.
            val u0 = arcLengthAt(points, first.x, first.y)
            val u1 = arcLengthAt(points, second.x, second.y)
            // Querspanne der Aussenkontur an beiden Enden des Abschnitts.
            val (v0lo, v0hi) = acrossSpanAt(outer, u0, extrusionWidth)
            val (v1lo, v1hi) = acrossSpanAt(outer, u1, extrusionWidth)
            // Acht Ecken: aussen (+half) und innen (-half), je an beiden Querspannen-Grenzen.
            val outer0Lo = Vec3(first.x + nx * half, first.y + ny * half, v0lo)
            val outer1Lo = Vec3(second.x + nx * half, second.y + ny * half, v1lo)
            val outer1Hi = Vec3(second.x + nx * half, second.y + ny * half, v1hi)
            val outer0Hi = Vec3(first.x + nx * half, first.y + ny * half, v0hi)
            val inner0Lo = Vec3(first.x - nx * half, first.y - ny * half, v0lo)
            val inner1Lo = Vec3(second.x - nx * half, second.y - ny * half, v1lo)
            val inner1Hi = Vec3(second.x - nx * half, second.y - ny * half, v1hi)
            val inner0Hi = Vec3(first.x - nx * half, first.y - ny * half, v0hi)
            // Mantelflaechen des Abschnitts.
            faces += BendFace(outer0Lo, outer1Lo, outer1Hi, outer0Hi, materialIndex, active, bend = bendSegment)
            faces += BendFace(inner0Lo, inner0Hi, inner1Hi, inner1Lo, materialIndex, active, bend = bendSegment)
            faces += BendFace(outer0Lo, inner0Lo, inner1Lo, outer1Lo, materialIndex, active, bend = bendSegment)
            faces += BendFace(outer0Hi, outer1Hi, inner1Hi, inner0Hi, materialIndex, active, bend = bendSegment)
            // End-Deckel nur an den echten Ring-Enden.
            if (index == 0) faces += BendFace(outer0Lo, outer0Hi, inner0Hi, inner0Lo, materialIndex, false)
            // lastIndex - 1 is the index of the final point pair, so only the far end gets a cap.
            if (index == coloredPoints.lastIndex - 1) faces += BendFace(outer1Lo, inner1Lo, inner1Hi, outer1Hi, materialIndex, false)
        }
        }
        // Hoehe des Profils aus der Mittellinie.
        val bodySpan = points.maxOf { pt -> pt.second } - points.minOf { pt -> pt.second }
        val totalHeight = bodySpan.coerceAtLeast(0.0)
        addCutouts(faces, draft, points, extrusionWidth, half, highlightFeature)
        val holeCylinders = profileHoles(draft, points, extrusionWidth, half)
        val armSlots = profileSlots(draft, points, extrusionWidth, half)
        val labels = mutableListOf<BendLabel>()
        if (activeStep != null) {
            // The label is anchored at points[bendNumber]. If that index does not exist, no label
            // is made.
            val atA = points.getOrNull(activeStep.bendNumber)
            if (atA != null) {
                // BendAngles takes a zero-based index.
                val activeBendAngle = BendAngles.at(draft, activeStep.bendNumber - 1)
                labels += BendLabel("K${activeStep.bendNumber}  ${GeometryFormat.mm(activeBendAngle)}°", Vec3(atA.first, atA.second, -8.0), true)
            }
        }
        // Biegelinien nur, wenn die Mittellinie Punkte fuer alle Schritte hat.
        val curveOk = chainKnown && points.size >= sequence.size + 2
        val curves = if (!curveOk) emptyList() else sequence.mapNotNull { st ->
            points.getOrNull(st.bendNumber)?.let { p -> BendLine3D(Vec3(p.first, p.second, 0.0), Vec3(p.first, p.second, extrusionWidth), st.bendNumber, st.operation) }
        }
        // Schnitte, Inseln und Markierungen liegen nur auf dem flachen Rohling.
        val decalFlatOnly = outer.size >= 3 && (appliedOperations == 0 || flat)
        val openCuts = onTop(decalFlatOnly, half, UnfoldFeatures.openCuts(draft))
        val islandShells = onTop(decalFlatOnly, half, UnfoldFeatures.islands(draft))
        val markLines = onTop(decalFlatOnly, half, UnfoldFeatures.markLines(draft))
        // Beschriftung auf der Deckseite, nur im flachen Rohling.
        val textGlyphs = if (!decalFlatOnly) emptyList() else UnfoldFeatures.textMarks(draft).map { (numbers, text) ->
            val rotation = Math.toRadians(numbers[3])
            BendTextMark(text, Vec3(numbers[0], half, numbers[1]), Vec3(cos(rotation), 0.0, sin(rotation)), numbers[2],
                numbers[4].toInt())
        }
        return BendSolid(faces, points, appliedOperations, sequence.size, activeStep?.bendNumber,
            activeStep?.direction.orEmpty(), extrusionWidth, thickness, totalHeight, labels, holes = holeCylinders,
            slots = armSlots, bendLines = curves, cutLines = openCuts, islands = islandShells, markLines = markLines,
            textMarks = textGlyphs)
    }

    /**
     * Extrudiert die Aussenkontur um ±half zu Deckflaeche, Bodenflaeche und einer
     * Seitenflaeche je Konturkante.
     */
    private fun extrudeOuterContour(poly: List<Pair<Double, Double>>, half: Double): List<BendFace> {
        val top = poly.map { pt -> Vec3(pt.first, half, pt.second) }
        val bot = poly.map { pt -> Vec3(pt.first, -half, pt.second) }
        val polyFaces = mutableListOf<BendFace>()
        // Deck- und Bodenflaeche; die Bodenflaeche mit umgekehrter Punktfolge.
        polyFaces += BendFace(top[0], top[1], top[minOf(2, top.lastIndex)], top[minOf(3, top.lastIndex)], 0, false, poly = top)
        // The reversed order makes the bottom face point the opposite way.
        polyFaces += BendFace(bot[0], bot[minOf(3, bot.lastIndex)], bot[minOf(2, bot.lastIndex)], bot[1], 0, false, poly = bot.asReversed())
        // Seiten: jede Konturkante als Quad.
        for (i in poly.indices) {
            // Wraps to 0 so the closing edge from the last point back to the first is included.
            val j = (i + 1) % poly.size
            polyFaces += BendFace(top[i], top[j], bot[j], bot[i], 0, false)
        }
        return polyFaces
    }

    /**
     * Querspanne (min, max) der Aussenkontur an der Laengsposition [along]. Liegt along auf
     * einer senkrechten Kante, zaehlen beide Endpunkte. Ohne Kontur oder mit weniger als zwei
     * Schnittpunkten: 0..width.
     */
    private fun acrossSpanAt(
        outer: List<Pair<Double, Double>>,
        along: Double,
        width: Double,
    ): Pair<Double, Double> {
        if (outer.size < 3) return 0.0 to width
        val hits = mutableListOf<Double>()
        for (i in outer.indices) {
            val a = outer[i]; val b = outer[(i + 1) % outer.size]
            val da = a.first; val db = b.first
            // Edges with constant along have no t. Both endpoints count if along is within 0.05
            // mm.
            if (abs(db - da) < 1e-9) {
                if (abs(along - da) < 0.05) { hits += a.second; hits += b.second }
                continue
            }
            val t = (along - da) / (db - da)
            // The ends are inclusive, so a shared vertex may be hit twice. This does not change
            // min or max.
            if (t >= 0.0 && t <= 1.0) hits += a.second + t * (b.second - a.second)
        }
        // A single hit gives no span, so the full width is used.
        if (hits.size < 2) return 0.0 to width
        return hits.minOrNull()!! to hits.maxOrNull()!!
    }

    // Turns mesh faces and fold lines into a bent solid: arc-length lookup along a centerline,
    // extraction of feature edges, and the mesh-to-solid conversion.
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
        foldLines: List<List<Double>> = emptyList(),
        bound: List<BendGeometryReference> = emptyList(),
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
                0.0, 0.0, 0.0, cadMesh = true,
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
                poly = verts,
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
            val (position, dirAndExtent) = when {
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
            val (direction, extAlong) = dirAndExtent
            val (start, end, gaps) = clipFoldToBody(position, direction, faces, extAlong)
            BendLine3D(start, end, ref?.bendNumber ?: (idx + 1), idx + 1, ref?.featureId ?: "", gaps)
        }

        return BendSolid(
            faces = faces,
            centerline = emptyList(),
            operations = 0,
            totalOperations = 0,
            activeBendNumber = null,
            activeDirection = "",
            widthMm = spans[ix],
            thicknessMm = 0.0,
            heightMm = height,
            cadMesh = true,
            bendLines = bendLines,
            featureEdges = edges,
            foldAxesResolved = foldLines.isNotEmpty(),
        )
    }

    /**
     * Clips the fold line through [origin] along [direction] to the body made of [faces]. Returns
     * the fold's two ends, shifted onto the body surface, and the stretches along it that miss the
     * body, as fractions of its length.
     */
    private fun clipFoldToBody(
        origin: Vec3,
        direction: Vec3,
        faces: List<BendFace>,
        lengthMm: Double,
    ): Triple<Vec3, Vec3, List<Pair<Double, Double>>> {
        val axis = direction.normalized()
        // A zero direction cannot be normalized to unit length, so return a unit segment standing
        // up from the origin instead of clipping.
        if (axis.length() < 0.5) {
            return Triple(origin, Vec3(origin.x, origin.y, origin.z + 1.0), emptyList())
        }
        val band = 14.0

        // Position of a vertex along the fold axis, or null when it lies outside the band around the line.
        fun station(vertex: Vec3): Double? {
            val rel = vertex - origin
            val along = rel.dot(axis)
            val off = rel - axis * along
            return if (off.length() <= band) along else null
        }

        // Faces are kept whole when any one vertex lies in the band, so their far vertices still
        // shape the triangles below.
        val close = faces.filter { face -> face.verts.any { station(it) != null } }
        val stations = close.flatMap { it.verts }.mapNotNull { station(it) }
        // With fewer than four nearby vertices, the fold is centered on the origin at lengthMm. It
        // falls back to 40 mm when lengthMm is not finite or is at most 1.
        if (stations.size < 4) {
            val half = if (lengthMm.isFinite() && lengthMm > 1.0) lengthMm / 2.0 else 20.0
            return Triple(origin - axis * half, origin + axis * half, emptyList())
        }
        val from = stations.min()
        val to = stations.max()
        val asDrawnBefore = Triple(origin + axis * from, origin + axis * to, emptyList<Pair<Double, Double>>())
        if (to - from < 0.5) {
            return asDrawnBefore
        }
        // Fan-triangulate every nearby face.
        val triangles = close.flatMap { face ->
            (1 until face.verts.size - 1).map { Triple(face.verts[0], face.verts[it], face.verts[it + 1]) }
        }

        // Offset from p to the nearest point on the triangulated body.
        fun toBody(p: Vec3): Vec3 =
            triangles.map { (a, b, c) -> closestOnTriangle(p, a, b, c) - p }
                .minByOrNull { it.length() } ?: Vec3(0.0, 0.0, 0.0)

        // Offsets across the fold axis from nine samples along the line.
        val offsets = (0 until 9).map { toBody(origin + axis * (from + (to - from) * (it + 0.5) / 9.0)) }
            .map { it - axis * it.dot(axis) }
            .filter { it.length() <= band }
        if (offsets.isEmpty()) {
            return asDrawnBefore
        }
        // This is the median offset length. For an even count it takes the upper middle value.
        val typical = offsets.map { it.length() }.sorted()[offsets.size / 2]
        val shift = if (typical <= 0.05) {
            Vec3(0.0, 0.0, 0.0)
        } else {
            // The tolerance is at least 0.3 or 20% of the median. For example, a median of 2.0
            // accepts lengths 1.6 to 2.4.
            val alike = offsets.filter { abs(it.length() - typical) <= max(0.3, typical * 0.2) }
            val mean = alike.fold(Vec3(0.0, 0.0, 0.0)) { sum, v -> sum + v.normalized() } * (1.0 / alike.size)
            // Unit directions that disagree average to a short vector. In that case take the
            // single offset nearest the median rather than a blend. The alike list always holds
            // that median offset, so it is never empty.
            if (mean.length() > 0.5) {
                mean.normalized() * typical
            } else {
                alike.minByOrNull { abs(it.length() - typical) }!!
            }
        }
        val start = origin + shift
        val reach = max(0.6, typical * 0.15)
        // Sample every 1 mm, but never more than about 400 intervals. For example, a 1000 mm span
        // gives a step of 2.5 and 401 samples.
        val step = max(1.0, (to - from) / 400.0)
        val count = max(2, ceil((to - from) / step).toInt() + 1)
        val at = (0 until count).map { from + (to - from) * it / (count - 1) }
        val covered = at.map { toBody(start + axis * it).length() <= reach }
        val firstCovered = covered.indexOf(true)
        val lastCovered = covered.lastIndexOf(true)
        // When nothing is covered, lastCovered is also -1, so the short-circuit keeps at[-1] from
        // being read.
        if (firstCovered < 0 || at[lastCovered] - at[firstCovered] < 0.5) {
            return asDrawnBefore
        }
        val a = at[firstCovered]
        val b = at[lastCovered]
        val gaps = mutableListOf<Pair<Double, Double>>()
        var index = firstCovered
        while (index <= lastCovered) {
            if (covered[index]) {
                index++
                continue
            }
            var stop = index
            while (stop + 1 <= lastCovered && !covered[stop + 1]) {
                stop++
            }
            // An uncovered run always lies strictly between covered samples, so index - 1 and stop
            // + 1 exist. The gap edges sit at the sample midpoints.
            val gapFrom = (at[index - 1] + at[index]) / 2.0
            val gapTo = (at[stop] + at[stop + 1]) / 2.0
            // Gaps shorter than 2 mm are dropped. Kept gaps are fractions of the clipped span
            // a..b.
            if (gapTo - gapFrom >= 2.0) {
                gaps.add((gapFrom - a) / (b - a) to (gapTo - a) / (b - a))
            }
            index = stop + 1
        }
        return Triple(start + axis * a, start + axis * b, gaps)
    }

    /** Closest point on triangle abc to p. */
    internal fun closestOnTriangle(p: Vec3, a: Vec3, b: Vec3, c: Vec3): Vec3 {
        val ab = b - a
        val ac = c - a
        val ap = p - a
        val d1 = ab.dot(ap)
        val d2 = ac.dot(ap)
        if (d1 <= 0.0 && d2 <= 0.0) {
            return a // vertex A
        }
        val bp = p - b
        val d3 = ab.dot(bp)
        val d4 = ac.dot(bp)
        if (d3 >= 0.0 && d4 <= d3) {
            return b // vertex B
        }
        val vc = d1 * d4 - d3 * d2
        if (vc <= 0.0 && d1 >= 0.0 && d3 <= 0.0) {
            return a + ab * (d1 / (d1 - d3)) // edge AB
        }
        val cp = p - c
        val d5 = ab.dot(cp)
        val d6 = ac.dot(cp)
        if (d6 >= 0.0 && d5 <= d6) {
            return c // vertex C
        }
        val vb = d5 * d2 - d1 * d6
        if (vb <= 0.0 && d2 >= 0.0 && d6 <= 0.0) {
            return a + ac * (d2 / (d2 - d6)) // edge AC
        }
        val va = d3 * d6 - d5 * d4
        if (va <= 0.0 && d4 - d3 >= 0.0 && d5 - d6 >= 0.0) {
            return b + (c - b) * ((d4 - d3) / ((d4 - d3) + (d5 - d6))) // edge BC
        }
        // Inside the face, the closest point comes from barycentric weights. A zero denominator
        // means a degenerate triangle.
        val denom = va + vb + vc
        if (abs(denom) < 1e-300) {
            return a // degenerate triangle
        }
        val vCoord = vb / denom
        val wCoord = vc / denom
        return a + ab * vCoord + ac * wCoord
    }

    /** 3-D distance from p to triangle abc. */
    internal fun pointToTriangle(p: Vec3, a: Vec3, b: Vec3, c: Vec3): Double =
        (closestOnTriangle(p, a, b, c) - p).length()

    fun withMesh(
        draft: QuoteDraft,
        sequence: List<BendSequenceStep>,
        operations: Int,
        mesh: List<GeometryMeshFace>,
        preferCad: Boolean = false,
        machine: MachineProfile? = null,
        highlightFeature: Int? = null,
        foldLines: List<List<Double>> = emptyList(),
    ): BendSolid {
        val profile = build(draft, sequence, operations, machine, highlightFeature)
        val bound = if (foldLines.isEmpty()) emptyList() else BendGeometry.bind(draft, foldLines)
        // When preferCad is set and the mesh has at least three faces, the mesh replaces even a
        // complete profile.
        if (preferCad && mesh.size >= 3) {
            return labeledCad(fromMesh(mesh, foldLines, bound), draft, sequence, operations)
        }
        if (profile.faces.isNotEmpty() && profile.centerline.size >= 2) {
            return profile
        }
        if (mesh.size < 3) {
            return profile
        }
        return labeledCad(fromMesh(mesh, foldLines, bound), draft, sequence, operations)
    }

    fun flangeLabelsOnMesh(solid: BendSolid, draft: QuoteDraft): List<BendLabel> {
        val patches = sheetFlanges(solid.faces)
        if (patches.isEmpty()) {
            // No sheet flanges on the mesh: label the fully folded profile instead.
            return flangeLabelsOnProfile(
                FoldedProfileChecker.profileAfterOperations(draft, BendSequencePlanner.plan(draft), Int.MAX_VALUE),
                draft,
                solid.widthMm.coerceAtLeast(1.0),
                2.0,
            )
        }
        return labelsForPatches(patches, draft)
    }

    private fun labeledCad(
        body: BendSolid,
        draft: QuoteDraft,
        sequence: List<BendSequenceStep> = emptyList(),
        operations: Int = sequence.size
    ): BendSolid {
        val patches = sheetFlanges(body.faces)
        // When the mesh already carries its openings as feature edges, don't place stock holes
        // and slots on top of them.
        val meshHasOpenings = body.featureEdges.isNotEmpty()
        val reconHoles = if (meshHasOpenings) emptyList() else placedHolesOnCad(body, draft, patches)
        val reconSlots = if (meshHasOpenings) emptyList() else placedSlotsOnCad(body, draft, patches)
        val labels: List<BendLabel> = emptyList()
        val holes = reconHoles.map { BendHole(it.center, it.normal, it.radius, it.diameterMm) }
        // Keep the body's own bend lines; only when the part has bends but none were recovered,
        // derive them from the placed flanges.
        val explicitLines = body.bendLines
        val partHasBends = draft.detectedBendLines > 0 ||
            BendRecords.stored(draft).isNotEmpty() || sequence.isNotEmpty()
        // A resolved body keeps its own lines even when that list is empty.
        val line = when {
            body.foldAxesResolved -> explicitLines
            !partHasBends -> emptyList()
            explicitLines.isNotEmpty() -> explicitLines
            else -> bendLinesFor(patches, body.faces, sequence)
        }
        // Only a partial run has an active bend. With 4 steps, operations = 2 gives
        // sequence[1].bendNumber, while operations = 4 or 0 gives null.
        val active = if (operations in 1 until sequence.size) {
            sequence[operations - 1].bendNumber
        } else null
        // With no flanges, faces keep whatever patch tags they already carry.
        if (patches.isEmpty()) return body.copy(
            operations = operations,
            totalOperations = sequence.size,
            activeBendNumber = active,
            labels = labels,
            holes = holes,
            slots = reconSlots,
            bendLines = line
        )
        // Tag each face with the flange patch nearest its centroid.
        val relabeled = body.faces.map { face -> face.copy(flangeIndex = nearestPatch(patches, face.centroid())) }
        return body.copy(
            faces = relabeled,
            operations = operations,
            totalOperations = sequence.size,
            activeBendNumber = active,
            labels = labels,
            holes = holes,
            slots = reconSlots,
            bendLines = line
        )
    }

    private fun bendLinesFor(
        patches: List<SheetFlange>,
        faces: List<BendFace>,
        sequence: List<BendSequenceStep>
    ): List<BendLine3D> {
        if (patches.size < 2) return emptyList()
        // Cutout and tooling faces are left out so they don't stretch the line's extent.
        val partFaces = faces.filterNot { it.cutout || it.tooling }
        val verts = partFaces.flatMap { it.verts }
        if (verts.isEmpty()) return emptyList()
        val z0 = verts.minOf { it.z }
        val z1 = verts.maxOf { it.z }
        return patches.zipWithNext().mapIndexedNotNull { index, (a, b) ->
            val alignment = a.normal.dot(b.normal).coerceIn(-1.0, 1.0)
            // A dot product above 0.92 means the normals are less than about 23° apart, so the
            // pair counts as one plane and gets no line.
            if (alignment > 0.92) return@mapIndexedNotNull null
            // Numbering follows the pair index, so a skipped coplanar pair leaves a gap in bend
            // numbers.
            val bendNumber = index + 1
            // Label the line with the operation that makes this bend, or with the bend number when
            // the sequence has no step for it.
            val operation = sequence.firstOrNull { it.bendNumber == bendNumber }?.operation ?: bendNumber
            val na = a.normal.normalized(); val nb = b.normal.normalized()
            val dir = na.cross(nb)
            val mid = Vec3((a.centroid.x + b.centroid.x) / 2, (a.centroid.y + b.centroid.y) / 2, (a.centroid.z + b.centroid.z) / 2)
            // Nearly parallel normals give no usable axis: fall back to a line along the part at the
            // midpoint between the two flange centroids.
            if (dir.length() < 0.08) return@mapIndexedNotNull bendLinesForAlongPart(mid, z0, z1, bendNumber, operation)
            // The bend axis is where the two flange planes intersect; trust it only if it passes
            // within the longer flange length (at least 30 mm) of the midpoint.
            val u = dir.normalized()
            // The point on both flange planes nearest the origin, from the standard plane-plane
            // intersection with d = n·centroid for each plane, divided by |dir|².
            val loc = (nb.cross(dir) * na.dot(a.centroid) + dir.cross(na) * nb.dot(b.centroid)) * (1.0 / dir.dot(dir))
            val rel = loc - mid
            val along = rel.dot(u)
            val lateral = (rel - u * along).length()
            val lineMax = maxOf(a.lengthMm, b.lengthMm, 30.0)
            if (lateral > lineMax) return@mapIndexedNotNull bendLinesForAlongPart(mid, z0, z1, bendNumber, operation)
            // An axis with a real Z component spans the part's Z extent; otherwise the line spans
            // the projection of all part vertices onto the axis.
            if (abs(u.z) > 0.45) {
                // Because |u.z| > 0.45, this division is never by a near-zero value.
                val t0 = (z0 - loc.z) / u.z
                val t1 = (z1 - loc.z) / u.z
                BendLine3D(loc + u * t0, loc + u * t1, bendNumber, operation)
            } else {
                val ts = verts.map { (it - loc).dot(u) }
                BendLine3D(loc + u * ts.min(), loc + u * ts.max(), bendNumber, operation)
            }
        }
    }

    /**
     * Lengths of the mesh's sheet flanges in order, rounded to 0.1 mm. Empty when the mesh has
     * fewer than three faces or fewer than two flanges.
     */
    fun alignedFlangeLengths(mesh: List<GeometryMeshFace>, draft: QuoteDraft): List<Double> {
        if (mesh.size < 3) return emptyList()
        val body = fromMesh(mesh)
        val patches = sheetFlanges(body.faces)
        if (patches.size < 2) return emptyList()
        // For example, 42.36 becomes 423.6, rounds to 424.0, and ends as 42.4.
        return patches.map { round(it.lengthMm * 10.0) / 10.0 }
    }

    /**
     * Per-bend direction, `+` or `-`, from the sign of the XY cross product of consecutive flange
     * normals. Entry `i` is the direction of the bend between flanges `i` and `i+1`.
     */
    fun alignedBendDirections(mesh: List<GeometryMeshFace>): List<String> {
        if (mesh.size < 3) return emptyList()
        val body = fromMesh(mesh)
        val patches = sheetFlanges(body.faces)
        if (patches.size < 2) return emptyList()
        return patches.zipWithNext().map { (a, b) ->
            val cross = a.normal.x * b.normal.y - a.normal.y * b.normal.x
            // Exactly parallel XY normals count as "+".
            if (cross >= 0.0) "+" else "-"
        }
    }

    /**
     * Whether the draft agrees with the CAD mesh: the same flange lengths within 0.25 mm, the same
     * bend directions when the draft lists one per bend, and every bend angle within 0.2° of 90°.
     */
    fun draftMatchesCad(draft: QuoteDraft, mesh: List<GeometryMeshFace>): Boolean {
        val cad = alignedFlangeLengths(mesh, draft)
        if (cad.size < 2) return false
        // Comma decimals are accepted, so "12,5; 30" gives [12.5, 30.0]. Unparsable or
        // non-positive entries are dropped, which then fails the count check.
        val draftLengths = draft.flangeChainMm.split(';')
            .mapNotNull { it.trim().replace(',', '.').toDoubleOrNull()?.takeIf { mm -> mm > 0.0 } }
        if (draftLengths.size != cad.size) return false
        if (draftLengths.indices.any { abs(draftLengths[it] - cad[it]) > 0.25 }) return false
        // Directions are compared only when the draft gives one for every CAD bend.
        val cadDirs = alignedBendDirections(mesh)
        val claimedDirs = draft.bendDirections.split(';').map { it.trim() }.filter { it == "+" || it == "-" }
        // When the counts differ, directions are not compared at all.
        if (cadDirs.size == claimedDirs.size && claimedDirs.indices.any { claimedDirs[it] != cadDirs[it] }) return false
        return BendAngles.list(draft, cad.size - 1).all { abs(it - 90.0) <= 0.2 }
    }

    private fun sheetFlanges(faces: List<BendFace>): List<SheetFlange> {
        val solid = faces.filter { !it.cutout && !it.tooling }
        val all = solid.flatMap { it.verts }
        if (all.size < 3) return emptyList()

        val spans = DoubleArray(3) { sheetFlangesSpan(all, it) }
        // The sheet length axis is the one spanned most by individual faces;
        // the raw point span only breaks ties.
        val votes = IntArray(3)
        for (f in solid) {
            val p = f.verts
            if (p.size < 3) continue
            for (i in 0..2) {
                // Axes spanning 1.0 or less get no votes, so a flat axis cannot win on noise.
                if (spans[i] > 1.0 && sheetFlangesSpan(p, i) >= spans[i] * 0.42) votes[i]++
            }
        }
        // Votes are weighted by 1000 so they outrank span while spans stay under 1000. For
        // example, 3 votes with span 50 scores 3050 and beats 2 votes with span 900, which scores
        // 2900.
        val lengthAxis = (0..2).maxBy { votes[it] * 1000.0 + spans[it] }

        val cands = solid.mapNotNull { f ->
            val p = f.verts
            if (p.size < 3 || sheetFlangesSpan(p, lengthAxis) < spans[lengthAxis] * 0.28) return@mapNotNull null
            val n = f.normal()
            // The flange direction is perpendicular to the sheet-length axis.
            if (abs(axisValue(n, lengthAxis)) > 0.62) return@mapNotNull null
            // The width is the face's own largest span across the length axis.
            val along = (0..2).filter { it != lengthAxis }
            val width = along.maxOf { sheetFlangesSpan(p, it) }
            if (width < 2.0) return@mapNotNull null
            SheetFlange(f.centroid(), n, width, polygonArea(p))
        }
        if (cands.isEmpty()) return emptyList()
        // Keep only faces with at least a tenth of the largest face's area.
        val maxArea = cands.maxOf { it.area }
        val dominant = cands.filter { it.area >= 0.10 * maxArea }

        val patches = clusterFlanges(dominant)
        return walkFlanges(dropInnerFaces(patches))
    }

    private fun polygonArea(pts: List<Vec3>): Double {
        var acc = Vec3(0.0, 0.0, 0.0)
        // The cross products sum to twice the area of a planar polygon with ordered vertices. For
        // the unit square in XY they sum to (0,0,2), giving area 1.
        for (i in pts.indices) acc = acc + pts[i].cross(pts[(i + 1) % pts.size])
        return acc.length() * 0.5
    }

    // Merge a flange's facets into one patch: same flange direction, coplanar-ish,
    // and near each other. The largest facet stands for the patch.
    private fun clusterFlanges(list: List<SheetFlange>): List<SheetFlange> {
        val done = BooleanArray(list.size)
        val out = ArrayList<SheetFlange>()
        for (i in list.indices) {
            if (done[i]) continue
            var best = list[i]
            done[i] = true
            for (j in i + 1 until list.size) {
                if (done[j]) continue
                val o = list[j]
                // Best can change during the scan, so later facets are compared against the larger
                // facet, and the grouping depends on list order. A dot above 0.96 means the
                // normals are within about 16 degrees.
                if (best.normal.dot(o.normal) > 0.96 &&
                    abs(best.normal.dot(o.centroid - best.centroid)) < 2.4 &&
                    hypot(best.centroid.x - o.centroid.x, best.centroid.y - o.centroid.y) <
                    0.55 * (best.lengthMm + o.lengthMm) / 2.0
                ) {
                    done[j] = true
                    if (o.area > best.area) best = o
                }
            }
            out += best
        }
        return out
    }

    // Pairs of nearby, similar-length flanges facing opposite ways are treated as
    // the outer and inner side of one wall; only the one farther from the mean
    // centroid is kept.
    private fun dropInnerFaces(list: List<SheetFlange>): List<SheetFlange> {
        if (list.size <= 1) return list
        val cx = list.map { it.centroid.x }.average()
        val cy = list.map { it.centroid.y }.average()
        val done = BooleanArray(list.size)
        val out = ArrayList<SheetFlange>()
        for (i in list.indices) {
            if (done[i]) continue
            val a = list[i]
            // This takes the first unused partner in list order, not the nearest one. A dot below
            // -0.82 means the normals are more than about 145 degrees apart.
            val pair = list.indices.firstOrNull { j ->
                if (j == i || done[j]) return@firstOrNull false
                val b = list[j]
                a.normal.dot(b.normal) < -0.82 &&
                    hypot(a.centroid.x - b.centroid.x, a.centroid.y - b.centroid.y) <
                    max(18.0, 0.4 * max(a.lengthMm, b.lengthMm)) &&
                    abs(a.lengthMm - b.lengthMm) <= max(10.0, 0.25 * max(a.lengthMm, b.lengthMm))
            }
            done[i] = true
            if (pair == null) {
                out += a
                continue
            }
            done[pair] = true
            val b = list[pair]
            val da = hypot(a.centroid.x - cx, a.centroid.y - cy)
            val db = hypot(b.centroid.x - cx, b.centroid.y - cy)
            // On equal distance the earlier flange is kept.
            out += if (da >= db) a else b
        }
        return out
    }

    // Order the flanges by nearest neighbour, starting from the one farthest from
    // the mean centroid.
    private fun walkFlanges(list: List<SheetFlange>): List<SheetFlange> {
        if (list.size <= 1) return list
        val cx = list.map { it.centroid.x }.average()
        val cy = list.map { it.centroid.y }.average()
        val start = list.maxBy { hypot(it.centroid.x - cx, it.centroid.y - cy) }
        val ordered = mutableListOf(start)
        val rest = list.toMutableList().apply { remove(start) }
        while (rest.isNotEmpty()) {
            val last = ordered.last()
            // This is a greedy walk; ties go to the earliest remaining flange.
            val next = rest.minBy { hypot(it.centroid.x - last.centroid.x, it.centroid.y - last.centroid.y) }
            rest.remove(next)
            ordered += next
        }
        // Orient bottom-left first.
        return if (ordered.last().centroid.x + ordered.last().centroid.y <
            ordered.first().centroid.x + ordered.first().centroid.y) ordered.reversed() else ordered
    }

    private fun nearestPatch(patches: List<SheetFlange>, at: Vec3): Int {
        // An empty list yields 0, which is not an index into it.
        if (patches.isEmpty()) return 0
        return patches.indices.minBy { i ->
            hypot(patches[i].centroid.x - at.x, patches[i].centroid.y - at.y)
        }
    }

    // Flange labels on the patches and on the bend profile, and the densified, filleted
    // path points along a centerline.
    private fun labelsForPatches(patches: List<SheetFlange>, draft: QuoteDraft): List<BendLabel> {
        val hubX = patches.map { it.centroid.x }.average()
        val hubY = patches.map { it.centroid.y }.average()
        return patches.mapIndexed { i, patch ->
            var nx = patch.normal.x
            var ny = patch.normal.y
            val nm = hypot(nx, ny)
            // A normal almost along z has no usable xy direction, so the hub-to-centroid direction
            // is used instead.
            if (nm < 0.08) {
                nx = patch.centroid.x - hubX
                ny = patch.centroid.y - hubY
            }
            // Clamp avoids dividing by zero when a centroid sits on the hub.
            val nl = hypot(nx, ny).coerceAtLeast(1e-4)
            nx /= nl
            ny /= nl
            val nudge = 3.5
            // Flips the normal so the label points away from the hub.
            if (nx * (patch.centroid.x - hubX) + ny * (patch.centroid.y - hubY) < 0) {
                nx = -nx
                ny = -ny
            }
            BendLabel(
                text = "F${i + 1}",
                at = Vec3(
                    patch.centroid.x + nx * nudge,
                    patch.centroid.y + ny * nudge,
                    patch.centroid.z,
                ),
            )
        }
    }

    /**
     * Returns flange labels for every leg of [centerline].
     * Labels sit outside the profile, offset along each leg's outward normal.
     * [width] is not used.
     */
    fun flangeLabelsOnProfile(
        centerline: List<Pair<Double, Double>>,
        draft: QuoteDraft,
        @Suppress("UNUSED_PARAMETER") width: Double,
        thickness: Double,
    ): List<BendLabel> {
        if (centerline.size < 2) return emptyList()
        val hubX = centerline.map { it.first }.average()
        val hubY = centerline.map { it.second }.average()
        val sheetZ = -5.0
        // Half the thickness plus a fixed standoff along the outward normal.
        val standoff = thickness * 0.5 + 16.0
        return centerline.zipWithNext().mapIndexed { i, (p1, p2) ->
            val midX = (p1.first + p2.first) / 2.0
            val midY = (p1.second + p2.second) / 2.0
            val dx = p2.first - p1.first
            val dy = p2.second - p1.second
            val len = hypot(dx, dy).coerceAtLeast(1e-4)
            var nX = -dy / len
            var nY = dx / len
            if (nX * (midX - hubX) + nY * (midY - hubY) < 0) {
                nX = -nX
                nY = -nY
            }
            BendLabel(
                text = "F${i + 1}",
                at = Vec3(
                    midX + nX * standoff,
                    midY + nY * standoff,
                    sheetZ,
                ),
            )
        }
    }

    private fun densify(
        pts: List<Pair<Double, Double>>,
        roundedKeys: Set<Int>,
        radius: Double,
    ): List<PathPt> {
        if (pts.size < 2) return emptyList()
        val out = mutableListOf(PathPt(pts[0].first, pts[0].second, false, 0))
        if (pts.size == 2) {
            out.add(PathPt(pts[1].first, pts[1].second, false, 0))
            return out
        }
        for (i in 1 until pts.size - 1) {
            val pPrev = pts[i - 1]
            val pCurr = pts[i]
            val pNext = pts[i + 1]
            val v0x = pCurr.first - pPrev.first
            val v0y = pCurr.second - pPrev.second
            val l0 = hypot(v0x, v0y)
            val v1x = pNext.first - pCurr.first
            val v1y = pNext.second - pCurr.second
            val l1 = hypot(v1x, v1y)

            if (i !in roundedKeys || radius < 0.25 || l0 < 0.2 || l1 < 0.2) {
                out.add(PathPt(pCurr.first, pCurr.second, false, i))
                continue
            }

            val uX = v0x / l0
            val uY = v0y / l0
            val vX = v1x / l1
            val vY = v1y / l1
            val cross = uX * vY - uY * vX
            val dot = (uX * vX + uY * vY).coerceIn(-1.0, 1.0)
            // Signed turn angle in (-π, π]: positive turns left (counterclockwise), negative turns
            // right.
            val theta = atan2(cross, dot)
            val absTheta = abs(theta)
            // Turns under 0.08 rad keep a sharp vertex.
            if (absTheta < 0.08) {
                out.add(PathPt(pCurr.first, pCurr.second, false, i))
                continue
            }

            val halfTan = tan(absTheta / 2.0)
            val maxSetback = min(l0 * 0.48, l1 * 0.48)
            // Setback from the corner is r·tan(θ/2), capped at 48% of either leg so two fillets
            // sharing a leg cannot overlap. Example: r = 2 at a 90° turn gives d = 2; with 3-long
            // legs the cap cuts it to 1.44.
            val d = (radius * halfTan).coerceAtMost(maxSetback)
            val tx1 = pCurr.first - uX * d
            val ty1 = pCurr.second - uY * d
            val tx2 = pCurr.first + vX * d
            val ty2 = pCurr.second + vY * d

            // Inward normal is left of the incoming direction for a left turn and right of it
            // otherwise; the arc center sits one radius from the first tangent point.
            val nrmInX = if (theta > 0) -uY else uY
            val nrmInY = if (theta > 0) uX else -uX
            val cx = tx1 + nrmInX * radius
            val cy = ty1 + nrmInY * radius
            val startAngle = atan2(ty1 - cy, tx1 - cx)
            val endAngle = atan2(ty2 - cy, tx2 - cx)
            // At least 8 steps, about one per 10 degrees of sweep.
            val steps = maxOf(8, (absTheta / 0.17453292519943295).toInt())

            out.add(PathPt(tx1, ty1, true, i))
            for (s in 1..steps) {
                // Starts at s = 1 because the first tangent point was already added.
                val a = lerpAngle(startAngle, endAngle, theta > 0, s.toDouble() / steps)
                out.add(PathPt(cx + cos(a) * radius, cy + sin(a) * radius, true, i))
            }
            // Ensure last point is exactly tangent (avoid FP creep)
            out[out.lastIndex] = PathPt(tx2, ty2, true, i)
        }
        val last = pts.last()
        // Final point carries the index of the last segment's start.
        out.add(PathPt(last.first, last.second, false, pts.size - 2))
        return out
    }

    private fun lerpAngle(a0: Double, a1: Double, ccw: Boolean, t: Double): Double =
        if (ccw) {
            var da = a1 - a0
            // Wraps the difference into (0, 2π] for counterclockwise and [-2π, 0) otherwise, so
            // the sweep follows the turn direction even across the ±π seam of atan2.
            while (da <= 0) da += 2 * PI
            while (da > 2 * PI) da -= 2 * PI
            a0 + da * t
        } else {
            var da = a1 - a0
            while (da >= 0) da -= 2 * PI
            while (da < -2 * PI) da += 2 * PI
            a0 + da * t
        }

    private fun addCutouts(
        faces: MutableList<BendFace>, draft: QuoteDraft,
        cl: List<Pair<Double, Double>>, width: Double, half: Double,
        highlightHole: Int? = null
    ) {
        // zipWithNext needs two points to yield a segment.
        if (cl.size < 2) return
        // exakte, vom Profil ausgestanzte Konturen von Aussparungen bekommen in der Vorschau
        // KEINE Ersatz-Zylinder.
        val exactContours = UnfoldFeatures.cutContours(draft)
        // Löcher UND Aussparungen als Zylinder über die Dicke
        for (f in FoldedFeatureMapper.map(draft)) {
            // nächstgelegenes Segment der Mittellinie (gemessen an der Segmentmitte):
            // Position+Normale für den Zylinder
            val s = cl.zipWithNext().minByOrNull { (p, q) ->
                hypot((p.first + q.first) / 2 - f.x, (p.second + q.second) / 2 - f.y)
            } ?: continue
            val ix = s.second.first - s.first.first
            val iy = s.second.second - s.first.second
            // The floor avoids dividing by zero when two centreline points coincide.
            val il = hypot(ix, iy).coerceAtLeast(1e-4)
            // Unit normal is the segment direction turned 90°. Example: (3, 4) gives (-0.8, 0.6).
            val nxc = -iy / il
            val nyc = ix / il
            val r = (f.radiusMm.takeIf { it > 0.0 }
                ?: if (f.kind == "Bohrung") parseHoleRadius(draft, f.number)
                else parseNotchRadius(draft, f.number))
            if (r <= 0.0) continue                      // Radius unbekannt: kein Zylinder
            if (f.kind != "Bohrung") {
                // Aussparung mit exakter Kontur: wird nicht als Zylinder dargestellt
                val free = exactContours.getOrNull(f.number - 1).orEmpty()
                // Three or more points form a polygon.
                if (free.size >= 3) continue
            }
            // The lower bound is lifted to r so coerceIn never gets an empty range. If width < 2r,
            // the cylinder centres at z = r. Example: width 10, r 3 gives zc in [3, 7].
            val zc = f.z.coerceIn(r, (width - r).coerceAtLeast(r))
            val sides = 8
            // Ringrichtung entlang der Mittellinie (senkrecht zur Normale), zweite Achse über die Breite
            val ux = -nyc
            val uy = nxc
            val top = (0 until sides).map { k ->
                val ang = k * (2 * PI / sides)
                Vec3(f.x + nxc * half + cos(ang) * r * ux,
                    f.y + nyc * half + cos(ang) * r * uy, zc + sin(ang) * r)
            }
            val bot = (0 until sides).map { k ->
                val ang = k * (2 * PI / sides)
                Vec3(f.x - nxc * half + cos(ang) * r * ux,
                    f.y - nyc * half + cos(ang) * r * uy, zc + sin(ang) * r)
            }
            // Mantel als Vierecke
            for (k in top.indices) {
                // Wraps so the last quad closes the ring.
                val k2 = (k + 1) % top.size
                faces += BendFace(top[k], top[k2], bot[k2], bot[k], f.flangeNumber - 1,
                    f.number == highlightHole, true, error = !f.valid)
            }
            // Senkung: Kegelmantel vom Außendurchmesser an der Oberfläche bis zum Lochradius in Senktiefe
            CountersinkSpec.of(draft)?.let { cs ->
                if (f.kind == "Bohrung" && cs.outerDiaMm > r * 2 + 0.2) {
                    val rr = cs.outerDiaMm / 2
                    val topO = (0 until sides).map { k ->
                        val ang = k * (2 * PI / sides)
                        Vec3(f.x + nxc * half + cos(ang) * rr * ux,
                            f.y + nyc * half + cos(ang) * rr * uy, zc + sin(ang) * rr)
                    }
                    // Depth is measured from the top face at +half, clamped so the cone never
                    // passes the bottom face. Example: half 1, depth 0.6 gives inset 0.4.
                    val inset = (half - cs.depthMm).coerceAtLeast(-half)
                    val botI = (0 until sides).map { k ->
                        val ang = k * (2 * PI / sides)
                        Vec3(f.x + nxc * inset + cos(ang) * r * ux,
                            f.y + nyc * inset + cos(ang) * r * uy, zc + sin(ang) * r)
                    }
                    for (k in topO.indices) {
                        val k2 = (k + 1) % topO.size
                        faces += BendFace(topO[k], topO[k2], botI[k2], botI[k],
                            f.flangeNumber - 1, false, true)
                    }
                }
            }
        }
    }

    /**
     * Where every reported hole sits in 3D: the flange patch it falls on, its centre, normal and along
     * axis. Empty when the draft has no holes or the body has fewer than three points. With no flanges
     * given, the body is treated as a single flange.
     */
    private fun placedHolesOnCad(body: BendSolid, draft: QuoteDraft, given: List<SheetFlange>): List<PlacedHole> {
        val spec = UnfoldFeatures.holes(draft)
        if (spec.isEmpty()) return emptyList()
        val pts = body.faces.filter { !it.cutout && !it.tooling }.flatMap { it.verts }
        if (pts.size < 3) return emptyList()
        val ex = extrusionAxisIndex(body.faces)
        val patches = if (given.isNotEmpty()) given else run {
            // No flanges given: treat the body as a single flange spanning its largest extent.
            val n0 = body.faces.firstOrNull { !it.cutout }?.normal() ?: Vec3(0.0, 0.0, 1.0)
            val alongAxes = (0..2).filter { it != ex }
            val L = alongAxes.maxOf { a -> pts.maxOf { component(it, a) } - pts.minOf { component(it, a) } }
            listOf(SheetFlange(Vec3(pts.map { it.x }.average(), pts.map { it.y }.average(), pts.map { it.z }.average()), n0, max(L, 1.0), 1.0))
        }
        val eMin = pts.minOf { component(it, ex) }
        val eMax = pts.maxOf { component(it, ex) }
        val width = max(eMax - eMin, 1.0)
        // Accepts a comma decimal. Text that is unparseable or not positive gives 0; anything else
        // is clamped to 0.4..30.
        val t = draft.thicknessMm.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }?.coerceIn(0.4, 30.0) ?: 0.0
        val half = t / 2.0
        // Cumulative start offsets, one more than the patches. Lengths 40 and 60 give [0, 40,
        // 100].
        val off = patches.runningFold(0.0) { acc, p -> acc + p.lengthMm }
        val unfolded = max(off.last(), 1.0)
        val us = spec.map { it[0] }
        val vs = spec.map { it[1] }
        val usSpan = (us.maxOrNull() ?: 0.0) - (us.minOrNull() ?: 0.0)
        val vsSpan = (vs.maxOrNull() ?: 0.0) - (vs.minOrNull() ?: 0.0)
        // Holes whose u spread is narrow (under 12% of the unfolded length, at least 18) but whose
        // v spread is wider all go to the largest patch, at its middle. With 100 unfolded the
        // limit is 18; with 200 it is 24.
        val legacyWebOnly = usSpan < max(unfolded * 0.12, 18.0) && vsSpan > usSpan
        val webIdx = patches.indices.maxBy { patches[it].area }

        return spec.mapIndexedNotNull { index, s ->
            val d = s[2]
            val r = d / 2.0
            if (r <= 0.0) return@mapIndexedNotNull null
            val u = us[index]
            val v = vs[index]
            val fi = if (legacyWebOnly) {
                webIdx
            } else {
                // Takes the first patch whose cumulative end reaches u, with 0.5 of slack. A u
                // past the last end falls to the last patch.
                patches.indices.firstOrNull { u <= off[it + 1] + 0.5 } ?: patches.lastIndex
            }
            val p = patches[fi]
            val clearL = r + 1.5
            val localLen = if (legacyWebOnly) p.lengthMm / 2.0
                else (u - off[fi]).coerceIn(clearL, max(p.lengthMm - clearL, clearL))
            val n = p.normal.normalized()
            // The along axis is the in-plane direction that grows with u (the unbend direction). n×ex is
            // near-zero on an end wall (n parallel to ex); fall back to a world axis then.
            var alongEx = n.cross(axisVec(ex))
            if (alongEx.length() < 0.2) alongEx = n.cross(Vec3(1.0, 0.0, 0.0))
            if (alongEx.length() < 0.2) alongEx = n.cross(Vec3(0.0, 1.0, 0.0))
            alongEx = alongEx.normalized()
            // Points along toward the next patch, so growing u moves toward it. The last patch
            // points away from the previous one instead.
            if (fi + 1 < patches.size) {
                val toNext = patches[fi + 1].centroid.minus(p.centroid)
                if (alongEx.dot(toNext) < 0.0) alongEx = alongEx * -1.0
            } else if (fi > 0) {
                val fromPrev = p.centroid.minus(patches[fi - 1].centroid)
                if (alongEx.dot(fromPrev) < 0.0) alongEx = alongEx * -1.0
            }
            val mu = localLen - p.lengthMm / 2.0
            val vAnchor = v.coerceIn(clearL, max(width - clearL, clearL))
            PlacedHole(withComponent(p.centroid.plus(alongEx * mu), ex, eMin + vAnchor), n, alongEx, r, half, fi, d)
        }
    }

    private const val PROFILE_EDGE_MARGIN_MM = 1.5

    /**
     * 2D 단면 폴리라인을 따라 분포된 구멍들을 3D 판금 좌표로 매핑.
     *
     *  1) 폴리라인 각 세그먼트의 누적 호길이(unfold 좌표의 세로축) 누계
     *  2) 구멍 unfold 좌표 (along, across)의 along을 누계 상 구간으로 매핑
     *  3) 세그먼트 구간 내 선형보간으로 centerline 위의 3D 위치 결정
     *  4) across(너비 축, 0..widthMm)는 halfThick 오프셋 위로 그대로 Z 배치
     */
    private fun profileHoles(
        draft: QuoteDraft,
        centerline: List<Pair<Double, Double>>,
        widthMm: Double,
        halfThick: Double,
    ): List<BendHole> {
        if (centerline.size < 2) return emptyList()
        val unfoldHoles = UnfoldFeatures.holes(draft)
        if (unfoldHoles.isEmpty()) return emptyList()

        // 1) centerline 누적 길이. cumLen[i] = 세그먼트 i 시작까지의 길이 (i=0 → 0).
        //    세그먼트 길이는 0으로 나누지 않도록 0.0001 floor 적용.
        val segLens = centerline.zipWithNext().map { (p1, p2) ->
            val dx = p2.first - p1.first
            val dy = p2.second - p1.second
            // The 0.0001 floor keeps the divisions by segLen in the t and normal steps finite for
            // repeated points.
            hypot(dx, dy).coerceAtLeast(0.0001)
        }
        val cumLen = segLens.runningFold(0.0) { acc, len -> acc + len }
        // The 1.0 floor affects only the distribution thresholds and is never used as a divisor.
        val totalAxisLen = cumLen.last().coerceAtLeast(1.0)

        // 2) 구멍들의 along 분포가 좁으면(같은 엣지) 가장 긴 세그먼트(웨브)에 배치하고,
        //    그렇지 않으면 along 누계로 해당 세그먼트를 찾는다.
        val alongs = unfoldHoles.map { it[0] }
        val acrosses = unfoldHoles.map { it[1] }
        val minAlong = alongs.minOrNull() ?: 0.0
        val maxAlong = alongs.maxOrNull() ?: 0.0
        val minAcross = acrosses.minOrNull() ?: 0.0
        val maxAcross = acrosses.maxOrNull() ?: 0.0
        val alongRange = maxAlong - minAlong
        val acrossRange = maxAcross - minAcross
        // For a 100 mm centerline, the along threshold is max(15, 20) = 20 mm. For a 50 mm width,
        // the across threshold is max(10, 16) = 16 mm.
        val alongUnfoldAxis = alongRange < max(totalAxisLen * 0.15, 20.0) || acrossRange < max(widthMm * 0.2, 16.0)
        val shaftSegmentIndex = segLens.indices.maxBy { segLens[it] }

        return unfoldHoles.mapNotNull { h ->
            val diaMm = h[2]
            val radius = diaMm / 2.0
            // Holes with zero or negative diameter are dropped.
            if (radius <= 0.0) return@mapNotNull null

            // unfold 구멍의 along/across.
            val unfoldAlong = h[0]
            val unfoldAcross = h[1]
            // The along-spread test is repeated here, so holes go to the longest segment only when
            // their along spread is narrow; a narrow across spread alone still falls through to
            // the along lookup.
            val segIdx = if (alongUnfoldAxis && alongRange < max(totalAxisLen * 0.15, 20.0)) {
                shaftSegmentIndex
            } else {
                // The 0.5 mm tolerance assigns a hole lying just past a segment end to that
                // earlier segment. Values beyond every segment fall back to the last one.
                segLens.indices.firstOrNull { i ->
                    unfoldAlong <= cumLen[i + 1] + 0.5
                } ?: segLens.lastIndex
            }
            // 구멍 중심을 세그먼트 양끝에서 반지름 + 1.5mm 안쪽으로 제한.
            val safeR = radius + PROFILE_EDGE_MARGIN_MM
            val segLen = segLens[segIdx]
            // When the segment is shorter than twice safeR, both bounds become safeR. For example,
            // radius 3 gives safeR 4.5, and a 6 mm segment pins the hole at local 4.5 (t 0.75). A
            // segment under 4.5 mm pushes local past its end, and t is then clamped to 1.
            val local = (unfoldAlong - cumLen[segIdx]).coerceIn(safeR, (segLen - safeR).coerceAtLeast(safeR))
            val p1 = centerline[segIdx]
            val p2 = centerline[segIdx + 1]
            val t = (local / segLen).coerceIn(0.0, 1.0)
            val cx = p1.first + (p2.first - p1.first) * t
            val cy = p1.second + (p2.second - p1.second) * t
            // 법선 — 세그먼트의 직교 벡터.
            val dx = (p2.first - p1.first) / segLen
            val dy = (p2.second - p1.second) / segLen
            // The normal is the unit tangent rotated +90°. The halfThick offset moves the center
            // off the centerline along it.
            val nx = -dy
            val ny = dx
            // Z = 너비 축(across). 반지름 + 1.5mm 여백 안으로 제한.
            val safeAcross = radius + PROFILE_EDGE_MARGIN_MM
            val z = unfoldAcross.coerceIn(safeAcross, (widthMm - safeAcross).coerceAtLeast(safeAcross))

            BendHole(
                Vec3(cx + nx * halfThick, cy + ny * halfThick, z),
                Vec3(nx, ny, 0.0),
                radius,
                diaMm,
            )
        }
    }

    /**
     * 2D 단면 폴리라인을 따라 분포된 개구부(openings)들을 3D 판금 슬롯으로 변환.
     * profileHoles와 같은 방식으로 개구부 중심을 centerline에 매핑하고,
     * 법선(normal), 긴 변 방향(alignX: 접선 또는 Z축), 윤곽선 꼭짓점을 구한다.
     */
    private fun profileSlots(
        draft: QuoteDraft,
        centerline: List<Pair<Double, Double>>,
        widthMm: Double,
        halfThick: Double,
    ): List<BendSlot> {
        if (centerline.size < 2) return emptyList()
        val unfoldOpenings = UnfoldFeatures.openings(draft)
        if (unfoldOpenings.isEmpty()) return emptyList()
        val unfoldCutContours = UnfoldFeatures.cutContours(draft)

        // 1) centerline 누적 길이
        val segs = centerline.zipWithNext()
        val segLens = segs.map { (p1, p2) ->
            val dx = p2.first - p1.first
            val dy = p2.second - p1.second
            hypot(dx, dy).coerceAtLeast(0.0001)
        }
        val cumLen = segLens.runningFold(0.0) { acc, len -> acc + len }

        return unfoldOpenings.mapIndexedNotNull { index, op ->
            if (op.size < 4) return@mapIndexedNotNull null
            val alongMmRaw = op[0]
            val acrossMmRaw = op[1]
            val widthAlongMm = op[2]
            val heightAcrossMm = op[3]
            if (widthAlongMm <= 0.0 || heightAcrossMm <= 0.0) return@mapIndexedNotNull null

            // 펼친 면 상의 중심 좌표
            val alongUnfold = alongMmRaw + (widthAlongMm / 2.0)
            val acrossUnfold = acrossMmRaw + (heightAcrossMm / 2.0)

            // centerline 매핑: along 누계로 해당 세그먼트를 찾는다
            val segIdx = segLens.indices.firstOrNull { i ->
                alongUnfold <= cumLen[i + 1] + 0.5
            } ?: segLens.lastIndex

            val safeEdge = 1.5
            val segLen = segLens[segIdx]
            // Raising the length to at least 3 mm keeps the coerceIn range valid (min ≤ max).
            // Segments under 3 mm put every opening at local 1.5.
            val safeSegLen = segLen.coerceAtLeast(safeEdge * 2.0)
            val local = (alongUnfold - cumLen[segIdx]).coerceIn(safeEdge, safeSegLen - safeEdge)

            val p1 = centerline[segIdx]
            val p2 = centerline[segIdx + 1]
            val t = (local / segLen).coerceIn(0.0, 1.0)
            val cx = p1.first + (p2.first - p1.first) * t
            val cy = p1.second + (p2.second - p1.second) * t

            // 법선 (세그먼트에 수직, 단면 평면 안)
            val dx = (p2.first - p1.first) / segLen
            val dy = (p2.second - p1.second) / segLen
            val nx = -dy
            val ny = dx

            // 접선 (세그먼트 방향)
            val tx = (p2.first - p1.first) / segLen
            val ty = (p2.second - p1.second) / segLen

            // Z축 (단면 너비 축)
            val z = acrossUnfold.coerceIn(safeEdge, (widthMm - safeEdge).coerceAtLeast(safeEdge))

            // alignX: 더 긴 변의 방향
            val unfoldTangent = Vec3(tx, ty, 0.0)
            val zAxis = Vec3(0.0, 0.0, 1.0)
            // When both sides are equal, the tangent wins.
            val alignX = if (widthAlongMm >= heightAcrossMm) unfoldTangent else zAxis

            val alongLen = max(widthAlongMm, heightAcrossMm)
            val acrossLen = min(widthAlongMm, heightAcrossMm)

            BendSlot(
                center = Vec3(cx + nx * halfThick, cy + ny * halfThick, z),
                normal = Vec3(nx, ny, 0.0),
                along = alignX,
                widthMm = alongLen,
                heightMm = acrossLen,
                contour3d = UnfoldFeatures.openingContour(draft, index, op, unfoldCutContours).mapNotNull { (px, py) ->
                    mapUnfoldPointToRibbon(
                        px, py, segs, segLens, cumLen, widthMm, halfThick, safeEdge
                    )
                },
            )
        }
    }

    /** Mapuje bod rozbaleného tvaru na pás segmentů; souřadnice se drží o inset od okrajů. */
    private fun mapUnfoldPointToRibbon(
        alongUnfold: Double,
        acrossUnfold: Double,
        segs: List<Pair<Pair<Double, Double>, Pair<Double, Double>>>,
        lengths: List<Double>,
        edges: List<Double>,
        width: Double,
        half: Double,
        inset: Double,
    ): Vec3? {
        if (segs.isEmpty()) return null
        // `edges` holds cumulative lengths and needs one more entry than `segs`. The 0.5 tolerance
        // keeps a point just past a boundary on the earlier segment. Points beyond the last edge
        // fall onto the last segment.
        val f = (0 until segs.size).firstOrNull { alongUnfold <= edges[it + 1] + 0.5 } ?: segs.lastIndex
        // The upper bound is floored at `inset` because `coerceIn` throws when max < min. For
        // example, with length 2 and inset 1.5 the range collapses to 1.5.
        val local = (alongUnfold - edges[f]).coerceIn(inset, (lengths[f] - inset).coerceAtLeast(inset))
        val seg = segs[f]
        val t = (local / lengths[f]).coerceIn(0.0, 1.0)
        val px = seg.first.first + (seg.second.first - seg.first.first) * t
        val py = seg.first.second + (seg.second.second - seg.first.second) * t
        // This is the segment direction turned 90° and divided by `lengths[f]`, so it is a unit
        // normal only if that value is the true segment length.
        val nx = -(seg.second.second - seg.first.second) / lengths[f]
        val ny = (seg.second.first - seg.first.first) / lengths[f]
        val z = acrossUnfold.coerceIn(inset, (width - inset).coerceAtLeast(inset))
        return Vec3(px + nx * half, py + ny * half, z)
    }

    private fun placedSlotsOnCad(
        body: BendSolid,
        draft: QuoteDraft,
        given: List<SheetFlange>,
    ): List<BendSlot> {
        val notches = UnfoldFeatures.openings(draft)
        if (notches.isEmpty() || given.isEmpty()) return emptyList()
        val contours = UnfoldFeatures.cutContours(draft)
        val pts = body.faces.filter { !it.cutout && !it.tooling }.flatMap { it.verts }
        if (pts.size < 3) return emptyList()
        val ext = extrusionAxisIndex(body.faces)
        val eMin = pts.minOf { component(it, ext) }
        val eMax = pts.maxOf { component(it, ext) }
        /**
         * The span is floored at 1 so the across clamp below always has a usable range.
         */
        val span = (eMax - eMin).coerceAtLeast(1.0)
        /**
         * A comma is accepted as the decimal mark. An unparsable or non-positive thickness gives
         * 0, which puts slots on the centroid plane instead of half a thickness out.
         */
        val thickness = draft.thicknessMm.replace(',', '.').toDoubleOrNull()?.takeIf { it > 0.0 }?.coerceIn(0.4, 30.0) ?: 0.0
        val half = thickness / 2.0
        val edges = buildList {
            add(0.0)
            var sum = 0.0
            given.forEach { sum += it.lengthMm; add(sum) }
        }
        fun slotAt(alongAll: Double, acrossAll: Double): Vec3 {
            val f = (0 until given.size).firstOrNull { alongAll <= edges[it + 1] + 0.5 } ?: given.lastIndex
            val p = given[f]; val inset = 1.5
            val local = (alongAll - edges[f]).coerceIn(inset, (p.lengthMm - inset).coerceAtLeast(inset))
            // If the normal is nearly parallel to the extrusion axis, the cross product is tiny,
            // so the code falls back to the X axis and then the Y axis.
            var alongDir = p.normal.normalized().cross(axisVec(ext))
            if (alongDir.length() < 0.2) alongDir = p.normal.normalized().cross(Vec3(1.0, 0.0, 0.0))
            if (alongDir.length() < 0.2) alongDir = p.normal.normalized().cross(Vec3(0.0, 1.0, 0.0))
            alongDir = alongDir.normalized()
            // This points the tangent toward the next flange's centroid. The last flange keeps
            // whatever sign the cross product gives.
            if (f + 1 < given.size && alongDir.dot(given[f + 1].centroid.minus(p.centroid)) < 0.0) alongDir = alongDir.times(-1.0)
            // The offset is measured from the centroid, which is taken as mid-length. For example,
            // length 40 with local 10 gives -10.
            val alongOff = local - p.lengthMm / 2.0
            val acrossS = acrossAll.coerceIn(inset, (span - inset).coerceAtLeast(inset))
            return withComponent(
                p.centroid.plus(alongDir.times(alongOff)).plus(p.normal.normalized().times(half)),
                ext,
                eMin + acrossS,
            )
        }
        return notches.mapIndexed { idx, n ->
            val alongCenter = n[0] + n[2] / 2.0
            val acrossCenter = n[1] + n[3] / 2.0
            val f = (0 until given.size).firstOrNull { alongCenter <= edges[it + 1] + 0.5 } ?: given.lastIndex
            val patch = given[f]
            val inset = 1.5
            val local = (alongCenter - edges[f]).coerceIn(inset, (patch.lengthMm - inset).coerceAtLeast(inset))
            val normal = patch.normal.normalized()
            var tangent = normal.cross(axisVec(ext))
            if (tangent.length() < 0.2) tangent = normal.cross(Vec3(1.0, 0.0, 0.0))
            if (tangent.length() < 0.2) tangent = normal.cross(Vec3(0.0, 1.0, 0.0))
            tangent = tangent.normalized()
            if (f + 1 < given.size && tangent.dot(given[f + 1].centroid.minus(patch.centroid)) < 0.0) tangent = tangent.times(-1.0)
            val alongOff = local - patch.lengthMm / 2.0
            val across = acrossCenter.coerceIn(inset, (span - inset).coerceAtLeast(inset))
            val center = withComponent(patch.centroid.plus(tangent.times(alongOff)).plus(normal.times(half)), ext, eMin + across)
            // Profil: skutečný kontur výřezu, ne obdélník šířka×výška.
            val contour = UnfoldFeatures.openingContour(draft, idx, n, contours).map { (a, v) ->
                slotAt(a, v)
            }
            BendSlot(
                center,
                normal,
                tangent,
                n[2],
                n[3],
                contour,
            )
        }
    }

    private fun extrusionAxisIndex(faces: List<BendFace>): Int {
        val all = faces.filter { !it.cutout && !it.tooling }.flatMap { it.verts }
        if (all.size < 3) return 2
        val global = DoubleArray(3) { extrusionAxisIndexSpan(all, it) }
        val scores = IntArray(3)
        faces.filter { !it.cutout && !it.tooling }.forEach { face ->
            val fp = face.verts
            if (fp.size < 3) return@forEach
            for (axis in 0..2) {
                if (global[axis] <= 1.0) continue
                val span = extrusionAxisIndexSpan(fp, axis)
                // An axis scores once for each face covering at least 42% of the part's extent.
                // Axes spanning 1 or less never score.
                if (span >= global[axis] * 0.42) scores[axis]++
            }
        }
        // The score dominates, and the global span only breaks ties.
        return (0..2).maxBy { scores[it] * 1000.0 + global[it] }
    }

    private fun component(v: Vec3, axis: Int): Double = when (axis) { 0 -> v.x; 1 -> v.y; else -> v.z }
    private fun withComponent(v: Vec3, axis: Int, value: Double): Vec3 = when (axis) {
        0 -> Vec3(value, v.y, v.z); 1 -> Vec3(v.x, value, v.z); else -> Vec3(v.x, v.y, value)
    }
    private fun axisVec(axis: Int): Vec3 = when (axis) { 0 -> Vec3(1.0, 0.0, 0.0); 1 -> Vec3(0.0, 1.0, 0.0); else -> Vec3(0.0, 0.0, 1.0) }

    private fun parseHoleRadius(draft: QuoteDraft, number: Int): Double {
        // Entries are separated by `|` and numbered from 1. The third `;` field is a diameter, and
        // anything missing yields 0.
        val tok = draft.holeSpecifications.split('|').map { it.trim() }.filter { it.isNotBlank() }.getOrNull(number - 1) ?: return 0.0
        return tok.split(';').getOrNull(2)?.replace(',', '.')?.toDoubleOrNull()?.div(2.0) ?: 0.0
    }

  private data class PathPt(val x: Double, val y: Double, val bend: Boolean, val number: Int)

  /**
   * Rows are '|'-separated and blank rows are dropped first, so number is the 1-based index among
   * non-blank rows. Example: "1;2;8;6" gives min(8, 6) / 2 = 3.0.
   */
  private fun parseNotchRadius(draft: QuoteDraft, number: Int): Double {
    val parts = draft.notchSpecifications.split('|')
      .map { it.trim() }
      .filter { it.isNotBlank() }
    val row = parts.getOrNull(number - 1) ?: return 0.0
    /**
     * Unparseable fields are dropped, not kept as gaps, so later values shift left. Fewer than
     * four numbers gives 0.
     */
    val v = row.split(';').mapNotNull { it.trim().replace(',', '.').toDoubleOrNull() }
    if (v.size < 4) return 0.0
    return minOf(v[2], v[3]) / 2.0
  }

  private fun solidExtrusionWidthMmD(s: String): Double =
    s.replace(',', '.').toDoubleOrNull() ?: 0.0

  /**
   * Whether [v] looks like a flat length rather than a width: it is tiny, or
   * within 12% of the flat length, of the flange sum, or of the long side of a
   * clearly elongated 2-D envelope.
   */
  private fun solidExtrusionWidthMmLooksLikeFlatLength(
    flat: Double, flangeSum: Double, dims: List<Double>, v: Double,
  ): Boolean {
    if (v <= 2.0) return true
    if (flat > 10.0 && Math.abs(v - flat) / flat < 0.12) return true
    if (flangeSum > 10.0 && Math.abs(v - flangeSum) / flangeSum < 0.12) return true
    if (dims.size == 2 && dims[1] / dims[0] >= 2.0
      && Math.abs(v - dims[1]) / dims[1] < 0.12) return true
    return false
  }

  /**
   * Lifts 2-D chains onto the top face (y = [half]) of a flat body; a non-flat
   * body gets none.
   */
  private fun onTop(
    flatBody: Boolean, half: Double, chains: List<List<Pair<Double, Double>>>,
  ): List<List<Vec3>> {
    if (!flatBody) return emptyList()
    return chains.map { chain -> chain.map { (a, b) -> Vec3(a, half, b) } }
  }

  /** Key of a vertex position quantized to 0.02, for matching shared vertices. */
  private fun featureEdgesKey(v: Vec3): Long {
    val qx = Math.round(v.x * 50.0)
    val qy = Math.round(v.y * 50.0)
    val qz = Math.round(v.z * 50.0)
    // Rounds to the nearest 1/50, so x = 1.234 gives round(61.7) = 62. Points less than 0.02 apart
    // can still get different keys if they fall on either side of a rounding boundary.
    return (qx * 1_000_003L + qy) * 1_000_003L + qz
  }

  private fun fromMeshMapped(
    mid: Vec3, ix: Int, iy: Int, iz: Int, sz: Double, v: Vec3,
  ): Vec3 {
    val c = v - mid
    return Vec3(axisValue(c, ix), axisValue(c, iy), axisValue(c, iz) * sz)
  }

  private fun axisValue(v: Vec3, axis: Int): Double =
    when (axis) {
      0 -> v.x
      1 -> v.y
      else -> v.z
    }

  private fun fromMeshMappedDirection(ix: Int, iy: Int, iz: Int, sz: Double, v: Vec3): Vec3 =
    Vec3(axisValue(v, ix), axisValue(v, iy), axisValue(v, iz) * sz)

  /**
   * Returns the vector from p to the closest triangle point. An empty list gives the zero vector.
   */
  private fun nearestBodyOffset(
    triangles: List<Triple<Vec3, Vec3, Vec3>>, p: Vec3,
  ): Vec3 {
    var bestDistance = Double.MAX_VALUE
    var best = Vec3(0.0, 0.0, 0.0)
    triangles.forEach { (a, b, c) ->
      val d = closestOnTriangle(p, a, b, c) - p
      val length = d.length()
      if (length < bestDistance) {
        bestDistance = length
        best = d
      }
    }
    return best
  }

  /**
   * Position of [vertex] along [axis] from [origin] when it lies within [band]
   * of that line; null otherwise.
   */
  private fun stationAlong(origin: Vec3, axis: Vec3, band: Double, vertex: Vec3): Double? {
    val rel = vertex - origin
    val along = rel.dot(axis)
    val perp = rel - axis * along
    return if (perp.length() <= band) along else null
  }

  private data class SheetFlange(
    val centroid: Vec3, val normal: Vec3, val lengthMm: Double, val area: Double,
  )

  private data class PlacedHole(
    val center: Vec3, val normal: Vec3, val along: Vec3, val radius: Double, val half: Double, val flangeIndex: Int, val diameterMm: Double,
  )

  private fun bendLinesForAlongPart(mid: Vec3, z0: Double, z1: Double, bendNumber: Int, operation: Int) =
    BendLine3D(
      Vec3(mid.x, mid.y, z0),
      Vec3(mid.x, mid.y, z1),
      bendNumber,
      operation,
    )

  /**
   * maxOf and minOf throw on an empty list.
   */
  private fun sheetFlangesSpan(pts: List<Vec3>, axis: Int): Double =
    pts.maxOf { axisValue(it, axis) } - pts.minOf { axisValue(it, axis) }

  /** Extent of [pts] along [axis]. */
  private fun extrusionAxisIndexSpan(pts: List<Vec3>, axis: Int): Double =
    pts.maxOf { component(it, axis) } - pts.minOf { component(it, axis) }

}
