package com.selnotra.app.domain

import androidx.compose.runtime.internal.StabilityInferred

/** Eine 3D-Fläche, gegeben durch die Koordinaten ihrer Ecken. */
@StabilityInferred(parameters = 0)
data class GeometryMeshFace(
    val x: List<Double>,
    val y: List<Double>,
    val z: List<Double>,
    /** ARGB-Farbe der Fläche. */
    val colorArgb: Int = 0,
    val oriented: Boolean = false,
) {
    /**
     * x, y and z are index-aligned: entry i of each list is one corner. Faces built here are never
     * oriented; an empty list gives an empty face.
     */
    companion object {
        /** Baut eine Fläche aus einer n-Punkt-Schleife. */
        fun loop(pts: List<Triple<Double, Double, Double>>, colorArgb: Int = 0) = GeometryMeshFace(
            x = pts.map { it.first }, y = pts.map { it.second }, z = pts.map { it.third },
            colorArgb = colorArgb, oriented = false,
        )
    }
}
