/*
 * Holds label text anchored at a 3D point, optionally emphasised.
 */
package com.selnotra.app.domain

data class BendLabel(
    val text: String,
    val at: Vec3,
    val emphasis: Boolean = false,
)
