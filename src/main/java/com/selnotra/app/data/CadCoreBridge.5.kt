package com.selnotra.app.data

import com.selnotra.app.domain.GeometryMeshFace
import com.selnotra.app.domain.MaterialLibrary
import com.selnotra.app.domain.ModelFeature
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

object CadCoreBridge {

    // Turns a 0..1 fraction into a percentage clamped to 0..100; non-finite values give 0.
    private fun percentOf(value: Double): Int =
        if (value.isFinite()) (value * 100).roundToInt().coerceIn(0, 100) else 0

    /**
     * Locale.ROOT keeps the match the same on every device locale. Unknown names get 30.
     */
    private fun confidenceOf(name: String): Int = when (name.uppercase(Locale.ROOT)) {
        "ESTIMATED" -> 40
        "MEDIUM" -> 72
        "LOW" -> 45
        "HIGH" -> 92
        else -> 30
    }

    // True when the part has bends and the flat pattern reports a contour status other than a single closed contour.
    private fun noOneContour(report: Report): Boolean {
        val status = report.raw.optJSONObject("flat")?.optString("contourStatus") ?: ""
        // A missing flat object or status gives an empty string, so the result is false.
        return report.bends.isNotEmpty() && status.isNotBlank() && status != "ONE_CONTOUR"
    }

    // Whole numbers without decimals, others with at most three decimals and trailing zeros removed.
    private fun fmt(v: Double): String = when {
        !v.isFinite() -> "UNKNOWN"
        // Values within 1e-6 of a whole number print without decimals, e.g. 2.0000004 gives "2".
        // NaN never gets here because of the check above.
        abs(v - v.roundToInt()) < 1e-06 -> v.roundToInt().toString()
        else -> "%.3f".format(v).trimEnd('0').trimEnd('.')
    }

    private fun modelFeatures(raw: JSONObject): List<ModelFeature> {
        val array = raw.optJSONArray("modelFeatures") ?: return emptyList()
        // Entries that are not JSON objects are dropped.
        return (0 until array.length()).mapNotNull { index ->
            array.optJSONObject(index)?.let { item ->
                val kind = item.optString("kind")
                // Missing numbers read as NaN, which fails the finite and threshold checks, so
                // such a feature is never confirmed.
                val diameter = item.optDouble("diameter")
                val length = item.optDouble("length")
                val ox = item.optDouble("ox")
                val oy = item.optDouble("oy")
                val oz = item.optDouble("oz")
                val needsExtent = kind == "SLOT" || kind == "CUTOUT" || kind == "NOTCH"
                // The squared length above 0.25 means the direction vector is longer than 0.5.
                // Missing components read as NaN, so the feature counts as not oriented.
                val oriented = ox * ox + oy * oy + oz * oz > 0.25
                // Slots, cutouts and notches are only confirmed with a valid length and orientation.
                val confirmed = item.optDouble("confidence") >= 0.5 &&
                    diameter.isFinite() && diameter > 0.0 &&
                    (!needsExtent || length.isFinite() && length > 0.0 && oriented)
                // A blank id becomes the kind plus the array index, e.g. "HOLE3".
                ModelFeature(
                    item.optString("id").ifBlank { kind + index },
                    kind,
                    item.optString("frame").ifBlank { "MODEL" },
                    item.optDouble("x"),
                    item.optDouble("y"),
                    item.optDouble("z"),
                    diameter,
                    length,
                    ox,
                    oy,
                    oz,
                    item.optString("hostFace").ifBlank { "UNKNOWN" },
                    item.optString("hostFlange").ifBlank { "UNKNOWN" },
                    confirmed
                )
            }
        }
    }

    private fun JSONArray?.orEmpty(): List<Any> {
        if (this == null) return emptyList()
        return (0 until length()).map { get(it) }
    }

    private fun pick(face: GeometryMeshFace, index: Int): List<Double> = when (index) {
        0 -> face.x
        1 -> face.y
        else -> face.z
    }

    private fun materialName(note: MaterialNote): String = MaterialLibrary.knownName(note.value)

    private fun holeGroupLabel(entry: Map.Entry<String, List<*>>): CharSequence {
        val (d, list) = entry
        // A key of "6.5" with 4 entries gives "4×Ø6.5".
        return "${list.size}\u00d7\u00d8$d"
    }

    private fun slotLabel(slot: SlotReport): CharSequence =
        "Langloch ${"%.2f".format(slot.width)}\u00d7${"%.2f".format(slot.length)}"

    private fun cutoutLabel(slot: SlotReport): CharSequence =
        "Ausschnitt ${"%.2f".format(slot.width)}\u00d7${"%.2f".format(slot.length)}"

    private fun intervalLabel(interval: IntervalReport): CharSequence =
        "${fmt(interval.start)}\u2026${fmt(interval.end)} (${fmt(interval.length)} mm)"
}
