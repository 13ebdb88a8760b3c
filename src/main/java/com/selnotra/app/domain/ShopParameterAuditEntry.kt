/*
 * Immutable record pairing a labelled value with its status and source.
 */
package com.selnotra.app.domain

data class ShopParameterAuditEntry(
    val label: String,
    val value: String,
    val status: ShopParameterStatus,
    val source: String,
)
