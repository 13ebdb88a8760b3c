package com.selnotra.app.domain

/**
 * Private top-level class, so only code in this file can construct or read it.
 */
private data class Surf(
    val kind: String,
    val normal: SurfaceRecess.Vec,
    val radius: Double,
)
