/*
 * Holds a job's estimated cutting, bending, setup, countersink and engraving minutes, along with
 * machine labels, rate sources and status strings, and turns them into one German summary line.
 * summary() relies on totalMin for both its empty check and its first entry.
 */
package com.selnotra.app.domain

data class JobTimes(
    val cutMin: Double = 0.0,
    val bendMin: Double = 0.0,
    val setupMin: Double = 0.0,
    val laserLabel: String = "",
    val brakeLabel: String = "",
    val binding: Boolean = true,
    val reviewNote: String = "",
    val engravingMin: Double = Double.NaN,
    val engravingStatus: String = "",
    val mechanicalCountersinks: Int = 0,
    val countersinkTimeStatus: String = "",
    val countersinkMin: Double = 0.0,
    val shopEquipmentFingerprint: String = "",
    val machineLaserRateCentsPerHour: Double? = null,
    val machineBendRateCentsPerHour: Double? = null,
    val laserRateSource: String = "",
    val bendRateSource: String = "",
    val engraveLabel: String = "",
    val machineEngraveRateCentsPerHour: Double? = null,
) {
    // Engraving time only counts when it is a finite value (NaN means "not known yet").
    val totalMin: Double
        get() = cutMin + bendMin + setupMin + countersinkMin + (if (engravingMin.isFinite()) engravingMin else 0.0)

    fun summary(): String {
        // Shows the placeholder only when all three hold: total is zero or below, engravingStatus
        // is blank, and there are no countersinks.
        if (totalMin <= 0 && engravingStatus.isBlank() && mechanicalCountersinks == 0) return "Zeiten werden nach der Datei berechnet"
        val parts = mutableListOf(
            "${formatMinutes(totalMin)} gesamt",
            "Schneiden ${formatMinutes(cutMin)}",
            "Kanten ${formatMinutes(bendMin)}",
            "Rüsten ${formatMinutes(setupMin)}",
        )
        // The exact status "UNKNOWN" takes priority over engraving minutes. Otherwise minutes
        // appear only when finite and positive, so NaN or 0.0 adds nothing.
        if (engravingStatus == "UNKNOWN") parts += "Gravur $engravingStatus"
        else if (engravingMin.isFinite() && engravingMin > 0) parts += "Gravieren ${formatMinutes(engravingMin)}"
        // countersinkMin is shown as given, per job, and is not multiplied by the countersink
        // count.
        if (mechanicalCountersinks > 0) parts += "Mechanische Senkungen $mechanicalCountersinks× · ${formatMinutes(countersinkMin)} je Auftrag · Zeit $countersinkTimeStatus"
        return parts.joinToString(" · ")
    }
}
