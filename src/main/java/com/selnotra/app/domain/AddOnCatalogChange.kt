/*
 * Describes one catalog revision by version, time, author, fingerprint and summary.
 */
package com.selnotra.app.domain

data class AddOnCatalogChange(
    val version: Int,
    val atEpochMs: Long,
    val by: String,
    val fingerprint: String,
    val summary: String,
)
