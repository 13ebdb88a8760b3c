package com.selnotra.app.domain

import java.util.UUID

/** Represents an imported local file before or after geometry analysis. */
data class ImportedAsset(
    val name: String,
    val localPath: String,
    val mimeType: String,
    val sizeBytes: Long,
    val geometry: GeometryAnalysis? = null,
    val importRevision: String = UUID.randomUUID().toString(),
    val bomLine: BomLine? = null,
    val originalAttachmentPaths: List<String> = emptyList(),
)
