/*
 * Immutable record of one event moving from one value to another, with actor, epoch-millisecond
 * time and optional note.
 */
package com.selnotra.app.domain

data class StatusLogEntry(
    val atEpochMs: Long,
    val actor: String,
    val event: String,
    val from: String,
    val to: String,
    val note: String = "",
)
