/*
 * Supplies a fixed DXF drawing as text: a closed 100 by 40 outline, one BEND_UP line at x 20 and
 * one BEND_DOWN line at x 50, all spanning y 0 to 40.
 */
package com.selnotra.app.data

object GoldenDxf {
    const val FILE_NAME = "SelnoTra_U_Profil.dxf"

    /**
     * Group codes and values alternate, one per line; 70 1 closes the polyline, and 10/20 and
     * 11/21 give start and end x/y.
     */
    val content: String = listOf(
        "0", "SECTION", "2", "HEADER",
        "9", "\$INSUNITS", "70", "4",
        "0", "ENDSEC",
        "0", "SECTION", "2", "ENTITIES",
        "0", "LWPOLYLINE",
        "8", "OUTLINE",
        "70", "1",
        "10", "0", "20", "0",
        "10", "100", "20", "0",
        "10", "100", "20", "40",
        "10", "0", "20", "40",
        "0", "LINE",
        "8", "BEND_UP",
        "10", "20", "20", "0",
        "11", "20", "21", "40",
        "0", "LINE",
        "8", "BEND_DOWN",
        "10", "50", "20", "0",
        "11", "50", "21", "40",
        "0", "ENDSEC",
        "0", "EOF"
    ).joinToString("\n")
}
