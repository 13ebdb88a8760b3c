/*
 * Places a text string at a 3D point, running along a direction vector.
 */
package com.selnotra.app.domain

data class BendTextMark(
    val text: String,
    val at: Vec3,
    val along: Vec3,
    val heightMm: Double,
    val align: Int = 0
)
