/*
 * Describes one tube or profile part with all sizes in millimetres and derives its outline, metal
 * cross-section, cut length, pierce count and mass from those fields. The label and text functions
 * format values for German display through mm. encode writes a semicolon-separated record starting
 * with v1, and decode parses that record back into an instance. manual validates hand-entered
 * sizes and builds the base profile first, because the end cut is derived from that profile's own
 * outline.
 */
package com.selnotra.app.domain

import java.util.Locale
import kotlin.math.abs
import kotlin.math.min

/**
 * Normiertes Rohr-/Profilbauteil. Die Geometrie lebt in Millimetern.
 */
data class TubeProfile(
    val shape: Shape,
    val widthMm: Double,
    val heightMm: Double,
    val wallMm: Double,
    val lengthMm: Double,
    val cornerRadiusMm: Double = 0.0,
    val endAngleADeg: Double = 90.0,
    val endAngleBDeg: Double = 90.0,
    val endCutMm: Double = 0.0,
    val holes: Map<Double, Int> = emptyMap(),
    val otherCutFaces: Int = 0,
    val extraCutMm: Double = 0.0,
    val extraPierces: Int = 0,
    val manual: Boolean = false
) {
    /**
     * open is true only for angle, channel, tee and flat profiles.
     */
    enum class Shape(val label: String, val open: Boolean = false) {
        ROUND("Rundrohr"),
        SQUARE("Quadratrohr"),
        RECT("Rechteckrohr"),
        ANGLE("Winkelprofil", open = true),
        CHANNEL("U-Profil", open = true),
        TEE("T-Profil", open = true),
        FLAT("Flachprofil", open = true)
    }

    /** Kurze Anzeige der Profilart und ihrer Maße. */
    val label: String
        get() = when (shape) {
            // Round shows only diameter and wall. For example, width 40 and wall 2 give "Rundrohr
            // Ø 40 × 2".
            Shape.ROUND -> "${shape.label} Ø ${mm(widthMm)} × ${mm(wallMm)}"
            // Flat profiles keep their thickness in wallMm, so height is not shown.
            Shape.FLAT -> "${shape.label} ${mm(widthMm)} × ${mm(wallMm)}"
            else -> "${shape.label} ${mm(widthMm)} × ${mm(heightMm)} × ${mm(wallMm)}"
        }

    /** Äußere Umfangslänge. */
    val outlineMm: Double
        get() = when (shape) {
            // Round profiles treat widthMm as the diameter, so width 40 gives about 125.66.
            Shape.ROUND -> Math.PI * widthMm
            // Flat profiles use width and thickness as the two sides: width 30 and wall 5 give 70.
            Shape.FLAT -> 2 * (widthMm + wallMm)
            Shape.SQUARE, Shape.RECT -> 2 * (widthMm + heightMm)
            Shape.ANGLE -> 2 * (widthMm + heightMm)
            // For example, height 60, width 30 and wall 4 give 120 + 120 - 8 = 232.
            Shape.CHANNEL -> 2 * heightMm + 4 * widthMm - 2 * wallMm
            Shape.TEE -> 2 * (widthMm + heightMm)
        }

    /**
     * Example: holes {8.0→2, 10.0→1} give holeCount 3, holeCutMm 26π ≈ 81.68, and pierces 5 when
     * extraPierces is 0.
     */
    val holeCount: Int get() = holes.values.sum()
    val holeCutMm: Double get() = holes.entries.sumOf { (diameter, count) -> Math.PI * diameter * count }
    /**
     * Negative extra cut and extra pierces are clamped to zero, so they never reduce the totals.
     */
    val cutLengthMm: Double get() = endCutMm + holeCutMm + extraCutMm.coerceAtLeast(0.0)
    /**
     * The constant 2 is added to every part regardless of its holes.
     */
    val pierces: Int get() = holeCount + 2 + extraPierces.coerceAtLeast(0)

    /** Metallquerschnitt in mm². */
    val crossSectionMm2: Double
        get() = when (shape) {
            // This is the area of the ring between outer and inner diameter: width 40 and wall 2
            // give π/4·(1600−1296) ≈ 238.76.
            Shape.ROUND -> Math.PI / 4.0 * (widthMm * widthMm - (widthMm - 2 * wallMm) * (widthMm - 2 * wallMm))
            Shape.FLAT -> widthMm * wallMm
            Shape.ANGLE -> wallMm * (widthMm + heightMm - wallMm)
            Shape.CHANNEL -> wallMm * (heightMm + 2 * widthMm - 2 * wallMm)
            Shape.TEE -> wallMm * (widthMm + heightMm - wallMm)
            else -> {
                // The inner radius is r minus wall, floored at 0. Each term removes (4−π)r² for
                // rounded corners. Example: 40×40, wall 2, r 0 gives 1600−1296 = 304.
                val radius = cornerRadiusMm.coerceAtLeast(0.0)
                val innerRadius = (radius - wallMm).coerceAtLeast(0.0)
                val outer = widthMm * heightMm - (4 - Math.PI) * radius * radius
                val inner = (widthMm - 2 * wallMm) * (heightMm - 2 * wallMm) - (4 - Math.PI) * innerRadius * innerRadius
                (outer - inner).coerceAtLeast(0.0)
            }
        }

    /**
     * mm² × mm gives mm³, and dividing by 1,000,000 converts to dm³. Example: 304 mm² × 1000 mm ×
     * 7.85 / 1e6 ≈ 2.39 kg.
     */
    fun massKg(densityKgDm3: Double): Double = crossSectionMm2 * lengthMm * densityKgDm3 / 1_000_000.0

    fun endText(): String = "Enden: ${endAngleText(endAngleADeg)} / ${endAngleText(endAngleBDeg)}"

    fun holeText(): String = if (holes.isEmpty()) "keine Bohrungen" else
        holes.entries.sortedBy { it.key }.joinToString(" · ") { (diameter, count) ->
            "$count× Ø ${mm(diameter)}"
        }

    /**
     * Angles within 0.05° of 90 count as straight ends.
     */
    private fun endAngleText(angle: Double): String =
        if (abs(angle - 90.0) < 0.05) "gerade" else "${mm(angle)}° Gehrung"

    /** Kompaktes Textformat, das [decode] wieder einliest. */
    fun encode(): String {
        // Holes are sorted by diameter, so {10→1, 8→2} is written as holes=8x2,10x1.
        val fields = mutableListOf(
            "v1",
            "shape=${shape.name}",
            "b=${formatNumber(widthMm)}",
            "h=${formatNumber(heightMm)}",
            "t=${formatNumber(wallMm)}",
            "l=${formatNumber(lengthMm)}",
            "r=${formatNumber(cornerRadiusMm)}",
            "ea=${formatNumber(endAngleADeg)}",
            "eb=${formatNumber(endAngleBDeg)}",
            "ec=${formatNumber(endCutMm)}",
            "holes=${holes.entries.sortedBy { it.key }.joinToString(",") {
                "${formatNumber(it.key)}x${it.value}"
            }}",
            "other=$otherCutFaces"
        )
        // xc and xp are written together when either is positive. decode defaults both to 0 when
        // they are missing.
        if (extraCutMm > 0.0 || extraPierces > 0) {
            fields += "xc=${formatNumber(extraCutMm)}"
            fields += "xp=$extraPierces"
        }
        if (manual) fields += "src=hand"
        return fields.joinToString(";")
    }

    companion object {
        /**
         * Legt ein von Hand eingegebenes Profil an; ungültige Maße ergeben null.
         * Die Endenschnittlänge wird mit dem doppelten Umfang vorbelegt.
         */
        fun manual(
            shape: Shape,
            widthMm: Double,
            heightMm: Double,
            wallMm: Double,
            lengthMm: Double,
            extraCutMm: Double = 0.0,
            extraPierces: Int = 0
        ): TubeProfile? {
            val secondaryDimension = when (shape) {
                Shape.ROUND, Shape.SQUARE -> widthMm
                Shape.FLAT -> wallMm
                else -> heightMm
            }
            val smallest = min(widthMm, secondaryDimension)
            // Every size must be positive, and the extras must not be negative. Except for flat
            // profiles, twice the wall must stay below the smaller side: a 40 mm square with wall
            // 20 returns null.
            if (widthMm <= 0.0 || secondaryDimension <= 0.0 || wallMm <= 0.0 || lengthMm <= 0.0 ||
                extraCutMm < 0.0 || extraPierces < 0 || (shape != Shape.FLAT && wallMm * 2 >= smallest)
            ) return null
            val base = TubeProfile(
                shape = shape,
                widthMm = widthMm,
                heightMm = secondaryDimension,
                wallMm = wallMm,
                lengthMm = lengthMm,
                extraCutMm = extraCutMm,
                extraPierces = extraPierces,
                manual = true
            )
            // Example: a round tube of width 40 gets an end cut of 2·π·40 ≈ 251.33.
            return base.copy(endCutMm = 2 * base.outlineMm)
        }

        fun decode(raw: String): TubeProfile? {
            if (!raw.startsWith("v1;")) return null
            // Tokens without '=' are dropped, and the value is everything after the first '='.
            // toMap keeps the last value for a repeated key.
            val values = raw.split(';').drop(1)
                .mapNotNull { token ->
                    val key = token.substringBefore('=')
                    if (!token.contains('=')) null else key to token.substringAfter('=')
                }.toMap()
            // A missing or unknown shape name makes valueOf throw. runCatching turns that into
            // null.
            val shape = runCatching { Shape.valueOf(values["shape"].orEmpty()) }.getOrNull() ?: return null
            // Hole entries are skipped if they have a non-numeric diameter or count or a count of
            // zero or less. A repeated diameter keeps its last count.
            val holes = values["holes"].orEmpty().split(',')
                .filter { it.contains('x') }
                .mapNotNull { token ->
                    val diameter = token.substringBefore('x').toDoubleOrNull()
                    val count = token.substringAfter('x').toIntOrNull()
                    if (diameter == null || count == null || count <= 0) null else diameter to count
                }.toMap()
            // b, h, t and l are required. The other fields fall back to the constructor defaults,
            // and unlike manual, no size checks are applied here.
            return TubeProfile(
                shape = shape,
                widthMm = values.decodeD("b") ?: return null,
                heightMm = values.decodeD("h") ?: return null,
                wallMm = values.decodeD("t") ?: return null,
                lengthMm = values.decodeD("l") ?: return null,
                cornerRadiusMm = values.decodeD("r") ?: 0.0,
                endAngleADeg = values.decodeD("ea") ?: 90.0,
                endAngleBDeg = values.decodeD("eb") ?: 90.0,
                endCutMm = values.decodeD("ec") ?: 0.0,
                holes = holes,
                otherCutFaces = values["other"]?.toIntOrNull() ?: 0,
                extraCutMm = values.decodeD("xc") ?: 0.0,
                extraPierces = values["xp"]?.toIntOrNull() ?: 0,
                manual = values["src"] == "hand"
            )
        }

        private fun Map<String, String>.decodeD(key: String): Double? = this[key]?.toDoubleOrNull()

        private fun formatNumber(value: Double): String =
            String.format(Locale.ROOT, "%.3f", value).trimEnd('0').trimEnd('.')

        /**
         * The German locale uses a comma as the decimal sign. Two decimals are trimmed, so 2.5
         * shows as "2,5" and 10.0 as "10".
         */
        fun mm(value: Double): String = String.format(Locale.GERMANY, "%.2f", value).trimEnd('0').trimEnd(',')
    }
}
