package com.selnotra.app.domain

/** A material with its mechanical properties. */
data class MaterialSpec(
    val name: String,
    val aliases: List<String>,
    val densityKgDm3: Double,
    val tensileStrengthMpa: Double,
    val minimumRadiusFactor: Double,
    val defaultKFactor: Double,
    /** Optional material family the picker groups by. */
    val group: String = "Sonstiges",
    /** Where the strength value comes from. */
    val strengthBasis: ValueBasis = ValueBasis.UNSOURCED,
    /** Where the minimum-bend-radius rule of thumb comes from. */
    val radiusBasis: ValueBasis = ValueBasis.UNSOURCED,
    /** Free-text standard or datasheet reference. */
    val source: String = "",
    val bendable: Boolean = true,
)
