/*
 * Checks a CustomerRequestTransport against fixed limits and returns every violation as a message,
 * so an empty list means the request passed. Request fields are checked first, then each file in
 * order, with its index in the message.
 */
package com.selnotra.app.domain

import java.util.UUID

object CustomerServerContract {
    const val API_PREFIX = "/v1"
    const val MAX_FILE_NAME_LENGTH = 255
    /**
     * 104,857,600 is 100 × 1024 × 1024 bytes, the per-file cap used when callers pass none.
     */
    const val DEFAULT_MAX_FILE_BYTES = 104_857_600L

    private val sha256Pattern = Regex("^[0-9a-fA-F]{64}$")
    private val allowedExtensions = setOf("step", "stp", "dxf")

    fun validationErrors(
        request: CustomerRequestTransport,
        maxFileBytes: Long = DEFAULT_MAX_FILE_BYTES,
    ): List<String> = buildList {
        runCatching { UUID.fromString(request.requestId) }.onFailure { add("requestId must be a UUID") }
        if (request.shopId.isBlank()) add("shopId is required")
        if (request.material.isBlank()) add("material is required")
        if (request.quantity < 1) add("quantity must be positive")
        if (request.files.isEmpty()) add("at least one original CAD file is required")
        if (maxFileBytes < 1) add("maxFileBytes must be positive")

        request.files.forEachIndexed { index, file ->
            val ext = file.fileName.substringAfterLast('.', "").lowercase()
            if (file.fileName.isBlank() || file.fileName.length > MAX_FILE_NAME_LENGTH ||
                file.fileName.contains('/') || file.fileName.contains('\\') ||
                file.fileName == "." || file.fileName == ".."
            ) add("file[$index] has an invalid file name")
            if (ext !in allowedExtensions) add("file[$index] must be STEP, STP or DXF")
            // If maxFileBytes is below 1, every file also fails this check.
            if (file.sizeBytes < 1L || file.sizeBytes > maxFileBytes) add("file[$index] has an invalid size")
            if (!sha256Pattern.matches(file.sha256)) add("file[$index] needs a SHA-256 digest")
        }
    }
}
