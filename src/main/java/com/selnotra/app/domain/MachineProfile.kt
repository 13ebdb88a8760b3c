package com.selnotra.app.domain

import java.util.UUID

/** A machine's profile. */
data class MachineProfile(
    val maker: String,
    val model: String,
    val forceTons: Int,
    val workingLengthMm: Int,
    val quantity: Int = 1,
    val toolingSystem: String = "Universal",
    val kind: MachineKind = MachineKind.PRESS_BRAKE,
    /** Shop-friendly nickname, e.g. "Brake #1". */
    val internalName: String = "",
    /** Where the machine lives in the shop, e.g. "Cell A" / "Press room". */
    val location: String = "",
    /** Laser power (kW). */
    val laserPowerKw: Double = 0.0,
    /** Maximum sheet thickness the machine can handle (mm). */
    val maxThicknessMm: Double = 0.0,
    /** Press brake daylight opening — vertical distance from bed to ram at full retract (mm). */
    val daylightMm: Double = 0.0,
    /** Press brake throat depth — horizontal distance from slide to frame rear (mm). */
    val throatDepthMm: Double = 0.0,
    /** Where the machine came from. Empty = unknown. */
    val equipmentOrigin: String = "",
    // Cutter fields; zero / blank when not used.
    /** Max cut length the back gauge can stop (mm). */
    val backgaugeTravelMm: Double = 0.0,
    /** Shortest stock the back-gauge fingers can support (mm). */
    val backgaugeFingerMm: Double = 0.0,
    /** Free space between side frames (mm). */
    val sideFrameGapMm: Double = 0.0,
    /** Largest profile footprint a cut can clear (mm). */
    val maxProfileMm: Double = 0.0,
    /** Stable identity. Blank derives a deterministic id in [stableId]. */
    val machineId: String = "",
    /** Whether the machine is in active use. */
    val active: Boolean = true,
    /** Optional per-hour machine rate in cents, as text; may be blank. */
    val hourlyRateCents: String = "",
    val setupTimeMin: String = "",
    val cutSpeedMmMin: String = "",
    val secondsPerBend: String = "",
    /** Max sheet thickness (mm) per material group, keys matched case-insensitively. Empty = single maxThicknessMm for all. */
    val maxThicknessByGroupMm: Map<String, Double> = emptyMap(),
) {
    /** Max sheet thickness (mm) this machine can handle for [material]; falls back to maxThicknessMm. */
    fun maxThicknessFor(material: String): Double {
        if (maxThicknessByGroupMm.isEmpty()) return maxThicknessMm
        // When knownName returns blank, the general maximum is used.
        val name = MaterialLibrary.knownName(material).ifBlank { return maxThicknessMm }
        val group = MaterialLibrary.resolve(name).group
        // A group limit of zero or less falls back to maxThicknessMm. If several keys differ only
        // by case, the first one in map order wins.
        return maxThicknessByGroupMm.entries
            .firstOrNull { it.key.equals(group, ignoreCase = true) }?.value
            ?.takeIf { it > 0 } ?: maxThicknessMm
    }

    /**
     * Derived ids depend only on kind, maker, model and internal name. Editing other fields keeps
     * the id. Two machines that share all four, with a blank nickname, get the same id.
     */
    fun stableId(): String {
        if (machineId.isNotBlank()) return machineId
        // Trimming and lowercasing make "Acme " and "acme" give the same id.
        val seed = "selnotra-machine:" +
            "${kind.name}:${maker.trim().lowercase()}:${model.trim().lowercase()}:${internalName.trim().lowercase()}"
        // nameUUIDFromBytes is deterministic (type 3, MD5-based), so the same seed always gives
        // the same id. toByteArray encodes as UTF-8.
        return UUID.nameUUIDFromBytes(seed.toByteArray()).toString()
    }
}
