package com.selnotra.app.data

object GoldenStep {
    const val FILE_NAME = "SelnoTra_U_Profil.step"

    /**
     * The part of [GoldenDxf] folded: flat 100 × 40 mm, bend up at x 20 and down at x 50,
     * 2 mm sheet, inner radius 2 mm, 90° inside angle. Built on first access.
     */
    val content: String by lazy {
        val flat = SheetSolid.Flat(
            outer = listOf(SheetSolid.V2(0.0, 0.0), SheetSolid.V2(100.0, 0.0), SheetSolid.V2(100.0, 40.0), SheetSolid.V2(0.0, 40.0)),
            thickness = 2.0,
            k = 0.33,
            bends = listOf(
                SheetSolid.Bend(20.0, 0.0, 0.0, 1.0, 90.0, true, 2.0),
                SheetSolid.Bend(50.0, 0.0, 0.0, 1.0, 90.0, false, 2.0),
            ),
        )
        when (val result = SheetSolid.build(flat, "SelnoTra_U_Profil")) {
            is SheetSolid.Result.Ok -> result.step
            is SheetSolid.Result.Fail -> error("U-Profil STEP konnte nicht gebaut werden: ${result.reason}")
        }
    }
}
