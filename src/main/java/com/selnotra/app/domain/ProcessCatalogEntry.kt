/*
 * Describes a catalogued machine by its manufacturer figures. From them it derives a German
 * one-line summary, a note citing the source, a list of unspecified key limits and a rounded
 * tonnage from the kilonewton force.
 */
package com.selnotra.app.domain

import kotlin.math.roundToInt

data class ProcessCatalogEntry(
    val kind: MachineKind,
    val maker: String,
    val model: String,
    val powerKw: Double? = null,
    val roundMm: Double? = null,
    val profileEdgeMm: Double? = null,
    val maxThicknessMm: Double? = null,
    val maxLengthMm: Int? = null,
    val rangeYMm: Int? = null,
    val forceKn: Int? = null,
    val hitsPerMin: Int? = null,
    val combiLaser: Boolean = false,
    val sourceUrl: String,
) {
    /**
     * Uses the profile edge limit and falls back to the round diameter.
     */
    val profileLimitMm: Double?
        get() = profileEdgeMm ?: roundMm

    /**
     * Joins only the non-null figures with middle dots, so absent values leave no empty segments;
     * a punch's power is labelled as laser power.
     */
    val summary: String
        get() = listOfNotNull(
            powerKw?.let { "${TubeProfile.mm(it)} kW${if (kind == MachineKind.PUNCH) " Laser" else ""}" },
            roundMm?.let { "rund bis ${TubeProfile.mm(it)} mm" },
            profileEdgeMm?.let { "Profil bis ${TubeProfile.mm(it)} mm" },
            maxThicknessMm?.let { "${if (kind == MachineKind.TUBE_LASER) "Wand" else "Blech"} bis ${TubeProfile.mm(it)} mm" },
            maxLengthMm?.let {
                // Tube lasers report a tube length; other kinds show a work area when a Y range
                // exists, and otherwise only X.
                if (kind == MachineKind.TUBE_LASER) "Rohrlänge bis $it mm"
                else if (rangeYMm != null) "Arbeitsbereich $it × $rangeYMm mm"
                else "X bis $it mm"
            },
            forceKn?.let { "$it kN" },
            hitsPerMin?.let { "bis $it Hübe/min" },
        ).joinToString(" · ")

    val missing: List<String>
        get() = buildList {
            if (maxThicknessMm == null) add(if (kind == MachineKind.TUBE_LASER) "Wanddicke" else "Blechdicke")
            if (maxLengthMm == null) add(if (kind == MachineKind.TUBE_LASER) "Rohrlänge" else "Tafellänge")
            if (kind == MachineKind.TUBE_LASER && powerKw == null) add("Laserleistung")
            if (kind == MachineKind.TUBE_LASER && profileLimitMm == null) add("größtes Profil")
        }

    val note: String
        get() = "Herstellerangaben: $summary. Quelle: $sourceUrl"

    /**
     * For example, 1000 kN becomes 102 tons; a missing force gives 0.
     */
    val forceTons: Int
        get() = forceKn?.let { (it / 9.80665).roundToInt() } ?: 0
}
