/*
 * Holds the fixed list of sheet materials offered for selection, each row built by one private
 * helper from positional values: display name, lowercase aliases, density, tensile strength,
 * minimum radius factor, group label, basis of the strength value and the standard named as
 * source. The helper fills in the values every row shares, so entries differ only in what is
 * passed. Strength bases vary by row (GUARANTEED_MIN, TYPICAL for the DD grades, RANGE_MIN for the
 * DC and coated grades), while the radius basis is the same for all. The list is built once as a
 * top-level val and is read-only.
 */
package com.selnotra.app.domain

import com.selnotra.app.domain.ValueBasis.BENDING_RECOMMENDATION
import com.selnotra.app.domain.ValueBasis.GUARANTEED_MIN
import com.selnotra.app.domain.ValueBasis.RANGE_MIN
import com.selnotra.app.domain.ValueBasis.TYPICAL

/**
 * Sheet materials the shop can pick: density ρ (kg/dm³), tensile strength Rm (MPa, the lower
 * bound of the standard's range), minimum bend radius as a factor of the thickness (R/t) and the
 * K-factor. Aliases are lower case and matched by MaterialLibrary.
 */
val materialCatalog: List<MaterialSpec> = listOf(
    sheet("S235JR", listOf("s235jr", "s235", "st37", "1.0038", "baustahl"), 7.85, 360.0, 1.0, "Warmband", GUARANTEED_MIN, "EN 10025-2"),
    sheet("S275JR", listOf("s275jr", "s275", "st44", "1.0044"), 7.85, 410.0, 1.0, "Warmband", GUARANTEED_MIN, "EN 10025-2"),
    sheet("S355J2", listOf("s355j2", "s355", "st52", "1.0577"), 7.85, 470.0, 1.5, "Warmband", GUARANTEED_MIN, "EN 10025-2"),
    sheet("S355MC", listOf("s355mc", "1.0976"), 7.85, 430.0, 0.5, "Warmband", GUARANTEED_MIN, "EN 10149-2"),
    sheet("S420MC", listOf("s420mc", "s420", "1.0980"), 7.85, 480.0, 0.5, "Warmband", GUARANTEED_MIN, "EN 10149-2"),
    sheet("S700MC", listOf("s700mc", "s700", "1.8974"), 7.85, 750.0, 1.5, "Warmband", GUARANTEED_MIN, "EN 10149-2"),
    sheet("DD11", listOf("dd11", "1.0332"), 7.85, 320.0, 0.5, "Warmband", TYPICAL, "EN 10111"),
    sheet("DD13", listOf("dd13", "1.0335"), 7.85, 300.0, 0.5, "Warmband", TYPICAL, "EN 10111"),
    sheet("DD14", listOf("dd14", "1.0389"), 7.85, 290.0, 0.5, "Warmband", TYPICAL, "EN 10111"),
    sheet("DC01", listOf("dc01", "st12", "1.0330"), 7.85, 270.0, 0.5, "Kaltband", RANGE_MIN, "EN 10130"),
    sheet("DC03", listOf("dc03", "st13", "1.0347"), 7.85, 270.0, 0.5, "Kaltband", RANGE_MIN, "EN 10130"),
    sheet("DC04", listOf("dc04", "st14", "1.0338"), 7.85, 270.0, 0.5, "Kaltband", RANGE_MIN, "EN 10130"),
    sheet("DC05", listOf("dc05", "1.0312"), 7.85, 270.0, 0.5, "Kaltband", RANGE_MIN, "EN 10130"),
    sheet("DC06", listOf("dc06", "1.0873"), 7.85, 270.0, 0.5, "Kaltband", RANGE_MIN, "EN 10130"),
    sheet("DX51D+Z (Sendzimir)", listOf("dx51d+z", "dx51d", "sendzimir", "verzinkt", "1.0226"), 7.85, 270.0, 1.0, "Verzinkt", RANGE_MIN, "EN 10346"),
    sheet("DX53D+Z", listOf("dx53d+z", "dx53d", "1.0355"), 7.85, 270.0, 1.0, "Verzinkt", RANGE_MIN, "EN 10346"),
    sheet("Aluzink DX51D+AZ", listOf("dx51d+az", "aluzink", "galvalume"), 7.85, 270.0, 1.0, "Verzinkt", RANGE_MIN, "EN 10346"),
    sheet("Corten S355J2W", listOf("s355j2w", "corten a", "corten", "1.8965"), 7.85, 470.0, 1.5, "Corten", GUARANTEED_MIN, "EN 10025-5"),
    sheet("Corten S355J0W", listOf("s355j0w", "1.8959"), 7.85, 470.0, 1.5, "Corten", GUARANTEED_MIN, "EN 10025-5"),
    sheet("1.4301", listOf("1.4301", "x5crni18-10", "v2a", "aisi 304", "edelstahl"), 7.90, 520.0, 0.5, "Edelstahl", GUARANTEED_MIN, "EN 10088-2"),
    sheet("1.4301 geschliffen", listOf("1.4301 geschliffen", "1.4301 k240", "geschliffen", "scotch"), 7.90, 520.0, 0.5, "Inox geschliffen", GUARANTEED_MIN, "EN 10088-2"),
    sheet("1.4307", listOf("1.4307", "x2crni18-9", "aisi 304l"), 7.90, 520.0, 0.5, "Edelstahl", GUARANTEED_MIN, "EN 10088-2"),
    sheet("1.4404", listOf("1.4404", "x2crnimo17-12-2", "aisi 316l"), 8.00, 520.0, 0.5, "Edelstahl", GUARANTEED_MIN, "EN 10088-2"),
    sheet("1.4571", listOf("1.4571", "x6crnimoti17-12-2", "v4a", "aisi 316ti"), 8.00, 520.0, 0.5, "Edelstahl", GUARANTEED_MIN, "EN 10088-2"),
    sheet("1.4541", listOf("1.4541", "x6crniti18-10", "aisi 321"), 7.90, 520.0, 0.5, "Edelstahl", GUARANTEED_MIN, "EN 10088-2"),
    sheet("1.4462 Duplex", listOf("1.4462", "duplex", "x2crnimon22-5-3"), 7.80, 640.0, 2.0, "Edelstahl", GUARANTEED_MIN, "EN 10088-2"),
    sheet("1.4016", listOf("1.4016", "x6cr17", "aisi 430"), 7.70, 450.0, 1.0, "Edelstahl", GUARANTEED_MIN, "EN 10088-2"),
    sheet("Al 1050A H24", listOf("aw-1050", "aw1050", "al99,5", "al99.5"), 2.70, 105.0, 0.5, "Aluminium", GUARANTEED_MIN, "EN 485-2"),
    sheet("Al 5005 H24", listOf("aw-5005", "aw5005", "almg1"), 2.70, 145.0, 1.0, "Aluminium", GUARANTEED_MIN, "EN 485-2"),
    sheet("Al 5754 H22", listOf("aw-5754", "aw5754", "almg3"), 2.67, 220.0, 1.5, "Aluminium", GUARANTEED_MIN, "EN 485-2"),
    sheet("Al 5083 H111", listOf("aw-5083", "aw5083", "almg4,5mn", "almg4.5mn"), 2.66, 275.0, 1.5, "Aluminium", GUARANTEED_MIN, "EN 485-2"),
    sheet("Al 6082 T6", listOf("aw-6082", "aw6082", "almgsi1", "almg1sicu"), 2.70, 310.0, 3.0, "Aluminium", GUARANTEED_MIN, "EN 485-2"),
    sheet("Kupfer Cu-DHP", listOf("cu-dhp", "cw024a", "kupfer"), 8.94, 240.0, 0.5, "Kupfer", GUARANTEED_MIN, "EN 1652"),
    sheet("Messing CuZn37", listOf("cuzn37", "cw508l", "ms63", "messing"), 8.44, 300.0, 0.5, "Messing", GUARANTEED_MIN, "EN 1652"),
)

/**
 * Maps positional arguments onto MaterialSpec by name; density, rm and radiusFactor are all
 * Double, as are the strings name, group and standard, so values swapped within a row still
 * compile. Every material gets the K-factor 0.33 and the radius basis BENDING_RECOMMENDATION,
 * whatever its group. Worked row: the S235JR entry gives density 7.85 kg/dm³, Rm 360 MPa and
 * radius factor 1.0, so by the R/t rule a 3 mm sheet needs a bend radius of at least 3 mm. Al 6082
 * T6, at factor 3.0, needs 9 mm at the same thickness.
 */
private fun sheet(
    name: String,
    aliases: List<String>,
    density: Double,
    rm: Double,
    radiusFactor: Double,
    group: String,
    strength: ValueBasis,
    standard: String,
) = MaterialSpec(
    name = name,
    aliases = aliases,
    densityKgDm3 = density,
    tensileStrengthMpa = rm,
    minimumRadiusFactor = radiusFactor,
    defaultKFactor = 0.33,
    group = group,
    strengthBasis = strength,
    radiusBasis = BENDING_RECOMMENDATION,
    source = standard,
)
