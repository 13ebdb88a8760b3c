package com.selnotra.app.domain

object BendSolidBuilder {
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

  private fun parseLocalizedDouble(s: String): Double =
    s.replace(',', '.').toDoubleOrNull() ?: 0.0

  /**
   * Whether [v] looks like a flat length rather than a width: it is tiny, or
   * within 12% of the flat length, of the flange sum, or of the long side of a
   * clearly elongated 2-D envelope.
   */
  private fun looksLikeFlatLength(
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
  private fun buildOnTop(
    flatBody: Boolean, half: Double, chains: List<List<Pair<Double, Double>>>,
  ): List<List<Vec3>> {
    if (!flatBody) return emptyList()
    return chains.map { chain -> chain.map { (a, b) -> Vec3(a, half, b) } }
  }

  /** Key of a vertex position quantized to 0.02, for matching shared vertices. */
  private fun weldKey(v: Vec3): Long {
    val qx = Math.round(v.x * 50.0)
    val qy = Math.round(v.y * 50.0)
    val qz = Math.round(v.z * 50.0)
    // Rounds to the nearest 1/50, so x = 1.234 gives round(61.7) = 62. Points less than 0.02 apart
    // can still get different keys if they fall on either side of a rounding boundary.
    return (qx * 1_000_003L + qy) * 1_000_003L + qz
  }

  private fun mappedAroundMid(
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

  private fun mappedDirection(ix: Int, iy: Int, iz: Int, sz: Double, v: Vec3): Vec3 =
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

  private fun alongPart(mid: Vec3, z0: Double, z1: Double, bendNumber: Int, operation: Int) =
    BendLine3D(
      Vec3(mid.x, mid.y, z0),
      Vec3(mid.x, mid.y, z1),
      bendNumber,
      operation,
    )

  /**
   * maxOf and minOf throw on an empty list.
   */
  private fun axisSpan(pts: List<Vec3>, axis: Int): Double =
    pts.maxOf { axisValue(it, axis) } - pts.minOf { axisValue(it, axis) }

  /** Extent of [pts] along [axis]. */
  private fun extrusionSpan(pts: List<Vec3>, axis: Int): Double =
    pts.maxOf { it.component(axis) } - pts.minOf { it.component(axis) }

}
