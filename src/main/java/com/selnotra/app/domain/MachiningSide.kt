package com.selnotra.app.domain

import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/// Machining-side classification for DIRECTED features.
///
/// Two axes, two questions, never confused:
///   geometricSide — is the opening on outer face 1 or outer face 2?
///   manufacturingSide — does the work come from Side A or Side B of the machine?
/// Features open on both faces are BOTH.
object MachiningSide {
    const val SIDE_1 = "GEOMETRIC_SIDE_1"
    const val SIDE_2 = "GEOMETRIC_SIDE_2"
    const val BOTH = "BOTH"
    const val UNKNOWN = "UNKNOWN"
    const val SIDE_A = "SIDE_A"
    const val SIDE_B = "SIDE_B"
    const val GEOMETRIC = "GEOMETRIC"
    const val REVIEW = "REVIEW"
    const val CONFIRMED = "CONFIRMED"

    private val directed = setOf("LASER_ENGRAVING", "COUNTERSINK", "COUNTERBORE")

    private const val AXIS_DOT = 0.99 // ≈ 8°: below this a direction is not parallel to the sheet axis
    private const val SKEW_MIN = 0.5 // minimum |skewness| needed to orient the axis
    private const val CLEAR_MM = 0.3 // radius tolerance; minimum distance of the mouth from the mid-plane
    private const val CLUSTER_MM = 0.25 // parallel planes nearer than this are one skin
    private const val NOISE_MM = 0.05 // points nudged this much must keep the orientation
    private const val RADIAL_MM = 0.5 // maximum radial offset from the parent axis
    private const val SKIN_MM = 0.8 // mouth must lie within this of EXACTLY one skin
    private const val THICKNESS_MM = 0.6 // tolerance against the sheet thickness and between diameters

    /// True when some DIRECTED feature has a blank or UNKNOWN geometric or
    /// manufacturing side.
    fun sideUncertain(features: List<ModelFeature>): Boolean =
        features.any {
            it.kind in directed &&
                (it.geometricSide.isBlank() || it.geometricSide == UNKNOWN ||
                    it.manufacturingSide.isBlank() || it.manufacturingSide == UNKNOWN)
        }

    /// Classify every DIRECTED feature against the given B-rep surfaces. Without a
    /// plausible sheet thickness every DIRECTED feature is marked UNKNOWN.
    fun assign(
        features: List<ModelFeature>,
        surfaces: List<CountersinkLink.Surface>,
        thicknessMm: Double,
    ): List<ModelFeature> {
        // Returns the input list itself when there is nothing to classify.
        if (features.none { it.kind in directed }) return features
        // The range is inclusive, and NaN falls outside it, so NaN also marks every DIRECTED
        // feature UNKNOWN.
        if (thicknessMm !in 0.4..80.0) {
            return markUnknown(features, "Blechdicke fehlt")
        }
        return features.map { feature ->
            if (feature.kind !in directed) return@map feature
            classify(feature, features, surfaces, thicknessMm)
        }
    }

    /// Orients the given axis by the sample points; null when it cannot be oriented
    /// stably.
    fun orientedAxis(
        x: Double,
        y: Double,
        z: Double,
        samples: List<Triple<Double, Double, Double>>,
    ): Triple<Double, Double, Double>? {
        val axis = Vec(x, y, z)
        // A zero-length axis cannot be oriented.
        if (axis.length() < 1e-9) return null
        val oriented = stableOrient(axis, samples.map { Vec(it.first, it.second, it.third) })
            ?: return null
        return Triple(oriented.x, oriented.y, oriented.z)
    }

    private fun classify(
        feature: ModelFeature,
        features: List<ModelFeature>,
        surfaces: List<CountersinkLink.Surface>,
        thickness: Double,
    ): ModelFeature {
        val parent = features.firstOrNull {
            // A feature naming itself as parent finds no parent.
            it.featureId == feature.parentHoleId && it.featureId != feature.featureId
        } ?: return unknown(feature, "Elternkontur fehlt")
        val body = ofBody(feature, parent, surfaces)
        val solid = solidId(feature, parent, body)
        val axis = axisOf(parent, body)
            ?: return unknown(feature, "Elternachse fehlt")
        // The body's CIRCLE centres bound its extent along the axis.
        val oriented = stableOrient(axis, boundPoints(body))
            ?: return unknown(feature, "Blechachse nicht orientierbar", solid)
        val skins = skinPlanes(body, oriented, thickness)
        if (skins.size < 2) {
            return unknown(feature, "Außenflächen nicht getrennt", solid)
        }
        // The opening is the nearest owned circle along the axis, else the
        // feature's own position; it must sit on exactly one skin.
        val owned = ownedCircles(feature, parent, features, body, axis)
        // The nearest circle is chosen by absolute axial distance from the feature's own position,
        // whatever the direction.
        val mouth = owned.minByOrNull { axialGap(it, feature, axis) }
            ?.let { Vec(it.x, it.y, it.z) }
            ?: mouthFallback(feature)
            ?: return unknown(feature, "Öffnung nicht lokalisiert", solid)
        val station = stationOf(mouth, oriented)
        val near = skins.filter { abs(it.station - station) <= SKIN_MM }
        // No skin, or two skins both within SKIN_MM, leaves the face undecidable.
        if (near.size != 1) return unknown(feature, "Außenfläche nicht eindeutig", solid)
        val face = near.single()
        // Partner: beyond the cluster distance and about one sheet thickness away.
        val partner = skins.filter {
            // With thickness 2 and the face at 0, skins at 1.5 and 2.5 both qualify, and two
            // partners end in UNKNOWN.
            abs(abs(it.station - face.station) - thickness) <= THICKNESS_MM &&
                abs(it.station - face.station) > CLUSTER_MM
        }
        // BOTH: the face and its single partner each carry an owned circle.
        val both = partner.size == 1 && listOf(face).plus(partner).all { skin ->
            owned.any { circle ->
                abs(stationOf(Vec(circle.x, circle.y, circle.z), oriented) - skin.station) <= SKIN_MM
            }
        }
        // BOTH already requires a single partner, so past this point there is always exactly one
        // partner and other is never null.
        if (!both && partner.size != 1) {
            return unknown(feature, "Gegenfläche nicht eindeutig", solid)
        }
        val other = partner.firstOrNull()
        val side = when {
            both -> BOTH
            other != null && face.station > other.station -> SIDE_1
            else -> SIDE_2
        }
        // Reject an opening lying near the middle between the two skins.
        val mid = if (other == null) face.station else (face.station + other.station) / 2
        // With skins at 0 and 2 mm, a mouth at 0.8 is within SKIN_MM of the lower skin but only
        // 0.2 from the mid-plane at 1, so it is rejected. BOTH skips this test.
        if (!both && abs(station - mid) < CLEAR_MM) {
            return unknown(feature, "Öffnung liegt nicht auf einer Seite", solid)
        }
        // SIDE_1 is the higher skin on the oriented axis, so its outward normal is +axis.
        val normal = if (other != null && face.station < other.station) oriented * -1.0 else oriented
        return feature.copy(
            geometricSide = side,
            // Stays UNKNOWN until confirmed; BOTH needs no confirmation.
            manufacturingSide = if (side == BOTH) BOTH else UNKNOWN,
            sideProvenance = face.provenance,
            sideNormalX = normal.x,
            sideNormalY = normal.y,
            sideNormalZ = normal.z,
            sideConfidence = if (side == BOTH) GEOMETRIC else REVIEW,
            sideEvidence = "Eltern ${parent.featureId} · Körper ${solid.ifBlank { "?" }} · " +
                "Achse ${axis.x.fmt()} ${axis.y.fmt()} ${axis.z.fmt()} · " +
                "Normale ${normal.x.fmt()} ${normal.y.fmt()} ${normal.z.fmt()} · " +
                "${face.provenance} · Lage ${face.station.fmt()} mm auf der Teilachse · " +
                "Fertigungsseite ${if (side == BOTH) "BOTH" else "UNKNOWN"}",
            owningSolidId = solid.ifBlank { feature.owningSolidId },
        )
    }

    /// The DIRECTED feature's own body: the explicit owning solid (feature, else
    /// parent); otherwise the single solid present; otherwise the solid whose
    /// circle or cylinder lies nearest the parent axis.
    private fun ofBody(
        feature: ModelFeature,
        parent: ModelFeature,
        surfaces: List<CountersinkLink.Surface>,
    ): List<CountersinkLink.Surface> {
        val explicit = (feature.owningSolidId.ifBlank { parent.owningSolidId })
        // An explicit id wins even when no surface carries it. The body is then empty, orientation
        // finds no points, and classify ends in UNKNOWN.
        if (explicit.isNotBlank()) return surfaces.filter { it.solidId == explicit }
        val ids = surfaces.map { it.solidId }.filter { it.isNotBlank() }.distinct()
        if (ids.isEmpty()) return surfaces // surfaces without solid ids are used as they are
        if (ids.size == 1) return surfaces.filter { it.solidId == ids.first() }
        // Without an axis no solid can be chosen, so the body is empty.
        val axis = axisOf(parent, surfaces) ?: return emptyList() // no axis, no body
        val circles = surfaces.filter { it.solidId.isNotBlank() && (it.kind == "CIRCLE" || it.kind == "CYLINDER") }
        val hostBody = circles
            .filter { perpendicular(Vec(it.x, it.y, it.z), Vec(parent.x, parent.y, parent.z), axis) <= RADIAL_MM }
            .minByOrNull { perpendicular(Vec(it.x, it.y, it.z), Vec(parent.x, parent.y, parent.z), axis) }
            ?.solidId ?: return emptyList()
        return surfaces.filter { it.solidId == hostBody }
    }

    private fun solidId(
        feature: ModelFeature,
        parent: ModelFeature,
        body: List<CountersinkLink.Surface>,
    ): String = feature.owningSolidId.ifBlank { parent.owningSolidId }.ifBlank {
        // Blank when the body mixes solids or carries no id at all.
        body.map { it.solidId }.filter { it.isNotBlank() }.distinct().singleOrNull().orEmpty()
    }

    private fun boundPoints(surfaces: List<CountersinkLink.Surface>): List<Vec> =
        surfaces.filter {
            it.kind == "CIRCLE" && it.x.isFinite() && it.y.isFinite() && it.z.isFinite()
        }.map { Vec(it.x, it.y, it.z) }

    /// Circles of this feature's radius, coaxial and close to the parent axis, that
    /// no rival DIRECTED feature on the same parent lies nearer to along the axis.
    private fun ownedCircles(
        feature: ModelFeature,
        parent: ModelFeature,
        features: List<ModelFeature>,
        surfaces: List<CountersinkLink.Surface>,
        axis: Vec,
    ): List<CountersinkLink.Surface> {
        val center = Vec(parent.x, parent.y, parent.z)
        val candidates = surfaces.filter { circle ->
            circle.kind == "CIRCLE" &&
                abs(circle.radiusMm - feature.diameterOrWidth / 2) <= CLEAR_MM &&
                coaxial(circle, axis) && perpendicular(Vec(circle.x, circle.y, circle.z), center, axis) <= RADIAL_MM
        }
        // Other DIRECTED features on the same parent with a similar diameter.
        val rivals = features.filter { other ->
            other.featureId != feature.featureId && other.kind in directed &&
                other.parentHoleId == feature.parentHoleId &&
                abs(other.diameterOrWidth - feature.diameterOrWidth) <= THICKNESS_MM
        }
        // Ownership: no rival is strictly nearer to the circle along the axis.
        return candidates.filter { mouth ->
            val mine = axialGap(mouth, feature, axis)
            // The 1e-6 margin lets a tie go to both features, so an equidistant circle is owned by
            // each of them.
            rivals.none { axialGap(mouth, it, axis) + 0.000001 < mine }
        }
    }

    /// Orientation that must survive nudging each point by ±NOISE_MM along it.
    private fun stableOrient(axis: Vec, points: List<Vec>): Vec? {
        val base = orient(axis, points) ?: return null
        points.forEachIndexed { index, _ ->
            for (delta in doubleArrayOf(-NOISE_MM, NOISE_MM)) {
                // Each nudge works on a fresh copy, so only one point is displaced at a time, at a
                // cost of two orient passes per point.
                val nudged = points.toMutableList()
                nudged[index] = nudged[index].plus(base * delta)
                val again = orient(axis, nudged) ?: return null
                // orient only ever returns +along or -along, so this check fails exactly when a
                // nudge flips the sign. A nudge that loses the orientation altogether also fails
                // the whole call.
                if (again.dot(base) < AXIS_DOT) return null
            }
        }
        return base
    }

    private fun markUnknown(features: List<ModelFeature>, reason: String): List<ModelFeature> =
        features.map { if (it.kind !in directed) it else unknown(it, reason) }

    /**
     * A blank solid keeps the feature's own owningSolidId.
     */
    private fun unknown(feature: ModelFeature, reason: String, solid: String = ""): ModelFeature =
        feature.copy(
            geometricSide = UNKNOWN, manufacturingSide = UNKNOWN,
            sideConfidence = UNKNOWN, sideEvidence = reason,
            owningSolidId = solid.ifBlank { feature.owningSolidId },
        )

    /// Maps the geometric sides onto machine sides. Only SIDE_A and SIDE_B are
    /// accepted; an unmapped side leaves the feature in REVIEW, BOTH stays GEOMETRIC.
    fun confirm(
        features: List<ModelFeature>,
        side1MapsTo: String?,
        side2MapsTo: String? = null,
    ): List<ModelFeature> {
        val side1 = side1MapsTo.accepted()
        val side2 = side2MapsTo.accepted()
        return features.map { feature ->
            if (feature.kind !in directed) return@map feature
            // A feature with any other geometric side, such as UNKNOWN, gets UNKNOWN in both
            // fields, overwriting any earlier value.
            val manufacturing = when (feature.geometricSide) {
                BOTH -> BOTH
                SIDE_1 -> side1 ?: UNKNOWN
                SIDE_2 -> side2 ?: UNKNOWN
                else -> UNKNOWN
            }
            val status = when (feature.geometricSide) {
                BOTH -> GEOMETRIC
                SIDE_1 -> if (side1 == null) REVIEW else CONFIRMED
                SIDE_2 -> if (side2 == null) REVIEW else CONFIRMED
                else -> UNKNOWN
            }
            feature.copy(manufacturingSide = manufacturing, sideConfidence = status)
        }
    }

    /**
     * Anything but the exact SIDE_A or SIDE_B text, including null, counts as unmapped.
     */
    private fun String?.accepted(): String? = if (this == SIDE_A || this == SIDE_B) this else null

    // ── Geometry ───────────────────────────────────────────────────────

    private fun axisOf(parent: ModelFeature, surfaces: List<CountersinkLink.Surface>): Vec? {
        val own = Vec(parent.ox, parent.oy, parent.oz)
        if (own.length() > 1e-9) return own.unit()
        // Otherwise the axis of a cylinder of the parent's radius through the parent centre.
        val hole = surfaces.firstOrNull { s ->
            s.kind == "CYLINDER" && abs(s.radiusMm - parent.diameterOrWidth / 2) <= CLEAR_MM &&
                perpendicular(Vec(parent.x, parent.y, parent.z), Vec(s.x, s.y, s.z), Vec(s.ox, s.oy, s.oz)) <= RADIAL_MM
        } ?: return null
        // A zero cylinder direction yields the zero vector, and orient then sees zero spread and
        // returns null.
        return Vec(hole.ox, hole.oy, hole.oz).unit()
    }

    /// Orient the axis by the skewness of the points' offsets along it. Too few
    /// points, too little spread or too little skew leave it unoriented.
    private fun orient(axis: Vec, points: List<Vec>): Vec? {
        val along = axis.unit()
        val offsets = points.filter {
            it.x.isFinite() && it.y.isFinite() && it.z.isFinite()
        }.map { it.dot(along) }
        // Non-finite points are dropped before counting, so at least three finite points are
        // required.
        if (offsets.size < 3) return null
        val mean = offsets.average()
        val spread2 = offsets.sumOf { (it - mean).pow(2) } / offsets.size
        // Population variance below 1 mm², a spread under 1 mm, is too flat to orient.
        if (spread2 < 1.0) return null
        val spread3 = offsets.sumOf { (it - mean).pow(3) } / offsets.size
        // Standardised skewness, m3 / m2^1.5. Offsets 0, 0 and 3 give mean 1, m2 = 2 and m3 = 2,
        // so skew is about 0.71. That passes SKEW_MIN and keeps the axis pointing towards the lone
        // far point.
        val skew = spread3 / spread2.pow(1.5)
        if (!skew.isFinite() || abs(skew) < SKEW_MIN) return null
        return if (skew > 0) along else along * -1.0
    }

    private data class Skin(val station: Double, val provenance: String)

    /// Planes perpendicular to the oriented axis, clustered by station into skins;
    /// only skins with a partner about one sheet thickness away are kept.
    private fun skinPlanes(
        surfaces: List<CountersinkLink.Surface>,
        oriented: Vec,
        thickness: Double,
    ): List<Skin> {
        val planes = surfaces.filter {
            // A degenerate plane normal unitises to zero, fails the dot test and is ignored. The
            // abs accepts normals facing either way.
            it.kind == "PLANE" && abs(Vec(it.ox, it.oy, it.oz).unit().dot(oriented)) >= AXIS_DOT
        }
        // A plane joins the current run when its station is within CLUSTER_MM of
        // the previous station; a larger gap starts a new run.
        val sorted = planes.map { stationOf(Vec(it.x, it.y, it.z), oriented) to it }
            .sortedBy { it.first }
        if (sorted.isEmpty()) return emptyList()
        val runs = mutableListOf<MutableList<Pair<Double, CountersinkLink.Surface>>>()
        for ((station, plane) in sorted) {
            val current = runs.lastOrNull()
            // Chaining compares only with the last member, so planes at 0, 0.2 and 0.4 form one
            // run although its ends are 0.4 apart.
            if (current == null || station - current.last().first > CLUSTER_MM) {
                runs.add(mutableListOf(station to plane))
            } else {
                current.add(station to plane)
            }
        }
        val skins = runs.map { run ->
            val representative = run.map { it.first }.average()
            // The lexicographically smallest sourceId names the skin, so the provenance does not
            // depend on surface order.
            val source = run.map { it.second }.minBy { it.sourceId }
            Skin(representative, "PLANE#${source.sourceId.ifBlank { "?" }}")
        }.sortedBy { it.station }
        if (skins.size < 2) return emptyList()
        /**
         * A skin with no partner about one thickness away is dropped, which may leave fewer than
         * two skins.
         */
        return skins.filter { face ->
            skins.any {
                abs(it.station - face.station) > CLUSTER_MM &&
                    abs(abs(it.station - face.station) - thickness) <= THICKNESS_MM
            }
        }
    }

    /// Fallback mouth: the feature's own position, if finite.
    private fun mouthFallback(feature: ModelFeature): Vec? =
        Vec(feature.x, feature.y, feature.z).takeIf {
            it.x.isFinite() && it.y.isFinite() && it.z.isFinite()
        }

    private fun axialGap(
        surface: CountersinkLink.Surface,
        feature: ModelFeature,
        axis: Vec,
    ): Double {
        val along = axis.unit()
        val delta = Vec(surface.x, surface.y, surface.z) -
            Vec(feature.x, feature.y, feature.z)
        return abs(delta.dot(along))
    }

    private fun stationOf(point: Vec, oriented: Vec): Double = point.dot(oriented)

    private fun coaxial(surface: CountersinkLink.Surface, axis: Vec): Boolean =
        abs(Vec(surface.ox, surface.oy, surface.oz).unit().dot(axis.unit())) >= AXIS_DOT

    private fun perpendicular(point: Vec, center: Vec, axis: Vec): Double {
        val along = axis.unit()
        val delta = point - center
        return (delta - along * delta.dot(along)).length()
    }

    /**
     * String.format uses the default locale, so the decimal separator in the note follows it.
     */
    private fun Double.fmt() = "%.3f".format(this)

    private data class Vec(val x: Double, val y: Double, val z: Double) {
        operator fun plus(o: Vec) = Vec(x + o.x, y + o.y, z + o.z)
        operator fun minus(o: Vec) = Vec(x - o.x, y - o.y, z - o.z)
        operator fun times(s: Double) = Vec(x * s, y * s, z * s)
        fun dot(o: Vec) = x * o.x + y * o.y + z * o.z
        fun length() = sqrt(dot(this))
        fun unit(): Vec {
            val n = length()
            // Near-zero vectors become zero instead of dividing into NaN or infinity.
            return if (n > 1e-12) this * (1.0 / n) else Vec(0.0, 0.0, 0.0)
        }
    }
}
