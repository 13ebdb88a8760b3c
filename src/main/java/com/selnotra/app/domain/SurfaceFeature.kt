/*
 * Holds one surface feature record: identifiers, sides, contour, millimetre dimensions, face
 * references, provenance, status and warnings.
 */
package com.selnotra.app.domain

/**
 * Diameter, centre, perimeter and boundary area default to NaN when absent; test them with
 * isNaN(), because any arithmetic involving NaN yields NaN.
 */
data class SurfaceFeature(
    val featureId: String,
    val type: String,
    val geometricSide: String,
    val manufacturingSide: String,
    val contour: String,
    val depthMm: Double,
    val remainingMaterialMm: Double,
    val widthMm: Double,
    val lengthMm: Double,
    val areaMm2: Double,
    val bottomFaceId: String,
    val wallFaceIds: List<String>,
    val source: String,
    val confidence: String,
    val status: String,
    val warnings: List<String>,
    val process: String,
    val diameterMm: Double = Double.NaN,
    val centerX: Double = Double.NaN,
    val centerY: Double = Double.NaN,
    val centerZ: Double = Double.NaN,
    val perimeterMm: Double = Double.NaN,
    val boundaryAreaMm2: Double = Double.NaN,
)
