/*
 * Holds one model feature as an immutable value: its identifier, kind, frame and x/y/z position,
 * plus optional orientation, dimensions and side and association details. Unset numbers default to
 * NaN and unset text to an empty string, except host face and flange, which default to "UNKNOWN",
 * and geometryConfirmed, which starts false.
 */
package com.selnotra.app.domain

/**
 * Test unset numeric fields with isNaN(), because any comparison against NaN is false.
 */
data class ModelFeature(
    val featureId: String,
    val kind: String,
    val frame: String,
    val x: Double,
    val y: Double,
    val z: Double,
    val diameterOrWidth: Double = Double.NaN,
    val lengthMm: Double = Double.NaN,
    val ox: Double = Double.NaN,
    val oy: Double = Double.NaN,
    val oz: Double = Double.NaN,
    val hostFace: String = "UNKNOWN",
    val hostFlange: String = "UNKNOWN",
    val geometryConfirmed: Boolean = false,
    val parentHoleId: String = "",
    val majorDiameterMm: Double = Double.NaN,
    val coneParameterDiameterMm: Double = Double.NaN,
    val angleDeg: Double = Double.NaN,
    val angleStatus: String = "",
    val associationStatus: String = "",
    val geometricSide: String = "",
    val manufacturingSide: String = "",
    val sideProvenance: String = "",
    val sideNormalX: Double = Double.NaN,
    val sideNormalY: Double = Double.NaN,
    val sideNormalZ: Double = Double.NaN,
    val sideConfidence: String = "",
    val sideEvidence: String = "",
    val owningSolidId: String = "",
    val depthMm: Double = Double.NaN,
    val sourceFingerprint: String = ""
)
