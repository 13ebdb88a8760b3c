/*
 * Holds a bend line segment on the flat pattern; the defaults are coreBendId -1, zero coordinates,
 * an empty feature id and status "UNMAPPED".
 */
package com.selnotra.app.domain

data class FlatBendLine(
    val coreBendId: Int = -1,
    val x1: Double = 0.0,
    val y1: Double = 0.0,
    val x2: Double = 0.0,
    val y2: Double = 0.0,
    val featureId: String = "",
    val status: String = "UNMAPPED",
)
