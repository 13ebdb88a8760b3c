/*
 * Layer entry with name, ARGB color, a count, role, visibility, lock state and line type.
 */
package com.selnotra.app.domain

data class GeometryLayer(
    val name: String,
    val colorArgb: Int,
    val count: Int,
    val role: String = "",
    val visible: Boolean = true,
    val locked: Boolean = false,
    val lineType: String = ""
)
