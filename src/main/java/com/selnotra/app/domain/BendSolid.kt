/*
 * Bundles a bent part's faces, centerline, millimetre dimensions and 3D marks with operation
 * counters, giving operations against totalOperations.
 */
package com.selnotra.app.domain

/**
 * Data-class equality compares all twenty fields; activeBendNumber may be null, and the optional
 * lists and flags default to empty and false.
 */
data class BendSolid(
    val faces: List<BendFace>,
    val centerline: List<Pair<Double, Double>>,
    val operations: Int,
    val totalOperations: Int,
    val activeBendNumber: Int?,
    val activeDirection: String,
    val widthMm: Double,
    val thicknessMm: Double,
    val heightMm: Double,
    val labels: List<BendLabel> = emptyList(),
    val cadMesh: Boolean = false,
    val holes: List<BendHole> = emptyList(),
    val slots: List<BendSlot> = emptyList(),
    val bendLines: List<BendLine3D> = emptyList(),
    val featureEdges: List<BendLine3D> = emptyList(),
    val foldAxesResolved: Boolean = false,
    val cutLines: List<List<Vec3>> = emptyList(),
    val islands: List<List<Vec3>> = emptyList(),
    val markLines: List<List<Vec3>> = emptyList(),
    val textMarks: List<BendTextMark> = emptyList()
)
