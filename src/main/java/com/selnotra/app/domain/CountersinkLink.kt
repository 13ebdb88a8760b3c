/*
 * Pairs cone surfaces with a round host hole and a larger coaxial mouth hole, rewrites the matched
 * mouth as a COUNTERSINK with its measured angle and depth, and reports whether release must be
 * blocked. apply first filters cones, hole-wall cylinders (bend pairs removed) and circle edges.
 * For each cone it then needs exactly one coaxial cylinder radius, exactly one matching host hole
 * and exactly one mouth. Any cone that fails is collected, and afterwards the nearby unassigned
 * holes are marked UNKNOWN. releaseBlocker and pierceUncertain read the resulting kinds and
 * statuses, while CountersinkProduction supplies the candidates and the confirmation checks.
 */
package com.selnotra.app.domain

import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * Links cone surfaces to their host hole and countersink mouth.
 *
 * A matched mouth becomes a hole-associated COUNTERSINK; cones that cannot be matched exactly
 * leave the nearby holes marked UNKNOWN.
 */
object CountersinkLink {
   const val MEASURED = "MEASURED"
   const val GEOMETRIC = "GEOMETRIC"
   const val UNKNOWN = "UNKNOWN"
   /**
    * Features are matched against the string value "ROUND_HOLE", not against the constant's name.
    */
   const val THROUGH_CUT = "ROUND_HOLE"
   const val LASER_ENGRAVING = "LASER_ENGRAVING"
   const val COUNTERSINK = "COUNTERSINK"

   /**
    * x, y, z is a point on the axis and ox, oy, oz its direction, which unit() normalises.
    * semiAngleDeg defaults to NaN, so apply drops a cone that has no angle.
    */
   data class Surface(
         val kind: String,
         val x: Double,
         val y: Double,
         val z: Double,
         val ox: Double,
         val oy: Double,
         val oz: Double,
         val radiusMm: Double,
         val semiAngleDeg: Double = Double.NaN,
         val sourceId: String = "",
         val solidId: String = "",
   )

   /**
    * angleDeg, majorDiameterMm and coneParameterDiameterMm are NaN unless all selected mouths
    * agree to 0.01 mm (see single). applied is false only when unchanged built the result.
    */
   data class Outcome(
         val features: List<ModelFeature>,
         val holeCount: Int,
         val countersinkCount: Int,
         val engravingCount: Int,
         val holeSpecifications: String,
         val note: String,
         val angleDeg: Double,
         val majorDiameterMm: Double,
         val coneParameterDiameterMm: Double,
         val applied: Boolean,
         val replaceHoleSpec: Boolean,
   )

   fun pierceUncertain(features: List<ModelFeature>): Boolean =
         features.any {
            /**
             * Association is compared case-insensitively here, but apply writes and tests it with
             * exact equality. An empty list yields false.
             */
            it.kind == UNKNOWN || it.associationStatus.equals(UNKNOWN, true) ||
                  (
                        (it.kind == COUNTERSINK || it.kind == LASER_ENGRAVING) &&
                              it.parentHoleId.isBlank()
                        )
         }

   /**
    * Returns the reason a release is blocked, or null if nothing blocks it.
    */
   fun releaseBlocker(
         features: List<ModelFeature>,
         confirmations: List<CountersinkProductionConfirmation> = emptyList(),
   ): String? {
      // Checks run in a fixed order and only the first hit's message is returned, so an UNKNOWN
      // association hides every later reason.
      if (pierceUncertain(features)) {
         return "Senkungs-/Bohrungszuordnung UNKNOWN — keine automatische Freigabe."
      }
      val candidates = CountersinkProduction.candidates(features)
      // Any COUNTERSINK or LASER_ENGRAVING whose id is not among CountersinkProduction's
      // candidates blocks release.
      val explicitlyLinked = candidates.map { it.featureId }.toSet()
      if (features.any {
               it.kind == LASER_ENGRAVING && it.featureId !in explicitlyLinked
            }
      ) {
         return "Eigenständige Gravur/Markierung hat keine bestätigte Bearbeitungsart und Zeit — " +
               "Freigabe gesperrt."
      }
      if (features.any {
               it.kind == COUNTERSINK && it.featureId !in explicitlyLinked
            }
      ) {
         return "Senkungsgeometrie ist nicht vollständig zugeordnet — Freigabe gesperrt."
      }
      val unconfirmed = candidates.filterNot { CountersinkProduction.isConfirmed(it, confirmations) }
      if (unconfirmed.isNotEmpty()) {
         // Only the first unconfirmed candidate is named, even when several are missing.
         return "Senkung ${unconfirmed.first().featureId}: Mitarbeiterbestätigung, Seite und " +
               "belegte Bearbeitungszeit fehlen oder passen nicht zur Geometrie."
      }
      return null
   }

   /**
    * True if any laser engraving is not confirmed by the given confirmations.
    */
   fun engravingUncertain(
         features: List<ModelFeature>,
         confirmations: List<CountersinkProductionConfirmation> = emptyList(),
   ): Boolean =
         features.any {
            it.kind == LASER_ENGRAVING && !CountersinkProduction.isConfirmed(it, confirmations)
         }

   /** Applies robust auto-pairing. Anything not proven is retained and marked UNKNOWN. */
   fun apply(
         features: List<ModelFeature>,
         surfaces: List<Surface>,
         thicknessMm: Double,
   ): Outcome {
      val cones = surfaces.filter {
         it.kind == "CONE" && it.radiusMm > 0.0 && it.semiAngleDeg.isFinite()
      }
      if (cones.isEmpty() || features.isEmpty()) return unchanged(features)
      // A thickness that is not finite or lies outside 0.4..80 mm becomes null. Every cone then
      // fails in the loop, so nearby holes end up UNKNOWN instead of the method returning early.
      val thickness = thicknessMm.takeIf {
         it.isFinite() && it in 0.4..80.0
      }
      // A null thickness passes 0.0, for which bendRadii returns an empty list.
      val bendRadii = bendRadii(surfaces, thickness ?: 0.0)
      // A cylinder within 0.25 mm of a detected bend radius is treated as a bend and never as a
      // hole wall.
      val cylinders = surfaces.filter {
         it.kind == "CYLINDER" && it.radiusMm > 0.0 &&
               bendRadii.none { bend -> abs(bend - it.radiusMm) <= 0.25 }
      }
      val circles = surfaces.filter { it.kind == "CIRCLE" && it.radiusMm > 0.0 }
      val out = features.toMutableList()
      // These are indexes into out that were already rewritten. Later cones skip them, so one
      // mouth cannot pair with two cones.
      val consumedMouths = mutableSetOf<Int>()
      val failedCones = mutableListOf<Surface>()
      for (cone in cones) {
         if (thickness == null) {
            failedCones += cone
            continue
         }
         // Coaxial cylinders are bucketed by radius in 0.05 mm steps, and singleOrNull demands
         // exactly one bucket. Walls of radius 2.0 and 3.0 on the same axis therefore fail the
         // cone.
         val hostCylinder = cylinders.filter { coaxial(cone, it) }
            .distinctBy { (it.radiusMm * 20.0).toInt() }
            .singleOrNull()
         if (hostCylinder == null) {
            failedCones += cone
            continue
         }
         // The host must be a ROUND_HOLE whose radius is within 0.30 mm of the cylinder's and
         // whose centre is within 0.5 mm of its axis. For example, a hole of diameter 4.5 matches
         // a cylinder of radius 2.25. Two matches are as fatal as none.
         val hostIndex = out.indices.filter { index ->
            val hole = out[index]
            hole.kind == THROUGH_CUT &&
                  abs(hole.diameterOrWidth / 2.0 - hostCylinder.radiusMm) <= 0.30 &&
                  perpendicular(hole, hostCylinder) <= 0.5
         }
         if (hostIndex.size != 1) {
            failedCones += cone
            continue
         }
         val host = out[hostIndex.first()]
         val mouthIndexes = mouthIndexes(
               out, consumedMouths, hostIndex.first(), host, cone, hostCylinder, cylinders,
               circles, thickness,
         )
         // An ambiguous mouth is not resolved: zero or several candidates both fail the cone.
         if (mouthIndexes.size != 1) {
            failedCones += cone
            continue
         }
         val mouthIndex = mouthIndexes.first()
         val mouth = out[mouthIndex]
         val op = operation(mouth, hostCylinder, cone)
         consumedMouths += mouthIndex
         // The major diameter is the mouth's own diameter, the cone parameter is twice the surface
         // radius at its reference point, and the included angle is twice the semi-angle.
         out[mouthIndex] = mouth.copy(
               kind = op.first,
               parentHoleId = host.featureId,
               majorDiameterMm = mouth.diameterOrWidth,
               coneParameterDiameterMm = cone.radiusMm * 2.0,
               angleDeg = cone.semiAngleDeg * 2.0,
               angleStatus = if (op.first == UNKNOWN) "" else MEASURED,
               associationStatus = if (op.first == UNKNOWN) UNKNOWN else GEOMETRIC,
               depthMm = op.second,
         )
         // The host is set to GEOMETRIC only for a real countersink, and markUnknown later skips
         // GEOMETRIC holes.
         if (op.first != UNKNOWN) {
            out[hostIndex.first()] = out[hostIndex.first()].copy(
                  associationStatus = GEOMETRIC,
            )
         }
      }
      val hadUnresolvedCone = failedCones.isNotEmpty()
      // Marking runs only after all cones are processed, so mouths and hosts claimed by successful
      // cones stay protected.
      failedCones.forEach { cone ->
         markUnknown(out, cone, consumedMouths)
      }
      // This is true for any consumed mouth, including one whose operation returned UNKNOWN.
      val replace = consumedMouths.isNotEmpty()
      // Mouths rewritten to another kind no longer count as holes.
      val holes = out.filter { it.kind == THROUGH_CUT }
      val cutConfirmed = out.filter {
         it.kind == COUNTERSINK &&
               it.associationStatus == GEOMETRIC &&
               it.parentHoleId.isNotBlank()
      }
      // apply never creates LASER_ENGRAVING, so these come only from input features that carry a
      // parent id.
      val engraving = out.filter {
         it.kind == LASER_ENGRAVING && it.parentHoleId.isNotBlank()
      }
      val pending = out.any { it.kind == UNKNOWN || it.associationStatus == UNKNOWN }
      val spec = holeSpec(holes)
      // The summary values come from cut countersinks when there are any, otherwise from
      // engravings.
      val selectedCutMouths = cutConfirmed.ifEmpty { engraving }
      val note = when {
         cutConfirmed.isNotEmpty() -> note("Versenkung", out, cutConfirmed)
         engraving.isNotEmpty() -> note("Gravur/Markierung · nicht schneidend", out, engraving)
         hadUnresolvedCone || pending -> "Kontur · Zuordnung UNKNOWN"
         else -> ""
      }
      return Outcome(
            features = out,
            holeCount = holes.size,
            countersinkCount = cutConfirmed.size,
            engravingCount = engraving.size,
            holeSpecifications = spec,
            note = note,
            angleDeg = single(selectedCutMouths.map { it.angleDeg }),
            majorDiameterMm = single(selectedCutMouths.map { it.majorDiameterMm }),
            coneParameterDiameterMm = single(selectedCutMouths.map { it.coneParameterDiameterMm }),
            applied = true,
            replaceHoleSpec = replace,
      )
   }

   private fun unchanged(features: List<ModelFeature>) =
         Outcome(
               features = features,
               holeCount = features.count { it.kind == THROUGH_CUT },
               countersinkCount = features.count { it.kind == COUNTERSINK },
               engravingCount = features.count { it.kind == LASER_ENGRAVING },
               holeSpecifications = "",
               note = "",
               angleDeg = Double.NaN,
               majorDiameterMm = Double.NaN,
               coneParameterDiameterMm = Double.NaN,
               applied = false,
               replaceHoleSpec = false,
         )

   private fun mouthIndexes(
         features: List<ModelFeature>,
         consumed: Set<Int>,
         hostIndex: Int,
         host: ModelFeature,
         cone: Surface,
         hostCylinder: Surface,
         cylinders: List<Surface>,
         circles: List<Surface>,
         thickness: Double,
   ): List<Int> {
      // Circle edges on the cone that are more than 0.2 mm wider than the host wall are bucketed
      // in 0.05 mm steps. Two or more distinct radii make the mouth ambiguous, so no candidates
      // are returned.
      val coneLarge = circles.filter {
         liesOnCone(it, cone) && it.radiusMm > hostCylinder.radiusMm + 0.2
      }.map { it.radiusMm }
            .distinctBy { (it * 20.0).toInt() }
      if (coneLarge.size > 1) return emptyList()
      return features.indices.filter { index ->
         if (index == hostIndex || index in consumed) return@filter false
         val hole = features[index]
         if (hole.kind != THROUGH_CUT) return@filter false
         val radius = hole.diameterOrWidth / 2.0
         if (radius <= hostCylinder.radiusMm + 0.2) return@filter false
         if (perpendicular(hole, hostCylinder) > 0.5) return@filter false
         // The mouth must lie within thickness + 0.5 mm of the host along the host axis; on a 3 mm
         // sheet that is 3.5 mm.
         if (axialSeparation(hole, host) > thickness + 0.5) return@filter false
         if (!pointOnCone(hole.x, hole.y, hole.z, radius, cone)) return@filter false
         // When a large circle exists, the hole radius must match it within 0.3 mm. Without one,
         // this check is skipped.
         if (coneLarge.any { abs(it - radius) <= 0.3 }.not() && coneLarge.isNotEmpty()) {
            return@filter false
         }
         // A large hole that is itself a cutting cylinder is not allowed to impersonate a mouth.
         cylinders.none { cylinder ->
            abs(cylinder.radiusMm - radius) <= 0.30 && perpendicular(hole, cylinder) <= 0.5
         }
      }
   }

   /**
    * Only the cone's position and axis are used here, not its radius. Every unconsumed,
    * non-GEOMETRIC ROUND_HOLE within 0.5 mm of that axis becomes UNKNOWN.
    */
   private fun markUnknown(
         features: MutableList<ModelFeature>,
         cone: Surface,
         consumed: Set<Int>,
   ) {
      for (index in features.indices) {
         if (index in consumed) continue
         val hole = features[index]
         if (hole.kind != THROUGH_CUT || hole.associationStatus == GEOMETRIC) continue
         if (perpendicular(hole, cone) > 0.5) continue
         features[index] = hole.copy(
               associationStatus = UNKNOWN,
         )
      }
   }

   private fun liesOnCone(circle: Surface, cone: Surface): Boolean {
      // Axes must be parallel or antiparallel within |dot| ≥ 0.99, which is about 8 degrees.
      if (abs(dot(circle, cone)) < 0.99) return false
      if (perpendicular(circle, cone) > 0.5) return false
      return pointOnCone(circle.x, circle.y, circle.z, circle.radiusMm, cone)
   }

   /**
    * The expected radius at axial offset v is r0 ± v·tan(semi), with both signs tried because the
    * axis may point either way. With r0 = 2, semi = 45° and v = 1, it is 3 or 1, so radius 3.2
    * passes (0.2 ≤ 0.3).
    */
   private fun pointOnCone(x: Double, y: Double, z: Double, radius: Double, cone: Surface): Boolean {
      val v = along(x, y, z, cone)
      val tan = tan(Math.toRadians(cone.semiAngleDeg))
      val expected = cone.radiusMm + v * tan
      val negative = cone.radiusMm - v * tan
      return min(abs(radius - expected), abs(radius - negative)) <= 0.3
   }

   /**
    * Cylinder radii differing by the thickness within 0.25 mm are taken as inner and outer bend
    * faces. For thickness 2, radii 1.0 and 3.0 pair up. The search is greedy from the smallest
    * radius, and each radius joins at most one pair.
    */
   private fun bendRadii(surfaces: List<Surface>, thickness: Double): List<Double> {
      if (thickness !in 0.4..30.0) return emptyList()
      val radii = surfaces.filter { it.kind == "CYLINDER" }
            .map { it.radiusMm }
            .distinctBy { (it * 20.0).toInt() }
            .sorted()
      val out = mutableListOf<Double>()
      val used = BooleanArray(radii.size)
      for (i in radii.indices) {
         if (used[i]) continue
         val j = radii.indices.firstOrNull {
            it > i && !used[it] && abs(radii[it] - radii[i] - thickness) <= 0.25
         }
         if (j != null) {
            used[i] = true
            used[j] = true
            out += radii[i]
            out += radii[j]
         }
      }
      return out
   }

   /**
    * Holes are grouped by diameter truncated to micrometres and sorted ascending. Two holes of 4.5
    * and one of 6.6 give "2×Ø4.500|1×Ø6.600".
    */
   private fun holeSpec(holes: List<ModelFeature>): String =
         holes.groupBy { (it.diameterOrWidth * 1000.0).toInt() }
               .entries.sortedBy { it.key }
               .joinToString("|") { (_, group) ->
                  "${group.size}×Ø${"%.3f".format(group.first().diameterOrWidth)}"
               }

   /**
    * Depth is the radial step divided by tan(semi). For a mouth diameter of 9, wall radius 2.25
    * and 45°, that is (4.5 − 2.25) / 1 = 2.25 mm. A near-zero or non-finite tangent yields
    * UNKNOWN.
    */
   private fun operation(mouth: ModelFeature, cylinder: Surface, cone: Surface):
         Pair<String, Double> {
      val tan = tan(Math.toRadians(cone.semiAngleDeg))
      if (!tan.isFinite() || tan <= 1e-6) return UNKNOWN to Double.NaN
      val depth = abs(mouth.diameterOrWidth / 2.0 - cylinder.radiusMm) / tan
      return if (depth.isFinite() && depth > 0.0) COUNTERSINK to depth
      else UNKNOWN to Double.NaN
   }

   private fun note(label: String, features: List<ModelFeature>, mouths: List<ModelFeature>): String {
      if (mouths.isEmpty()) return ""
      // The through diameter is looked up through each mouth's parentHoleId. Each value is printed
      // only when all mouths agree; otherwise it reads UNKNOWN.
      val through = single(
            mouths.mapNotNull { mouth ->
               features.firstOrNull { it.featureId == mouth.parentHoleId }?.diameterOrWidth
            },
      )
      val major = single(mouths.map { it.majorDiameterMm })
      val cone = single(mouths.map { it.coneParameterDiameterMm })
      val angle = single(mouths.map { it.angleDeg })
      val parts = mutableListOf(label)
      if (angle.isFinite()) parts += "${GeometryFormat.mm(angle)}° MEASURED" else parts += "Winkel UNKNOWN"
      if (through.isFinite()) parts += "Durchgang Ø${GeometryFormat.mm(through)}"
      else parts += "Durchgang UNKNOWN"
      if (major.isFinite()) parts += "Kontur Ø${GeometryFormat.mm(major)}"
      else parts += "Kontur UNKNOWN"
      if (cone.isFinite()) parts += "Kegelparameter Ø${GeometryFormat.mm(cone)}"
      else parts += "Kegelparameter UNKNOWN"
      parts += "${mouths.size}×"
      return parts.joinToString(" · ")
   }

   private fun single(values: List<Double>): Double {
      // Finite values are truncated into 0.01 buckets. Exactly one bucket returns its first value;
      // none or several return NaN.
      val finite = values.filter { it.isFinite() }.distinctBy { (it * 100.0).toInt() }
      return finite.singleOrNull() ?: Double.NaN
   }

   /**
    * Only a's point is tested against b's axis, so the check is not symmetric.
    */
   private fun coaxial(a: Surface, b: Surface): Boolean =
         abs(dot(a, b)) >= 0.99 && perpendicular(a, b) <= 0.5

   private fun dot(a: Surface, b: Surface): Double {
      val ua = unit(a.ox, a.oy, a.oz)
      val ub = unit(b.ox, b.oy, b.oz)
      return ua.x * ub.x + ua.y * ub.y + ua.z * ub.z
   }

   private fun perpendicular(point: Surface, axis: Surface): Double =
         perpendicular(point.x, point.y, point.z, axis)

   private fun perpendicular(point: ModelFeature, axis: Surface): Double =
         perpendicular(point.x, point.y, point.z, axis)

   /**
    * Subtracting the projection onto the unit axis leaves the distance to the infinite axis line.
    */
   private fun perpendicular(x: Double, y: Double, z: Double, axis: Surface): Double {
      val u = unit(axis.ox, axis.oy, axis.oz)
      val dx = x - axis.x
      val dy = y - axis.y
      val dz = z - axis.z
      val t = dx * u.x + dy * u.y + dz * u.z
      val px = dx - t * u.x
      val py = dy - t * u.y
      val pz = dz - t * u.z
      return sqrt(px * px + py * py + pz * pz)
   }

   private fun along(x: Double, y: Double, z: Double, axis: Surface): Double {
      val u = unit(axis.ox, axis.oy, axis.oz)
      return (x - axis.x) * u.x + (y - axis.y) * u.y + (z - axis.z) * u.z
   }

   /**
    * The projection uses the host's axis, not the hole's, and its absolute value is taken.
    */
   private fun axialSeparation(hole: ModelFeature, host: ModelFeature): Double {
      val u = unit(host.ox, host.oy, host.oz)
      return abs(
         (hole.x - host.x) * u.x + (hole.y - host.y) * u.y + (hole.z - host.z) * u.z,
      )
   }

   private data class UnitAxis(val x: Double, val y: Double, val z: Double)

   private fun unit(x: Double, y: Double, z: Double): UnitAxis {
      val len = sqrt(x * x + y * y + z * z)
      /**
       * A near-zero direction falls back to +Z, so a surface or feature without an axis is treated
       * as Z-aligned.
       */
      return if (len > 1e-12) UnitAxis(x / len, y / len, z / len) else UnitAxis(0.0, 0.0, 1.0)
   }
}
