/*
 * Pairs a check's title and detail text with its CheckLevel.
 */
package com.selnotra.app.domain

data class TechnicalCheck(
    val title: String,
    val detail: String,
    val level: CheckLevel,
)
