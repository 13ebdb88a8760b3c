package com.selnotra.app.domain

/**
 * Unveränderlicher Nachweis der geprüften Originaldatei: Dateiname, Größe
 * und SHA-256-Hash.
 */
data class OriginalFileDescriptor(
    val fileName: String,
    val sizeBytes: Long,
    val sha256: String
)
