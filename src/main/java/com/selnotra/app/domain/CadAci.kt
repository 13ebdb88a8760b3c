/*
 * Maps CAD color indices and RGB channel values to opaque ARGB display colors, and sorts DXF/DWG
 * layer names into the roles "Hilfe", "Kantung", "Gravur", "Schnitt" or "". Every color path ends
 * in pack or display, which turn any color whose channel sum is at least 600 into dark grey so it
 * stays visible. The role tests, from isAid to isMarkLayer, all call layerRole. summarize counts
 * segments and circles per layer and falls back to an element vote when layerRole gives no role.
 */
package com.selnotra.app.domain

import kotlin.math.abs

/**
 * Generisches Layer-/Farb-Vokabular für DWG/DXF-Drittquellen.
 *
 * Liefert ACI-Farben als ARGB und die Layer-Rolle
 * ([layerRole] → Hilfe/Kantung/Gravur/Schnitt/"").
 */
object CadAci {
    /** Näherung der ACI-Farbtabelle (Indizes 0–255) als 0xAARRGGBB. */
    @Suppress("MagicNumber")
    fun argb(index: Int): Int {
        // A negative index, such as one marking a layer as off, gives the same color as its
        // positive value.
        val n = abs(index)
        val rgb: Triple<Int, Int, Int> =
            when {
                // (31, 41, 55) is the same dark grey as 0xFF1F2937, so index 7, nominally white,
                // is drawn dark.
                n == 0 || n == 7 -> Triple(31, 41, 55)
                n == 1 -> Triple(220, 38, 38)   // rot
                n == 2 -> Triple(202, 138, 4)   // gelb
                n == 3 -> Triple(22, 163, 74)   // grün
                n == 4 -> Triple(8, 145, 178)   // türkis
                n == 5 -> Triple(37, 99, 235)   // blau
                n == 6 -> Triple(192, 38, 211)  // magenta
                n == 8 -> Triple(107, 114, 128)
                n == 9 -> Triple(156, 163, 175)
                n >= 250 -> {
                    // Indices from 250 upward are greys. 250 gives 0 and so black, 254 gives 204
                    // per channel, which pack turns into dark grey because 612 ≥ 600. Above 255
                    // the position is clamped to 5.
                    val v = listOf(0, 51, 102, 153, 204, 255)[(n - 250).coerceIn(0, 5)]
                    if (n == 255) Triple(31, 41, 55) else Triple(v, v, v)
                }
                else -> {
                    // Integer division groups indices 10..249 into 24 hue steps of ten entries
                    // each. For example, 249 gives (239 / 10) / 24.0 = 23/24.
                    val hue = ((n - 10) / 10) / 24.0
                    val shade = (n - 10) % 10
                    val values = listOf(1.0, 0.82, 0.64, 0.46, 0.28, 0.90, 0.72, 0.54, 0.36, 0.18)
                    val v = values[shade.coerceIn(0, values.size - 1)]
                    // Shades 0–4 are full saturation with falling brightness; shades 5–9 use
                    // saturation 0.45. For example, 15 gives v 0.9, which results in (229, 126,
                    // 126).
                    val s = if (shade < 5) 1.0 else 0.45
                    hsv(hue, s, v)
                }
            }
        return pack(rgb.first, rgb.second, rgb.third)
    }

    /**
     * Standard HSV→RGB with h in [0, 1). For example, h = 0, s = 1, v = 1 gives sector 0 with t =
     * p = 0, so (255, 0, 0).
     */
    private fun hsv(h: Double, s: Double, v: Double): Triple<Int, Int, Int> {
        val i = (h * 6).toInt() % 6
        val f = h * 6 - i
        val p = v * (1 - s)
        val q = v * (1 - f * s)
        val t = v * (1 - (1 - f) * s)
        val (r, g, b) = when (i) {
            0 -> Triple(v, t, p)
            1 -> Triple(q, v, p)
            2 -> Triple(p, v, t)
            3 -> Triple(p, q, v)
            4 -> Triple(t, p, v)
            else -> Triple(v, p, q)
        }
        // Truncates rather than rounds, so 0.495·255 becomes 126.
        return Triple((r * 255).toInt(), (g * 255).toInt(), (b * 255).toInt())
    }

    /**
     * Drops alpha from the inputs and always returns full alpha. Channels are expected in 0..255.
     */
    private fun pack(r: Int, g: Int, b: Int): Int =
        if (r + g + b >= 600) 0xFF1F2937.toInt()      // weiße Farben dunkel
        else 0xFF000000.toInt() or (r shl 16) or (g shl 8) or b

    /** RGB-Farbe (Kanäle 0..1 oder 0..255) als ARGB. */
    fun argb(r: Double, g: Double, b: Double): Int = pack(ch(r), ch(g), ch(b))

    /**
     * Values above 1.01 are taken as 0..255 and values up to 1.01 as 0..1. So 1.0 means 255, and
     * 2.0 means 2.
     */
    @Suppress("MagicNumber")
    private fun ch(v: Double): Int =
        if (v > 1.01) Math.rint(v).toInt().coerceIn(0, 255) else Math.rint(v * 255.0).toInt().coerceIn(0, 255)

    /** Anzeigefarbe: leere oder sehr helle Farben werden dunkelgrau, Alpha immer voll. */
    @Suppress("MagicNumber")
    fun display(argb: Int): Int {
        // Zero, the empty color, becomes dark grey rather than transparent black.
        if (argb == 0) return 0xFF1F2937.toInt()
        val r = (argb shr 16) and 0xFF
        val g = (argb shr 8) and 0xFF
        val b = argb and 0xFF
        // The same brightness cutoff as pack, so very light colors from any source appear dark.
        if (r + g + b >= 600) return 0xFF1F2937.toInt()
        return argb or 0xFF000000.toInt()
    }

    // -- Layer-Rolle ---------------------------------------------------------

    /**
     * Generische Rolle eines DXF-/DWG-Layers: Hilfe / Kantung / Gravur / Schnitt / "".
     * Reihenfolge wichtig (spezifischere Muster zuerst); Token müssen **ganze
     * Layer-Wörter** sein (`axe ⊄ axes`, `anno ⊄ annotation`, `schnitt ⊄ schnittlinie`).
     */
    @Suppress(
        "CyclomaticComplexMethod",
        "UnsafeCallOnNullableType",
        "CastToNullableType",
        "ReturnCount",
        "SpreadOperator",
    )
    /**
     * Returns at the first group that matches. For example, "BEND_DIM" is "Hilfe" because DIM is
     * checked before BEND.
     */
    fun layerRole(layer: String): String {
        // Spaces and hyphens become underscores, so "Outer-Profile" and "outer profile" both
        // normalize to OUTER_PROFILE.
        val n = layer.uppercase().replace(' ', '_').replace('-', '_')
        // Layer "0" and blank names have no role.
        if (n.isBlank() || n == "0") return ""
        // Matches only whole underscore-separated words. "AXES_2" matches AXES, but "AXES_2" does
        // not match AXE.
        fun any(vararg ws: String): Boolean = ws.any { w ->
            n == w || n.startsWith("${w}_") || n.endsWith("_$w") || n.contains("_${w}_")
        }

        // Hilfe / Konstruktion / Mitten / Maße.
        if (any(
                "DEFPOINTS", "CONSTRUCTION", "KONSTRUKTION", "SKETCH_CONSTRUCTION",
                "ARC_CENTER", "ARC_CENTERS", "TOOL_CENTER", "CENTERLINE",
                "CENTRELINE", "MITTELLINIE", "PHANTOM", "HILFE",
                "AXIS", "AXES", "AXE", "HIDDEN", "HATCH", "SCHRAFFUR",
                "DIMENSION", "DIM", "BEMASSUNG", "BEMASS",
                "ANNOTATION", "ANNO", "G_ANNO", "ISO_ANNO") ||
            n.contains("IV_TANGENT") || n.contains("IV_ROLL") ||
            n.contains("KONSTRUKT")
        ) return "Hilfe"

        // Bezeichnete Biegestellen.
        if ("BEND" in n || "BIEG" in n || "KANT" in n || "PLIAGE" in n ||
            "PIEGA" in n || "DOBLADO" in n || "BUKNING" in n || "VOUW" in n ||
            ("FOLD" in n && "UNFOLD" !in n && "FOLDER" !in n)
        ) return "Kantung"

        // Benannte Markierungen, Gravuren und Beschriftungen.
        if (any(
                "IV_MARK", "MARK", "MARKING", "ENGRAVE", "ENGRAVING", "ETCH",
                "SCRIBE", "SCORE", "GRAVUR", "GRAV", "GRAVURE", "GRAVEREN",
                "GRABADO", "INCISIONE", "MARQUAGE", "MARCATURA", "MARCA",
                "ZNAKOWANIE", "BESCHRIFT", "ANREISS", "ANRISS", "LASERMARK",
                "LASER_MARK", "UNCONSUMED_SKETCHES", "UNCONSUMED_SKETCH") ||
            "IV_MARK" in n || "ENGRAV" in n || "BESCHRIFT" in n ||
            "ANREISS" in n || "GRAVUR" in n || "MARQUAGE" in n ||
            "LASER_MARK" in n || "MARKIER" in n || "KENNZEICHN" in n ||
            "KOERN" in n || "KÖRN" in n
        ) return "Gravur"

        // Echte Schnittlayer (multilingual, begrenzte Tokenmenge).
        if (any(
                "OUTER_PROFILE", "INTERIOR_PROFILES", "INTERIOR_PROFILE",
                "ALTREP", "ALTREP_FRONT", "ALTREP_BACK", "CUT", "CUT_INNER",
                "CUTTING", "LASERCUT", "LASER_CUT", "OUTLINE", "SCHNITT",
                "CONTOUR", "PROFIL", "DECOUPE", "TAGLIO", "CORTE",
                "HOLE", "HOLES", "DRILL", "BOHRUNG", "CSINK", "SENK",
                "SENKUNG", "FEATURE_PROFILES", "FEATURE_PROFILE",
                "KONTUR", "KONTUREN", "AUSSENKONTUR", "INNENKONTUR",
                "AUSSEN", "INNEN", "OUTER", "INNER", "SCHNEIDEN",
                "ZUSCHNITT", "LASER", "TEIL", "PART", "BLECH", "PLATE"))
            // Schnitt uses whole-word tokens only, with no substring fallbacks, so "PARTS" or
            // "CUTOUT" stay neutral.
            return "Schnitt"

        // Kein eindeutiges Layer-Signal: Rolle bleibt neutral.
        return ""
    }

    /** Hilfe/Konstruktion/Maße — keine Blechschneide. */
    fun isAid(layer: String): Boolean = layerRole(layer) == "Hilfe"

    /**
     * The role comes only from the layer name.
     */
    fun isEngrave(layer: String, aci: Int = 0, argb: Int = 0): Boolean = layerRole(layer) == "Gravur"

    /** Gravur-Layer, die Anreiß-, Markier- oder Körnerlayer sind. */
    fun isMarkLayer(layer: String): Boolean {
        // Works on the uppercased raw name, without separator normalization, and uses plain
        // substrings. For example, "LASERMARK" passes through "MARK".
        if (layerRole(layer) != "Gravur") return false
        val u = layer.uppercase()
        return listOf(
            "MARK", "ANRISS", "ANREISS", "SCRIBE", "SCORE", "MARQUAGE",
            "MARCATURA", "MARCA", "ZNAKOWANIE", "KENNZEICHN",
            "KOERN", "KÖRN",
        ).any { u.contains(it) }
    }

    /**
     * Substring match after normalization, so "FEATURE_PROFILES" and "MY_FEATURE_PROFILE" both
     * match.
     */
    fun isFeatureProfileLayer(layer: String): Boolean {
        val n = layer.uppercase().replace(' ', '_').replace('-', '_')
        return "FEATURE_PROFILE" in n
    }

    /**
     * OUTLINE counts only as the whole name or as the last word.
     */
    fun isOuterProfileLayer(layer: String): Boolean {
        val n = layer.uppercase().replace(' ', '_').replace('-', '_')
        return "OUTER_PROFILE" in n || "OUTERPROFILE" in n ||
            n == "OUTLINE" || n.endsWith("_OUTLINE")
    }

    /**
     * The "Inner profile" layer normalizes to INNER_PROFILE and matches here.
     */
    fun isInteriorProfileLayer(layer: String): Boolean {
        val n = layer.uppercase().replace(' ', '_').replace('-', '_')
        return "INTERIOR_PROFILE" in n || "INNER_PROFILE" in n ||
            "CUT_INNER" in n
    }

    // -- Quellen-Checkliste --------------------------------------------------

    /**
     * Eine Zeile pro Layer → Vorschau-Checkliste. Die Rolle kommt aus [layerRole];
     * ohne eigenes Signal gilt ein Layer als Gravur, wenn mindestens die Hälfte
     * seiner Elemente Gravur ist. [extra] wird nur verwendet, wenn keine Geometrie
     * vorliegt. Sortiert nach Layername.
     */
    fun summarize(
        segments: List<GeometrySegment>,
        circles: List<GeometryCircle>,
        extra: List<GeometryLayer> = emptyList(),
    ): List<GeometryLayer> {
        // Je Layer: (erste Farbe ungleich 0, Stück gesamt, Stück Gravur).
        val summary = LinkedHashMap<String, Triple<Int, Int, Int>>()
        // Blank layer names are grouped under "0". A layer keeps the first nonzero color it sees,
        // and zero is replaced later.
        fun add(name: String, color: Int, engrave: Boolean) {
            val key = name.ifBlank { "0" }
            // A new layer starts with counts 0, 0. With a color of 0, a later element's color can
            // still fill it.
            val cur = summary[key] ?: Triple(color, 0, 0)
            summary[key] = Triple(
                if (cur.first != 0) cur.first else color,
                cur.second + 1,
                cur.third + if (engrave) 1 else 0,
            )
        }
        for (s in segments) add(s.layer, s.colorArgb, s.engrave)
        for (c in circles) add(c.layer, c.colorArgb, c.engrave)
        val derived = summary.map { (name, info) ->
            val role = layerRole(name).ifBlank {
                // Only when the name gives no role: at least half engraved elements means
                // "Gravur". For example, 3 of 6 qualifies, and 2 of 5 does not.
                if (info.third * 2 >= info.second) "Gravur" else ""
            }
            GeometryLayer(
                name = name,
                colorArgb = display(info.first),
                count = info.second,
                role = role,
            )
        }
        // extra is used only when there are no segments or circles at all. It is never merged with
        // derived layers.
        val all = derived.ifEmpty { extra }
        // Sorting is case-insensitive through lowercase, and names that differ only in case keep
        // their map order.
        return all.sortedBy { it.name.lowercase() }
    }
}
