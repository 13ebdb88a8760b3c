/*
 * Records a bend's origin, direction, length in millimetres, face ids, fold index, confidence and
 * status.
 */
package com.selnotra.app.domain

data class BendGeometryReference(
    val featureId: String,
    val bendNumber: Int,
    val originX: Double,
    val originY: Double,
    val originZ: Double,
    val dirX: Double,
    val dirY: Double,
    val dirZ: Double,
    val lengthMm: Double,
    val faceIds: List<String>,
    val adjacentFaceIds: List<String>,
    val foldIndex: Int,
    val confidence: String,
    val status: String,
) {
    /**
     * Needs status exactly MAPPED, a non-negative foldIndex and a featureId containing
     * non-whitespace.
     */
    val mapped: Boolean get() = status == "MAPPED" && foldIndex >= 0 && featureId.isNotBlank()
}
