/*
 * Reads the text of a STEP file, pulls points, directions, placements, surfaces and face
 * boundaries out with regular expressions, and classifies the planar faces that lie between the
 * two outer skins of a sheet as recesses. recognize normalizes line breaks and picks a length
 * scale. parse then builds a Model of Faces in millimetres, and classify groups the planes by
 * their position along the sheet axis. The lowest and highest groups become the skins, featureOf
 * judges every face in the groups between them, and assignIds gives each result an identity
 * derived from its position and size. report and confirmProcess work on the finished
 * SurfaceFeature values; apart from constants, all data lives only inside a single call.
 */
package com.selnotra.app.domain

import java.util.Locale
import kotlin.math.*

/**
 * Klassifikator für Oberflächenvertiefungen, der allein auf der B-Rep-Struktur einer STEP-Datei arbeitet.
 */
object SurfaceRecess {
    // Type codes written to SurfaceFeature.type and matched by line; featureOf starts every
    // feature as UNKNOWN_RECESS and may upgrade it to BLIND_HOLE, ENGRAVING_CANDIDATE or POCKET.
    const val THROUGH_CUT = "THROUGH_CUT"
    const val THROUGH_HOLE = "THROUGH_HOLE"
    const val SLOT = "SLOT"
    const val RECESS = "RECESS"
    const val ENGRAVING_CANDIDATE = "ENGRAVING_CANDIDATE"
    const val POCKET = "POCKET"
    const val COUNTERSINK = "COUNTERSINK"
    const val BLIND_HOLE = "BLIND_HOLE"
    const val FORM_FEATURE = "FORM_FEATURE"
    const val UNKNOWN_RECESS = "UNKNOWN_RECESS"
    // PROCESS_UNKNOWN is the process of every feature that featureOf builds; confirmProcess can
    // replace it only with one of the five codes gathered in PROCESSES.
    const val PROCESS_UNKNOWN = "PROCESS_UNKNOWN"
    const val LASER_MARKING = "LASER_MARKING"
    const val LASER_ENGRAVING = "LASER_ENGRAVING"
    const val MACHINING = "MACHINING"
    const val FORMING = "FORMING"
    const val USER_CONFIRMED = "USER_CONFIRMED"
    // SOURCE is stored in every feature, CLOSED/OPEN describe its contour, HIGH/MEDIUM/LOW its
    // confidence and OK/REVIEW its status.
    const val SOURCE = "STEP_GEOMETRY"
    const val CLOSED = "CLOSED"
    const val OPEN = "OPEN"
    const val HIGH = "HIGH"
    const val MEDIUM = "MEDIUM"
    const val LOW = "LOW"
    const val OK = "OK"
    const val REVIEW = "REVIEW"

    // Accepted targets for confirmProcess and the only values processText prints; any other
    // process, PROCESS_UNKNOWN included, is shown as "unbekannt".
    private val PROCESSES = setOf(
        LASER_MARKING,
        LASER_ENGRAVING,
        MACHINING,
        FORMING,
        USER_CONFIRMED,
    )

    /** Zusammenhängende Lagen derselben Fläche dürfen 0,05 mm auseinander liegen. */
    private const val SEPARATE_MM = 0.05

    /** Ein Gravurkandidat ist höchstens ein Viertel der Blechdicke tief. */
    private const val SHALLOW_OF_THICKNESS = 0.25

    /** Ein gravierbarer Hohlraum ist höchstens halb so tief wie seine kleinste Breite. */
    private const val SHALLOW_OF_WIDTH = 0.5

    /**
     * Erkennt die Vertiefungen eines Blechs aus `ADVANCED_FACE`-Definitionen. Eine leere Liste, wenn der
     * Text keine STEP-Geometrie enthält oder keine messbare Vertiefung da ist.
     */
    fun recognize(raw: String): List<SurfaceFeature> {
        // Text without the STEP exchange header yields no features and is never parsed.
        if (!raw.contains("ISO-10303-21", ignoreCase = true)) return emptyList()
        // Folding the file into one line lets entities that span several lines match, since the
        // lazy `.*?` in the curve-entity pattern does not cross line breaks.
        val text = raw.replace("\r\n", " ").replace('\n', ' ').replace('\r', ' ')
        // Only the first 256 × 1024 characters are searched for the unit; the factor multiplies
        // coordinates, cylinder radii and curve semi-axes, while directions stay unscaled because
        // they are normalized.
        val scale = lengthUnitToMm(text.take(256 * 1024))
        return classify(parse(text, scale))
    }

    /** Eine Textzeile je Merkmal. */
    fun report(features: List<SurfaceFeature>): String = features.joinToString("\n") { line(it) }

    /** Nur ein ausgewählter bekannter Prozess verändert den Bericht; jede andere Eingabe lässt ihn unberührt. */
    fun confirmProcess(
        feature: SurfaceFeature,
        process: String,
    ): SurfaceFeature = if (process in PROCESSES) feature.copy(process = process) else feature

    // The parts of a line are joined with " · " after dropping the nulls; a part becomes null when
    // its value is NaN or infinite, so a pocket without a measured depth shows only its name,
    // side, status and process.
    private fun line(feature: SurfaceFeature): String = when (feature.type) {
        POCKET -> listOf(
            "Tasche",
            feature.depthMm.takeIf { it.isFinite() }?.let { "Tiefe: ${GeometryFormat.mm(it)} mm" },
            "Seite: ${sideText(feature)}",
            "Status: ${feature.status}",
            "Prozess: ${processText(feature)}",
        )
        // Area and perimeter appear only as a pair, when both are finite; if either is missing, a
        // fixed text reports that neither could be measured.
        ENGRAVING_CANDIDATE -> listOf(
            "Gravurkandidat",
            feature.depthMm.takeIf { it.isFinite() }?.let { "Tiefe: ${GeometryFormat.mm(it)} mm" },
            feature.remainingMaterialMm.takeIf { it.isFinite() }?.let { "Restmaterial: ${GeometryFormat.mm(it)} mm" },
            feature.boundaryAreaMm2.takeIf { it.isFinite() }?.let { area ->
                feature.perimeterMm.takeIf { it.isFinite() }?.let { perimeter ->
                    "Fläche: ${GeometryFormat.mm(area)} mm² · Umfang: ${GeometryFormat.mm(perimeter)} mm"
                }
            } ?: "Fläche und Umfang: aus der Datei nicht messbar",
            "Seite: ${sideText(feature)}",
            "Quelle: STEP-Geometrie",
            "Confidence: ${feature.confidence}",
            "Prozess: ${processText(feature)}",
        )
        // The diameter shown here is set by featureOf only on the blind-hole path, as twice the
        // single wall radius.
        BLIND_HOLE -> listOf(
            "Sackloch",
            feature.diameterMm.takeIf { it.isFinite() }?.let { "Ø ${GeometryFormat.mm(it)} mm" },
            feature.depthMm.takeIf { it.isFinite() }?.let { "Tiefe: ${GeometryFormat.mm(it)} mm" },
            "Status: ${feature.status}",
        )
        else -> listOf(
            "Vertiefung",
            "Typ: ${feature.type}",
            feature.depthMm.takeIf { it.isFinite() }
                ?.let { "Tiefe: ${GeometryFormat.mm(it)} mm" } ?: "Tiefe: unbekannt",
            "Status: ${feature.status}",
        )
    }.filterNotNull().joinToString(" · ")

    // A process outside PROCESSES, such as PROCESS_UNKNOWN, is printed as "unbekannt".
    private fun processText(feature: SurfaceFeature): String =
        if (feature.process in PROCESSES) feature.process else "unbekannt"

    // A known manufacturing side takes precedence over the geometric side; featureOf always writes
    // "UNKNOWN" there, so unless a copy changes it the geometric side or "unbekannt" is printed.
    private fun sideText(feature: SurfaceFeature): String = when {
        feature.manufacturingSide == "SIDE_A" -> "A"
        feature.manufacturingSide == "SIDE_B" -> "B"
        feature.geometricSide == "GEOMETRIC_SIDE_1" -> "geometrisch 1"
        feature.geometricSide == "GEOMETRIC_SIDE_2" -> "geometrisch 2"
        else -> "unbekannt"
    }

    // ---- STEP-Text --------------------------------------------------------------

    private fun arguments(body: String): List<String> {
        // Splits a STEP argument list only at commas at nesting depth zero that are outside
        // quotes; for example "'a,b',#3,(1.,2.)" gives the three arguments "'a,b'", "#3" and
        // "(1.,2.)".
        val result = mutableListOf<String>()
        var depth = 0
        var inString = false
        val current = StringBuilder()
        for (c in body) {
            when {
                // Every quote flips string mode, so a doubled quote inside a string flips it twice
                // and leaves it on.
                c == '\'' -> {
                    inString = !inString
                    current.append(c)
                }
                inString -> current.append(c)
                c == '(' -> {
                    depth++
                    current.append(c)
                }
                c == ')' -> {
                    depth--
                    current.append(c)
                }
                c == ',' && depth == 0 -> {
                    result.add(current.toString().trim())
                    current.clear()
                }
                else -> current.append(c)
            }
        }
        // A blank remainder is not added, so an empty body gives an empty list.
        if (current.isNotBlank()) result.add(current.toString().trim())
        return result
    }

    // Turns "#12" or " 12 " into 12; "$", "*" or any other non-number gives null, which callers
    // treat as a missing reference.
    private fun ref(arg: String?): Int? =
        arg?.trim()?.removePrefix("#")?.toIntOrNull()

    // Minimal 3D vector; normalized leaves vectors shorter than 1e-9 unchanged, so a zero
    // direction stays zero instead of turning into NaN.
    private data class Vec(val x: Double, val y: Double, val z: Double) {
        fun dot(o: Vec) = x * o.x + y * o.y + z * o.z
        operator fun minus(o: Vec) = Vec(x - o.x, y - o.y, z - o.z)
        operator fun times(s: Double) = Vec(x * s, y * s, z * s)
        fun length() = sqrt(dot(this))
        fun normalized(): Vec = length().takeIf { it > 1e-9 }?.let { this * (1.0 / it) } ?: this
    }

    // keys holds the corner points rounded to 0.001 mm as text, to find corners shared with
    // neighbouring faces; edges holds the EDGE_CURVE ids of all of its loops.
    private data class Face(
        val id: String,
        val kind: String,
        val normal: Vec,
        val points: List<Vec>,
        val radius: Double,
        val keys: Set<String>,
        val edges: Set<Int> = emptySet(),
        // Summe der Längen aller Ränder der Fläche, Bögen entlang ihrer Kurve gemessen.
        // NaN, wenn nicht jeder Rand exakt ausgewertet werden konnte.
        val perimeter: Double = Double.NaN,
        // Fläche der Außenschleife abzüglich der Innenschleifen; NaN, wenn die Ränder nicht exakt sind.
        val boundaryArea: Double = Double.NaN,
    )

    // samples are all Cartesian points of the file in mm, not only face corners; classify passes
    // them to MachiningSide.orientedAxis.
    private data class Model(val faces: List<Face>, val samples: List<Vec>)

    // Builds one lookup table per entity type, keyed by the `#n` instance number, then assembles
    // one Face per ADVANCED_FACE; an entity written in a layout the patterns do not match is
    // absent from its table and later treated as missing.
    private fun parse(text: String, scale: Double): Model {
        val point = mutableMapOf<Int, Vec>()
        /**
         * Coordinates are converted to mm here; if any of the three numbers fails to parse, the
         * whole point is left out.
         */
        Regex("""#(\d+)\s*=\s*CARTESIAN_POINT\s*\([^,]*,\s*\(([-+0-9.Ee]+),\s*([-+0-9.Ee]+),\s*([-+0-9.Ee]+)\)\)""", RegexOption.IGNORE_CASE)
            .findAll(text).forEach {
                val n = (2..4).map { i -> it.groupValues[i].toDoubleOrNull() }
                if (n.all { v -> v != null }) point[it.groupValues[1].toInt()] = Vec(n[0]!! * scale, n[1]!! * scale, n[2]!! * scale)
            }
        val direction = mutableMapOf<Int, Vec>()
        /**
         * Directions are normalized but not scaled, because only their orientation is used.
         */
        Regex("""#(\d+)\s*=\s*DIRECTION\s*\([^,]*,\s*\(([-+0-9.Ee]+),\s*([-+0-9.Ee]+),\s*([-+0-9.Ee]+)\)\)""", RegexOption.IGNORE_CASE)
            .findAll(text).forEach {
                val n = (2..4).map { i -> it.groupValues[i].toDoubleOrNull() }
                if (n.all { v -> v != null }) direction[it.groupValues[1].toInt()] = Vec(n[0]!!, n[1]!!, n[2]!!).normalized()
            }
        val placement = mutableMapOf<Int, Pair<Int, Int>>()
        /**
         * Only the location and the axis references are captured; placedNormal reads the axis as
         * the surface normal.
         */
        Regex("""#(\d+)\s*=\s*AXIS2_PLACEMENT_3D\s*\([^,]*,\s*#(\d+)\s*,\s*#(\d+)""", RegexOption.IGNORE_CASE)
            .findAll(text).forEach {
                placement[it.groupValues[1].toInt()] = it.groupValues[2].toInt() to it.groupValues[3].toInt()
            }
        val geometry = mutableMapOf<Int, Surf>()
        /**
         * A plane whose placement or axis cannot be resolved leaves the forEach without an entry,
         * so its face later gets an empty kind and is not treated as a plane.
         */
        Regex("""#(\d+)\s*=\s*PLANE\s*\([^,]*,\s*#(\d+)\s*\)""", RegexOption.IGNORE_CASE)
            .findAll(text).forEach {
                geometry[it.groupValues[1].toInt()] =
                    Surf("PLANE", placedNormal(placement, direction, it.groupValues[2].toInt()) ?: return@forEach, 0.0)
            }
        /**
         * The cylinder radius is scaled to mm and is later compared when detecting blind-hole
         * walls.
         */
        Regex("""#(\d+)\s*=\s*CYLINDRICAL_SURFACE\s*\([^,]*,\s*#(\d+)\s*,\s*([-+0-9.Ee]+)\s*\)""", RegexOption.IGNORE_CASE)
            .findAll(text).forEach {
                geometry[it.groupValues[1].toInt()] =
                    Surf(
                        "CYLINDER",
                        placedNormal(placement, direction, it.groupValues[2].toInt()) ?: return@forEach,
                        it.groupValues[3].toDoubleOrNull()?.times(scale) ?: return@forEach,
                    )
            }
        /**
         * Cones are stored with radius 0, because only their kind is checked later, when a
         * neighbouring cone rules a face out.
         */
        Regex("""#(\d+)\s*=\s*CONICAL_SURFACE\s*\([^,]*,\s*#(\d+)\s*,\s*([-+0-9.Ee]+)""", RegexOption.IGNORE_CASE)
            .findAll(text).forEach {
                geometry[it.groupValues[1].toInt()] =
                    Surf("CONE", placedNormal(placement, direction, it.groupValues[2].toInt()) ?: return@forEach, 0.0)
            }

        /**
         * Maps each vertex to its point; the next tables map each edge to its two vertices, each
         * oriented edge written with two asterisks to its edge, each loop to its listed entries,
         * and each bound to its loop.
         */
        val vertex = Regex("""#(\d+)\s*=\s*VERTEX_POINT\s*\([^,]*,\s*#(\d+)""", RegexOption.IGNORE_CASE)
            .findAll(text).associate { it.groupValues[1].toInt() to it.groupValues[2].toInt() }
        val edge = Regex("""#(\d+)\s*=\s*EDGE_CURVE\s*\([^,]*,\s*#(\d+)\s*,\s*#(\d+)""", RegexOption.IGNORE_CASE)
            .findAll(text).associate { it.groupValues[1].toInt() to (it.groupValues[2].toInt() to it.groupValues[3].toInt()) }
        val oriented = Regex("""#(\d+)\s*=\s*ORIENTED_EDGE\s*\([^,]*,\s*\*\s*,\s*\*\s*,\s*#(\d+)""", RegexOption.IGNORE_CASE)
            .findAll(text).associate { it.groupValues[1].toInt() to it.groupValues[2].toInt() }
        val loops = Regex("""#(\d+)\s*=\s*EDGE_LOOP\s*\([^,]*,\s*\(([^)]*)\)""", RegexOption.IGNORE_CASE)
            .findAll(text).associate { it.groupValues[1].toInt() to Regex("""#(\d+)""").findAll(it.groupValues[2]).map { r -> r.groupValues[1].toInt() }.toList() }
        val outer = Regex("""#(\d+)\s*=\s*FACE_OUTER_BOUND\s*\([^,]*,\s*#(\d+)""", RegexOption.IGNORE_CASE)
            .findAll(text).associate { it.groupValues[1].toInt() to it.groupValues[2].toInt() }
        val bounds = Regex("""#(\d+)\s*=\s*FACE_BOUND\s*\([^,]*,\s*#(\d+)""", RegexOption.IGNORE_CASE)
            .findAll(text).associate { it.groupValues[1].toInt() to it.groupValues[2].toInt() }
        /**
         * General table of name and split arguments for the curves, edges and placements that
         * parseEdgePath and parseFrame evaluate.
         */
        val entity = mutableMapOf<Int, Pair<String, List<String>>>()
        Regex(
            """#(\d+)\s*=\s*(LINE|CIRCLE|ELLIPSE|SURFACE_CURVE|SEAM_CURVE|BOUNDED_SURFACE_CURVE|EDGE_CURVE|ORIENTED_EDGE|AXIS2_PLACEMENT_3D)\s*\((.*?)\)\s*;""",
            RegexOption.IGNORE_CASE,
        ).findAll(text).forEach { entity[it.groupValues[1].toInt()] = it.groupValues[2].uppercase() to arguments(it.groupValues[3]) }
        val faces = Regex("""#(\d+)\s*=\s*ADVANCED_FACE\s*\([^,]*,\s*\(([^)]*)\)\s*,\s*#(\d+)""", RegexOption.IGNORE_CASE)
            .findAll(text).map { face ->
                val boundLink = Regex("""#(\d+)""").findAll(face.groupValues[2]).map { it.groupValues[1].toInt() }.toList()
                // The corner points come from the first FACE_OUTER_BOUND of the face, or, if there
                // is none, from its first FACE_BOUND.
                val loop = boundLink.firstNotNullOfOrNull { outer[it] } ?: boundLink.firstNotNullOfOrNull { bounds[it] }
                val link = loop?.let { loops[it] }.orEmpty()
                // Collects both end vertices of every edge and removes duplicates by rounded key;
                // a rectangle of four edges gives eight endpoints and four corners, while a single
                // full circle, whose start and end coincide, gives one point.
                val ids = link.flatMap { orientedId ->
                    val edgeId = oriented[orientedId] ?: orientedId
                    val v = edge[edgeId] ?: return@flatMap emptyList<Vec>()
                    listOfNotNull(vertex[v.first]?.let { point[it] }, vertex[v.second]?.let { point[it] })
                }.distinctBy { key(it) }
                val surface = geometry[face.groupValues[3].toInt()]
                // Each bound is walked along its real curves; bounds that cannot be resolved are
                // missing from walked, which later makes the face inexact.
                val walked = boundLink.mapNotNull {
                    parseBound(outer, bounds, loops, entity, point, vertex, scale, direction, it)
                }
                // Rings with fewer than three samples count as area zero.
                val areas = walked.map { if (it.points.size >= 3) enclosedArea(it.points) else 0.0 }
                // The ring from a FACE_OUTER_BOUND is the outer one; without such a ring, the ring
                // with the largest area takes its place.
                val closedBound = walked.indexOfFirst { it.outer }.takeIf { it >= 0 }
                    ?: areas.indices.maxByOrNull { areas[it] }
                // Exact only when every bound was walked, every edge of each walked bound was
                // evaluated, and an outer ring exists.
                val boundariesExact = walked.isNotEmpty() &&
                    walked.size == boundLink.size &&
                    walked.all { it.exact } &&
                    closedBound != null
                val exactOuter = closedBound?.let { walked[it].points }.orEmpty()
                // Outer area minus all other rings; a 20 × 10 mm outer ring with a circular hole
                // of radius 2 gives about 200 − 12.57 = 187.43 mm².
                val boundaryArea = if (boundariesExact && closedBound != null) {
                    areas[closedBound] -
                        areas.indices.filterNot { it == closedBound }.sumOf { areas[it] }
                } else {
                    Double.NaN
                }
                Face(
                    id = face.groupValues[1], kind = surface?.kind ?: "", normal = surface?.normal ?: Vec(0.0, 0.0, 1.0),
                    points = if (ids.size < 3 && boundariesExact && exactOuter.size >= 3) exactOuter else ids,
                    radius = surface?.radius ?: 0.0,
                    keys = ids.map { key(it) }.toSet(),
                    // Kanten aller Ränder, äußerer wie innerer, für die Nachbarsuche.
                    edges = boundLink.flatMap { b -> loops[outer[b] ?: bounds[b] ?: -1].orEmpty() }
                        .mapNotNull { oriented[it] }.toSet(),
                    perimeter = if (boundariesExact) walked.sumOf { it.length } else Double.NaN,
                    boundaryArea = boundaryArea,
                )
            }.toList()
        return Model(faces, point.values.toList())
    }

    private data class Cluster(val station: Double, val faces: List<Stationed>)
    // station is the mean position of the face points along the measurement axis, spread is their
    // range along it, minor/major/area come from plan, and center is the mean of the points.
    private data class Stationed(
        val face: Face, val station: Double, val spread: Double, val area: Double,
        val minor: Double, val major: Double, val center: Vec,
    )

    private fun classify(model: Model): List<SurfaceFeature> {
        /**
         * Only planes with at least three points can be measured; cylinders and cones serve only
         * as neighbours in featureOf.
         */
        val planes = model.faces.filter { it.kind == "PLANE" && it.points.size >= 3 }
        if (planes.isEmpty()) return emptyList()
        val sheetNormal = sheetAxis(planes) ?: return emptyList()
        /**
         * When orientedAxis returns a direction, that direction replaces the sheet normal for all
         * measurements, and its presence alone decides whether the side counts as known.
         */
        val oriented = MachiningSide.orientedAxis(
            sheetNormal.x, sheetNormal.y, sheetNormal.z,
            model.samples.map { Triple(it.x, it.y, it.z) },
        )
        // Ohne belegte Werkstückseite bleibt die Seite unbestimmt; gemessen wird dann entlang der Blechnormale.
        val axis = oriented?.let { Vec(it.first, it.second, it.third) } ?: sheetNormal

        /**
         * A face tilted against the axis has a large spread; featureOf then marks its depth as not
         * determined.
         */
        val stationed = planes.mapNotNull { face ->
            val along = face.points.map { it.dot(axis) }
            val station = along.average()
            val plane = plan(face.points, axis) ?: return@mapNotNull null
            Stationed(
                face, station, along.max() - along.min(), plane.third, plane.first, plane.second,
                Vec(face.points.map { it.x }.average(), face.points.map { it.y }.average(), face.points.map { it.z }.average()),
            )
        }
        val clusters = cluster(stationed)
        /**
         * At least two stations are needed, one for each skin.
         */
        if (clusters.size < 2) return emptyList()

        /**
         * cluster returns groups in ascending order, so side1 is the lowest station and the
         * thickness is never negative; skins at 0 and 3 mm give 3 mm.
         */
        val side1 = clusters.first()
        val side2 = clusters.last()
        val thickness = side2.station - side1.station
        // Nur ein Abstand zwischen 0,4 und 40 mm gilt als belegte Blechdicke.
        val thicknessReliable = thickness in 0.4..40.0
        /**
         * Largest face area on either skin, the reference for the locality test in featureOf.
         */
        val largestSkin = (side1.faces + side2.faces).maxOf { it.area }
        /**
         * Only groups between the skins are candidates: with clusters at 0, 1.5 and 3 mm only the
         * 1.5 mm group is judged, and with exactly two clusters subList(1, 1) is empty, so no
         * features result.
         */
        return clusters.subList(1, if (clusters.size >= 3) clusters.lastIndex else 1)
            .flatMap { it.faces }
            .mapNotNull {
                featureOf(
                    it, side1.station, side2.station, thickness, thicknessReliable, largestSkin,
                    axis, oriented != null, model.faces,
                )
            }
            .let(::assignIds)
    }

    // Sorts by station and starts a new group whenever the gap to the previous item exceeds 0.05
    // mm; because the chain is followed step by step, stations 0.00, 0.04 and 0.08 form one group
    // with a mean of 0.04.
    private fun cluster(items: List<Stationed>): List<Cluster> {
        val result = mutableListOf<MutableList<Stationed>>()
        items.sortedBy { it.station }.forEach {
            if (result.isEmpty() || it.station - result.last().last().station > SEPARATE_MM) result.add(mutableListOf(it))
            else result.last().add(it)
        }
        return result.map { Cluster(it.map { item -> item.station }.average(), it) }
    }

    // Returns null for faces through the whole thickness or next to a cone; every other face
    // becomes a feature, which stays UNKNOWN_RECESS with a reason in its warnings unless a class
    // below is proven.
    private fun featureOf(
        item: Stationed, side1: Double, side2: Double, thickness: Double,
        thicknessReliable: Boolean, largestSkin: Double, axis: Vec,
        manufacturingSideKnown: Boolean, faces: List<Face>,
    ): SurfaceFeature? {
        val reviews = mutableListOf<String>()
        // Depth is measured from the nearer skin: with a thickness of 3 and a station of 0.4,
        // depth1 is 0.4, depth2 is 2.6, the depth is 0.4 and the remaining material 2.6.
        val depth1 = item.station - side1
        val depth2 = side2 - item.station
        val depth = min(depth1, depth2)
        val remaining = thickness - depth
        // GEOMETRIC_SIDE_1 is chosen when the face is at least as close to side2 as to side1, so
        // ties go to side 1.
        val geometricSide = when {
            !manufacturingSideKnown -> "UNKNOWN"
            depth2 <= depth1 -> "GEOMETRIC_SIDE_1"
            else -> "GEOMETRIC_SIDE_2"
        }
        if (!manufacturingSideKnown) reviews.add("Seite nicht bestimmt")

        // A spread above 0.05 mm means the face is not perpendicular to the axis, so no single
        // depth can be read from it.
        val planar = !(item.spread > SEPARATE_MM)
        val depthComplete = thicknessReliable && planar && depth.isFinite()
        if (!depthComplete) reviews.add("Tiefe nicht bestimmt")

        // Bei unbekannter Blechdicke ist auch kein Durchgang belegt.
        val tolerance = if (thicknessReliable) (thickness * 0.02).coerceAtLeast(SEPARATE_MM) else Double.POSITIVE_INFINITY
        val wholeThickness = depthComplete && remaining <= tolerance

        // Wände: Flächen, die mindestens zwei Eckpunkte oder eine Kante mit der Bodenfläche teilen.
        val neighbors = faces.filter { neighbor ->
            neighbor.id != item.face.id &&
                (neighbor.keys.intersect(item.face.keys).size >= 2 || neighbor.edges.any { it in item.face.edges })
        }
        // Any conical neighbour ends the evaluation with null further down.
        val cones = neighbors.filter { it.kind == "CONE" }
        // A cylinder counts as a hole wall only when its axis is within about 44° of the
        // measurement axis, that is |cos| > 0.72.
        val cylinders = neighbors.filter { it.kind == "CYLINDER" && abs(it.normal.dot(axis)) > 0.72 }
        // Closed requires a measurable bottom with positive area; otherwise the contour is
        // reported as OPEN.
        val closed = item.face.points.size >= 3 && item.area > 0.0
        // Eine Fläche, die an die größte Außenfläche heranreicht, ist keine lokale Vertiefung.
        val local = largestSkin <= 0.0 || item.area < largestSkin * 0.75
        // Every return path below starts from this review-level record; depth and remaining
        // material stay NaN unless the depth is complete and the face does not cut through.
        val base = SurfaceFeature(
            featureId = "",
            type = UNKNOWN_RECESS,
            geometricSide = geometricSide,
            manufacturingSide = "UNKNOWN",
            contour = if (closed) CLOSED else OPEN,
            depthMm = if (depthComplete && !wholeThickness) depth else Double.NaN,
            remainingMaterialMm = if (depthComplete && !wholeThickness) remaining else Double.NaN,
            widthMm = item.minor,
            lengthMm = item.major,
            areaMm2 = item.area,
            bottomFaceId = item.face.id,
            wallFaceIds = neighbors.map { it.id }.sorted(),
            source = SOURCE,
            confidence = LOW,
            status = REVIEW,
            warnings = reviews,
            process = PROCESS_UNKNOWN,
            centerX = item.center.x,
            centerY = item.center.y,
            centerZ = item.center.z,
            perimeterMm = item.face.perimeter,
            boundaryAreaMm2 = item.face.boundaryArea,
        )
        if (wholeThickness || cones.isNotEmpty()) return null
        // A face that is not local is still reported, with an extra warning, before depth is
        // checked.
        if (!local) return base.copy(warnings = reviews + "Fläche ist nicht klar lokal")
        if (!depthComplete) return base

        // Round means the two extents differ by at most 20 % of the larger and the area lies
        // within 15 % of the matching ellipse: a 6 mm circle fits, but a 6 × 6 square, with 36
        // against 28.27 mm², is 27 % off.
        val round = item.major > 0.0 && (item.major - item.minor) / item.major <= 0.2 &&
            abs(item.area - Math.PI * (item.minor / 2.0) * (item.major / 2.0)) /
                (Math.PI * (item.minor / 2.0) * (item.major / 2.0)) <= 0.15
        if (cylinders.isNotEmpty()) {
            // Radien, die sich um weniger als 0,05 mm unterscheiden, zählen als ein Radius.
            val radii = cylinders.map { it.radius }.distinctBy { (it * 20.0).toInt() }
            // The diameter comes from the wall radius, not from the extents of the bottom face.
            if (radii.size == 1 && radii.first() in 0.4..80.0 && round) {
                return base.copy(
                    type = BLIND_HOLE, confidence = if (manufacturingSideKnown) HIGH else MEDIUM,
                    status = OK, warnings = reviews, diameterMm = radii.first() * 2.0,
                )
            }
            return base.copy(warnings = reviews + "Keine runde Sacklochwand")
        }

        // With a thickness of 3 mm and a depth of 0.5 mm the ratio is 0.167, so the face is
        // shallow; narrow allows a width of at most 3 mm, and shallowToWidth requires a width of
        // at least 1.0 mm.
        val shallow = depth / thickness <= SHALLOW_OF_THICKNESS
        val narrow = item.minor <= thickness
        val shallowToWidth = item.minor > 0.0 && depth / item.minor <= SHALLOW_OF_WIDTH
        // At least three bordering faces are required as walls.
        val walled = neighbors.size >= 3
        return when {
            // The engraving test comes first; a pocket needs a width greater than the thickness,
            // so narrow and pocket never apply to the same face.
            closed && walled && shallow && narrow && shallowToWidth -> base.copy(
                type = ENGRAVING_CANDIDATE, confidence = if (manufacturingSideKnown) HIGH else MEDIUM,
                status = if (manufacturingSideKnown) OK else REVIEW,
            )
            closed && walled && item.minor > thickness -> base.copy(
                type = POCKET, confidence = if (manufacturingSideKnown) HIGH else MEDIUM,
                status = if (manufacturingSideKnown) OK else REVIEW,
            )
            else -> base.copy(warnings = reviews + "Keine sichere Klasse")
        }
    }

    // The id is the position-and-size signature; when two features share one, both lose the id and
    // drop to LOW/REVIEW. Because empty ids sort before "SR…", the ambiguous features come first,
    // ordered by bottom face.
    private fun assignIds(features: List<SurfaceFeature>): List<SurfaceFeature> {
        val raw = features.map { it.copy(featureId = signature(it)) }
        val counts = raw.groupingBy { it.featureId }.eachCount()
        return raw.map { feature ->
            if (counts[feature.featureId] != 1) {
                feature.copy(
                    featureId = "", confidence = LOW, status = REVIEW,
                    warnings = feature.warnings + "Identität mehrdeutig",
                )
            } else {
                feature
            }
        }
            .sortedWith(compareBy<SurfaceFeature> { it.featureId }.thenBy { it.bottomFaceId })
    }

    // Example: "SR~10.000~5.000~0.000~0.300~2.000~8.000"; a NaN depth appears as "na", so such
    // features can still be told apart by centre and size.
    private fun signature(feature: SurfaceFeature): String = listOf(
        "SR",
        signatureNumber(feature.centerX),
        signatureNumber(feature.centerY),
        signatureNumber(feature.centerZ),
        signatureNumber(feature.depthMm),
        signatureNumber(feature.widthMm),
        signatureNumber(feature.lengthMm),
    ).joinToString("~")

    // Locale.US keeps the decimal point, so the signature does not depend on the device language.
    private fun signatureNumber(value: Double): String =
        value.takeIf { it.isFinite() }?.let { "%.3f".format(Locale.US, it) } ?: "na"

    // Each plane is measured in its own plane, and the normal of the plane with the largest area
    // is returned.
    private fun sheetAxis(planes: List<Face>): Vec? {
        // Die Blechfläche ist unter den Ebenen die größte; ihre Normale ist die Dickenrichtung.
        val largest = planes.mapNotNull { face -> plan(face.points, face.normal)?.let { face.normal to it.third } }
            .maxByOrNull { it.second } ?: return null
        return largest.first.normalized()
    }

    // Projects the points onto two axes u and v perpendicular to axis and returns (smaller extent,
    // larger extent, shoelace area); the extents are those of the bounding box in u/v, and the
    // area assumes the points follow the boundary in order. A 10 × 4 rectangle aligned with u and
    // v gives (4, 10, 40).
    private fun plan(points: List<Vec>, axis: Vec): Triple<Double, Double, Double>? {
        if (points.size < 3) return null
        val normal = axis.normalized()
        // The reference must not be parallel to the normal, or the cross product would vanish and
        // u would stay zero.
        val reference = if (abs(normal.z) < 0.9) Vec(0.0, 0.0, 1.0) else Vec(1.0, 0.0, 0.0)
        val u = cross(reference, normal).normalized()
        val v = cross(normal, u).normalized()
        val polygon = points.map { it.dot(u) to it.dot(v) }
        val width = polygon.maxOf { it.first } - polygon.minOf { it.first }
        val length = polygon.maxOf { it.second } - polygon.minOf { it.second }
        var twiceArea = 0.0
        for (i in polygon.indices) {
            val (ax, ay) = polygon[i]
            val (bx, by) = polygon[(i + 1) % polygon.size]
            twiceArea += ax * by - bx * ay
        }
        // Collinear or coincident points yield no measurement.
        return if (width <= 0.0 || length <= 0.0 || abs(twiceArea) <= 0.0) {
            null
        } else {
            Triple(min(width, length), max(width, length), abs(twiceArea) / 2.0)
        }
    }

    private fun cross(a: Vec, b: Vec) = Vec(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x)
    // Rounds to 0.001 mm with a decimal point, so corners of adjacent faces that agree to that
    // precision share a key.
    private fun key(point: Vec) = "%.3f,%.3f,%.3f".format(Locale.US, point.x, point.y, point.z)

    // ---- Einheiten -------------------------------------------------------------

    /** Längeneinheit aus dem STEP-Text; ohne eindeutige Angabe bleibt Millimeter. */
    private fun lengthUnitToMm(probe: String): Double {
        // Example: "(.MILLI.,.METRE.)" gives 1.0, ".METRE." without MILLI gives 1000, and an inch
        // declaration without MILLI gives 25.4.
        val metre = probe.contains(".METRE.", true) || probe.contains(".METER.", true)
        val milli = probe.contains(".MILLI.", true)
        if (metre && milli || probe.contains("MILLIMETRE", true) || probe.contains("MILLIMETER", true) ||
            probe.contains("CONVERSION_BASED_UNIT('MM'", true)
        ) return 1.0
        val inch = probe.contains("LENGTH_UNIT()", true) &&
            (probe.contains("SI_UNIT(.INCH.)", true) || probe.contains("CONVERSION_BASED_UNIT('INCH'", true))
        if (inch && !milli) return 25.4
        if (metre && !milli) return 1000.0
        return 1.0
    }

    // ---- Platzierungen ---------------------------------------------------------

    private fun placedNormal(
        placements: Map<Int, Pair<Int, Int>>,
        directions: Map<Int, Vec>,
        placementId: Int,
    ): Vec? = placements[placementId]?.let { directions[it.second] }

    // Returns the origin and the in-plane x and y axes of an AXIS2_PLACEMENT_3D, which the circle
    // and ellipse samples are built from.
    private fun parseFrame(
        entities: Map<Int, Pair<String, List<String>>>,
        point: Map<Int, Vec>,
        direction: Map<Int, Vec>,
        placementId: Int?,
    ): Triple<Vec, Vec, Vec>? {
        placementId ?: return null
        val placement = entities[placementId]?.takeIf { it.first == "AXIS2_PLACEMENT_3D" }?.second ?: return null
        val origin = ref(placement.getOrNull(1))?.let { point[it] } ?: return null
        // A missing axis defaults to +Z; a missing reference direction defaults to X, or to Y when
        // the axis is close to X.
        val z = ref(placement.getOrNull(2))?.let { direction[it] } ?: Vec(0.0, 0.0, 1.0)
        val hint = ref(placement.getOrNull(3))?.let { direction[it] }
            ?: if (abs(z.x) < 0.9) Vec(1.0, 0.0, 0.0) else Vec(0.0, 1.0, 0.0)
        // Removes the axis component from the hint; with a hint of (1,0,0) and z of (0,0,1), x is
        // (1,0,0) and y = z × x is (0,1,0).
        val x = hint.minus(z * hint.dot(z)).normalized()
        // A hint parallel to the axis leaves almost nothing after projection, so no frame can be
        // formed.
        if (x.length() < 0.5) return null
        val y = cross(z, x).normalized()
        return Triple(origin, x, y)
    }

    // ---- Kantengeometrie -------------------------------------------------------

    /**
     * Abgetastete Bahn und Länge einer Kante in Durchlaufrichtung ihres `ORIENTED_EDGE`. Kreise und
     * Ellipsen werden als Polygon abgetastet.
     */
    private fun parseEdgePath(
        entities: Map<Int, Pair<String, List<String>>>,
        point: Map<Int, Vec>,
        vertexPoint: Map<Int, Int>,
        scale: Double,
        direction: Map<Int, Vec>,
        orientedId: Int,
    ): Pair<List<Vec>, Double>? {
        val orientedEntity = entities[orientedId]
        // Argument 4 of ORIENTED_EDGE is the orientation flag; a value containing "F" reverses the
        // traversal.
        val (edgeId, orientationSame) = if (orientedEntity != null && orientedEntity.first == "ORIENTED_EDGE") {
            (ref(orientedEntity.second.getOrNull(3)) ?: return null) to
                !orientedEntity.second.getOrNull(4).orEmpty().contains("F", true)
        } else {
            orientedId to true
        }
        val edge = entities[edgeId]?.takeIf { it.first == "EDGE_CURVE" }?.second ?: return null
        // Both end vertices must resolve to points, because the arc angles are measured from them.
        val start = vertexPoint[ref(edge.getOrNull(1)) ?: return null]?.let { point[it] } ?: return null
        val end = vertexPoint[ref(edge.getOrNull(2)) ?: return null]?.let { point[it] } ?: return null
        // same_sense der EDGE_CURVE bestimmt die Laufrichtung auf der Trägerkurve.
        val curveSameAsEdge = !edge.getOrNull(4).orEmpty().contains("F", true)
        var curve = entities[ref(edge.getOrNull(3)) ?: return null] ?: return null

        // Flächenkurven verweisen auf ihre 3D-Kurve.
        repeat(3) {
            if (curve.first.endsWith("SURFACE_CURVE") || curve.first == "SEAM_CURVE") {
                curve = entities[ref(curve.second.getOrNull(1)) ?: return null] ?: return null
            }
        }
        val path: Pair<List<Vec>, Double> = when (curve.first) {
            "LINE" -> listOf(start, end) to start.minus(end).length()
            "ELLIPSE", "CIRCLE" -> {
                val (origin, x, y) = parseFrame(entities, point, direction, ref(curve.second.getOrNull(1))) ?: return null
                val semiAxis1 = curve.second.getOrNull(2)?.toDoubleOrNull()?.times(scale) ?: return null
                val semiAxis2 = if (curve.first == "CIRCLE") semiAxis1
                    else curve.second.getOrNull(3)?.toDoubleOrNull()?.times(scale) ?: return null
                if (semiAxis1 <= 0.0 || semiAxis2 <= 0.0) return null
                // The parametric angle is computed by dividing by the semi-axes, so points on an
                // ellipse map to their true parameter.
                fun angle(p: Vec): Double {
                    val relative = p.minus(origin)
                    return atan2(relative.dot(y) / semiAxis2, relative.dot(x) / semiAxis1)
                }
                val startAngle = angle(start)
                val turn = 2 * Math.PI
                // Same sense runs counter-clockwise in [0, 2π), opposite sense clockwise as a
                // negative value; from 0 to π/2 this gives π/2 or −3π/2.
                val sweep = if (curveSameAsEdge) {
                    ((angle(end) - startAngle) % turn + turn) % turn
                } else {
                    -(((startAngle - angle(end)) % turn + turn) % turn)
                }
                // Fallen Anfang und Ende zusammen, ist die Kante ein voller Umlauf.
                val range = if (abs(sweep) < 1e-9) (if (curveSameAsEdge) turn else -turn) else sweep
                // Schrittwinkel für eine Sehnenabweichung von höchstens 0,0002 mm.
                val maximumSegmentAngle = 2.0 * acos((1.0 - 0.0002 / max(semiAxis1, semiAxis2)).coerceIn(-1.0, 1.0))
                // Clamped to 1…20,000 segments, so very large arcs are capped and tiny arcs still
                // get one segment.
                val segments = ceil(abs(range) / maximumSegmentAngle.coerceAtLeast(1e-4)).toInt().coerceIn(1, 20_000)
                val samples = (0..segments).map { sample ->
                    val angleValue = startAngle + range * sample / segments
                    Vec(
                        origin.x + semiAxis1 * cos(angleValue) * x.x + semiAxis2 * sin(angleValue) * y.x,
                        origin.y + semiAxis1 * cos(angleValue) * x.y + semiAxis2 * sin(angleValue) * y.y,
                        origin.z + semiAxis1 * cos(angleValue) * x.z + semiAxis2 * sin(angleValue) * y.z,
                    )
                }
                // Beim Kreis exakt aus dem Winkel, bei der Ellipse als Summe der Polygonsegmente.
                val value = if (semiAxis1 == semiAxis2) semiAxis1 * abs(range)
                    else samples.zipWithNext().sumOf { (a, b) -> a.minus(b).length() }
                samples to value
            }
            else -> return null
        }
        // A reversed edge returns its samples reversed; its length is unchanged.
        return if (orientationSame) path else path.first.asReversed() to path.second
    }

    private fun parseBound(
        outer: Map<Int, Int>,
        bounds: Map<Int, Int>,
        loops: Map<Int, List<Int>>,
        entities: Map<Int, Pair<String, List<String>>>,
        point: Map<Int, Vec>,
        vertexPoint: Map<Int, Int>,
        scale: Double,
        direction: Map<Int, Vec>,
        boundId: Int,
    ): Bound? {
        // The outer flag comes from the FACE_OUTER_BOUND table and is used by parse to pick the
        // ring that the other rings are subtracted from.
        val outerLoop = outer.containsKey(boundId)
        val loopId = outer[boundId] ?: bounds[boundId] ?: return null
        val path = mutableListOf<Vec>()
        var length = 0.0
        var lengthComplete = true
        // An edge that cannot be evaluated marks the bound inexact but is skipped, so the path
        // continues with the next edge.
        loops[loopId].orEmpty().forEach { orientedId ->
            val edge = parseEdgePath(entities, point, vertexPoint, scale, direction, orientedId)
            if (edge == null) {
                lengthComplete = false
                return@forEach
            }
            length += edge.second
            edge.first.forEach { value ->
                // Die letzte Messung endet an derselben Ecke, an der die folgende beginnt.
                if (path.isEmpty() || path.last().minus(value).length() > 1e-9) path.add(value)
            }
        }
        // A loop with no edges never counts as fully evaluated.
        val fullyEvaluated = lengthComplete && loops[loopId].orEmpty().isNotEmpty()
        return Bound(path, length, fullyEvaluated, outerLoop)
    }

    // Newell vector area: half the length of the summed cross products, valid for a planar ring in
    // any orientation and unsigned; a unit square in the xy plane sums z = 2 and gives 1.
    private fun enclosedArea(ring: List<Vec>): Double {
        var x = 0.0
        var y = 0.0
        var z = 0.0
        ring.indices.forEach {
            val a = ring[it]
            val b = ring[(it + 1) % ring.size]
            x += a.y * b.z - a.z * b.y
            y += a.z * b.x - a.x * b.z
            z += a.x * b.y - a.y * b.x
        }
        return sqrt(x * x + y * y + z * z) / 2.0
    }

    // radius is non-zero only for cylinders; normal is the placement axis.
    private data class Surf(val kind: String, val normal: Vec, val radius: Double)

    /** Abgetasteter Rand einer Fläche; `exact`, wenn jede seiner Kanten ausgewertet wurde. */
    private class Bound(val points: List<Vec>, val length: Double, val exact: Boolean, val outer: Boolean)
}
