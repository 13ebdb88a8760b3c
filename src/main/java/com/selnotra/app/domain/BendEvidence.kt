package com.selnotra.app.domain

import kotlin.math.abs
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Geometrie-Evidenz der Biege-Ebene.
 *
 *  Biegeachsen-Deduplizierung — Raw-Bend-Paare (Flächenpaare) derselben
 *      physischen Kante/Achse werden zu einer logischen Biegung vereinigt,
 *      mit nachprüfbarer Begründung.
 *  Feature-Distanz — Featurepunkte → Biegeachse → Abstand zur Biegezone
 *      (Achsabstand minus Außenradius).
 *  Freisparregel — STRENG: ohne Feature-Modell oder ohne bestätigte
 *      Lage & Abmessungen kein PASS, nur REVIEW.
 *  Abwicklung — (Abwicklung, Abzug) aus r, s, θ, K; geschätzter K wird
 *      nicht verrechnet, sonst UNKNOWN — niemals geraten.
 *  Biegerichtung — GEOMETRIC_ROTATION_SIGN ist NIE UP/DOWN; UP/DOWN nur
 *      aus Zeichnung+Bezugsseite oder Bediener-Bestätigung.
 */
object BendEvidence {

    // — Markierungen der Evidenz ————————————————————————————————————
    const val UNKNOWN = "UNKNOWN"
    const val GEOMETRIC = "GEOMETRIC"
    const val NOT_MERGED = "NOT_MERGED"
    const val UNAVAILABLE = "UNAVAILABLE"

    // — Merge-Gründe ————————————————————————————————————————————————
    const val SAME_AXIS = "SAME_AXIS"
    const val COINCIDENT_AXIS = "COINCIDENT_AXIS"
    const val SAME_CYLINDRICAL_SURFACE = "SAME_CYLINDRICAL_SURFACE"
    const val SPLIT_STEP_FACE = "SPLIT_STEP_FACE"
    const val SAME_PHYSICAL_FOLD = "SAME_PHYSICAL_FOLD"
    const val TOLERANCE_MERGE = "TOLERANCE_MERGE"
    const val MIRRORED_INNER_OUTER = "MIRRORED_INNER_OUTER_SURFACE"
    const val UNKNOWN_MERGE = "UNKNOWN_MERGE_REASON"

    // — Herkunft/Status der Abwicklungszahlen ——————————————————————
    const val STATUS_MEASURED = "MEASURED"
    const val STATUS_CADCORE = "CADCORE_PROVIDED"
    const val STATUS_DERIVED_CONFIRMED = "DERIVED_FROM_CONFIRMED_PARAMETERS"
    const val STATUS_DERIVED_ESTIMATED = "DERIVED_FROM_ESTIMATED_K"

    const val FRAME_MODEL = "MODEL"

    // Beschreibung des Koordinatenrahmens, in dem das geometrische
    // Drehvorzeichen einer Biegung gilt.
    const val LOCAL_FRAME =
        "GEOMETRIC_ROTATION_SIGN = sign(Achse · (Flanschrichtung A × " +
            "Flanschrichtung B)) im STEP-Modellrahmen von Achse und Ursprung. " +
            "Das ist keine Fertigungsrichtung UP/DOWN."

    /** Roher Eingabe-Biegewert (ein Flächenpaar). */
    data class RawCandidate(
        val rawId: String,
        val faceIds: List<String> = emptyList(),
        val edgeIds: List<String> = emptyList(),
        val angleDeg: Double,
        val radiusMm: Double,
        val lengthMm: Double,
        val origin: Vec,          // Punkt auf der Biegeachse, Modellachsen mm
        val axis: Vec,            // Richtung der Biegeachse
        val adjacentFaces: List<String> = emptyList(),
        val cylindricalSurfaceId: String = "", // gleiche zylindrische Fläche?
        val foldRegionId: String = "",         // gleiche Abkantregion?
        val splitSurface: Boolean = false,     // Stufenfläche, die Flansche trennt?
        val innerOuterMirror: Boolean = false, // innen/außen derselben Kante?
    )

    /** Geometrie-Vektor (offline, ohne Android-Abhängigkeiten). */
    data class Vec(val x: Double, val y: Double, val z: Double) {
        operator fun plus(o: Vec) = Vec(x + o.x, y + o.y, z + o.z)
        operator fun minus(o: Vec) = Vec(x - o.x, y - o.y, z - o.z)
        operator fun times(s: Double) = Vec(x * s, y * s, z * s)
        infix fun dot(o: Vec) = x * o.x + y * o.y + z * o.z
        fun length() = sqrt(dot(this))
        fun unit(): Vec = if (length() > 1e-12) times(1.0 / length()) else Vec(0.0, 0.0, 0.0)
    }

    /** Logische Biegung nach der Deduplizierung. */
    data class LogicalGroup(
        val logicalBendId: String,
        val sourceRawBendIds: List<String>,   // NIE leer — jede Quelle nennbar
        val sourceFaceIds: List<String>,
        val sourceEdgeIds: List<String>,
        val deduplicationReason: String,
        val deduplicationConfidence: String,
        val geometryEvidence: String,
    )

    /** Eine Biegeachse für die Feature-Distanz (ein Eintrag je logischer Biegung). */
    data class AxisBend(
        val id: String,                // logicalBendId oder "B1"-Aliase
        val origin: Vec,               // Achspunkt, Modellachsen mm
        val direction: Vec,            // Achsrichtung
        val lengthMm: Double,          // Länge des Biegebereichs
        val outerRadiusMm: Double,     // Außenradius oder NaN
        val radiusStatus: String,      // MEASURED_RADIUS / EXPLICIT_ZERO_RADIUS / sonst unbekannt
    )

    /** Ergebnis Feature → Biegeachse → Biegezone. */
    data class FeatureDistance(
        val featureId: String,
        val hostFace: String,
        val hostFlange: String,
        val nearestBendId: String,          // logicalBendId der nächsten Biegung
        val distanceToBendAxis: Double,     // mm — Kante-zu-Achse für Kreis/Slot, sonst Punkt-zu-Achse
        val distanceToBendZone: Double,     // mm — Achsabstand minus Außenradius (NaN = unbekannt)
        val distanceMethod: String,         // HOLE_EDGE_TO_AXIS | SLOT_EDGE_TO_AXIS | CUTOUT_CORNER_TO_AXIS | NOTCH_CORNER_TO_AXIS | AXIS_SEGMENT | UNKNOWN
        val distanceStatus: String,         // GEOMETRIC | UNKNOWN
        val zoneStatus: String,             // GEOMETRIC | UNKNOWN
    )

    // ═════════════════ Deduplizierung ═════════════════════════════════

    /**
     * Vereinigt Roh-Biegepaare zu logischen Biegungen. Tritt NUR bei
     * nachprüfbarem Grund ein. Winkel/Radius allein genügen NIE.
     *
     * Vereinigungsgründe (erste zutreffende siegt), jeweils bei koinzidenter Achse:
     *  1. gleiche zylindrische Fläche
     *  2. gleiche Abkantregion mit Stufen-Teilfläche
     *  3. gleiche Abkantregion
     *  4. innerer/äußerer Mittellinien-Mirror
     *  5. geteilte Flächenbindung ODER überlappende Länge
     * sowie parallele Achse innerhalb doppelter Toleranz MIT geteilter
     * Flächenbindung UND überlappender Länge.
     * Gleicher Winkel/Radius/Länge ohne gemeinsamen Nachweis → NOT_MERGED.
     */
    fun deduplicate(candidates: List<RawCandidate>, toleranceMm: Double = 0.5): List<LogicalGroup> {
        // Sorting by rawId makes the seed always the smallest remaining ID, so the grouping is the
        // same for any input order.
        val pool = candidates.sortedBy { it.rawId }.toMutableList()
        val groups = mutableListOf<LogicalGroup>()
        while (pool.isNotEmpty()) {
            val seed = pool.removeAt(0)
            val members = mutableListOf(seed)
            var reason = ""
            var confidence = NOT_MERGED
            var i = 0
            while (i < pool.size) {
                val other = pool[i]
                // Each remaining candidate is compared with the seed only, never with members
                // already pulled in. Two candidates that each match a third but not the seed stay
                // in separate groups.
                val match = relation(seed, other, toleranceMm)
                if (match != null) {
                    members.add(pool.removeAt(i))
                    // The group keeps the reason and confidence of the weakest match. A later,
                    // stronger match does not overwrite a weaker one.
                    if (reason.isEmpty() || (match.second == "MEDIUM" && confidence == "HIGH")) {
                        reason = match.first
                        confidence = match.second
                    }
                } else i++
            }
            groups.add(groupOf(members, reason, confidence))
        }
        // Groups are ordered by the string order of their IDs, not numerically.
        return groups.sortedWith(compareBy({ it.logicalBendId }))
    }

    /** Paarweise Beziehung: (Grund, Vertrauen) oder null = keine Vereinigung. */
    private fun relation(
        a: RawCandidate, b: RawCandidate, tol: Double,
    ): Pair<String, String>? {
        val au = a.axis.unit()
        val bu = b.axis.unit()
        // ohne brauchbare Achsrichtung keine Vereinigung
        if (au.length() < 0.5 || bu.length() < 0.5) return null
        // Bei parallelen Achsen: senkrechter Abstand des zweiten Ursprungs
        // zur ersten Achse, sonst unendlich.
        val axisGap = if (abs(au dot bu) > 0.985) {
            val d = b.origin - a.origin
            val along = d dot au
            (d - au * along).length()
        } else Double.POSITIVE_INFINITY
        val axisEqual = abs(au dot bu) > 0.985 && axisGap <= tol
        val sharedCylSurface = a.cylindricalSurfaceId.isNotBlank() &&
            a.cylindricalSurfaceId == b.cylindricalSurfaceId
        val sharedFold = a.foldRegionId.isNotBlank() && a.foldRegionId == b.foldRegionId
        val sharedFace = a.adjacentFaces.intersect(b.adjacentFaces.toSet()).isNotEmpty()
        // Compares the distance between origins along a's axis with the half-sum of both lengths
        // plus tolerance. For example, lengths 100 and 60 with tol 0.5 overlap while that distance
        // is at most 80.5 mm. This is evaluated even for non-parallel axes but is only used
        // together with a parallel check.
        val lengthOverlap = let {
            val d = b.origin - a.origin
            val along = abs(d dot au)
            along <= (a.lengthMm + b.lengthMm) / 2.0 + tol
        }
        return when {
            // gleiche zylindrische Fläche
            sharedCylSurface && axisEqual -> SAME_CYLINDRICAL_SURFACE to "HIGH"
            // Stufenfläche trennt die Flansche der Abkantregion
            sharedFold && axisEqual && (a.splitSurface || b.splitSurface) ->
                SPLIT_STEP_FACE to "HIGH"
            // zwei koinzidente Paare einer Abkantregion = ein und dieselbe
            // physische Abkantung
            sharedFold && axisEqual -> SAME_PHYSICAL_FOLD to "HIGH"
            // innerer/äußerer Mittellinien-Mirror
            axisEqual && (a.innerOuterMirror || b.innerOuterMirror) ->
                MIRRORED_INNER_OUTER to "HIGH"
            // koinzidente Achse + geteilte Flächenbindung oder überlappende Länge
            axisEqual && (sharedFace || lengthOverlap) -> COINCIDENT_AXIS to "HIGH"
            // toleranzbasiert: parallele Achse innerhalb doppelter Toleranz
            // mit Längenüberlappung UND geteilter Flächenbindung
            abs(au dot bu) > 0.985 && axisGap <= tol * 2.0 &&
                lengthOverlap && sharedFace -> TOLERANCE_MERGE to "MEDIUM"
            else -> null // Winkel/Radius/Länge gleich reicht NICHT
        }
    }

    private fun groupOf(
        members: List<RawCandidate>, reason: String, confidence: String,
    ): LogicalGroup {
        val ids = members.map { it.rawId }.distinct().sorted()
        val faces = members.flatMap { it.faceIds }.distinct().sorted()
        val edges = members.flatMap { it.edgeIds }.distinct().sorted()
        // A single member carries no reason. The group's reason and confidence are replaced by
        // blank and NOT_MERGED.
        val evidence = if (members.size == 1)
            "Einzelner Raw-Bend ${ids.first()}. Keine Vereinigung."
        else
            "Vereinigt ${ids.joinToString(", ")} weil $reason. " +
                "Achsabstand innerhalb der Toleranz, nicht nur wegen Winkel " +
                "oder Radius."
        return LogicalGroup(
            logicalBendId = "LB-" + ids.joinToString("+"),
            sourceRawBendIds = ids,
            sourceFaceIds = faces,
            sourceEdgeIds = edges,
            deduplicationReason = if (members.size == 1) "" else reason,
            deduplicationConfidence = if (members.size == 1) NOT_MERGED else confidence,
            geometryEvidence = evidence,
        )
    }

    // ═════════════════ Feature-Distanz ════════════════════════════════

    /**
     * Feature → Biegeachse → Biegezone. Nutzt den Abstand Punkt-zu-Achse
     * der nächsten Featurepunkte; bei Bohrungen und Langlöchern wird die
     * halbe Breite abgezogen. Der Zonenabstand ist nur bei gemessenem
     * oder explizit null gesetztem Radius bekannt, sonst NaN.
     */
    fun distance(feature: ModelFeature, points: List<Vec>, bends: List<AxisBend>): FeatureDistance {
        // Only the origin's x is checked for finiteness. A bend with a short or zero direction is
        // dropped.
        val usable = bends.filter { it.direction.unit().length() > 0.5 && it.origin.x.isFinite() }
        if (feature.frame != FRAME_MODEL || points.isEmpty() || usable.isEmpty()) {
            return unknownDistance(feature)
        }
        var bestBend: AxisBend? = null
        var bestGap = Double.POSITIVE_INFINITY
        for (bend in usable) {
            // die nächste Kante/Ecke der Featurepunktmenge bestimmt den Achsabstand
            val gap = points.minOf { pointToAxis(it, bend) }
            val comparable = edgeGap(feature, gap)
            // A non-finite gap here comes from an unknown hole or slot width, which fails for
            // every bend alike. The whole feature becomes UNKNOWN instead of the bend being
            // skipped.
            if (!comparable.isFinite()) return unknownDistance(feature)
            // deterministischer Tie-Break: kleinstes Achsgap, bei Gleichheit
            // die logisch niedrigere Biegungs-ID
            if (bestBend == null || comparable < bestGap - 1e-9 ||
                (abs(comparable - bestGap) <= 1e-9 && bend.id < bestBend.id)
            ) {
                bestBend = bend
                bestGap = comparable
            }
        }
        val bend = bestBend ?: return unknownDistance(feature)
        val zoneKnown = (bend.radiusStatus == "MEASURED_RADIUS" &&
            bend.outerRadiusMm.isFinite() && bend.outerRadiusMm >= 0.0) ||
            bend.radiusStatus == "EXPLICIT_ZERO_RADIUS"
        // Zone = axis gap minus outer radius. For example, gap 8 mm with outer radius 3 mm gives 5
        // mm. EXPLICIT_ZERO_RADIUS uses the gap directly, whatever outerRadiusMm holds.
        val zone = when (bend.radiusStatus) {
            "MEASURED_RADIUS" -> if (bend.outerRadiusMm.isFinite() && bend.outerRadiusMm >= 0.0)
                bestGap - bend.outerRadiusMm else Double.NaN
            "EXPLICIT_ZERO_RADIUS" -> bestGap
            else -> Double.NaN
        }
        return FeatureDistance(
            featureId = feature.featureId,
            hostFace = feature.hostFace.ifBlank { UNKNOWN },
            hostFlange = feature.hostFlange.ifBlank { UNKNOWN },
            nearestBendId = bend.id,
            distanceToBendAxis = bestGap,
            distanceToBendZone = zone,
            distanceMethod = methodFor(feature.kind),
            distanceStatus = GEOMETRIC,
            zoneStatus = if (zoneKnown && zone.isFinite()) GEOMETRIC else UNKNOWN,
        )
    }

    /** Löcher/Slots/Ausschnitte → dreidimensionale Punktsätze (mm) in der Modellachse. */
    fun samplePoints(feature: ModelFeature, bends: List<AxisBend> = emptyList()): List<Vec> {
        val center = Vec(feature.x, feature.y, feature.z)
        if (!center.x.isFinite() || !center.y.isFinite() || !center.z.isFinite()) return emptyList()
        // Round holes, and the excluded kinds, are reduced to their centre point. Their width is
        // applied later in edgeGap.
        if (feature.kind == "ROUND_HOLE" || feature.kind in THROUGH_GEOM_EXCLUDED) return listOf(center)
        val dir = Vec(feature.ox, feature.oy, feature.oz).unit()
        val len = feature.lengthMm
        // Slots and cutouts need a finite orientation and a positive length. Otherwise no points
        // are returned, which leads to an UNKNOWN distance.
        if (dir.length() < 0.5 || !len.isFinite() || len <= 0.0) return emptyList()
        val half = len / 2.0
        val a = center + dir * half
        val b = center - dir * half
        if (feature.kind == "SLOT") return listOf(a, b) // Mittelachse — die Halbbreite zieht edgeGap ab
        // Ausschnitt/Notch: Achsendenpunkte + Querversätze um die halbe Breite
        val width = feature.diameterOrWidth
        if (!width.isFinite() || width <= 0.0) return emptyList()
        val side = perpendicular(dir, center, bends.minByOrNull { pointToAxis(center, it) })
        val hw = width / 2.0
        // The four corners of the cutout rectangle. Each end of the centre line is offset by ±half
        // the width across it.
        return listOf(a + side * hw, a - side * hw, b + side * hw, b - side * hw)
    }

    /** Distanzen aller Modellfeatures (Senkungen werden NICHT als echte Durchbrüche gemessen). */
    fun distances(features: List<ModelFeature>, bends: List<DetectedBend>): List<FeatureDistance> {
        val axes = bends.mapNotNull { db -> db.toAxis() }
        return features
            .filter { it.kind !in THROUGH_GEOM_EXCLUDED }
            .map { distance(it, samplePoints(it, axes), axes) }
    }

    /** Featurearten, die keinen Durchbruch bilden und nicht als solcher gemessen werden. */
    private val THROUGH_GEOM_EXCLUDED =
        setOf("COUNTERSINK", "LASER_ENGRAVING", "STEPPED_HOLE", "COUNTERBORE")

    // ═════════════════ Freisparregel (streng) ═════════════════════════

    /**
     * PASS, wenn Feature-Modell UND Biegemodell vorhanden, Feature-Geometrie
     * bestätigt, Abstand/Zone berechnet und der Zonenabstand über dem
     * Richtwert liegt. Ohne bestätigte Feature-Geometrie kein PASS, nur REVIEW.
     */
    data class Clearance(val level: CheckLevel, val detail: String)

    fun clearance(draft: QuoteDraft, thickness: Double): Clearance? {
        // Only bends with a finite origin and a usable direction count. Without any, the check
        // returns null instead of a level.
        val bends = BendRecords.stored(draft).filter { it.toAxis() != null }
        if (bends.isEmpty()) return null // keine Biegungen → Prüfung nicht anwendbar
        val holesMarked = CountersinkMarks.markedHoleIds(draft)
        val features = draft.modelFeatures.filter {
            it.kind !in THROUGH_GEOM_EXCLUDED && it.featureId !in holesMarked
        }
        val featuresExpected = draft.holeCount > 0 ||
            draft.holeSpecifications.isNotBlank() ||
            draft.slotSpecifications.isNotBlank() ||
            draft.cutoutSpecifications.isNotBlank() ||
            draft.notchSpecifications.isNotBlank()
        // Nur markierte Senkungen, kein echter Durchbruch → bewusste Ausnahme,
        // kein Freisparnachweis nötig
        if (features.isEmpty() && holesMarked.isNotEmpty() &&
            draft.slotSpecifications.isBlank() && draft.cutoutSpecifications.isBlank() &&
            draft.notchSpecifications.isBlank() &&
            draft.modelFeatures.none { it.kind == "ROUND_HOLE" && it.featureId !in holesMarked }
        ) return Clearance(CheckLevel.PASS, "Nur markierte Senkungen — sie werden nach dem Kanten gebohrt")
        // Ohne Feature-Modell: PASS nur ohne angegebene Features — sonst nie PASS.
        if (features.isEmpty() && !featuresExpected) {
            return Clearance(CheckLevel.PASS, "Keine Bohrungen, Langlöcher oder Ausschnitte angegeben")
        }
        if (features.isEmpty()) return Clearance(CheckLevel.REVIEW, "Featurelage nicht im Modellrahmen der Biegeachse — kein PASS")
        val items = distances(features, bends)
        if (items.isEmpty()) {
            return Clearance(CheckLevel.REVIEW, "Nur Senkungen oder Stufen, kein zusätzlicher Durchbruch")
        }
        // A distance counts as known only when both axis distance and zone are GEOMETRIC.
        fun known(d: FeatureDistance) = d.distanceStatus == GEOMETRIC && d.zoneStatus == GEOMETRIC
        val unknown = items.filterNot(::known)
        // One unknown distance or zone is enough to block PASS for the whole part. The message
        // reports the first unknown feature.
        if (unknown.isNotEmpty() || items.any { !it.distanceToBendAxis.isFinite() }) {
            val sample = unknown.firstOrNull() ?: items.first()
            return Clearance(
                CheckLevel.REVIEW,
                "Abstand ${shortId(sample.featureId)} zu ${shortId(sample.nearestBendId).ifBlank { "Biegung" }}: " +
                    "${axisText(sample.distanceToBendAxis)}, Bend-Zone ${zoneText(sample)} — kein PASS",
            )
        }
        // Zusätzliche Pass-Bedingung: bestätigte Feature-Geometrie.
        val geometryConfirmed = features.all { it.geometryConfirmed }
        // Geometry confirmation is checked only after every distance is known. Any unconfirmed
        // feature, or a non-positive thickness, ends in REVIEW.
        if (!geometryConfirmed || thickness <= 0.0) {
            return Clearance(CheckLevel.REVIEW, "Feature- oder Biegegeometrie nicht ausreichend bestätigt — kein PASS")
        }
        // Richtwert: 2,5× Dicke plus 2 mm; darunter FAIL, bei Akzeptanz durch den Betrieb REVIEW.
        val limit = thickness * 2.5 + 2.0
        // Every zone is finite at this point, because all items passed the known() check.
        val closest = items.minBy { it.distanceToBendZone }
        val accepted = "cut_clearance" in draft.confirmedEvidenceKeys
        // Erklärung aus dem betroffenen Feature + der gewählten Biegung +
        // dem Richtwert bauen.
        val feature = features.firstOrNull { it.featureId == closest.featureId }
        val kindWord = when (feature?.kind) { "SLOT" -> "Langloch"; "HOLE", "ROUND_HOLE" -> "Bohrung"; else -> "Ausschnitt" }
        // Matches the stored bend using the same ID fallback as toAxis, "B" + number, so the
        // message can use the bend number.
        val bendName = BendRecords.stored(draft).firstOrNull {
            (it.logicalBendId.ifBlank { "B" + it.number }) == closest.nearestBendId
        }?.let { "B" + it.number } ?: shortId(closest.nearestBendId)
        val detail = "$kindWord ${shortId(closest.featureId)} liegt nur " +
            "${fmt(closest.distanceToBendZone)} mm neben der Biegezone von $bendName " +
            "(Achse ${fmt(closest.distanceToBendAxis)} mm) · Richtwert ≥ ${fmt(limit)} mm" +
            (if (accepted) " · vom Betrieb akzeptiert" else "")
        // Operator acceptance can turn a FAIL into REVIEW, but never into PASS.
        val level = when {
            closest.distanceToBendZone >= limit -> CheckLevel.PASS
            // explizit akzeptiert → dokumentierter Review-Treffer, kein FAIL
            accepted -> CheckLevel.REVIEW
            else -> CheckLevel.FAIL
        }
        return Clearance(level, detail)
    }

    // ═════════════════ Abwicklung ═════════════════════════════════════

    /**
     * (Abwicklung, Abzug) in mm bei Innenradius r, Dicke s, Winkel θ und
     * k-Faktor K — Näherung aus dem Neutralfaserradius R = r + K·s:
     *   Abwicklung BA = θ(rad)·R, Abzug BD = 2·(r+s)·tan(θ/2) − BA.
     * Liefert null für unbrauchbare Eingaben (r < 0, s ≤ 0, θ außerhalb 1..179,9°, K außerhalb 0..0,5).
     */
    fun develop(thickness: Double, radius: Double, angleDeg: Double, k: Double): Pair<Double, Double>? {
        if (!thickness.isFinite() || thickness <= 0.0) return null
        if (!radius.isFinite() || radius < 0.0) return null
        if (!angleDeg.isFinite() || angleDeg < 1.0 || angleDeg > 179.9) return null
        if (!k.isFinite() || k !in 0.0..0.5) return null
        val theta = Math.toRadians(angleDeg)
        // For example, s = 2, r = 2, θ = 90°, K = 0.33. Then R = 2.66 and BA = 1.5708·2.66 ≈ 4.18.
        // The setback is tan 45°·4 = 4, so BD = 8 − 4.18 ≈ 3.82.
        val neutralR = radius + k * thickness
        val allowance = theta * neutralR
        val setback = tan(theta / 2.0) * (radius + thickness)
        val deduction = 2.0 * setback - allowance
        return allowance to deduction
    }

    /** Status der Abwicklungszahlen nach Herkunft des K-Faktors. */
    fun developmentStatus(kSource: String, suppliedByCore: Boolean, derived: Boolean): String = when {
        // An estimated K never counts as confirmed. It is marked DERIVED_FROM_ESTIMATED_K, or
        // UNKNOWN if no number was supplied or derived.
        kSource.contains("ESTIMATE", ignoreCase = true) || kSource.equals("ESTIMATED", ignoreCase = true) ->
            if (suppliedByCore || derived) STATUS_DERIVED_ESTIMATED else UNKNOWN
        suppliedByCore && kConfirmed(kSource) -> STATUS_CADCORE
        derived && kConfirmed(kSource) -> STATUS_DERIVED_CONFIRMED
        else -> UNKNOWN
    }

    /** True, wenn irgendeine relevante Biegung noch eine Abwicklungszahl vermisst. */
    fun missingDevelopment(draft: QuoteDraft): Boolean = BendRecords.relevant(draft).any {
        // One UNKNOWN on either number of any relevant bend is enough.
        it.allowanceStatus == UNKNOWN || it.deductionStatus == UNKNOWN
    }

    /** Abwicklungszahlen je Biegung als Textzeilen (reine Anzeige). */
    fun flatPatternEvidence(draft: QuoteDraft): String {
        val bends = BendRecords.stored(draft)
        if (bends.isEmpty()) return ""
        return bends.joinToString("\n") { db ->
            "B${db.number} → BA ${numberStatus(db.bendAllowanceMm, db.allowanceStatus)} · " +
                "BD ${numberStatus(db.bendDeductionMm, db.deductionStatus)}"
        }
    }

    // ═════════════════ Biegerichtung / UP / DOWN ══════════════════════

    /**
     * Das Modellrahmen-Vorzeichen `sign(axis · (dirA x dirB))` ist NIEMALS
     * UP/DOWN — die Fertigungsrichtung hängt von Zeichnung + Bezugsseite ab.
     * UP/DOWN gilt NUR aus Zeichnung+Bezugsseite oder Bediener-Bestätigung.
     */
    fun manufacturingDirection(
        geometricSign: String,
        axisZ: Double,
        referenceSide: String,
        drawingInstruction: String,
        userDirection: String,
    ): Pair<String, String> {
        // Bestätigung durch den Bediener hat Vorrang.
        userDirection.trim().uppercase().let { u ->
            if (u == "UP" || u == "DOWN") return u to "USER_CONFIRMATION"
        }
        // Rein geometrisches Vorzeichen wird NIEMALS als Biegerichtung ausgegeben.
        val any = drawingInstruction.uppercase()
        val down = "NACH UNTEN" in any || Regex("""\bDOWN\b""").containsMatchIn(any)
        val up = "NACH OBEN" in any || Regex("""\bUP\b""").containsMatchIn(any)
        // When both words appear, DOWN wins. A drawing instruction without a reference side gives
        // UNKNOWN.
        return if ((up || down) && referenceSide.isNotBlank()) {
            (if (down) "DOWN" else "UP") to "DRAWING_AND_REFERENCE_SIDE"
        } else UNKNOWN to ""
    }

    // ═════════════════ Anwendung auf Bestand ══════════════════════════

    /**
     * Reichert einen gespeicherten Bestand ([DetectedBend]) mit der
     * Geometrie-Evidenz des logischen Ergebnisses an. Markierungen bleiben
     * sichtbar.
     */
    fun attach(
        bend: DetectedBend,
        coreId: Int,
        axis: List<Double>,
        origin: List<Double>,
        flangeA: Int,
        flangeB: Int,
        sourceRawBendIds: List<String>,
        dedupReason: String,
        allowance: Double,
        deduction: Double,
        kFactor: Double,
        kSource: String,
        directionSign: Int?,
        thickness: Double,
        collapsedWithoutPairs: Boolean,
    ): DetectedBend {
        val radiusGeom = bend.radiusStatus == "MEASURED_RADIUS" || bend.radiusStatus == "EXPLICIT_ZERO_RADIUS"
        // k aus geschätzter Herkunft wird NICHT zur Abwicklung gerechnet — niemals geraten.
        val kTrusted = !kSource.contains("ESTIMATE", ignoreCase = true)
        val kEff = if (kTrusted) kFactor else Double.NaN
        val allowEff = if (kTrusted) allowance else Double.NaN
        val deductEff = if (kTrusted) deduction else Double.NaN
        // Abwicklung: Quellzahl des Kerns trägt; fehlen die Zahlen, werden sie
        // aus (r, s, θ, K) gerechnet — sonst UNKNOWN (niemals geraten).
        val derived = if (radiusGeom)
            develop(thickness, bend.innerRadiusMm, bend.bendRotationAngleDeg, kEff)
        else null
        // The core's number wins when it is finite and the radius is geometric. Otherwise the
        // value derived from (r, s, θ, K) is used. Without a geometric radius both stay NaN.
        val allowVal = if (allowEff.isFinite() && radiusGeom) allowEff else derived?.first ?: Double.NaN
        val deductVal = if (deductEff.isFinite() && radiusGeom) deductEff else derived?.second ?: Double.NaN
        // Der Status folgt dem Endwert: aus dem Kern übernommen oder selbst abgeleitet.
        val allowFromCore = allowEff.isFinite() && radiusGeom
        val deductFromCore = deductEff.isFinite() && radiusGeom
        val sign = when (directionSign) { 1 -> "POSITIVE"; -1 -> "NEGATIVE"; else -> UNKNOWN }
        // With empty reference side, drawing instruction and user direction, this call always
        // returns UNKNOWN with an empty confidence. The geometric sign is never turned into
        // UP/DOWN.
        val (mfgDir, mfgDirConf) = manufacturingDirection(
            geometricSign = sign,
            axisZ = axis.getOrNull(2) ?: Double.NaN,
            referenceSide = "",
            drawingInstruction = "",
            userDirection = "",
        )
        // A blank reason with several sources, or a collapse that named no raw pairs, is marked
        // UNKNOWN_MERGE instead of being left empty.
        val dedupe = dedupReason.ifBlank {
            when {
                collapsedWithoutPairs && sourceRawBendIds.isEmpty() -> UNKNOWN_MERGE
                sourceRawBendIds.size > 1 -> UNKNOWN_MERGE // mehrere Quellen ohne Begründung
                else -> ""
            }
        }
        // A single source with a non-blank reason ends up LOW.
        val dedupeConf = when {
            dedupe == UNKNOWN_MERGE -> UNAVAILABLE
            dedupe.isBlank() -> NOT_MERGED
            dedupe == TOLERANCE_MERGE -> "MEDIUM"
            sourceRawBendIds.size > 1 -> "HIGH"
            else -> "LOW"
        }
        // Lesbarer Nachweis: logische Biegung, Quellen, Flansche, Merge-Grund.
        val evidence = buildString {
            // For example: "logical LB3 ← R1,R2 · Flansche F0/F1 · SAME_AXIS (HIGH)". A negative
            // flange index means no flange and is left out.
            append("logical LB$coreId")
            if (sourceRawBendIds.isNotEmpty()) append(" ← ${sourceRawBendIds.joinToString(",")}")
            if (flangeA >= 0 && flangeB >= 0) append(" · Flansche F$flangeA/F$flangeB")
            if (dedupe.isNotBlank()) append(" · $dedupe ($dedupeConf)")
            if (sourceRawBendIds.isEmpty() && collapsedWithoutPairs)
                append(" · Raw-Paare wurden von der Analyse nicht benannt")
        }
        return bend.copy(
            logicalBendId = "LB$coreId",
            sourceRawBendIds = sourceRawBendIds,
            sourceFaceIds = emptyList(),
            sourceEdgeIds = emptyList(),
            deduplicationReason = dedupe,
            deduplicationConfidence = dedupeConf,
            provenanceEvidence = evidence,
            axisOriginX = origin.getOrNull(0) ?: Double.NaN,
            axisOriginY = origin.getOrNull(1) ?: Double.NaN,
            axisOriginZ = origin.getOrNull(2) ?: Double.NaN,
            axisDirX = axis.getOrNull(0) ?: Double.NaN,
            axisDirY = axis.getOrNull(1) ?: Double.NaN,
            axisDirZ = axis.getOrNull(2) ?: Double.NaN,
            flangeA = if (flangeA >= 0) "F$flangeA" else "",
            flangeB = if (flangeB >= 0) "F$flangeB" else "",
            bendAllowanceMm = allowVal,
            bendDeductionMm = deductVal,
            allowanceStatus = if (radiusGeom && allowVal.isFinite())
                developmentStatus(kSource, allowFromCore, derived != null && !allowFromCore) else UNKNOWN,
            deductionStatus = if (radiusGeom && deductVal.isFinite())
                developmentStatus(kSource, deductFromCore, derived != null && !deductFromCore) else UNKNOWN,
            bendKFactor = kEff,
            geometricRotationSign = sign,
            manufacturingBendDirection = mfgDir,
            manufacturingDirectionEvidence = mfgDirConf,
            localFrameNote = LOCAL_FRAME,
            coreBendId = coreId,
        )
    }

    // ═════════════════ Formatierung ═══════════════════════════════════

    // Kurzform einer ID: alles vor dem ersten '~', bei leerem Rest die ganze ID.
    internal fun shortId(id: String): String =
        id.substringBefore('~').ifBlank { id }

    /** Einheitliche Zahlendarstellung — ohne das Einheitslabel, das schreibt der Aufrufer dahinter. */
    private fun fmt(v: Double): String = "%.2f".format(v)

    // ── Privates: Vektorgeometrie & Feature-Helfer ──────────────────────

    private fun unknownDistance(feature: ModelFeature): FeatureDistance = FeatureDistance(
        featureId = feature.featureId,
        hostFace = feature.hostFace.ifBlank { UNKNOWN },
        hostFlange = feature.hostFlange.ifBlank { UNKNOWN },
        nearestBendId = "",
        distanceToBendAxis = Double.NaN,
        distanceToBendZone = Double.NaN,
        distanceMethod = UNKNOWN,
        distanceStatus = UNKNOWN,
        zoneStatus = UNKNOWN,
    )

    /**
     * Kantendistanz FAIL-SAFE: ohne bekannte Breite bzw. Durchmesser kann
     * die Materialkante von Bohrung oder Langloch NICHT beurteilt werden —
     * eine unbekannte Breite wird NICHT als 0 geschätzt.
     */
    private fun edgeGap(feature: ModelFeature, rawGap: Double): Double = when (feature.kind) {
        "ROUND_HOLE" -> if (feature.diameterOrWidth.isFinite() && feature.diameterOrWidth > 0.0)
            // A round hole is sampled as its centre only, so the edge lies half a diameter closer.
            // For example, centre 10 mm from the axis with Ø4 gives 8 mm.
            rawGap - feature.diameterOrWidth / 2.0 else Double.NaN
        "SLOT" -> if (feature.diameterOrWidth.isFinite() && feature.diameterOrWidth > 0.0)
            // A slot is sampled on its centre line, so half the width is taken off to reach the
            // slot edge.
            rawGap - feature.diameterOrWidth / 2.0 else Double.NaN
        else -> rawGap
    }

    /** Bezeichnung der Abstandsmethode je Featureart. */
    private fun methodFor(kind: String): String = when (kind) {
        "ROUND_HOLE" -> "HOLE_EDGE_TO_AXIS"
        "SLOT" -> "SLOT_EDGE_TO_AXIS"
        "CUTOUT" -> "CUTOUT_CORNER_TO_AXIS"
        "NOTCH" -> "NOTCH_CORNER_TO_AXIS"
        else -> "AXIS_SEGMENT"
    }

    private fun pointToAxis(point: Vec, bend: AxisBend): Double {
        val axis = bend.direction.unit()
        val rel = point - bend.origin
        val along = axis * (rel dot axis)
        return (point - (bend.origin + along)).length()
    }

    /**
     * Einheitsvektor orthogonal zur Achse in der Blechebene (für Querversätze von Ausschnitten).
     * Der Flansch enthält die Achse seiner nächsten Biegung: quer liegt deren Anteil quer zur
     * Achse, bei paralleler Achse der Weg von der Biegeachse zum Ausschnitt.
     */
    private fun perpendicular(axis: Vec, center: Vec, bend: AxisBend?): Vec {
        if (bend != null) {
            val bendAxis = bend.direction.unit()
            val rel = center - bend.origin
            val inPlane = if (abs(bendAxis dot axis) < 0.99) bendAxis - axis * (bendAxis dot axis)
            else rel - bendAxis * (rel dot bendAxis)
            if (inPlane.length() > 1e-9) return inPlane.unit()
        }
        // Without a bend the sheet is taken to lie across z.
        // The reference vector is chosen not to be nearly parallel to the axis, so the cross
        // product never collapses toward zero.
        val ref = if (abs(axis.z) < 0.9) Vec(0.0, 0.0, 1.0) else Vec(1.0, 0.0, 0.0)
        // Kreuzprodukt axis × ref
        val cross = Vec(
            axis.y * ref.z - axis.z * ref.y,
            axis.z * ref.x - axis.x * ref.z,
            axis.x * ref.y - axis.y * ref.x,
        )
        return cross.unit()
    }

    private fun DetectedBend.toAxis(): AxisBend? {
        val o = Vec(axisOriginX, axisOriginY, axisOriginZ)
        val d = Vec(axisDirX, axisDirY, axisDirZ)
        if (!o.x.isFinite() || d.unit().length() < 0.5) return null
        return AxisBend(
            id = logicalBendId.ifBlank { "B$number" },
            origin = o,
            direction = d,
            lengthMm = lengthMm,
            outerRadiusMm = outerRadiusMm,
            radiusStatus = radiusStatus,
        )
    }

    private fun kConfirmed(kSource: String): Boolean =
        kSource.equals("USER_CONFIRMED", ignoreCase = true) ||
            kSource.equals("MEASURED", ignoreCase = true) ||
            kSource.equals("CADCORE_CONFIRMED", ignoreCase = true)

    private fun axisText(v: Double): String =
        if (v.isFinite()) "${fmt(v)} mm zur Achse" else "Achsabstand UNKNOWN"

    private fun zoneText(d: FeatureDistance): String =
        if (d.zoneStatus == GEOMETRIC && d.distanceToBendZone.isFinite())
            "${fmt(d.distanceToBendZone)} mm" else UNKNOWN

    private fun numberStatus(value: Double, status: String): String {
        val source = status.ifBlank { UNKNOWN }
        // A number is shown only when it is finite and its status is known. Otherwise the whole
        // entry reads UNKNOWN.
        return if (value.isFinite() && source != UNKNOWN) "${fmt(value)} mm ($source)" else UNKNOWN
    }
}
