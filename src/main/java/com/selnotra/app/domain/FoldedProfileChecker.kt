package com.selnotra.app.domain

internal fun isNarrowDie(tool: ToolSetup?): Boolean {
    val n = tool?.name?.lowercase().orEmpty()
    return "schmal" in n || "horn" in n || "fenster" in n || "narrow" in n
}

/** Halb-Breite des Matrizen-Koerpers beidseits der Biegeachse [mm]. */
internal fun dieBodyHalfMm(tool: ToolSetup?): Double {
    // A missing or non-positive die opening counts as 16 mm.
    val opening = tool?.dieOpeningMm?.takeIf { it > 0.0 } ?: 16.0
    // Opening 16: narrow die gives 19.2, otherwise 50.
    return if (isNarrowDie(tool)) maxOf(opening / 2.0 + 6.0, opening * 1.2) else maxOf(50.0, opening * 3.0)
}
