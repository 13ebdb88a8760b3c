package com.selnotra.app.domain

import kotlin.math.abs

/**
 * Host-flange inference for sheet metal parts.
 *
 * Each feature lives in one flange of the part, and the bends tell you which. Every bend carries
 * a hinge (axis origin + direction) and a signed rotation angle between its two flanges. Flange
 * normals are seeded from a pair of non-parallel bend axes and propagated across the hinges by
 * rotation. Each feature is then placed by testing which flange region contains it, decided by
 * where the bend lines sit in the plane.
 *
 * Features that already carry a host flange keep it; the rest get a flange only when exactly one
 * candidate contains them, and UNKNOWN otherwise.
 */
object HostFlange {

  // Dot-product magnitude at or above which two directions are treated as parallel.
  private const val PARALLEL = 0.99
  // Smallest cross-product length of two bend axes that is accepted as a seed normal.
  private const val SEED = 0.15
  // Distance a point must lie past every bend line of a flange to count as inside it.
  private const val SIDE_MM = 0.5

  /**
   * Fills blank or UNKNOWN `hostFlange` values from the bend geometry, then lets child features
   * inherit their parent hole's host face and flange.
   *
   * Returns the features unchanged when they belong to more than one owning solid, since bends
   * from different solids would be conflated into one graph.
   */
  fun assign(features: List<ModelFeature>, bends: List<DetectedBend>): List<ModelFeature> {
    // Multi-body parts: bends from different solids would be conflated into one graph.
    // Refuse anything tagged with more than one owning solid.
    val owningSolids = features.map { it.owningSolidId }.filter { it.isNotBlank() }.distinct()
    if (owningSolids.size > 1) return features

    val hinges = bends.mapNotNull { hinge(it) }
    val planes = orient(hinges)
    val byId = features.associateBy { it.featureId }
    // Without any normals, primary values stay as they are and only child inheritance runs.
    if (planes.isEmpty()) return features.map { inheritHost(it, byId) }
    val afterPrimary =
        features.map { f ->
          if (f.hostFlange.isNotBlank() && f.hostFlange != "UNKNOWN") f
          else f.copy(hostFlange = host(f, planes, hinges))
        }
    // Child features (counterbore / countersink / engraving) sit on the parent hole's host
    // face and flange, so they inherit the parent's after the primary assignment.
    val byIdAfter = afterPrimary.associateBy { it.featureId }
    // A child inherits its parent's value after primary assignment, not the parent's own inherited
    // value.
    return afterPrimary.map { inheritHost(it, byIdAfter) }
  }

  /**
   * Counterbore / countersink / engraving sit on their parent hole's host face. Fill a blank or
   * UNKNOWN `hostFace` and `hostFlange` from the parent hole record.
   */
  private fun inheritHost(feature: ModelFeature, byId: Map<String, ModelFeature>): ModelFeature {
    if (feature.kind !in setOf("COUNTERSINK", "COUNTERBORE", "LASER_ENGRAVING") ||
      feature.parentHoleId.isBlank()) return feature
    val parent = byId[feature.parentHoleId] ?: return feature
    val hostFace = feature.hostFace.takeIf { it.isNotBlank() && it != "UNKNOWN" } ?: parent.hostFace
    val hostFlange =
        feature.hostFlange.takeIf { it.isNotBlank() && it != "UNKNOWN" } ?: parent.hostFlange
    return feature.copy(hostFace = hostFace, hostFlange = hostFlange)
  }

  private data class V(val x: Double, val y: Double, val z: Double) {
    operator fun plus(o: V) = V(x + o.x, y + o.y, z + o.z)
    operator fun minus(o: V) = V(x - o.x, y - o.y, z - o.z)
    operator fun times(s: Double) = V(x * s, y * s, z * s)
    fun dot(o: V) = x * o.x + y * o.y + z * o.z
    fun cross(o: V) = V(y * o.z - z * o.y, z * o.x - x * o.z, x * o.y - y * o.x)
    fun length() = Math.sqrt(dot(this))
    fun unit(): V { val l = length(); return if (l > 1e-12) this * (1.0 / l) else V(0.0, 0.0, 0.0) }
  }

  private data class Hinge(
      val a: String, val b: String,
      val origin: V, val axis: V,
      val degrees: Double, val sign: Int,
  )

  /** A hinge from a bend that names two distinct flanges, a usable axis, and a grounded sign. */
  private fun hinge(bend: DetectedBend): Hinge? {
    val a = bend.flangeA; val b = bend.flangeB
    if (a.isBlank() || b.isBlank() || a == b) return null
    val origin = V(bend.axisOriginX, bend.axisOriginY, bend.axisOriginZ)
    val axis = V(bend.axisDirX, bend.axisDirY, bend.axisDirZ).unit()
    /**
     * Any sign value other than POSITIVE or NEGATIVE drops the bend.
     */
    val sign = when (bend.geometricRotationSign) {
      "POSITIVE" -> +1
      "NEGATIVE" -> -1
      else -> return null
    }
    val degrees = bend.bendRotationAngleDeg
    /**
     * unit() returns the zero vector for a degenerate direction, and this length check rejects it.
     */
    if (!origin.x.isFinite() || axis.length() < 0.5 || !degrees.isFinite()) return null
    return Hinge(a, b, origin, axis, degrees, sign)
  }

  // Orient each connected group of flanges: seed the first flange (in sorted order) from two
  // non-parallel incident bend axes, then rotate its normal across each hinge to reach the
  // neighbours. A flange reached with a contradicting normal is dropped and not revisited.
  private fun orient(hinges: List<Hinge>): Map<String, V> {
    val incident = hinges.flatMap { h -> listOf(h.a to h, h.b to h) }.groupBy({ it.first }, { it.second })
    val planes = mutableMapOf<String, V>()
    val conflicted = mutableSetOf<String>()
    val frontier = ArrayDeque<String>()
    // Sorted order makes the seed flange, and so the normals, independent of bend order.
    for (flange in incident.keys.sorted()) {
      if (flange in planes || flange in conflicted) continue
      val seedAxes = incident[flange] ?: emptyList()
      // If seeding fails the flange is not marked, so it can still be reached later from another
      // seeded flange.
      planes[flange] = seed(seedAxes) ?: continue
      frontier.add(flange)
      while (frontier.isNotEmpty()) {
        val a = frontier.removeFirst()
        // A flange can be dropped as conflicted after it was queued. It then has no normal and is
        // skipped here.
        val na = planes[a] ?: continue
        for (h in incident[a] ?: emptyList()) {
          val b = if (h.a == a) h.b else h.a
          if (b in conflicted) continue
          // Walking the hinge from b back to a applies the inverse rotation. For example, a
          // POSITIVE 90° bend turns a's normal by +90° to reach b, and b's by -90° to reach a.
          val theta = if (h.a == a) +h.sign * h.degrees else -h.sign * h.degrees
          val nb = rodrigues(na, h.axis, theta).unit()
          if (nb.length() < 0.5) continue
          val existing = planes[b]
          if (existing == null) { planes[b] = nb; frontier.add(b) }
          else if (abs(existing.dot(nb)) < PARALLEL) {
            // Contradicting constraint from another path: drop this flange's normal.
            planes.remove(b); conflicted.add(b)
          }
        }
      }
    }
    return planes
  }

  /** A flange normal from the first pair of incident bend axes that are not nearly parallel. */
  private fun seed(incident: List<Hinge>): V? {
    for (i in incident.indices) for (j in i + 1 until incident.size) {
      val s = incident[i].axis.cross(incident[j].axis)
      // With unit axes, a cross length of at least 0.15 means the axes are at least about 8.6°
      // apart.
      if (s.length() >= SEED) return s.unit()
    }
    return null
  }

  /** Rodrigues rotation of v about unit axis k by theta degrees. */
  private fun rodrigues(v: V, k: V, thetaDeg: Double): V {
    val th = Math.toRadians(thetaDeg)
    val c = Math.cos(th); val s = Math.sin(th)
    // This needs k to be unit length, which hinge() guarantees. For example, rotating (1,0,0)
    // about z by 90° gives (0,1,0).
    return v * c + k.cross(v) * s + k * (k.dot(v) * (1.0 - c))
  }

  /** Place a feature by plane alignment + side of its bend lines; UNKNOWN unless unique. */
  private fun host(f: ModelFeature, planes: Map<String, V>, hinges: List<Hinge>): String {
    val loc = V(f.x, f.y, f.z)
    val dir = V(f.ox, f.oy, f.oz).unit()
    if (dir.length() < 0.5 || !loc.x.isFinite()) return "UNKNOWN"
    // A dot of at least 0.99 keeps normals within about 8.1° of the feature direction, either
    // parallel or antiparallel.
    val hits = planes.filter { (_, n) -> abs(dir.dot(n)) >= PARALLEL }.keys
      .filter { inside(loc, it, planes, hinges) }
    // No hits or several hits both give UNKNOWN.
    return if (hits.size == 1) hits.first() else "UNKNOWN"
  }

  /** Strictly inside the flange's bounding bend lines, clear of each by more than SIDE_MM. */
  private fun inside(loc: V, f: String, planes: Map<String, V>, hinges: List<Hinge>): Boolean {
    val n = planes[f] ?: return false
    val incident = hinges.filter { it.a == f || it.b == f }
    // A flange with no bends is never reported as containing a feature.
    if (incident.isEmpty()) return false
    for (h in incident) {
      val other = if (h.a == f) h.b else h.a
      // Any neighbour without a normal, for example a conflicted one, leaves this flange
      // unplaceable.
      val no = planes[other] ?: return false
      var inward = n.cross(h.axis).unit()
      if (inward.length() < 0.5) return false
      // Which side of the bend line f lies on comes from where the bend lines are, since the
      // normals' signs are set by the seed: f's own other bend lines lie on f's side; failing
      // those, the height of the neighbour's other bend lines over f's plane tells whether the
      // bend folds toward n (the neighbour's normal then leans into f) or away from it. Without
      // either the flange stays unplaceable.
      val own = hinges.firstNotNullOfOrNull { o ->
        if (o === h || (o.a != f && o.b != f)) null
        else (o.origin - h.origin).dot(inward).takeIf { abs(it) > SIDE_MM }
      }
      val rise = hinges.firstNotNullOfOrNull { o ->
        if (o === h || (o.a != other && o.b != other)) null
        else (o.origin - h.origin).dot(n).takeIf { abs(it) > SIDE_MM }
      }
      val side = own ?: rise?.let { inward.dot(no) * it } ?: return false
      if (side < 0) inward = inward * -1.0
      // The comparison is negated so that a NaN distance counts as outside. Points within SIDE_MM
      // of any bend line are excluded.
      if (!((loc - h.origin).dot(inward) > SIDE_MM)) return false
    }
    return true
  }
}
