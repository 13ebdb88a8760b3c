package com.selnotra.app.data

object CadCoreBridge {

    /**
     * Every field from evidence onward has a default, so a report that omits them still builds.
     * Treat each default as "not reported", and test the NaN chart values with isNaN(), since NaN
     * never equals itself under ==.
     */
    data class BendReport(
        val id: Int,
        val type: String,
        val length: Double,
        val lengthSource: String,
        val lengthConfidence: Double,
        val flangeExtent: Double,
        val innerRadius: Double,
        val outerRadius: Double,
        val includedInsideAngle: Double,
        val bendRotationAngle: Double,
        val axis: List<Double>,
        val origin: List<Double>,
        val intervals: List<IntervalReport>,
        val warnings: List<String>,
        val evidence: String = "",
        /** Ids of the two flanges on either side of this bend; -1 when not reported. */
        val flangeA: Int = -1,
        val flangeB: Int = -1,
        /** Fab chart values for this bend; NaN when not reported. */
        val bendAllowance: Double = Double.NaN,
        val bendDeduction: Double = Double.NaN,
        val kFactor: Double = Double.NaN,
        /** Turn direction sign; null when not reported. */
        val directionSign: Int? = null,
        /** Ids of the raw bends merged into this one; empty when not reported. */
        val sourceRawBendIds: List<String> = emptyList(),
        /** Why raw bends were merged into this one; "" when nothing was merged. */
        val deduplicationReason: String = ""
    )

    data class HoleReport(
        val diameter: Double,
        val x: Double,
        val y: Double
    )

}
